/*
 * Implements java.util.Collection over one of two sources chosen by kind. For kind 0 the source is
 * an ArrayMap and the view shows its values; removals write through to the map. For any other kind
 * the source is an Object array and the view is read-only. Each method switches on kind and casts
 * source to match, so a kind that does not fit its source fails with ClassCastException on first
 * use. Map lookups go through indexOfValue and valueAt by index, and map iteration hands off to
 * IndexedIterator in value mode.
 */
package app.collections;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.CollectionToArray;

/**
 * Kind 0 is a view of a map's values; any other kind is a read-only
 * collection backed by an array.
 */
public final class CollectionView
        implements Collection {
    /**
     * Set once in the constructor; any nonzero value selects the array behaviour.
     */
    public final int kind;
    public final Object source;

    public CollectionView(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final boolean add(Object element) {
        // Adding is refused for both kinds, because a value added on its own would have no key in
        // the map.
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final boolean addAll(Collection elements) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final void clear() {
        switch (kind) {
            // Clearing the values view empties the whole map, keys included.
            case 0:
                ((ArrayMap) source).clear();
                return;
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final boolean contains(Object element) {
        switch (kind) {
            case 0:
                return ((ArrayMap) source).indexOfValue(element) >= 0;
            default: {
                final Object[] arr = (Object[]) source;
                // Null is matched by identity and other elements with equals, so equals is never
                // called on a null receiver.
                if (element == null) {
                    for (int i = 0; i < arr.length; i++) {
                        if (arr[i] == null) {
                            return true;
                        }
                    }
                } else {
                    for (int i = 0; i < arr.length; i++) {
                        if (element.equals(arr[i])) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
    }

    @Override
    public final boolean containsAll(Collection elements) {
        switch (kind) {
            case 0: {
                for (Object element : elements) {
                    if (!contains(element)) {
                        return false;
                    }
                }
                return true;
            }
            default: {
                // Returns early for an empty argument; the loop below would also return true for
                // it.
                if (elements.isEmpty()) {
                    return true;
                }
                final Iterator iterator = elements.iterator();
                while (iterator.hasNext()) {
                    if (!contains(iterator.next())) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    @Override
    public final boolean isEmpty() {
        switch (kind) {
            case 0:
                return ((ArrayMap) source).isEmpty();
            default:
                return ((Object[]) source).length == 0;
        }
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                // Kind 1 makes IndexedIterator yield values, and its limit is the map size when
                // the iterator is created.
                return new IndexedIterator((ArrayMap) source, 1);
            default:
                return ArrayIteratorKt.iterator((Object[]) source);
        }
    }

    @Override
    public final boolean remove(Object element) {
        switch (kind) {
            case 0: {
                final ArrayMap map = (ArrayMap) source;
                final int index = map.indexOfValue(element);
                if (index >= 0) {
                    // Only the first index holding the value is removed; duplicate values
                    // elsewhere in the map stay.
                    map.removeAt(index);
                    return true;
                }
                return false;
            }
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final boolean removeAll(Collection elements) {
        switch (kind) {
            case 0: {
                final ArrayMap map = (ArrayMap) source;
                int size = map.size;
                boolean changed = false;
                // A removal shifts later entries down one index, so i steps back and size shrinks
                // to recheck the same slot. Example: values [a,b,c] with elements {a,b}: i=0
                // removes a to give [b,c], i returns to 0 and removes b to give [c], then i=0
                // keeps c.
                for (int i = 0; i < size; i++) {
                    if (elements.contains(map.valueAt(i))) {
                        map.removeAt(i);
                        i--;
                        size--;
                        changed = true;
                    }
                }
                return changed;
            }
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final boolean retainAll(Collection elements) {
        switch (kind) {
            case 0: {
                final ArrayMap map = (ArrayMap) source;
                int size = map.size;
                boolean changed = false;
                // Same shifting walk as removeAll, but it removes each value that elements does
                // not contain.
                for (int i = 0; i < size; i++) {
                    if (!elements.contains(map.valueAt(i))) {
                        map.removeAt(i);
                        i--;
                        size--;
                        changed = true;
                    }
                }
                return changed;
            }
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final int size() {
        switch (kind) {
            case 0:
                return ((ArrayMap) source).size;
            default:
                return ((Object[]) source).length;
        }
    }

    @Override
    public final Object[] toArray() {
        switch (kind) {
            case 0: {
                final ArrayMap map = (ArrayMap) source;
                final int size = map.size;
                // A new array is filled on each call, so the caller owns the result.
                final Object[] result = new Object[size];
                for (int i = 0; i < size; i++) {
                    result[i] = map.valueAt(i);
                }
                return result;
            }
            default: {
                Object[] arr = (Object[]) source;
                // The array is always copied, so writes into the result leave this read-only
                // collection as it is, and a subtype such as String[] becomes an Object[] that can
                // hold any element without ArrayStoreException.
                arr = Arrays.copyOf(arr, arr.length, Object[].class);
                return arr;
            }
        }
    }

    @Override
    public final Object[] toArray(Object[] array) {
        switch (kind) {
            case 0: {
                final ArrayMap map = (ArrayMap) source;
                final int size = map.size;
                Object[] result;
                // Follows the Collection.toArray(T[]) rule: an array that is too small is replaced
                // by a new one with the same component type and exactly size slots; otherwise the
                // given array is filled in place.
                if (array.length < size) {
                    result = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                } else {
                    result = array;
                }
                for (int index = 0; index < size; ++index) {
                    result[index] = map.valueAt(index);
                }

                // When there is spare room, one null goes right after the last value and the rest
                // is left as it was. Example: size 2 in an array of length 5 sets index 2 to null
                // only.
                if (result.length > size) {
                    result[size] = null;
                }

                return result;
            }
            default:
                // For the array kind this hands off to Kotlin's generic collection-to-array
                // helper.
                return CollectionToArray.toArray(this, array);
        }
    }
}
