/*
 * Adapts one Cursor to SectionedAdapter's flattened list of headers and rows. A subclass splits
 * the cursor into Sections, each with a label, the cursor row where it starts and its row count;
 * this class maps every list position back to a cursor row. updateSections rebuilds the section
 * list and the _id column index whenever the cursor changes. Each per-row call moves the shared
 * cursor to offset + row before reading it. For example, sections A (offset 0, 3 rows) and B
 * (offset 3, 2 rows) make list position 5 section B row 0, which is cursor row 3.
 */
package com.welviro.oetouch.ui.adapter;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public abstract class CursorSectionAdapter extends SectionedAdapter {
    private Cursor _cursor;
    private int _idColumn;
    private List<Section> sections;

    public CursorSectionAdapter() {
        this(null);
    }

    public CursorSectionAdapter(Cursor cursor) {
        _cursor = cursor;
        // loadSections runs here, during construction, before any subclass field initialisers have
        // run.
        updateSections();
    }

    /**
     * Understands the contents of the cursor such that it can break it into sections
     */
    protected abstract List<Section> loadSections(Cursor cursor);

    protected abstract View bindItemView(SectionPosition position, Cursor cursor, View view, ViewGroup parent);

    /**
     * This is like {@link #notifyDataSetChanged()}, except it lets you replace the
     * cursor backing this adapter.
     *
     * @param cursor the new cursor or null
     * @return the old cursor or null if the cursor passed
     *         in is the same as the one already set
     */
    public Cursor swapCursor(Cursor cursor) {
        // The old cursor is handed back, not closed, so the caller decides when to close it.
        // Passing the current cursor again changes nothing and sends no notification.
        Cursor old = null;
        if (_cursor != cursor) {
            old = _cursor;
            _cursor = cursor;
            updateSections();
            notifyDataSetChanged();
        }
        return old;
    }

    public Cursor getCursor(SectionPosition position) {
        if (_cursor != null) {
            moveCursorTo(position);
            return _cursor;
        } else {
            return null;
        }
    }

    protected Section getSectionInfo(SectionPosition position) {
        if (sections == null ) {
            throw new IllegalStateException("Section list is null");
        }
        return sections.get(position.section);
    }

    protected int getFlatPosition(SectionPosition position) {
        if (sections == null) {
            throw new IllegalStateException("Section list is null");
        }
        // Section offsets count cursor rows only, unlike the flattened list positions, which also
        // count header rows.
        return sections.get(position.section).offset + position.row;
    }

    protected final void moveCursorTo(SectionPosition position) {
        // Throws when the computed row lies outside the cursor, for example when a section's
        // offset + itemCount exceeds the cursor's count. With no cursor, it does nothing.
        if (_cursor != null && !_cursor.moveToPosition(getFlatPosition(position))) {
            throw new IllegalStateException("couldn't move cursor to section: " + position.section + ", row: " + position.row);
        }
    }

    @Override
    public final int getSectionCount() {
        return sections == null ? 0 : sections.size();
    }

    @Override
    public final int getSectionItemCount(int section) {
        return sections == null ? 0 : sections.get(section).itemCount;
    }

    @Override
    public Object getSectionHeader(int section) {
        return sections == null ? null : sections.get(section).label;
    }

    @Override
    public Object getSectionItem(SectionPosition position) {
        if (_cursor != null) {
            moveCursorTo(position);
            // The same cursor object is returned for every position, so its values must be read
            // before another call moves it.
            return _cursor;
        } else {
            return null;
        }
    }

    @Override
    public long getSectionItemId(SectionPosition position) {
        // Header positions (row -1) and a missing cursor both give id -1.
        if (position.row != -1 && _cursor != null) {
            moveCursorTo(position);
            return _cursor.getLong(_idColumn);
        }

        return -1;
    }

    @Override
    public final View getItemView(SectionPosition position, View view, ViewGroup parent) {
        // With a null cursor, moveCursorTo does nothing and bindItemView receives null.
        moveCursorTo(position);
        return bindItemView(position, _cursor, view, parent);
    }

    private void updateSections() {
        if (_cursor != null) {
            sections = loadSections(_cursor);
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id
            // column.
            _idColumn = _cursor.getColumnIndexOrThrow("_id");
        } else {
            sections = Collections.emptyList();
            _idColumn = -1;
        }
        if (sections == null) {
            // a subclass may return null; use an empty list instead
            sections = Collections.emptyList();
        }
    }

    /**
     * Stores information about a single section
     */
    public final static class Section {
        public final Object label;
        /**
         * offset is the cursor row of the section's first item, and itemCount is how many
         * consecutive cursor rows belong to it.
         */
        public final int offset, itemCount;

        public Section(Object label, int offset, int itemCount) {
            this.label = label;
            this.offset = offset;
            this.itemCount = itemCount;
        }
    }
}
