/*
 * Iterates a PersistentHashSet depth-first without recursion. stack holds the element array at
 * each level from the root down to the current node. path packs each level's current index five
 * bits apart, and shift points at the deepest level's bits. The constructor descends to the
 * leftmost element. next returns the current element, then advances, popping finished levels and
 * descending into child sets.
 */
package app.persistent;

import java.util.Iterator;

final class PersistentHashSetIterator implements Iterator {
    private Object[][] stack = new Object[8][];
    private int depth;

    // current index at each level, packed five bits per level
    private long path;
    private int shift;

    public PersistentHashSetIterator(PersistentHashSet node) {
        this.stack[0] = node.elements;

        var current = node.elements[0];
        while (current instanceof PersistentHashSet) {
            var subNode = (PersistentHashSet) current;
            stack[++depth] = subNode.elements;
            current = subNode.elements[0];
        }
        shift = depth * 5;
    }

    @Override
    public final boolean hasNext() {
        return depth >= 0;
    }

    @Override
    public final Object next() {
        int index = (int) (path >>> shift);
        var result = stack[depth][index];

        while (++index == stack[depth].length) {
            // After the last element depth drops below zero, which makes hasNext return false.
            if (--depth < 0) return result;

            // Clears the finished level's index bits, so a later descent to this depth starts at
            // index 0.
            path &= (1L << shift) - 1;
            shift -= 5;
            index = (int) (path >>> shift);
        }

        path += 1L << shift;

        while (stack[depth][index] instanceof PersistentHashSet) {
            var childSubNode = (PersistentHashSet) stack[depth][index];
            stack[++depth] = childSubNode.elements;
            shift += 5;

            index = 0;
        }

        return result;
    }
}
