/*
 * Stand-in for NBT-API's NBTList: a live List view over one list (ArrayList<Object>) of the shared tag
 * model. Elements are read through a conversion; added elements are stored as they are.
 */
package de.tr7zw.nbtapi;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Function;

public class NBTList<T> extends AbstractList<T> {
    final List<Object> raw;
    private final Function<Object, T> read;

    NBTList(List<Object> raw, Function<Object, T> read) {
        this.raw = raw;
        this.read = read;
    }

    /** The tag value stored for an added element. */
    Object write(T element) {
        return element;
    }

    @Override
    public T get(int index) {
        return read.apply(raw.get(index));
    }

    @Override
    public int size() {
        return raw.size();
    }

    @Override
    public void add(int index, T element) {
        raw.add(index, write(element));
    }

    @Override
    public T remove(int index) {
        return read.apply(raw.remove(index));
    }
}
