package com.BelvoMex.ScanAPICore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the scanner vendor's SDK list (the SDK can't be had here): the members that
 * SktOperationMakeLowerCase calls.
 */
public class SktList {
    private final List<Object> items = new ArrayList<Object>();

    public void AddTail(Object item) {
        items.add(item);
    }

    public long GetCount() {
        return items.size();
    }

    public Position GetHeadPosition() {
        return new Position(0);
    }

    public class Position {
        private int index;

        Position(int index) {
            this.index = index;
        }

        public boolean IsValid() {
            return index < items.size();
        }

        public Object GetNext() {
            return items.get(index++);
        }
    }
}
