/*
 * Gives pages one set of helpers: inflatePage builds the view, fills the outlets and records the
 * content host, which getContentHost callers and onContentLoaded rely on, so it has to run in
 * onCreateView before them. Loader, toast and progress calls go through inherited TaskFragment
 * methods; the navigator comes from the hosting activity.
 */
package com.welviro.oetouch.ui;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.task.TaskFragment;
import com.welviro.sdk.ui.dialog.LoadingDialogFragment;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIUtils;

/**
 * The plumbing every page uses: inflating its layout (filling its @UIOutlet fields and finding its
 * content host), its loader manager, the page navigator of its NavigationActivity, an image loader,
 * toasts and a progress dialog. Pages call these under several names; each name below the first
 * of a group hands on to it.
 */
public class BasePageFragment2 extends TaskFragment {

    /**
     * Replaced on every inflatePage; null when the layout named no host or the id matched a view
     * that is not a ContentHost.
     */
    private ContentHost contentHost;
    /**
     * Made lazily and kept for the fragment's life, tied to the activity present on first use.
     */
    private ImageLoader2 imageLoader;

    /**
     * Inflates the layout without attaching it, injects the outlets and, when contentHostId names
     * a ContentHost in it, keeps that as the content host.
     */
    protected View inflatePage(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId, @IdRes int contentHostId) {
        // Not attached here (false), as the view is returned to the caller; container only
        // supplies layout params.
        View view = inflater.inflate(layoutId, container, false);
        // Id 0 means no content host; e.g. inflatePage(inflater, container, layoutId) passes 0 and
        // leaves the host null.
        View host = (contentHostId != 0) ? view.findViewById(contentHostId) : null;
        contentHost = (host instanceof ContentHost) ? (ContentHost) host : null;
        // Outlets are injected from the new view, so @UIOutlet fields are usable only after this
        // returns.
        UIUtils.injectViews(view, this);
        return view;
    }

    protected View inflatePage(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId) {
        return inflatePage(inflater, container, layoutId, 0);
    }

    /**
     * Alternate names; each passes straight through to inflatePage with the same arguments.
     */
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId, @IdRes int contentHostId) { return inflatePage(inflater, container, layoutId, contentHostId); }
    protected View inflateContent(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId) { return inflatePage(inflater, container, layoutId); }
    protected View inflateView(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId, @IdRes int contentHostId) { return inflatePage(inflater, container, layoutId, contentHostId); }
    protected View inflateView(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId) { return inflatePage(inflater, container, layoutId); }
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId, @IdRes int contentHostId) { return inflatePage(inflater, container, layoutId, contentHostId); }
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId) { return inflatePage(inflater, container, layoutId); }
    protected View inflateContentView(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId, @IdRes int contentHostId) { return inflatePage(inflater, container, layoutId, contentHostId); }
    protected View inflateContentView(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId) { return inflatePage(inflater, container, layoutId); }

    /**
     * Null until a layout with a content host has been inflated.
     */
    public ContentHost getContentHost() {
        return contentHost;
    }

    /**
     * Alternate names for getContentHost; all return the same field.
     */
    public ContentHost getContentView() { return getContentHost(); }
    public ContentHost getStateView() { return getContentHost(); }
    public ContentHost getListState() { return getContentHost(); }
    public ContentHost getContentLoadingView() { return getContentHost(); }

    /**
     * All four return getTaskManager(), the same call.
     */
    protected FragmentLoaderManager getFragmentLoaders() { return getTaskManager(); }
    protected FragmentLoaderManager getFragmentLoaderManager() { return getTaskManager(); }
    protected FragmentLoaderManager fragmentLoaders() { return getTaskManager(); }
    protected FragmentLoaderManager getLoaders() { return getTaskManager(); }

    /**
     * The navigator of the hosting NavigationActivity; null in any other activity.
     */
    public NavigationController getPageNavigator() {
        FragmentActivity activity = getActivity();
        return (activity instanceof NavigationActivity) ? ((NavigationActivity) activity).getPageNavigator() : null;
    }

    /**
     * Alternate name for getPageNavigator.
     */
    public NavigationController getNavigator() { return getPageNavigator(); }

    /**
     * Created on first use for the hosting activity.
     */
    protected ImageLoader2 getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader2(getActivity());
        }
        return imageLoader;
    }

    protected ImageLoader2 imageLoader() { return getImageLoader(); }

    /**
     * Alternate names handing on to the inherited showToast overloads.
     */
    protected void showToastText(String text) { showToast(text); }
    protected void showMessage(@StringRes int messageId) { showToast(messageId); }

    /**
     * Pairs with hideProgress, which dismisses a LoadingDialogFragment from this fragment's
     * fragment manager.
     */
    protected void showProgress(@StringRes int messageId) {
        showMessageDialog(messageId);
    }

    protected void hideProgress() {
        LoadingDialogFragment.dismiss(getFragmentManager());
    }

    /**
     * Switches the host to its content; with no host this does nothing.
     */
    protected void onContentLoaded() {
        if (contentHost != null) {
            contentHost.showContent();
        }
    }
}
