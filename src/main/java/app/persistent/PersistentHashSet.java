/*
 * Stores an immutable set as a hash trie keyed by each element's string form: add copies only the
 * nodes along one path and returns a new set, leaving the old one unchanged. Each level uses five
 * bits of the string's hashCode to pick a bit in bitmap. The element array holds, in bit order,
 * either an element or a child set for each set bit. Once all 32 bits are used (after the levels
 * at shifts 0 through 30), a collision node with bitmap 0 keeps its elements sorted by string form
 * and is searched by binary search. forEach and PersistentHashSetIterator walk the nodes
 * depth-first in array order.
 */
package app.persistent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Consumer;

public final class PersistentHashSet implements Iterable {
    final Object[] elements;
    private final int bitmap;
    private static final PersistentHashSet EMPTY = new PersistentHashSet(new Object[0], 0);

    private PersistentHashSet(Object[] elements, int bitmap) {
        this.elements = elements;
        this.bitmap = bitmap;
    }

    public static PersistentHashSet empty() {
        return EMPTY;
    }

    public final boolean contains(String s) {
        return find(s) != null;
    }

    public final Object find(String s) {
        return findAt(s, s.hashCode(), 0);
    }

    private Object findAt(String s, int hashCode, int shift) {
        PersistentHashSet node = this;
        while (shift < 32) {
            final int bit = bitFor(hashCode, shift);
            if ((node.bitmap & bit) == 0) {
                return null;
            }

            final Object obj = node.elements[node.dataIndex(bit)];
            // A plain element ends the search: it matches only if its string form equals s, since
            // two strings that agree on the hash bits read so far may still differ.
            if (!(obj instanceof PersistentHashSet)) {
                return obj.toString().equals(s) ? obj : null;
            }

            node = (PersistentHashSet) obj;
            shift += 5;
        }

        final int index = node.search(s);
        return index >= 0 ? node.elements[index] : null;
    }

    // Binary search by string form in a collision node; returns ~insertionPoint when absent
    private int search(String s) {
        int low = 0;
        for (int high = elements.length; low < high; ) {
            final int mid = (low + high) >>> 1;
            final int cmp = elements[mid].toString().compareTo(s);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid;
            } else {
                return mid;
            }
        }

        // ~low is negative for every low >= 0, so an insertion point of 2 returns -3 and callers
        // detect a miss with index < 0.
        return ~low;
    }

    private static int bitFor(int code, int shift) {
        return 1 << (code >>> shift & 0x1f);
    }

    private int dataIndex(int bit) {
        // Counts the set bits below bit to find the slot's position: with bitmap 0b1011 and bit
        // 0b1000, two lower bits are set, giving index 2.
        return Integer.bitCount(bitmap & bit - 1);
    }

    public final PersistentHashSet add(Serializable key) {
        // Elements are keyed by toString, so a key whose string form equals an existing element's
        // string form replaces that element.
        final String s = key.toString();
        return addAt(s, key, s.hashCode(), 0);
    }

    private PersistentHashSet addAt(String s, Object element, int hashCode, int shift) {
        if (shift >= 32) {
            // all hash bits used: keep the collision node sorted by string form
            final Object[] replace;
            final int index = search(s);
            if (index >= 0) {
                replace = elements.clone();
                replace[index] = element;
            } else {
                final int pos = ~index;
                replace = new Object[elements.length + 1];
                System.arraycopy(elements, 0, replace, 0, pos);
                replace[pos] = element;
                System.arraycopy(elements, pos, replace, pos + 1, elements.length - pos);
            }

            return new PersistentHashSet(replace, 0);
        }

        final int bit = bitFor(hashCode, shift);
        final int index = dataIndex(bit);
        if ((bitmap & bit) == 0) {
            // Opens a slot at index and shifts the later entries right by one, which keeps the
            // array in bit order.
            final Object[] expand = new Object[elements.length + 1];
            expand[index] = element;
            System.arraycopy(elements, 0, expand, 0, index);
            System.arraycopy(elements, index, expand, index + 1, elements.length - index);
            return new PersistentHashSet(expand, bitmap | bit);
        }

        final Object[] copy = elements.clone();
        final Object sub = copy[index];
        if (sub instanceof PersistentHashSet) {
            copy[index] = ((PersistentHashSet) sub).addAt(s, element, hashCode, shift + 5);
        } else if (sub.toString().equals(s)) {
            copy[index] = element;
        } else {
            // Two different strings in one slot move one level down into a new child built from
            // EMPTY. The child splits them by the next five hash bits or, once 32 bits are used,
            // into a sorted collision node.
            copy[index] = EMPTY.addAt(sub.toString(), sub, sub.toString().hashCode(), shift + 5)
                    .addAt(s, element, hashCode, shift + 5);
        }

        return new PersistentHashSet(copy, bitmap);
    }

    @Override
    public final String toString() {
        return Arrays.toString(elements);
    }

    @Override
    public final boolean equals(Object obj) {
        // Compares the bitmaps and then the arrays element by element, which recurses into child
        // sets through their own equals.
        return obj instanceof PersistentHashSet && (
                bitmap == ((PersistentHashSet) obj).bitmap && Arrays.equals(elements, ((PersistentHashSet) obj).elements)
        );
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        for (var key : elements) {
            // A child set contributes its own sum, so the result adds up the hash codes of the
            // elements at every depth.
            hash += key.hashCode();
        }
        return hash;
    }

    @Override
    public final void forEach(Consumer action) {
        for (var key : elements) {
            if (key instanceof PersistentHashSet) {
                ((PersistentHashSet) key).forEach(action);
            } else {
                action.accept(key);
            }
        }
    }

    @Override
    public final Iterator iterator() {
        // The iterator's constructor reads elements[0] without a check, so an empty set gets the
        // empty iterator instead.
        if (elements.length == 0) {
            return Collections.emptyIterator();
        }

        return new PersistentHashSetIterator(this);
    }
}
