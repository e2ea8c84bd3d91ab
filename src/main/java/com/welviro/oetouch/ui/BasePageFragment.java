/*
 * Base class for navigation pages. Once its activity exists, each page registers itself with the
 * hosting activity's NavigationController. It also builds a ToolbarConfig through the
 * configureToolbar hook, and chooses its enter and exit animations from the static transition
 * field. onCreateAnimation combines that field with the transaction's transit code. An animation
 * carrying BackAnimationListener resets transition to Back and rebuilds the toolbar when it ends.
 * Subclasses override the empty hooks (configureToolbar, refresh, onPageRevealed,
 * onSearchSubmitted and others) and use the convenience getters to reach the activity and the
 * controller.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.actionbar.ToolbarConfig;
import com.welviro.sdk.ui.views.ContentHost;
import com.usgsainc.oetouch.R;

public class BasePageFragment extends BasePageFragment2 {

    public enum TransitionType { PopToHome, PushFromHome, PushFromCurrent, Back, None }
    /**
     * Static, so one value is shared by every page and read by whichever fragments the next
     * transaction animates. Null means no custom animation is supplied. After any animation with
     * BackAnimationListener ends, it is set back to Back.
     */
    public static TransitionType transition;

    /**
     * Replaced by a new instance on each toolbar reload, so configureToolbar always fills a fresh
     * config rather than editing the previous one.
     */
    private ToolbarConfig toolbarState;

    private PageId pageId;

    /**
     * Null until onActivityCreated runs, and stays null if the activity hands back no page
     * navigator.
     */
    private NavigationController navigationCallback;

    public BasePageFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar is configured before the navigation controller is looked up, so a
        // configureToolbar override cannot use getNavigationController during this first call.
        toolbarState = new ToolbarConfig();
        configureToolbar(toolbarState);
        FragmentActivity activity = getActivity();
        // Any host other than a NavigationActivity is rejected, so a page can only live inside
        // one.
        if (activity instanceof NavigationActivity) {
            navigationCallback = ((NavigationActivity) activity).getPageNavigator();
            if (navigationCallback != null) {
                navigationCallback.setCurrentPage(this);
            }
        } else {
            throw new IllegalStateException("Application Page must be a child fragment of a Navigation Activity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Skipped when onActivityCreated found no controller, since the page was never registered.
        if (navigationCallback != null) {
            navigationCallback.clearCurrentPage(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Runs before super, so the view state the base class saves is taken after focus has left
        // the child view.
        clearViewFocus();
        super.onSaveInstanceState(outState);
    }

    // region Navigation Methods

    protected void configureToolbar(ToolbarConfig toolbar) {

    }

    public void continueNavigation() {

    }

    // endregion

    // region Animation

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With no transition set, the method returns null and the fragment manager falls back to
        // its own animation handling.
        Animation animation = null;
        if (transition != null) {
            // PushFromHome and PushFromCurrent share one animation. PopToHome and Back both expect
            // a close transit but slide in opposite directions.
            switch (transition) {
                case PopToHome:
                    animation = popAnimation(transit, enter);
                    break;
                case PushFromHome:
                case PushFromCurrent:
                    animation = slideInAnimation(transit, enter);
                    break;
                case Back:
                    animation = slideBackAnimation(transit, enter);
                    break;
                case None:
                default:
                    // A zero-length animation still fires its listener, so transition and the
                    // toolbar are reset even when nothing visibly moves.
                    animation = new NoOpAnimation();
                    animation.setAnimationListener(new BackAnimationListener());
                    break;
            }
        }
        return animation;
    }

    private Animation slideInAnimation(int transit, boolean enter) {
        Animation animation = null;
        // Only an open transaction slides: the entering page comes in from the right and the
        // leaving page goes out to the left. The listener is attached to the entering side only,
        // so the reset runs once per transaction.
        if (transit == android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {

                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                animation.setAnimationListener(new BackAnimationListener());
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else {
            // Any other transit code gets a zero-length animation with no listener, so transition
            // is left as it was.
            animation = new NoOpAnimation();
        }
        return animation;
    }

    private Animation slideBackAnimation(int transit, boolean enter) {
        Animation animation = null;
        // Uses the platform's left/right slides, the reverse of slideInAnimation. A mismatched
        // transit still gets a listener on its zero-length animation, so transition is reset
        // anyway.
        if (transit == android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
                animation.setAnimationListener(new BackAnimationListener());
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
            }
        } else {
            animation = new NoOpAnimation();
            animation.setAnimationListener(new BackAnimationListener());
        }
        return animation;
    }

    private Animation popAnimation(int transit, boolean enter) {
        Animation animation = null;
        // A close transaction here reuses the forward slides from slideInAnimation, so popping to
        // home looks like moving ahead rather than back.
        if (transit == android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                animation.setAnimationListener(new BackAnimationListener());
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else {
            animation = new NoOpAnimation();
            animation.setAnimationListener(new BackAnimationListener());
        }
        return animation;
    }

    /**
     * When it ends, it makes Back the default for the next transaction and rebuilds the toolbar,
     * passing false through to updateMenu.
     */
    private class BackAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            transition = TransitionType.Back;
            reloadToolbar(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Used wherever the transit code does not match the requested transition, or when no motion is
     * wanted at all.
     */
    private static class NoOpAnimation extends Animation {
        public NoOpAnimation() {
            setDuration(0);
        }
    }

    public PageId getPageId() {
        return pageId;
    }

    public void setPageId(PageId pageId) {
        this.pageId = pageId;
    }

    public ToolbarConfig getToolbarConfig() {
        return toolbarState;
    }

    /**
     * The base implementation never holds a request back; it continues it immediately.
     */
    public void startNavigation(NavigationRequest request) {
        request.continueNavigation();
    }

    // endregion

    // region Interface Support Methods

    protected void refreshToolbar() {
        reloadToolbar(true);
    }

    /**
     * refreshToolbar passes true and the animation listener passes false; the flag is only
     * forwarded to updateMenu. Without a NavigationActivity the new config is still built, but no
     * menu update happens.
     */
    protected void reloadToolbar(boolean overflow) {
        toolbarState = new ToolbarConfig();
        configureToolbar(toolbarState);
        NavigationActivity activity = getNavigationActivity();
        if (activity != null) {
            activity.updateMenu(overflow);
        }
    }

    /**
     * Does nothing unless the view exists and some child holds focus. In that case the content
     * host, when present, requests focus in its place.
     */
    public void clearViewFocus() {
        View view = getView();
        if (view != null) {
            View focusedView = view.findFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
                ContentHost contentHost = getContentHost();
                if (contentHost != null) {
                    contentHost.requestFocus();
                }
            }
        }
    }

    public void refresh() {

    }

    public void onPageRevealed() {

    }

    public boolean onSearchSubmitted(String query) {
        return false;
    }

    public void onVisibilityChanged(boolean b) {

    }

    // endregion

    // region Convenience Methods

    protected MainActivity getMainActivity() {
        // Returns null when the page is detached (getActivity gives null) or the host is not a
        // MainActivity, so callers must check.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            return (MainActivity)activity;
        } else {
            return null;
        }
    }

    protected NavigationActivity getNavigationActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof NavigationActivity) {
            return (NavigationActivity)activity;
        } else {
            return null;
        }
    }

    /**
     * The same instance registered in onActivityCreated; null before that runs.
     */
    protected NavigationController getNavigationController() {
        return navigationCallback;
    }

    // endregion
}
