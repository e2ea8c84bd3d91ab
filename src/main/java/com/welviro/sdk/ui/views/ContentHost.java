/*
 * Hosts a screen's content and switches among a loading indicator, an empty view, an error view
 * and the plain content children, driven by three flags: loading, empty and hasError. Each
 * inflated child is sorted by the contentStatus value in its ContentStatusLayoutParams, and any
 * missing status view is built in code. Calls to setIsLoading go through DelayedVisibilityTask so
 * the indicator appears or disappears only after 200 ms. An adapter wrapped in a ContentSource
 * re-evaluates the empty flag on every data change. Each change ends in refreshViewStates, and the
 * flags are saved to a Bundle so they survive recreation.
 */
package com.welviro.sdk.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welviro.sdk.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContentHost extends FrameLayout
{
    /**
     *  Implemented by a loading view whose appearance depends on
     *  whether the content is empty.
     */
    public interface EmptyStateAware
    {
        void setEmptyState(boolean isEmpty);
    }

    public static class ContentStatusLayoutParams extends LayoutParams
    {
        /**
         * -1 marks an ordinary content child; onFinishInflate reads 0 as the loading view, 1 as
         * the empty view and 2 as the error view.
         */
        public int contentStatus = -1;

        public ContentStatusLayoutParams(int width, int height)
        {
            super(width, height);
        }

        public ContentStatusLayoutParams(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            final TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.ContentHostLP);
            // Read from the layout_contentStatus attribute of the child's XML, falling back to -1,
            // so unmarked children count as content.
            contentStatus = ta.getInt(ResourceIds.StyleableIds.ContentHostLP_layout_contentStatus, -1);
            ta.recycle();
        }

        public ContentStatusLayoutParams(ViewGroup.LayoutParams source)
        {
            // Params converted from another type keep contentStatus at -1.
            super(source);
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private final String loadingKey = "is-loading";
    private final String emptyKey = "is-empty";
    private final String errorKey = "has-error";
    private final String superStateKey = "super-state";

    private int errorImageRes;
    private String errorCaption;

    private int emptyImageRes;
    private String emptyCaption;

    private boolean loading = false;
    private boolean empty = false;
    private boolean hasError = false;

    /**
     * Holds the loading view, meaning the child marked 0 or the LoadingIndicatorView built in
     * code, not the content children, which live in contentViews.
     */
    private View contentView;
    private View emptyView;
    private View errorView;

    private List<View> contentViews = new ArrayList<>();

    private ContentSource contentSource;

    /**
     * A non-null field means a delayed change was requested. run does not clear it; only the
     * opposite setIsLoading call or onSaveInstanceState clears it, so at most one of the two is
     * non-null.
     */
    private DelayedVisibilityTask pendingShow;
    private DelayedVisibilityTask pendingHide;

    public ContentHost(Context context, AttributeSet as, int defStyleAttr)
    {
        super(context, as, defStyleAttr);

        final TypedArray ta = context.obtainStyledAttributes(as, ResourceIds.StyleableIds.ContentHost);
        errorImageRes = ta.getResourceId(ResourceIds.StyleableIds.ContentHost_errorImage, ResourceIds.DrawableIds.ic_content_error);
        errorCaption = ta.getString(ResourceIds.StyleableIds.ContentHost_errorCaption);

        // The empty image defaults to the same drawable as the error image when no attribute is
        // given.
        emptyImageRes = ta.getResourceId(ResourceIds.StyleableIds.ContentHost_emptyImage, ResourceIds.DrawableIds.ic_content_error);
        emptyCaption = ta.getString(ResourceIds.StyleableIds.ContentHost_emptyCaption);
        ta.recycle();

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public ContentHost(Context context, AttributeSet as)
    {
        this(context, as, 0);
    }

    public ContentHost(Context context)
    {
        this(context, null, 0);
    }

    @Override
    protected void onFinishInflate()
    {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i)
        {
            View v = getChildAt(i);
            int vis = v.GONE;
            // The cast holds for inflated children because generateLayoutParams(AttributeSet)
            // always returns ContentStatusLayoutParams. Values outside -1 to 2 fall through to
            // default, so such a child stays GONE and is not tracked.
            switch (((ContentStatusLayoutParams) v.getLayoutParams()).contentStatus)
            {
                case 0: // loading
                    contentView = v;
                    break;
                case 1: // empty
                    emptyView = v;
                    break;
                case 2: // error
                    errorView = v;
                    break;
                case -1: // content
                    contentViews.add(v);
	                vis = v.VISIBLE;
                    break;
                default:
                    break;
            }
            v.setVisibility(vis);
        }

        // Views built here are added after the loop, so they are not sorted again; being added
        // last, they also draw above the content children.
        if (contentView == null)
        {
            contentView = createLoadingView();
            contentView.setVisibility(View.GONE);
            addView(contentView);
        }

        if (emptyView == null)
        {
            emptyView = createEmptyView();
            emptyView.setVisibility(View.GONE);
            addView(emptyView);
        }

        if (errorView == null)
        {
            errorView = createErrorView();
            errorView.setVisibility(View.GONE);
            addView(errorView);
        }

        // Applies the starting flags, all false by default, so only the content children end up
        // visible.
        refreshViewStates();

        super.onFinishInflate();
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams()
    {
        return new ContentStatusLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new ContentStatusLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(@NonNull ViewGroup.LayoutParams source)
    {
        return new ContentStatusLayoutParams(source);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        // Accepting only ContentStatusLayoutParams makes children added with other params be
        // converted through generateLayoutParams(source), so every child carries a contentStatus.
        return p instanceof ContentStatusLayoutParams;
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle state = new Bundle();

        // A pending delayed change is folded into its final outcome before saving. For example,
        // setIsLoading(true) followed by a save within 200 ms stores loading as true.
        if (pendingShow != null)
        {
            loading = true;
            pendingShow = null;
        }

        if (pendingHide != null)
        {
            loading = false;
            pendingHide = null;
        }

        state.putBoolean(loadingKey, loading);
        state.putBoolean(emptyKey, empty);
        state.putBoolean(errorKey, hasError);
        // The super state is nested inside this Bundle, and onRestoreInstanceState unpacks it from
        // the same key.
        state.putParcelable(superStateKey, super.onSaveInstanceState());

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            loading = bundle.getBoolean(loadingKey);
            empty = bundle.getBoolean(emptyKey);
            hasError = bundle.getBoolean(errorKey);
            super.onRestoreInstanceState(bundle.getParcelable(superStateKey));
        }
        else
        {
            // A state that is not a Bundle is not forwarded; super receives the empty base state
            // instead.
            super.onRestoreInstanceState(View.BaseSavedState.EMPTY_STATE);
        }

        // Restored flags do not go through the 200 ms delay; the matching views are shown at once.
        refreshViewStates();
    }

    public void setContentSource(Adapter adapter)
    {
        setContentSource(new AdapterContentSource(adapter));
    }

    public void setContentSource(RecyclerView.Adapter<?> adapter)
    {
        setContentSource(new RecyclerContentSource(adapter));
    }

    /**
     * Unregistering the previous source stops the old adapter from changing the empty flag; the
     * new one is counted straight away, so empty is correct before any change notification
     * arrives.
     */
    private void setContentSource(ContentSource source)
    {
        if (contentSource != null)
        {
            contentSource.unregister();
        }

        contentSource = source;

        updateEmptyState();
    }

    public void showLoading()
    {
        setHasError(false);
        setIsLoading(true);
    }

    public void showContent()
    {
        setHasError(false);
        setIsLoading(false);
    }

    public void showError()
    {
        // Only a ContentStatusView takes the caption; a custom error child marked 2 keeps its own
        // content. A caption set by setContentLoadingFailed is replaced here when errorCaption is
        // set.
        if (errorCaption != null && errorView instanceof ContentStatusView)
        {
            ((ContentStatusView) errorView).setCaption(errorCaption);
        }

        setHasError(true);
        setIsLoading(false);
    }

    /**
     * Only the error view's caption changes; errorCaption stays as it was, so a later showError
     * can put the configured caption back.
     */
    public void setContentLoadingFailed(String message)
    {
        if (errorView instanceof ContentStatusView)
        {
            ((ContentStatusView) errorView).setCaption(message);
        }

        setHasError(true);
        setIsLoading(false);
    }

    public void setContentLoadingFailed(@StringRes int stringId)
    {
        if (errorView instanceof ContentStatusView)
        {
            ((ContentStatusView) errorView).setCaption(stringId);
        }

        setHasError(true);
        setIsLoading(false);
    }

    public void hideLoading()
    {
        setIsLoading(false);
    }

    /**
     * Same effect as showLoading; the next four methods likewise forward to showContent or
     * showError.
     */
    public void setContentLoading()
    {
        showLoading();
    }

    public void setContentLoaded()
    {
        showContent();
    }

    public void setContentError()
    {
        showError();
    }

    public void showLoadFailed()
    {
        showError();
    }

    public void showLoadingError()
    {
        showError();
    }

    public void setIsLoading(boolean loading)
    {
        // This debounces the indicator. setIsLoading(true) at 0 ms posts a show for 200 ms; if
        // setIsLoading(false) comes at 100 ms, the show is cancelled, loading is still false, no
        // hide is posted, and the indicator never appears. Hiding is delayed the same way, so an
        // indicator that has appeared stays up for at least 200 ms more.
        if (loading)
        {
            if (pendingHide != null)
            {
                pendingHide.cancel();
                pendingHide = null;
            }

            // A request that matches the current state, or one already pending, posts nothing.
            if (!this.loading && pendingShow == null)
            {
                pendingShow = new DelayedVisibilityTask(true);
                postDelayed(pendingShow, 200);
            }
        }
        else
        {
            if (pendingShow != null)
            {
                pendingShow.cancel();
                pendingShow = null;
            }

            if (this.loading && pendingHide == null)
            {
                pendingHide = new DelayedVisibilityTask(false);
                postDelayed(pendingHide, 200);
            }
        }

        // Runs even when only a task was posted, so the pendingShow branch of refreshViewStates
        // takes effect at once.
        refreshViewStates();
    }

    public void setIsEmpty(boolean empty)
    {
        this.empty = empty;
        refreshViewStates();
    }

    public void setHasError(boolean hasError)
    {
        this.hasError = hasError;
        refreshViewStates();
    }

    public void setEmptyCaption(@StringRes int stringId)
    {
        emptyCaption = getResources().getString(stringId);
        if (emptyView instanceof ContentStatusView)
        {
            ((ContentStatusView) emptyView).setCaption(emptyCaption);
        }
    }

    public void setEmptyImage(@DrawableRes int drawableId)
    {
        emptyImageRes = drawableId;
        if (emptyView instanceof ContentStatusView)
        {
            ((ContentStatusView) emptyView).setImageResource(drawableId);
        }
    }

    public void setErrorCaption(@StringRes int stringId)
    {
        errorCaption = getResources().getString(stringId);
        if (errorView instanceof ContentStatusView)
        {
            ((ContentStatusView) errorView).setCaption(errorCaption);
        }
    }

    private void updateEmptyState()
    {
        // With no source, or one that has items, empty is false; an adapter with 0 items sets it
        // to true.
        setIsEmpty(contentSource != null && contentSource.getItemCount() == 0);
    }

    private void refreshViewStates()
    {
        // Branch order sets the priority: loading, then a pending show, then error, then empty,
        // then content. Content children stay visible under the indicator while loading.
        if (loading)
        {
            // The empty state is passed only while the indicator is still hidden, so it is fixed
            // each time the indicator is first shown and not changed while it stays up.
            if (contentView instanceof EmptyStateAware && contentView.getVisibility() != View.VISIBLE)
            {
                ((EmptyStateAware) contentView).setEmptyState(empty);
            }
            setViewVisible(contentView, true);
            setViewVisible(emptyView, false);
            setViewVisible(errorView, false);
            setContentViewsVisible(true);
        }
        else if (pendingShow != null)
        {
            // The loading indicator is scheduled but not yet shown.
            setViewVisible(contentView, false);
            setViewVisible(emptyView, false);
            setViewVisible(errorView, false);
            setContentViewsVisible(true);
        }
        else if (hasError)
        {
            setViewVisible(contentView, false);
            setViewVisible(emptyView, false);
            setViewVisible(errorView, true);
            setContentViewsVisible(false);
        }
        else if (empty)
        {
            setViewVisible(contentView, false);
            setViewVisible(emptyView, true);
            setViewVisible(errorView, false);
            setContentViewsVisible(false);
        }
        else
        {
            setViewVisible(contentView, false);
            setViewVisible(emptyView, false);
            setViewVisible(errorView, false);
            setContentViewsVisible(true);
        }
    }

    private View createLoadingView()
    {
        View view = new LoadingIndicatorView(getContext());
        view.setLayoutParams(new ContentStatusLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    private View createEmptyView()
    {
        String caption =
                (emptyCaption == null)
                ? getResources().getString(ResourceIds.StringIds.msg_no_content)
                : emptyCaption;

        ContentStatusView view = new ContentStatusView(getContext(), emptyImageRes, caption);
        view.setLayoutParams(new ContentStatusLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    private View createErrorView()
    {
        String caption =
                (errorCaption == null)
                ? getResources().getString(ResourceIds.StringIds.msg_unknown_error)
                : errorCaption;

        ContentStatusView view = new ContentStatusView(getContext(), errorImageRes, caption);
        view.setLayoutParams(new ContentStatusLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Hidden views use GONE, so they take no space in layout.
     */
    private void setViewVisible(View view, boolean visible)
    {
        if (view != null)
        {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setContentViewsVisible(boolean visible)
    {
        for (View contentView: contentViews)
        {
            setViewVisible(contentView, visible);
        }
    }

    private interface ContentSource
    {
        int getItemCount();

        void unregister();
    }

    private class DelayedVisibilityTask implements Runnable
    {
        private final boolean visible;
        private final AtomicBoolean cancelled;

        private DelayedVisibilityTask(boolean visible)
        {
            this.visible = visible;
            cancelled = new AtomicBoolean(false);
        }

        @Override
        public void run()
        {
            // The flag stops a run that executes after cancel; removeCallbacks in cancel also
            // drops it from the queue when it has not run yet.
            if (!cancelled.get())
            {
                // Only loading changes; error and empty keep their values, and refreshViewStates
                // sorts out which view wins.
                loading = visible;
                refreshViewStates();
            }
        }

        public void cancel()
        {
            cancelled.set(true);
            ContentHost.this.removeCallbacks(this);
        }
    }

    private class AdapterContentSource extends DataSetObserver implements ContentSource
    {
        private final Adapter adapter;

        public AdapterContentSource(Adapter adapter)
        {
            this.adapter = adapter;
            // Registration happens in the constructor, so creating the source starts observing;
            // unregister is the only way to stop it.
            this.adapter.registerDataSetObserver(this);
        }

        @Override
        public int getItemCount()
        {
            return adapter.getCount();
        }

        @Override
        public void unregister()
        {
            adapter.unregisterDataSetObserver(this);
        }

        @Override
        public void onChanged()
        {
            super.onChanged();
            // A full change or an invalidation both re-count the items to update the empty flag.
            updateEmptyState();
        }

        @Override
        public void onInvalidated()
        {
            super.onInvalidated();
            updateEmptyState();
        }
    }

    private class RecyclerContentSource extends RecyclerView.AdapterDataObserver implements ContentSource
    {
        private final RecyclerView.Adapter<?> adapter;

        public RecyclerContentSource(RecyclerView.Adapter<?> adapter)
        {
            this.adapter = adapter;
            this.adapter.registerAdapterDataObserver(this);
        }

        @Override
        public int getItemCount()
        {
            return adapter.getItemCount();
        }

        @Override
        public void unregister()
        {
            adapter.unregisterAdapterDataObserver(this);
        }

        @Override
        public void onChanged()
        {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            super.onItemRangeChanged(positionStart, itemCount);
            // Every range notification re-counts the items, since inserts and removals can move
            // the count across zero.
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            updateEmptyState();
        }
    }

    private static class LoadingIndicatorView extends FrameLayout implements EmptyStateAware
    {

        private ImageView shadowImage;
        private ProgressBar progressBar;

        public LoadingIndicatorView(Context context)
        {
            super(context);

            initViews();
        }

        @Override
        public void setEmptyState(boolean isEmpty)
        {
            // While the content is empty, the shadow image behind the progress bar is hidden and
            // only the spinner shows.
            if (shadowImage != null)
            {
                shadowImage.setVisibility(
                        isEmpty
                        ? View.GONE
                        : View.VISIBLE
                );
            }
        }

        private void initViews()
        {
            initImage();
            initProgress();
        }

        private void initImage()
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // The image and the progress bar are both centred in the same frame, so the bar, added
            // second, draws over the image.
            lp.gravity = Gravity.CENTER;

            shadowImage = new ImageView(getContext());
            shadowImage.setImageResource(ResourceIds.DrawableIds.loading_indicator_shadow);
            shadowImage.setLayoutParams(lp);
            addView(shadowImage);
        }

        private void initProgress()
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            lp.gravity = Gravity.CENTER;

            progressBar = new ProgressBar(getContext());
            progressBar.setLayoutParams(lp);
            addView(progressBar);
        }
    }
}
