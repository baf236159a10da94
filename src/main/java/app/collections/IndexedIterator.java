/*
 * Iterates an ArrayMap by index and returns the key (kind 0) or the value (any other kind) at each
 * position; remove deletes the last returned entry from the map. The limit is the map size when
 * the iterator is created and changes only through this iterator's own removals.
 */
package app.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.errors.Failures;

/**
 * Iterates a map by index: kind 0 yields keys, any other kind yields values.
 */
public final class IndexedIterator implements Iterator {
    public int limit;

    public int cursor;
    public boolean canRemove;
    public int kind;
    public ArrayMap owner;

    public IndexedIterator(ArrayMap owner, int kind) {
        this(owner.size);
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * This constructor leaves owner null and kind 0; only the two-argument constructor supplies a
     * map.
     */
    public IndexedIterator(int limit) {
        this.limit = limit;
    }

    @Override
    public final boolean hasNext() {
        return cursor < limit;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final int index = cursor;
        final Object result;
        switch (kind) {
            case 0:
                result = owner.keyAt(index);
                break;
            default:
                result = owner.valueAt(index);
                break;
        }
        cursor++;
        canRemove = true;
        return result;
    }

    @Override
    public final void remove() {
        if (!canRemove) {
            Failures.fail("Call next() before removing an element.");
            return;
        }

        // The cursor has already moved past the returned element, so it steps back to that index
        // before removing. Later entries then shift down into that index, so the next call reads
        // the element that followed, and clearing canRemove stops a second removal of it.
        cursor--;
        owner.removeAt(cursor);
        limit--;
        canRemove = false;
    }
}
