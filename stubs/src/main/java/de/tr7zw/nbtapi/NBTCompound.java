/*
 * Stand-in for NBT-API's NBTCompound: a view over one live compound of the shared tag model (a
 * Map<String,Object>, see standin.nbt.Tags). Reads and edits go straight to that map. Numeric getters
 * convert between number kinds and give 0 for a missing or non-numeric key, getString gives "" for a
 * missing or non-string key, getCompound(key) gives null. A list getter reads a list of another
 * element kind as an empty list, as the game does. toString() is the compound as SNBT text.
 */
package de.tr7zw.nbtapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.nbt.Tags;

public class NBTCompound {
    final Map<String, Object> map;

    protected NBTCompound(Map<String, Object> map) {
        this.map = map;
    }

    /** The underlying tag object: the live compound map. */
    public Object getCompound() {
        return map;
    }

    public Set<String> getKeys() {
        return new LinkedHashSet<>(map.keySet());
    }

    public boolean hasKey(String key) {
        return map.containsKey(key);
    }

    /** NBTTagEnd for a missing key. */
    public NBTType getType(String key) {
        return NBTType.of(map.get(key));
    }

    /** The element kind of the list at key: NBTTagEnd when it is empty, null when key holds no list. */
    public NBTType getListType(String key) {
        Object v = map.get(key);
        if (!(v instanceof List<?> l)) return null;
        return l.isEmpty() ? NBTType.NBTTagEnd : NBTType.of(l.get(0));
    }

    public String getString(String key) {
        return map.get(key) instanceof String s ? s : "";
    }

    private Number number(String key) {
        return map.get(key) instanceof Number n ? n : 0;
    }

    public Integer getInteger(String key) {
        return number(key).intValue();
    }

    public Short getShort(String key) {
        return number(key).shortValue();
    }

    public Byte getByte(String key) {
        return number(key).byteValue();
    }

    public Long getLong(String key) {
        return number(key).longValue();
    }

    public Float getFloat(String key) {
        return number(key).floatValue();
    }

    public Double getDouble(String key) {
        return number(key).doubleValue();
    }

    /** The compound at key, or null when key holds none. */
    @SuppressWarnings("unchecked")
    public NBTCompound getCompound(String key) {
        return map.get(key) instanceof Map<?, ?> m ? new NBTCompound((Map<String, Object>) m) : null;
    }

    /** The compound at key, created empty when key holds none. */
    public NBTCompound addCompound(String key) {
        NBTCompound existing = getCompound(key);
        if (existing != null) return existing;
        Map<String, Object> created = new LinkedHashMap<>();
        map.put(key, created);
        return new NBTCompound(created);
    }

    /**
     * The live list at key when its elements are of the given kind (or it is empty); a new empty list
     * stored at key when key holds no list; a detached empty list when the elements are of another kind.
     */
    @SuppressWarnings("unchecked")
    private List<Object> list(String key, NBTType kind) {
        Object v = map.get(key);
        if (v instanceof List<?> l) {
            return l.isEmpty() || NBTType.of(l.get(0)) == kind ? (List<Object>) l : new ArrayList<>();
        }
        List<Object> created = new ArrayList<>();
        map.put(key, created);
        return created;
    }

    public NBTCompoundList getCompoundList(String key) {
        return new NBTCompoundList(list(key, NBTType.NBTTagCompound));
    }

    public NBTList<String> getStringList(String key) {
        return new NBTList<>(list(key, NBTType.NBTTagString), String.class::cast);
    }

    public NBTList<Integer> getIntegerList(String key) {
        return new NBTList<>(list(key, NBTType.NBTTagInt), Integer.class::cast);
    }

    public NBTList<Double> getDoubleList(String key) {
        return new NBTList<>(list(key, NBTType.NBTTagDouble), Double.class::cast);
    }

    public NBTList<Float> getFloatList(String key) {
        return new NBTList<>(list(key, NBTType.NBTTagFloat), Float.class::cast);
    }

    public NBTList<Long> getLongList(String key) {
        return new NBTList<>(list(key, NBTType.NBTTagLong), Long.class::cast);
    }

    public void removeKey(String key) {
        map.remove(key);
    }

    @Override
    public String toString() {
        return Snbt.write(map);
    }

    /** A deep copy of a compound tag object; IllegalArgumentException when it is not one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> copyOf(Object tag) {
        if (!(tag instanceof Map)) throw new IllegalArgumentException("not a compound tag: " + tag);
        return (Map<String, Object>) Tags.deepCopy(tag);
    }
}
