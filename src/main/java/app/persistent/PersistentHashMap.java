package app.persistent;

import app.tabs.Key;

import java.util.Arrays;

/**
 * Immutable hash trie: each put returns a new node path, and untouched children are shared between
 * versions.
 */
public final class PersistentHashMap {
    private final Object[] entries; // key-value pairs stored alternately (key at even, value at odd index), followed by child nodes
    private final int dataMap, nodeMap; // dataMap marks slots holding a key-value pair, nodeMap marks slots holding a child node
    private static final PersistentHashMap EMPTY = new PersistentHashMap(new Object[0], 0, 0); // shared empty instance

    // Private constructor to initialize the PersistentHashMap with entries, dataMap, and nodeMap
    private PersistentHashMap(Object[] entries, int dataMap, int nodeMap) {
        this.entries = entries;
        this.dataMap = dataMap;
        this.nodeMap = nodeMap;
    }
    public static PersistentHashMap empty() {
        return EMPTY;
    }
    public static PersistentHashMap of(Key key, Integer value) {
        return EMPTY.put(key, value);
    }
    /**
     * Arguments alternate key, value; a repeated key keeps the value of its last pair.
     */
    public static PersistentHashMap of(Object k0, Integer v0, Object k1, Integer v1,
                                       Object k2, Integer v2, Object k3, Integer v3,
                                       Object k4, Integer v4, Object k5, Integer v5) {
        return EMPTY
                .put(k0, v0).put(k1, v1).put(k2, v2).put(k3, v3).put(k4, v4).put(k5, v5);
    }

    // Calculate the actual index of an entry in the entries array from its bit in dataMap
    private int entryIndex(int bit) {
        // Counts the pairs whose bits are below this one, times two, e.g. dataMap 0b1011 and bit
        // 0b1000 give index 4.
        return Integer.bitCount(dataMap & bit - 1) << 1;
    }

    // Calculate the actual index of a node in the entries array from its bit in nodeMap
    private int nodeIndex(int bit) {
        // Child nodes follow all pairs, e.g. three pairs and one lower child give index 7.
        return (Integer.bitCount(dataMap) << 1) + Integer.bitCount(nodeMap & bit - 1);
    }

    // Check if the PersistentHashMap contains a given key
    public final boolean containsKey(String key) {
        return find(key, key.hashCode(), 0, 0) != null;
    }

    // Get the value associated with a key, or return a default value if the key is not present
    public final Object getOrDefault(Key key, Integer defaultValue) {
        final Object value = get(key);
        return value != null ? value : defaultValue;
    }

    // Get the value associated with a key
    public final Object get(Object key) {
        return find(key, key.hashCode(), 0, 1);
    }

    // Walk down the tree to find a key; offset 0 yields the stored key, offset 1 its value
    private Object find(Object key, int hash, int shift, int offset) {
        PersistentHashMap entry = this;

        // Levels use shifts 0 to 30; the level at shift 30 sees only the top two hash bits.
        while (shift < 32) { // the 32 hash bits are consumed five per level
            final int bit = 1 << (hash >>> shift & 0x1f);
            if ((entry.nodeMap & bit) != 0) {
                // descend into the child node
                entry = (PersistentHashMap) entry.entries[entry.nodeIndex(bit)];
                shift += 5;
            } else if ((entry.dataMap & bit) != 0) {
                // Entry is a data item (key-value pair)
                final int index = entry.entryIndex(bit);
                // A key found at its slot but not equal means absent, because each slot holds at
                // most one pair.
                return entry.entries[index].equals(key) ? entry.entries[index + offset] : null;
            } else {
                return null; //the key just hasn't been added
            }
        }

        // All hash bits used: linear scan of a collision node
        final Object[] ents = entry.entries;
        for (int i = 0, size = ents.length; i < size; i += 2) {
            if (ents[i].equals(key)) {
                return entry.entries[i + offset];
            }
        }

        return null;
    }

    // Insert or update a key-value pair into the PersistentHashMap
    public final PersistentHashMap put(Object key, Object value) {
        return putAt(key, value, key.hashCode(), 0);
    }

    // Recursive method to insert or update a key-value pair at a specific level in the tree
    private PersistentHashMap putAt(Object key, Object value, int hash, int shift) {
        // Collision nodes are marked by both bitmaps being -1; only the depth, never the bitmaps,
        // sends lookups into the linear scan.
        if (shift >= 32) { // all hash bits used
            // hash collision, store entries in an array
            final int length = entries.length;
            for (int i = 0; i < length; i += 2) {
                if (entries[i].equals(key)) {
                    final Object[] replace = entries.clone();
                    replace[i + 1] = value;
                    return new PersistentHashMap(replace, -1, -1);
                }
            }
            final Object[] expand = Arrays.copyOf(entries, length + 2);
            expand[length] = key;
            expand[length + 1] = value;
            return new PersistentHashMap(expand, -1, -1);
        }

        final int bit = 1 << (hash >>> shift & 0x1f);
        final int index = entryIndex(bit);
        final int nodeIndex = nodeIndex(bit);
        if ((nodeMap & bit) != 0) {
            //currently a node exists here
            final Object[] branch = entries.clone();
            branch[nodeIndex] = ((PersistentHashMap) branch[nodeIndex]).putAt(key, value, hash, shift + 5);
            return new PersistentHashMap(branch, dataMap, nodeMap);
        }

        if ((dataMap & bit) == 0) {
            // Allocate an additional space in the entries array
            final Object[] extended = new Object[entries.length + 2];
            System.arraycopy(entries, 0, extended, 0, index);
            System.arraycopy(entries, index, extended, index + 2, entries.length - index);
            //insert the k/v pair
            extended[index] = key;
            extended[index + 1] = value;
            return new PersistentHashMap(extended, dataMap | bit, nodeMap);
        }

        if (entries[index].equals(key)) {
            //replace
            final Object[] updated = entries.clone();
            updated[index + 1] = value;
            return new PersistentHashMap(updated, dataMap, nodeMap);
        }

        //the existing pair is replaced by a child node holding both keys
        final Object[] promoted = new Object[entries.length - 2 + 1];
        System.arraycopy(entries, 0, promoted, 0, index);
        //the removed pair frees two slots and the new node takes one, so later entries shift
        System.arraycopy(entries, index + 2, promoted, index, (nodeIndex - (index + 2)));
        System.arraycopy(entries, nodeIndex, promoted, nodeIndex - 1, entries.length - nodeIndex);
        final Object key2 = entries[index], value2 = entries[index + 1];
        // The new child goes before the existing children whose bits are higher. This is safe only
        // if no child bit is below this bit; other positions are not reordered here.
        promoted[nodeIndex - 2] =
                //put the old key
                EMPTY.putAt(key2, value2, key2.hashCode(), shift + 5)
                        //put the new key
                        .putAt(key, value, hash, shift + 5);

        return new PersistentHashMap(promoted, dataMap ^ bit, nodeMap | bit);
    }

    // Insert or update multiple key-value pairs into the PersistentHashMap
    public final PersistentHashMap putAll(Key key1, Key key2, Integer value) {
        // Every key gets the same value; a later key overrides an earlier equal one.
        return put(key1, value).put(key2, value);
    }

    // Insert or update multiple key-value pairs into the PersistentHashMap
    public final PersistentHashMap putAll(Key key1, Key key2, Key key3, Integer value) {
        return put(key1, value).put(key2, value).put(key3, value);
    }

    // Insert or update multiple key-value pairs into the PersistentHashMap
    public final PersistentHashMap putAll(Key key1, Key key2, Key key3, Key key4, Integer value) {
        return put(key1, value).put(key2, value).put(key3, value).put(key4, value);
    }

    // Insert or update multiple key-value pairs into the PersistentHashMap
    public final PersistentHashMap putAll(Key[] keys, Integer value) {
        var ret = this;
        for (var key : keys) {
            ret = ret.put(key, value);
        }
        return ret;
    }

    // Custom toString method for pretty print
    @Override
    public final String toString() {
        return Arrays.toString(entries);
    }

    // Structural equality of the bitmaps and entries
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PersistentHashMap)) return false;
        final PersistentHashMap that = (PersistentHashMap) obj;
        final boolean mapEquals = that.dataMap == dataMap && that.nodeMap == nodeMap;
        // Both bitmaps are equal only when both are -1, which marks a collision node, so the pairs
        // are then compared in any order.
        if (mapEquals) {
            return mapEquals(nodeMap == dataMap, this, that);
        }
        return mapEquals;

    }

    // When unordered is set the entries are compared as unordered key-value pairs, otherwise position by position
    private static boolean mapEquals(boolean unordered, PersistentHashMap me, PersistentHashMap that) {
        if (unordered) {
            final int len = me.entries.length;
            if (len == that.entries.length) {
                final Object[] a = me.entries, b = that.entries;
                for (int i = 0; i < len; ) {
                    final Object key = a[i];
                    for (int i2 = 0; ; ) {
                        if (i2 >= len) return false;
                        if (key.equals(b[i2])) {
                            // The same key must carry an equal value; the search resumes from
                            // b[0] for each key of this map.
                            if (!a[i + 1].equals(b[i2 + 1])) return false;
                            i += 2;
                            break;
                        }
                        i2 += 2;
                    }
                }
            } else return false;
        } else return Arrays.equals(me.entries, that.entries);

        return true;
    }

    // Sum of the hash codes of all entries
    @Override
    public final int hashCode() {
        int hash = 0;
        // Child nodes add their own hashes, so the result sums every key and value in the trie.
        for (var entry : entries) {
            hash += entry.hashCode();
        }
        return hash;
    }
}
