/*
 * Keeps a growable sequence in one array with a movable gap of free slots, so inserts and removals
 * near the last edit only copy the elements between the old and new gap positions. Indexes skip
 * the gap: any index at or past gapStart is shifted by gapSize. insert either moves the gap to the
 * target or, when no slot is free, grows the array with the gap already there. Removals widen the
 * gap over the removed elements.
 */
package app.calvarex;

import app.tabs.Key;

public final class GapList {
    private Object[] elements = new Object[8];

    // Elements live before gapStart and after gapStart + gapSize
    private int gapStart = 0, gapSize = 8;

    public final int size() {
        return elements.length - gapSize;
    }

    private boolean isFull() {
        return gapSize == 0;
    }

    public final Object get(int index) {
        return elements[index >= gapStart ? index + gapSize : index];
    }

    public final Object set(int index, Key value) {
        if (index >= gapStart) index += gapSize;
        final Object old = elements[index];
        elements[index] = value;
        return old;
    }

    public final void insert(int index, Object value) {
        if (isFull()) grow(index);
        else moveGap(index);
        elements[gapStart] = value;
        ++gapStart;
        --gapSize;
    }

    private void grow(int gap) {
        final Object[] old = this.elements;
        // Grows by a quarter of the length: a full 8-slot array becomes 10 slots with a 2-slot gap
        // at the insert position, so moveGap is not needed.
        gapSize = old.length >>> 2;
        this.elements = new Object[old.length + gapSize];
        gapStart = gap;
        System.arraycopy(old, 0, this.elements, 0, gap);
        System.arraycopy(old, gap, this.elements, gapStart + gapSize, old.length - gap);
    }

    private void moveGap(int index) {
        if (index < gapStart) {
            System.arraycopy(elements, index, elements, index + gapSize, gapStart - index);
            gapStart = index;
        } else if (index > gapStart) {
            System.arraycopy(elements, gapStart + gapSize, elements, gapStart, index - gapStart);
            gapStart = index;
        }
    }

    public final void removeAt(int index) {
        // Moving the gap to index + 1 leaves the element at index just before the gap, so lowering
        // gapStart by one drops it.
        moveGap(index + 1);
        --gapStart;
        ++gapSize;
    }

    public final void removeRange(int start, int end) {
        final int count = end - start;
        if (count > 0) {
            moveGap(end);
            gapStart -= count;
            gapSize += count;
        }
    }

    public final void clear() {
        gapStart = 0;
        gapSize = elements.length;
    }
}
