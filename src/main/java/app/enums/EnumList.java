/*
 * Exposes an array of enum constants as a read-only Kotlin list that also implements EnumEntries,
 * answering size, get and lookups from that array. Lookups use the enum's ordinal as the index
 * instead of scanning, which relies on each constant sitting at the position of its ordinal.
 */
package app.enums;

import java.io.Serializable;
import java.util.RandomAccess;

import app.errors.Failures;

import kotlin.collections.AbstractList;
import kotlin.enums.EnumEntries;

/**
 * An immutable list view of the entries of an enum class.
 *
 * The ordering of elements in the list is defined by the ordering of declaration
 * in the enum class.
 */
public final class EnumList
        extends AbstractList implements EnumEntries, RandomAccess, Serializable
{
    public final Enum[] values;

    public EnumList(Enum[] values) {
        super();
        this.values = values;
    }

    @Override
    public final int getSize() {
        return values.length;
    }

    @Override
    public final Object get(int index) {
        final int size = values.length;
        if (index >= 0 && index < size) {
            return values[index];
        }
        // An out-of-range index is passed to Failures.failIndex with the index and the size, for
        // example index 5 with size 3.
        Failures.failIndex("index: ", index, ", size: ", size);
        return null;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        final Enum entry = (Enum) element;
        final int ordinal = entry.ordinal();
        // An element is found only if the slot at its ordinal holds that exact constant by
        // identity, so a constant from another enum with the same ordinal gives -1. An ordinal
        // outside the array gives null, which never matches the non-null entry.
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) == entry) {
            return ordinal;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        final Enum entry = (Enum) element;
        final int ordinal = entry.ordinal();
        // Checks only the ordinal slot, just as indexOf does, so it always returns the same result
        // as indexOf.
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) == entry) {
            return ordinal;
        }
        return -1;
    }

    @Override
    public final boolean contains(Object element) {
        return indexOf(element) != -1;
    }
}
