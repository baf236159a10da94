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
public final class f_2 extends AbstractMap {
    public Object[] keys = new Object[4];
    public Object[] values = new Object[4];
    /** The number of entries. */
    public int d;

    @Override
    public final Object put(Object key, Object value) {
        for (int index = 0; index < d; index++) {
            if (Objects.equals(keys[index], key)) {
                return j(index, value);
            }
        }
        if (d == keys.length) {
            keys = Arrays.copyOf(keys, d * 2);
            values = Arrays.copyOf(values, d * 2);
        }
        keys[d] = key;
        values[d] = value;
        d++;
        return null;
    }

    /** The index of the first entry holding this value, or -1. */
    public final int a(Object value) {
        for (int index = 0; index < d; index++) {
            if (Objects.equals(values[index], value)) {
                return index;
            }
        }
        return -1;
    }

    public final Object g(int index) {
        return keys[index];
    }

    public final Object k(int index) {
        return values[index];
    }

    public final Object j(int index, Object value) {
        Object old = values[index];
        values[index] = value;
        return old;
    }

    /** Removes the entry at index; later entries shift down by one. */
    public final void i(int index) {
        System.arraycopy(keys, index + 1, keys, index, d - index - 1);
        System.arraycopy(values, index + 1, values, index, d - index - 1);
        d--;
        keys[d] = null;
        values[d] = null;
    }

    @Override
    public final void clear() {
        Arrays.fill(keys, 0, d, null);
        Arrays.fill(values, 0, d, null);
        d = 0;
    }

    @Override
    public final boolean isEmpty() {
        return d == 0;
    }

    @Override
    public final Set entrySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                return new EntryIterator(f_2.this);
            }

            @Override
            public int size() {
                return d;
            }
        };
    }

    @Override
    public final Set keySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                return new IndexedIterator(f_2.this, 0);
            }

            @Override
            public int size() {
                return d;
            }
        };
    }

    @Override
    public final Collection values() {
        return new CollectionView(0, this);
    }
}
