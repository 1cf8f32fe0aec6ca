/*
 * Exposes an item's NBT as a tree addressed by slash-separated paths, for browsing and reading.
 * getChildren resolves a path through navigateToPath and turns each child into an NBTNode with a
 * color-coded label: compounds are listed by key and list elements by index. getValueAtPath
 * follows a path down to a single primitive value. getParentPath and formatPathDisplay only work
 * on the path string. Each call wraps the ItemStack afresh and keeps no state between calls, and
 * empty segments are ignored, so leading, trailing or doubled slashes resolve the same way.
 */
package com.caldato.banit.utils;

import de.tr7zw.nbtapi.NBTCompound;
import de.tr7zw.nbtapi.NBTCompoundList;
import de.tr7zw.nbtapi.NBTItem;
import de.tr7zw.nbtapi.NBTList;
import de.tr7zw.nbtapi.NBTListCompound;
import de.tr7zw.nbtapi.NBTType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * NBT Path navigation utility for item NBT data.
 * Supports hierarchical navigation with path format like /key1/key2/key3
 */
public class NBTPathUtil {

    /**
     * Represents an NBT node with path information
     */
    public static class NBTNode {
        /**
         * A compound key, or for list elements the element's index as a string.
         */
        public String key;
        /**
         * A label with § color codes, meant to be shown as-is.
         */
        public String displayName;
        /**
         * Holds the primitive value, also for an element of a string or number list. It is null
         * for compounds, lists, compound list elements and unsupported tag types.
         */
        public Object value;
        /**
         * The tag type; null for an element of a string or number list.
         */
        public NBTType type;
        /**
         * True for compounds, lists and list elements, the nodes whose fullPath can be passed back
         * into getChildren.
         */
        public boolean navigable;
        /**
         * Root children carry the bare key, such as "display", and each level down appends "/key"
         * or "/index", such as "Enchantments/0".
         */
        public String fullPath;

        public NBTNode(String key, String displayName, Object value, NBTType type, boolean navigable, String fullPath) {
            this.key = key;
            this.displayName = displayName;
            this.value = value;
            this.type = type;
            this.navigable = navigable;
            this.fullPath = fullPath;
        }
    }

    /**
     * Get child nodes at the given path from an ItemStack
     * @param itemStack The item to read NBT from
     * @param path The current path (e.g., "/Tag/Enchantments" or "" for root)
     * @return List of NBTNode representing the children
     */
    public static List<NBTNode> getChildren(ItemStack itemStack, String path) {
        // Stays empty when the path does not resolve or ends at a primitive.
        List<NBTNode> children = new ArrayList<>();
        NBTItem nbtItem = new NBTItem(itemStack);

        // At the root, a node's path is just its key, with no leading slash.
        if (path == null || path.isEmpty()) {
            // Root level: get all top-level keys
            for (String key : nbtItem.getKeys()) {
                NBTNode node = createNode(nbtItem, key, key);
                if (node != null) {
                    children.add(node);
                }
            }
        } else {
            // Navigate to the path and get children
            Object current = navigateToPath(nbtItem, path);
            if (current instanceof NBTCompound) {
                NBTCompound compound = (NBTCompound) current;
                for (String key : compound.getKeys()) {
                    String fullPath = path + "/" + key;
                    NBTNode node = createNode(compound, key, fullPath);
                    if (node != null) {
                        children.add(node);
                    }
                }
            } else if (current instanceof NBTList) {
                @SuppressWarnings("unchecked")
                NBTList<?> list = (NBTList<?>) current;
                for (int i = 0; i < list.size(); i++) {
                    String fullPath = path + "/" + i;
                    // Compound elements are presented as navigable compounds, other elements as
                    // values.
                    NBTNode node = createNodeFromList(list, i, fullPath);
                    if (node != null) {
                        children.add(node);
                    }
                }
            }
        }

        return children;
    }

    /**
     * Navigate to a specific path in the NBT structure
     * @param nbtItem The NBTItem to navigate
     * @param path The path string (e.g., "/Tag/Enchantments")
     * @return The Object at the path (NBTCompound, NBTList element, or null)
     */
    private static Object navigateToPath(NBTCompound nbtItem, String path) {
        if (path == null || path.isEmpty()) {
            return nbtItem;
        }

        // A path like "/Enchantments/0" splits into "", "Enchantments" and "0". The empty first
        // segment is skipped below.
        String[] parts = path.split("/");
        Object current = nbtItem;

        for (String part : parts) {
            if (part.isEmpty()) continue;

            if (current instanceof NBTCompound) {
                NBTCompound compound = (NBTCompound) current;
                if (!compound.hasKey(part)) {
                    return null;
                }

                NBTType type = compound.getType(part);
                // Only compounds and lists can be entered. A primitive partway along the path ends
                // the walk with null.
                switch (type) {
                    case NBTTagCompound:
                        current = compound.getCompound(part);
                        break;
                    case NBTTagList:
                        current = readList(compound, part);
                        break;
                    default:
                        // Primitive values cannot be navigated into
                        return null;
                }
            } else if (current instanceof NBTList) {
                @SuppressWarnings("unchecked")
                NBTList<?> list = (NBTList<?>) current;
                try {
                    // A segment that is not a number, or an index outside 0 to size-1, returns
                    // null.
                    int index = Integer.parseInt(part);
                    if (index >= 0 && index < list.size()) {
                        current = list.get(index);
                    } else {
                        return null;
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        return current;
    }

    /**
     * Create an NBTNode from a compound key
     */
    private static NBTNode createNode(NBTCompound compound, String key, String fullPath) {
        // Picks a label and value by tag type. For example, an int key "Damage" holding 3 gives
        // "§eDamage: §63" with value 3.
        NBTType type = compound.getType(key);
        switch (type) {
            case NBTTagCompound:
                return new NBTNode(key, "§b" + key + "/ §7(Compound)", null, type, true, fullPath);
            case NBTTagList:
                NBTList<?> list = readList(compound, key);
                // The element count in the label comes from reading the list by its element type.
                return new NBTNode(key, "§a" + key + "/ §7(List[" + list.size() + "])", null, type, true, fullPath);
            case NBTTagString:
                String strValue = compound.getString(key);
                // The label shows at most 20 characters plus "...". The node value keeps the full
                // string.
                return new NBTNode(key, "§e" + key + ": §f\"" + truncate(strValue, 20) + "\"", strValue, type, false, fullPath);
            case NBTTagInt:
                int intValue = compound.getInteger(key);
                return new NBTNode(key, "§e" + key + ": §6" + intValue, intValue, type, false, fullPath);
            case NBTTagDouble:
                double doubleValue = compound.getDouble(key);
                return new NBTNode(key, "§e" + key + ": §6" + doubleValue, doubleValue, type, false, fullPath);
            case NBTTagFloat:
                float floatValue = compound.getFloat(key);
                return new NBTNode(key, "§e" + key + ": §6" + floatValue, floatValue, type, false, fullPath);
            case NBTTagLong:
                long longValue = compound.getLong(key);
                return new NBTNode(key, "§e" + key + ": §6" + longValue, longValue, type, false, fullPath);
            case NBTTagShort:
                short shortValue = compound.getShort(key);
                return new NBTNode(key, "§e" + key + ": §6" + shortValue, shortValue, type, false, fullPath);
            case NBTTagByte:
                byte byteValue = compound.getByte(key);
                boolean boolValue = byteValue != 0;
                // The label shows the byte as true or false (nonzero is true), while value keeps
                // the raw byte.
                return new NBTNode(key, "§e" + key + ": §6" + boolValue, byteValue, type, false, fullPath);
            default:
                // Any other tag type, such as the array tags, gets a placeholder label with no
                // value and cannot be entered.
                return new NBTNode(key, "§7" + key + ": §c(Unsupported)", null, type, false, fullPath);
        }
    }

    /**
     * Create an NBTNode from a list item
     */
    private static NBTNode createNodeFromList(NBTList<?> list, int index, String fullPath) {
        // An element of a string or number list is a value, labeled by its index; a compound
        // element is shown as an entry to open.
        Object element = list.get(index);
        if (!(element instanceof NBTListCompound)) {
            return new NBTNode(String.valueOf(index), "§e[" + index + "]: §f" + truncate(String.valueOf(element), 20), element, null, false, fullPath);
        }
        NBTListCompound listItem = (NBTListCompound) element;
        
        // Try to get a meaningful name from the list item
        String preview = getListItemPreview(listItem);
        // A node with a null value, labeled by index and a short preview.
        return new NBTNode(String.valueOf(index), "§b[" + index + "] §7" + preview, null, NBTType.NBTTagCompound, true, fullPath);
    }

    /**
     * Get a preview string for a list compound item
     */
    private static String getListItemPreview(NBTListCompound item) {
        if (item.getKeys().isEmpty()) {
            return "(Empty)";
        }
        
        // Try to find common identifier fields
        String[] meaningfulKeys = {"id", "name", "Name", "type", "Type"};
        for (String key : meaningfulKeys) {
            if (item.hasKey(key)) {
                String value = item.getString(key);
                return "(" + truncate(value, 15) + ")";
            }
        }
        
        // If no meaningful key found, show first key
        String firstKey = item.getKeys().iterator().next();
        return "(" + firstKey + "=...)";
    }

    /**
     * Truncate a string to max length
     */
    private static String truncate(String str, int maxLen) {
        // Null becomes an empty string. Longer input is cut to maxLen characters plus "...", so
        // truncate("abcdef", 3) gives "abc...".
        if (str == null) return "";
        if (str.length() <= maxLen) return str;
        return str.substring(0, maxLen) + "...";
    }

    /**
     * Get the value at a specific path
     * @param itemStack The item to read from
     * @param path The path to the value
     * @return The value at the path, or null if not found
     */
    public static Object getValueAtPath(ItemStack itemStack, String path) {
        // A new wrapper for each call, then delegates to the compound overload.
        NBTItem nbtItem = new NBTItem(itemStack);
        return getValueAtPath(nbtItem, path);
    }

    /**
     * Get the value at a specific path from a compound (for nested access)
     */
    public static Object getValueAtPath(NBTCompound root, String path) {
        // Unlike navigateToPath, an empty path returns null here rather than the root.
        if (path == null || path.isEmpty()) {
            return null;
        }

        String[] parts = path.split("/");
        List<String> segments = new ArrayList<>();
        for (String p : parts) {
            if (!p.isEmpty()) segments.add(p);
        }

        if (segments.isEmpty()) {
            return null;
        }

        Object current = root;

        // Navigate to the parent of the final segment.
        for (int i = 0; i < segments.size() - 1; i++) {
            String key = segments.get(i);
            if (!((NBTCompound) current).hasKey(key)) {
                return null;
            }
            NBTType type = ((NBTCompound) current).getType(key);
            if (type == NBTType.NBTTagCompound) {
                current = ((NBTCompound) current).getCompound(key);
                continue;
            }
            if (type != NBTType.NBTTagList) {
                return null;
            }
            int idx;
            try {
                idx = Integer.parseInt(segments.get(i + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            // If the index is the last segment, return the list element directly.
            if (i + 1 == segments.size() - 1) {
                return listValue((NBTCompound) current, key, idx);
            }
            // Going further through a list after the index is allowed only for compound lists.
            if (((NBTCompound) current).getListType(key) != NBTType.NBTTagCompound) {
                return null;
            }
            NBTCompoundList list = ((NBTCompound) current).getCompoundList(key);
            if (idx < 0 || idx >= list.size()) {
                return null;
            }
            current = list.get(idx);
            i++;
        }

        String finalKey = segments.get(segments.size() - 1);
        if (!((NBTCompound) current).hasKey(finalKey)) {
            return null;
        }
        NBTType type = ((NBTCompound) current).getType(finalKey);
        // Only primitive tags yield a value. Compounds, lists and arrays at the end of the path
        // give null, and a byte comes back as Byte, not boolean.
        switch (type) {
            case NBTTagString: return ((NBTCompound) current).getString(finalKey);
            case NBTTagInt: return ((NBTCompound) current).getInteger(finalKey);
            case NBTTagDouble: return ((NBTCompound) current).getDouble(finalKey);
            case NBTTagFloat: return ((NBTCompound) current).getFloat(finalKey);
            case NBTTagLong: return ((NBTCompound) current).getLong(finalKey);
            case NBTTagShort: return ((NBTCompound) current).getShort(finalKey);
            case NBTTagByte: return ((NBTCompound) current).getByte(finalKey);
            default: return null;
        }
    }

    /**
     * Get a primitive element from a list by key and index.
     */
    @SuppressWarnings("unchecked")
    private static Object listValue(NBTCompound parent, String key, int index) {
        // Reads one element from a string, int, double, float or long list. Other element types, a
        // key without a list, or an index out of range return null.
        NBTType listType = parent.getListType(key);
        if (listType == null) return null;
        NBTList<?> list;
        switch (listType) {
            case NBTTagString: list = parent.getStringList(key); break;
            case NBTTagInt: list = parent.getIntegerList(key); break;
            case NBTTagDouble: list = parent.getDoubleList(key); break;
            case NBTTagFloat: list = parent.getFloatList(key); break;
            case NBTTagLong: list = parent.getLongList(key); break;
            default: return null;
        }
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        }
        return null;
    }

    /**
     * Read the list at key by its element type: a string, int, double, float or long list as such,
     * any other list as a compound list.
     */
    private static NBTList<?> readList(NBTCompound parent, String key) {
        switch (parent.getListType(key)) {
            case NBTTagString: return parent.getStringList(key);
            case NBTTagInt: return parent.getIntegerList(key);
            case NBTTagDouble: return parent.getDoubleList(key);
            case NBTTagFloat: return parent.getFloatList(key);
            case NBTTagLong: return parent.getLongList(key);
            default: return parent.getCompoundList(key);
        }
    }

    /**
     * Get the parent path
     * @param path Current path
     * @return Parent path (e.g., "Tag/Enchantments" -> "Tag")
     */
    public static String getParentPath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // "Tag/Enchantments" gives "Tag". A slash at index 0 or no slash gives "", so "/Tag" and
        // "Tag" both count as top level. A leading slash on deeper paths is kept: "/a/b" gives
        // "/a".
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash <= 0) {
            return "";
        }
        return path.substring(0, lastSlash);
    }

    /**
     * Format path for display
     * @param path Raw path
     * @return Formatted path with colors
     */
    public static String formatPathDisplay(String path) {
        if (path == null || path.isEmpty()) {
            return "§b/ §7(Root)";
        }
        
        // Empty segments are dropped and each remaining one gets a trailing slash, so
        // "display/Name" becomes "§b/display/Name/".
        String[] parts = path.split("/");
        StringBuilder display = new StringBuilder("§b/");
        
        for (String part : parts) {
            if (!part.isEmpty()) {
                display.append(part).append("/");
            }
        }
        
        return display.toString();
    }
}
