/*
 * Stand-in for NBT-API's NBTCompoundList: a live list of compounds. get(i) is a live view of the i-th
 * map (ClassCastException when that element is no compound); adding a compound stores a deep copy.
 */
package de.tr7zw.nbtapi;

import java.util.List;
import java.util.Map;

public class NBTCompoundList extends NBTList<NBTListCompound> {
    @SuppressWarnings("unchecked")
    NBTCompoundList(List<Object> raw) {
        super(raw, o -> {
            if (o instanceof Map) return new NBTListCompound((Map<String, Object>) o);
            throw new ClassCastException("list element is no compound: " + o);
        });
    }

    @Override
    Object write(NBTListCompound element) {
        return NBTCompound.copyOf(element.map);
    }
}
