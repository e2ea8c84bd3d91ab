package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A multiple-choice list view whose checked items drive an action mode.  A tap on an item's
 * checked indicator toggles its check; any other tap on the item goes to the item click listener.
 */
public class CheckableActionListView extends ListView {

    public interface OnCheckableActionListener {
        boolean onPrepareCheckableAction(Menu menu, List<Integer> checkedIndexes);
        boolean onCheckableActionClick(@MenuRes int itemId, List<Integer> checkedIndexes);
    }

    private ActionModeSupport actionModeSupport;
    private int lastClickX;
    private AdapterView.OnItemClickListener onItemClickListener;

    public CheckableActionListView(Context context) {
        super(context);
        init();
    }

    public CheckableActionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckableActionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Multiple choice mode is needed because getCheckedItemPositions is only kept while a choice
     * mode is set, and getCheckedIndexes reads it.
     */
    private void init() {
        setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Sets up actions for a checkable list.
     *
     * @param menuResId menu resource ID for a menu to show when checkable items are checked
     * @param listener  listener for user taps on a checkable action
     */
    public void configureCheckableActions(@MenuRes int menuResId, OnCheckableActionListener listener) {
        configureCheckableActions(new ActionModeSupport(getContext(), menuResId, listener));
    }

    /**
     * Sets up actions for a checkable list, including an override of the basic action mode
     * handling.
     * @param actionModeSupport ActionMode support
     */
    public void configureCheckableActions(ActionModeSupport actionModeSupport) {
        // The old support's mode is cleared before it is replaced, so it doesn't linger.
        // setListView then syncs the new support with the current checks.
        if (this.actionModeSupport != null) {
            this.actionModeSupport.clear();
        }
        this.actionModeSupport = actionModeSupport;
        this.actionModeSupport.setListView(this);
    }

    /**
     * update lets the action mode end once nothing is checked. requestLayout redraws the rows so
     * their indicators drop their checks.
     */
    @Override
    public void clearChoices() {
        super.clearChoices();
        if (actionModeSupport != null) {
            actionModeSupport.update();
        }
        requestLayout();
    }

    /**
     * Keys with a false value can stay in the array, so only true entries are kept. Positions come
     * out in ascending order. The list is empty when nothing is checked.
     */
    public List<Integer> getCheckedIndexes() {
        List<Integer> checkedIndexes = new ArrayList<>();

        SparseBooleanArray checkedItemPositions = getCheckedItemPositions();
        int size = checkedItemPositions.size();
        for (int i = 0; i < size; i++) {
            if (checkedItemPositions.valueAt(i)) {
                checkedIndexes.add(checkedItemPositions.keyAt(i));
            }
        }
        return checkedIndexes;
    }

    /**
     * The listener is stored rather than passed to super, so it is called only from
     * performItemClick, for taps off the indicator.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // The down position is kept because performItemClick, which runs later for the same tap,
        // has no coordinates of its own.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            lastClickX = (int) motionEvent.getX();
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = false;

        View indicator = view.findViewById(R.id.checked_indicator);
        boolean tappedIndicator = false;
        if (indicator != null) {
            // Hit area is the indicator widened by 20 px on each side, relative to the item
            int[] viewPt = new int[2];
            view.getLocationInWindow(viewPt);
            int viewX = viewPt[0];
            indicator.getLocationInWindow(viewPt);
            // For example, an indicator 48 px wide at x=100 in the item gives a hit range of 80 to
            // 168.
            int indicatorX = viewPt[0] - viewX - 20;
            int indicatorRight = indicatorX + indicator.getWidth() + 40;
            tappedIndicator = lastClickX >= indicatorX && lastClickX <= indicatorRight;
        }

        if (tappedIndicator) {
            // Only indicator taps reach super, which toggles the check. update then starts,
            // retitles or ends the action mode.
            super.performItemClick(view, position, id);
            playSoundEffect(SoundEffectConstants.CLICK);
            if (actionModeSupport != null) {
                actionModeSupport.update();
            }
            handled = true;
        } else if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (view != null)
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            onItemClickListener.onItemClick(this, view, position, id);
            handled = true;
        }

        // false when neither path ran, such as a row tap with no listener set.
        return handled;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Restored checks must re-sync the action mode.
        if (actionModeSupport != null) {
            actionModeSupport.update();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending the mode before detaching keeps it from outliving the list.
        if (actionModeSupport != null) {
            actionModeSupport.clear();
        }
        super.onDetachedFromWindow();
    }

}
