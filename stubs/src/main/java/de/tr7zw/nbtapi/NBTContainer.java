/* Stand-in for NBT-API's NBTContainer: a free-standing compound, copied from a tag object or parsed from SNBT. */
package de.tr7zw.nbtapi;

public class NBTContainer extends NBTCompound {
    /** A deep copy of a compound tag object such as NBTItem.getCompound(). */
    public NBTContainer(Object tag) {
        super(copyOf(tag));
    }

    /** Parses SNBT text such as {display:{Name:"x"}}; IllegalArgumentException on bad text. */
    public NBTContainer(String snbt) {
        super(Snbt.parseCompound(snbt));
    }
}
