/* Stand-in for NBT-API's NBTType: the kinds of tag value, one per value class of the shared tag model. */
package de.tr7zw.nbtapi;

import java.util.List;
import java.util.Map;

public enum NBTType {
    NBTTagEnd, NBTTagByte, NBTTagShort, NBTTagInt, NBTTagLong, NBTTagFloat, NBTTagDouble, NBTTagByteArray,
    NBTTagString, NBTTagList, NBTTagCompound, NBTTagIntArray, NBTTagLongArray;

    /** The kind of a tag value; NBTTagEnd for null (a missing key). */
    static NBTType of(Object v) {
        if (v instanceof Byte) return NBTTagByte;
        if (v instanceof Short) return NBTTagShort;
        if (v instanceof Integer) return NBTTagInt;
        if (v instanceof Long) return NBTTagLong;
        if (v instanceof Float) return NBTTagFloat;
        if (v instanceof Double) return NBTTagDouble;
        if (v instanceof String) return NBTTagString;
        if (v instanceof byte[]) return NBTTagByteArray;
        if (v instanceof int[]) return NBTTagIntArray;
        if (v instanceof long[]) return NBTTagLongArray;
        if (v instanceof Map) return NBTTagCompound;
        if (v instanceof List) return NBTTagList;
        return NBTTagEnd;
    }
}
