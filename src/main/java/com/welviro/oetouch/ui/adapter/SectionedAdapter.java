package com.welviro.oetouch.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will automatically generate a flattened list using the section information.
 * The result once the sections are loaded:
 * <pre>
 * section 0: (0) - no itemCount, getItem returns section 0 "label" object
 *            (1 - itemCount) - row 0 - itemCount - 1
 * section 1: (itemCount + 1) - no itemCount, getItem returns section 1 "label" object
 *            (itemCount + 2 - 2 * itemCount) - row 0 - itemCount - 1
 * </pre>
 * Which results in itemCount() == sum(section_itemCount_i + 1)
 *
 * @see #getSectionCount()
 * @see #getSectionItemCount(int)
 */
public abstract class SectionedAdapter extends BaseAdapter {
    /**
     * Position can either indicate an item (
     * row >= 0) or a
     * section label ({@link SectionPosition#row} == -1)
     */
    public final static class SectionPosition {
        public final int section, row;

        public SectionPosition(int section, int row) {
            this.section = section;
            this.row = row;
        }
    }

    /**
     * this is set to true whenever we get a notifyDataSetChanged() call and reset to false
     * the next time we call updateSections()
     */
    private boolean dirty = true;
    /**
     * # of sections
     */
    private int sectionCount;
    /**
     * offset[0]=0;
     * offset[1]=(offset[0] + section0count + 1);
     * offset[2]=(offset[1] + section1count + 1);
     * ...
     * offset[sectionCount]=totalCount
     */
    private List<Integer> sectionOffsets = new ArrayList<>();
    /**
     * sections_count + sum(items)
     */
    private int totalCount;

    /**
     * Should return the total number of sections
     */
    public abstract int getSectionCount();

    /**
     * Should return the number of items in a section.
     *
     * @return # of items in the specified section
     */
    public abstract int getSectionItemCount(int section);

    /**
     * Return value should be below {@link #getHeaderViewTypeCount()},
     * which defaults to 1
     */
    public int getHeaderViewType(int section) {
        return 0;
    }

    public int getHeaderViewTypeCount() {
        return 1;
    }

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public abstract Object getSectionHeader(int section);

    /**
     * Return value should be below {@link #getItemViewTypeCount()},
     * which defaults to 1
     *
     * @see #getItemView(SectionedAdapter.SectionPosition, View, ViewGroup)
     * @see #getSectionItem(SectionedAdapter.SectionPosition)
     * @see #getSectionItemId(SectionedAdapter.SectionPosition)
     */
    public int getSectionItemViewType(SectionPosition position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    public abstract View getItemView(SectionPosition position, View convertView, ViewGroup parent);

    public abstract Object getSectionItem(SectionPosition position);

    public abstract long getSectionItemId(SectionPosition position);

    /**
     * Maps a flat position to a section and row. Example: item counts 2 and 3 give offsets [0, 3,
     * 7] and 7 rows. Position 3 is section 1's header (row -1), and position 5 is section 1 row 1.
     * Positions of 7 or more throw.
     */
    public final SectionPosition getSectionPosition(int position) {
        // Offsets must be current before the search. They are rebuilt here only if the data is
        // dirty.
        updateSections();

        int offset = 0;
        int section = 0;
        // The scan stops at the first section whose next offset lies beyond the position.
        for (; section < sectionCount; ++section) {
            int next = sectionOffsets.get(section + 1);
            if (position >= next) {
                offset = next;
            } else {
                break;
            }
        }

        int row;
        if (section >= sectionCount) {
            // position was past end
            throw new IllegalArgumentException("Invalid position: " + Integer.toString(position));
        } else if (position == offset) {
            // this is a section header
            row = -1;
        } else {
            // -1 for the section header view
            row = (position - offset) - 1;
        }
        return new SectionPosition(section, row);
    }

    private void updateSections() {
        int i;
        // Offsets are rebuilt only after notifyDataSetChanged marks the data dirty, so subclasses
        // must call it whenever counts change. Otherwise getCount and the position mapping stay
        // stale.
        if (dirty) {
            dirty = false;

            sectionOffsets.clear();

            i = 0;
            sectionCount = getSectionCount();
            for (int section = 0; section < sectionCount; ++section) {
                sectionOffsets.add(i);
                // +1 for the section header view
                i += getSectionItemCount(section) + 1;
            }
            // The closing entry equals the total, so the lookup can read section + 1 even for the
            // last section.
            sectionOffsets.add(i);
            totalCount = i;
        }
    }

    @Override
    public final int getCount() {
        updateSections();
        return totalCount;
    }

    @Override
    public final int getViewTypeCount() {
        // Headers and items share one range of view types, with headers first and items after.
        return getHeaderViewTypeCount() + getItemViewTypeCount();
    }

    @Override
    public final int getItemViewType(int position) {
        SectionPosition section = getSectionPosition(position);
        // Item types are shifted past the header types. With one header type, item type 0 becomes
        // 1.
        return section.row == -1 ? getHeaderViewType(section.section)
                : getHeaderViewTypeCount() + getSectionItemViewType(section);
    }

    @Override
    public final Object getItem(int position) {
        SectionPosition section = getSectionPosition(position);
        return section.row == -1 ? getSectionHeader(section.section) : getSectionItem(section);
    }

    @Override
    public final long getItemId(int position) {
        // Header rows reach getSectionItemId with row -1.
        return getSectionItemId(getSectionPosition(position));
    }

    /**
     * Section headers are labels, not rows that can be tapped.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getSectionPosition(position).row != -1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SectionPosition section = getSectionPosition(position);
        if (section.row == -1) {
            convertView = getSectionHeaderView(section.section, convertView, parent);
        } else {
            convertView = getItemView(section, convertView, parent);
        }
        return convertView;
    }

    /**
     * Marks the sections to be recalculated on the next access.
     */
    @Override
    public void notifyDataSetChanged() {
        // This is set before calling super, so observers that query the adapter right away see
        // rebuilt offsets.
        dirty = true;
        super.notifyDataSetChanged();
    }
}
