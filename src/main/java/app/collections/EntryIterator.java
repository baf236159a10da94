/*
 * Walks an ArrayMap's entries by index, and next returns the iterator itself, so the Map.Entry
 * methods read and write the map at the current cursor. next sets entryValid and remove clears it;
 * while it is false, each entry method calls Failures.fail. Because one object serves as every
 * entry, an entry kept after a later call to next shows the new position, not the one it was
 * returned for.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import app.errors.Failures;

import java.util.Objects;

/**
 * Iterates a map's entries, returning itself as the entry at the cursor.
 */
public final class EntryIterator implements Iterator, Map.Entry {

    public int cursor;
    public int limit;
    /**
     * True only between next and remove, when the cursor names a live entry.
     */
    public boolean entryValid;
    public final ArrayMap owner;

    public EntryIterator(ArrayMap owner) {
        this.owner = owner;
        // The cursor starts before the first index and next() pre-increments it. With owner.size=3,
        // the limit is 2 and the cursor visits 0, 1 and 2.
        limit = owner.size - 1;
        cursor = -1;
    }

    @Override
    public final Object getKey() {
        if (entryValid) {
            return owner.keyAt(cursor);
        }
        Failures.fail("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public final Object getValue() {
        if (entryValid) {
            return owner.valueAt(cursor);
        }
        Failures.fail("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public final Object setValue(Object newValue) {
        if (entryValid) {
            // Writes through to the map at the cursor and returns whatever setValueAt returns.
            return owner.setValueAt(cursor, newValue);
        }
        Failures.fail("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        if (entryValid) {
            if (other instanceof Map.Entry) {
                final Map.Entry entry = (Map.Entry) other;
                if (Objects.equals(entry.getKey(), owner.keyAt(cursor)) && Objects.equals(entry.getValue(), owner.valueAt(cursor))) {
                    return true;
                }
            }
            return false;
        }
        Failures.fail("This container does not support retaining Map.Entry objects");
        return false;
    }

    @Override
    public final int hashCode() {
        if (entryValid) {

            final Object key = owner.keyAt(cursor);
            final Object value = owner.valueAt(cursor);
            // Uses the Map.Entry hash rule: key hash XOR value hash, with null counted as 0.
            return (key == null ? 0 : key.hashCode()) ^ (value != null ? value.hashCode() : 0);
        }
        Failures.fail("This container does not support retaining Map.Entry objects");
        return 0;
    }

    @Override
    public final String toString() {
        // Goes through getKey and getValue, so it fails in the same way when there is no current
        // entry.
        return getKey() + "=" + getValue();
    }

    @Override
    public final boolean hasNext() {
        // The limit is the last valid index, so hasNext stays true only while the cursor is below
        // it.
        return cursor < limit;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        cursor++;
        entryValid = true;
        return this;
    }

    @Override
    public final void remove() {
        if (!entryValid) {
            throw new IllegalStateException();
        }
        owner.removeAt(cursor);
        // After the removal the following entry shifts into the cursor's index, so cursor and
        // limit each drop by one. Example: size 3, remove at cursor 1 gives cursor 0 and limit 1,
        // and next then visits index 1, which now holds the old third entry.
        cursor--;
        limit--;
        entryValid = false;
    }

}
