package com.welviro.oetouch.ui.views.recyclers;

import java.util.List;

/**
 * An adapter whose rows can be checked; MultiSelectMenu reads and clears the selection through it.
 */
public interface MultiSelectAdapter {
    List<Integer> getSelectedItemPositions();

    void clearSelectedItems();
}
