/*
 * Stand-in helper (no real counterpart): deep copy, equality and hash over the NBT tag value model
 * that the Bukkit ItemStack stand-in, its ItemMeta and the NBT-API stand-in share. Values are
 * Byte, Short, Integer, Long, Float, Double, String, byte[], int[], long[], compounds
 * (LinkedHashMap<String,Object>) and lists (ArrayList<Object>).
 */
package standin.nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tags {

    private Tags() {
    }

    /** Copies maps, lists and arrays recursively; immutable scalars are returned as they are. */
    public static Object deepCopy(Object value) {
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                copy.put(String.valueOf(e.getKey()), deepCopy(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            ArrayList<Object> copy = new ArrayList<>(list.size());
            for (Object o : list) {
                copy.add(deepCopy(o));
            }
            return copy;
        }
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        return value;
    }

    /** Structural equality: maps by entries (order ignored), lists in order, arrays by content. */
    public static boolean deepEquals(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof Map<?, ?> ma && b instanceof Map<?, ?> mb) {
            if (ma.size() != mb.size()) return false;
            for (Map.Entry<?, ?> e : ma.entrySet()) {
                if (!mb.containsKey(e.getKey()) || !deepEquals(e.getValue(), mb.get(e.getKey()))) return false;
            }
            return true;
        }
        if (a instanceof List<?> la && b instanceof List<?> lb) {
            if (la.size() != lb.size()) return false;
            Iterator<?> ia = la.iterator();
            Iterator<?> ib = lb.iterator();
            while (ia.hasNext()) {
                if (!deepEquals(ia.next(), ib.next())) return false;
            }
            return true;
        }
        if (a instanceof byte[] x && b instanceof byte[] y) return Arrays.equals(x, y);
        if (a instanceof int[] x && b instanceof int[] y) return Arrays.equals(x, y);
        if (a instanceof long[] x && b instanceof long[] y) return Arrays.equals(x, y);
        return a.equals(b);
    }

    /** A hash consistent with {@link #deepEquals(Object, Object)}. */
    public static int deepHash(Object value) {
        if (value == null) return 0;
        if (value instanceof Map<?, ?> map) {
            int h = 0;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                h += e.getKey().hashCode() ^ deepHash(e.getValue());
            }
            return h;
        }
        if (value instanceof List<?> list) {
            int h = 1;
            for (Object o : list) {
                h = 31 * h + deepHash(o);
            }
            return h;
        }
        if (value instanceof byte[] a) return Arrays.hashCode(a);
        if (value instanceof int[] a) return Arrays.hashCode(a);
        if (value instanceof long[] a) return Arrays.hashCode(a);
        return value.hashCode();
    }
}
