/* Stand-in for NBT-API's NBTListCompound: a compound that is an element of a compound list (live). */
package de.tr7zw.nbtapi;

import java.util.Map;

public class NBTListCompound extends NBTCompound {
    NBTListCompound(Map<String, Object> map) {
        super(map);
    }
}
