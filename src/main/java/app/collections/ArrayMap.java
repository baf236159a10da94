/*
 * Stores a map as two parallel arrays in which index i of keys pairs with index i of values, and
 * entries stay in insertion order. Every lookup scans linearly with Objects.equals, so null keys
 * and values work and each operation costs O(size). put, removeAt and clear keep every slot at or
 * above size null. The entry, key and value views keep no copy: they report size straight from the
 * field and hand iteration to EntryIterator, IndexedIterator and CollectionView, each given this
 * map.
 */
package app.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * A map kept in two parallel arrays in insertion order. Its views read and change it by index.
 */
public final class ArrayMap extends AbstractMap {
    /**
     * Only indices below size hold entries; put grows both arrays together, so they always have
     * the same length.
     */
    public Object[] keys = new Object[4];
    public Object[] values = new Object[4];
    /** The number of entries. */
    public int size;

    /**
     * An existing key keeps its position and only its value is replaced, with the old value
     * returned; a new key is appended at index size and null is returned.
     */
    @Override
    public final Object put(Object key, Object value) {
        for (int index = 0; index < size; index++) {
            if (Objects.equals(keys[index], key)) {
                return setValueAt(index, value);
            }
        }
        // Growth doubles the capacity: with 4 entries in arrays of length 4, the fifth put copies
        // both arrays to length 8 and then writes at index 4.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size] = value;
        size++;
        return null;
    }

    /** The index of the first entry holding this value, or -1. */
    public final int indexOfValue(Object value) {
        for (int index = 0; index < size; index++) {
            if (Objects.equals(values[index], value)) {
                return index;
            }
        }
        return -1;
    }

    public final Object keyAt(int index) {
        return keys[index];
    }

    public final Object valueAt(int index) {
        return values[index];
    }

    /**
     * Returns the previous value; put relies on this for an existing key, so replacing a value
     * never moves an entry.
     */
    public final Object setValueAt(int index, Object value) {
        Object old = values[index];
        values[index] = value;
        return old;
    }

    /** Removes the entry at index; later entries shift down by one. */
    public final void removeAt(int index) {
        // Moves the size - index - 1 later entries left by one; for example, size 5 and index 1
        // move indices 2..4 to 1..3.
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        // The old last slot is nulled after the count drops, so the arrays hold no reference
        // beyond the new size.
        size--;
        keys[size] = null;
        values[size] = null;
    }

    @Override
    public final void clear() {
        // Only the used prefix needs clearing, since slots at size and above are already null; the
        // array capacity is kept.
        Arrays.fill(keys, 0, size, null);
        Arrays.fill(values, 0, size, null);
        size = 0;
    }

    @Override
    public final boolean isEmpty() {
        return size == 0;
    }

    @Override
    public final Set entrySet() {
        // A fresh view on each call, reading the live size field, so it reflects later puts and
        // removals.
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                return new EntryIterator(ArrayMap.this);
            }

            @Override
            public int size() {
                return ArrayMap.this.size;
            }
        };
    }

    @Override
    public final Set keySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                return new IndexedIterator(ArrayMap.this, 0);
            }

            @Override
            public int size() {
                return ArrayMap.this.size;
            }
        };
    }

    @Override
    public final Collection values() {
        return new CollectionView(0, this);
    }
}
