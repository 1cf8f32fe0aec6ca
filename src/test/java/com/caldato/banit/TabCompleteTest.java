/*
 * Tab completion of banit: subcommands, then worlds, enchantments or each subcommand's
 * flag names, then the values of a flag, always filtered by what was typed, ignoring case.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

public class TabCompleteTest extends ServerTest {

    @Test
    public void subcommandsThenWorldsEnchantmentsOrFlagNames() {
        // A trailing space with nothing typed after it asks for the next word unfiltered, so every
        // subcommand comes back in the completer's own order.
        tab("banit ", "reload", "clear", "nbt", "ench", "list", "set", "add", "adds", "addblock", "addentity",
                "addench", "check", "migrateToMySQL");
        // The alias bi completes like banit. Typed "ADD" still matches the lower-case names, and
        // the filter keeps every subcommand that starts with add.
        tab("bi ADD", "add", "adds", "addblock", "addentity", "addench");
        tab("banit clear ", "world", "world_nether", "OverAll");
        tab("banit list w", "world", "world_nether");
        tab("banit set o", "OverAll");
        // "kn" matches the enchantment ignoring case, and the offer keeps the completer's own
        // spelling, Knockback.
        tab("banit addench kn", "Knockback");
        // Each subcommand has its own flag set. For addench, level: takes the place of range:,
        // key:, value: and fuzzynbt:.
        tab("banit addench knockback ", "world:", "clear:", "use:", "reason:", "level:");
        tab("banit add ", "world:", "clear:", "use:", "reason:", "range:", "key:", "value:", "fuzzynbt:");
        tab("banit check r", "reason:", "range:");
        tab("banit adds clear:false ", "world:", "clear:", "use:", "reason:", "range:", "key:", "value:", "fuzzynbt:");
        tab("banit addblock ", "world:", "clear:", "use:", "reason:", "range:");
        // addentity offers no clear: or use:, and reason: is offered again although it was already
        // typed.
        tab("banit addentity reason:x ", "world:", "reason:", "range:");
        // Subcommands without arguments, and nbt after its first argument, complete to an empty
        // list.
        tab("banit reload ");
        tab("banit nbt x ");
    }

    @Test
    public void flagValuesPerSubcommand() {
        // Values come back as whole "flag:value" tokens, filtered by the text after the colon.
        tab("banit add x use:sh", "use:shiftright", "use:shiftleft");
        tab("banit add x use:", "use:all", "use:right", "use:left", "use:shiftright", "use:shiftleft", "use:place",
                "use:craft", "use:drop", "use:main", "use:off", "use:helmet", "use:chestplate", "use:leggings",
                "use:boots", "use:armor", "use:equip");
        // The use: values depend on the subcommand: blocks get interact and break, and addench
        // gets no wear or hand modes.
        tab("banit addblock x use:", "use:all", "use:interact", "use:break", "use:place");
        tab("banit addench sharpness use:", "use:all", "use:right", "use:left", "use:shiftright", "use:shiftleft",
                "use:drop");
        tab("banit add x range:", "range:all", "range:exactly");
        // range: offers sort and name for entities, where items get all and exactly.
        tab("banit addentity x range:", "range:sort", "range:name");
        tab("banit check x world:", "world:world", "world:world_nether", "world:OverAll");
        tab("banit add x clear:f", "clear:false");
        // After level:>= the completer offers the levels 1 through 5 for sharpness.
        tab("banit addench sharpness level:>=", "level:>=1", "level:>=2", "level:>=3", "level:>=4", "level:>=5");
        // key: offers only itself, and free-text reason: and an unknown flag offer nothing.
        tab("banit add x key:", "key:");
        tab("banit add x reason:spam");
        tab("banit add x colour:");
    }

    private void tab(String line, String... expected) {
        assertEquals(List.of(expected), server.tabComplete(server.getConsole(), line), line);
    }
}
