package app.calvarex;

import java.util.Arrays;

/**
 * A growing stack of ascending int offsets.
 */
public final class GapIndex {
    /**
     * Starts at 16 and doubles when full, so the array is never empty.
     */
    private int[] offsets = new int[16];
    private int size;

    public final void add(int offset) {
        if (size == offsets.length) offsets = Arrays.copyOf(offsets, size * 2);
        offsets[size++] = offset;
    }

    /**
     * Needs a non-empty stack; at size 0 the index is -1 and the access throws.
     */
    public final int pop() {
        return offsets[--size];
    }

    public final int peek() {
        return offsets[size - 1];
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final int size() {
        return size;
    }

    public final int get(int index) {
        return offsets[index];
    }

    public final void clear() {
        size = 0;
    }

    /**
     * How many entries are below x; the entries ascend, so a binary search finds it.
     */
    public final int findIndex(int x) {
        // Lower bound: with 3, 7, 7, 10 stored, findIndex(7) is 1 and findIndex(8) is 3.
        int low = 0;
        for (int high = size; low < high; ) {
            // The unsigned shift keeps the midpoint right even when low + high passes
            // Integer.MAX_VALUE.
            final int mid = (low + high) >>> 1;
            if (offsets[mid] < x) low = mid + 1;
            else high = mid;
        }
        return low;
    }
}
