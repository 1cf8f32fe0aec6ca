/*
 * Rules naming an unknown material, entity type or enchantment purged at load and at reload,
 * BanInfo's static calls as another plug-in makes them, bStats started on enable and shut down on
 * disable, and the refusal to start without YukinoaAPI's scheduler.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldato.banit.config.DataManager;
import com.caldato.banit.utils.BanInfo;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Tests run against the server, root folder, plug-in and players that ServerTest provides; several
 * tests stop that server and start a new one when they need a different data.yml or class path.
 */
public class PurgeAndApiTest extends ServerTest {

    @Test
    public void rulesWithUnknownNamesArePurgedAtLoadAndReload() throws Exception {
        // The server is stopped first so that the hand-written data.yml below is what the next
        // plug-in load reads, rather than a file the running plug-in may save over.
        server.stop();
        File dataFile = new File(dataFolder(), "data.yml");
        // Three rules must be purged: an unknown item ID, an entity type written as lower-case
        // "zombie" (only "ZOMBIE" is expected to survive), and the only rule under OverAll, an
        // unknown enchantment, so OverAll is expected to drop out of the banned worlds entirely.
        Files.writeString(dataFile.toPath(), String.join("\n",
                "BanInfo:",
                "  world:",
                "    Item:",
                "      badItem: {ID: NO_SUCH_ITEM, Data: 0, Distinguish: 1, Clear: true, Mode: a, Reason: r}",
                "      goodItem: {ID: STONE, Data: 0, Distinguish: 1, Clear: true, Mode: a, Reason: r}",
                "    Entity:",
                "      badEntity: {EntityType: zombie, Distinguish: 0, Reason: r}",
                "      goodEntity: {EntityType: ZOMBIE, Distinguish: 0, Reason: r}",
                "  OverAll:",
                "    Ench:",
                "      badEnch: {EnchName: NO_SUCH_ENCH, Clear: true, Mode: a, Level: '>0', Reason: r}",
                ""));
        // A new server on the same root and a plug-in loaded from the test's class loader repeat
        // the load, which is where the purge runs.
        server = StandInServer.start(root);
        plugin = (Banit) server.loadPlugin(getClass().getClassLoader());
        DataManager data = Banit.getDataManager();
        assertEquals(List.of("goodItem"), data.getBannedItems("world"));
        assertEquals(List.of("goodEntity"), data.getBannedEntities("world"));
        assertEquals(List.of("world"), data.getBannedWorlds(), "OverAll had only the bad rule");
        // The summary count is 3: badItem, badEntity and badEnch, across both worlds and all three
        // rule kinds.
        assertTrue(server.getConsole().getMessages().contains(logged(lang("purge.summary").replace("{count}", "3"))));
        String file = Files.readString(dataFile.toPath());
        // The purge must also rewrite data.yml, not only drop the rules from memory.
        assertFalse(file.contains("badItem") || file.contains("badEntity") || file.contains("badEnch"), file);

        // Added to the file by hand while running: an unknown block and an AIR item.
        Files.writeString(dataFile.toPath(), file.replace("    Entity:", String.join("\n",
                "      airItem: {ID: AIR, Data: 0, Distinguish: 1, Clear: true, Mode: a, Reason: r}",
                "    Block:",
                "      badBlock: {ID: NO_SUCH_BLOCK, Data: 0, Distinguish: 0, Clear: true, Mode: a, Reason: r}",
                "    Entity:")));
        // Reload must purge again: the file now holds an AIR item and an unknown block, and
        // afterwards the items are expected to be just goodItem and the blocks empty.
        run(server.getConsole(), "banit reload");
        assertEquals(List.of("goodItem"), data.getBannedItems("world"));
        assertTrue(data.getBannedBlocks("world").isEmpty());
        // The per-rule block message has its {serial}, {id} and {world} placeholders filled in,
        // here with badBlock, NO_SUCH_BLOCK and world.
        assertTrue(server.getConsole().getMessages().contains(logged(lang("purge.invalid-block")
                .replace("{serial}", "badBlock").replace("{id}", "NO_SUCH_BLOCK").replace("{world}", "world"))));
        assertFalse(Files.readString(dataFile.toPath()).contains("badBlock"));
    }

    @Test
    public void banInfoAnswersAnotherPlugin() {
        // Fills the admin and alex fields that the calls below use as an exempt and an ordinary
        // player.
        joinAdminAndAlex();
        String serial = add(Material.DIAMOND, "world:world reason:R");
        ItemStack diamonds = new ItemStack(Material.DIAMOND, 4);

        assertEquals(serial, BanInfo.isBannedItemStack(alex, "world", diamonds));
        // The admin holds bi.op, so even a matching stack gives no rule for them.
        assertNull(BanInfo.isBannedItemStack(admin, "world", diamonds), "bi.op");
        assertNull(BanInfo.isBannedItemStack(alex, "world", new ItemStack(Material.EMERALD)));
        assertEquals(List.of("world"), BanInfo.getBannedWorlds());
        assertEquals("item:DIAMOND:0:0::::world", BanInfo.getFlags(serial));
        // hasFlag is false while the rule is the only one with its flags; "twin" is added directly
        // with the same type, data 0 and distinguish 0, which makes it true.
        assertFalse(BanInfo.hasFlag(serial));
        Banit.getDataManager().addBannedItem("world", "twin", diamonds, "DIAMOND", (short) 0, 0, true, "a", "R",
                null, null, null);
        assertTrue(BanInfo.hasFlag(serial), "another rule with the same flags");

        // Slot 4 is selected and slot 7 holds an equal stack, so the checks can tell the held
        // stack apart from the other one.
        alex.getInventory().setHeldItemSlot(4);
        alex.getInventory().setItemInMainHand(diamonds);
        alex.getInventory().setItem(7, diamonds);
        // server.sync runs cantUse through the server rather than on the test thread.
        server.sync(() -> BanInfo.cantUse(alex, diamonds));
        // cantUse is expected to empty the held slot, leave slot 7 as it was, move the selection
        // off slot 4, and drop exactly one item entity equal to the stack.
        assertNull(alex.getInventory().getItem(4));
        assertEquals(diamonds, alex.getInventory().getItem(7), "the other stack stays");
        assertNotEquals(4, alex.getInventory().getHeldItemSlot());
        assertEquals(1, alex.getWorld().getEntities().stream().filter(e -> e instanceof Item
                && ((Item) e).getItemStack().equals(diamonds)).count());

        // With no world: flag this rule goes to OverAll, so clearing "world" below leaves OverAll
        // as the only banned world.
        run(admin, "banit add reason:Global");
        BanInfo.clearWorld("world");
        assertEquals(List.of("OverAll"), BanInfo.getBannedWorlds());
        assertNull(Banit.getDataManager().isBannedItemStack(alex, "world", diamonds));
        // clearAll empties every world, OverAll included, so nothing matches afterwards.
        BanInfo.clearAll();
        assertTrue(BanInfo.getBannedWorlds().isEmpty());
        assertNull(BanInfo.isBannedItemStack(alex, "world", diamonds));
    }

    @Test
    public void bStatsStartsOnEnableAndShutsDownOnDisable() throws Exception {
        assertNotNull(plugin.getMetrics());
        assertTrue(new File(root, "plugins/bStats/config.yml").isFile());
        // The live bStats threads are collected before stopping, so after the stop each one can be
        // joined for up to 5 seconds and must have ended.
        List<Thread> threads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("bStats") && t.isAlive()).toList();
        assertFalse(threads.isEmpty(), "bStats submitter running");
        server.stop();
        for (Thread t : threads) {
            t.join(5000);
            assertFalse(t.isAlive(), t.getName());
        }
    }

    @Test
    public void withoutTheSchedulerItSaysSoAndDisablesItself() throws Exception {
        server.stop();
        // A second server under root/bare keeps this plug-in's folder apart from the one used by
        // the first server.
        server = StandInServer.start(new File(root, "bare"));
        // The plug-in's classes again, over a parent that lacks YukinoaAPI's scheduler.
        ClassLoader parent = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Refusing the plug-in's own package makes the URLClassLoader define those classes
                // itself, and refusing IScheduler means the plug-in cannot resolve the scheduler
                // through this parent.
                if (name.equals("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler")
                        || name.startsWith("com.caldato.banit.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // The location the Banit class was loaded from, which is the class path for the new
        // loader.
        URL classes = Banit.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, parent)) {
            JavaPlugin bare = server.loadPlugin(loader);
            // The plug-in must have disabled itself during enable, after printing the
            // missing-scheduler and disabled texts but never the enabled one.
            assertFalse(bare.isEnabled());
            List<String> console = server.getConsole().getMessages();
            assertTrue(console.contains(lang("plugin.scheduler-missing")), console.toString());
            assertTrue(console.contains(lang("plugin.disabled")));
            assertFalse(console.contains(lang("plugin.enabled")));
            // No data.yml under bare/plugins/BanIt shows that enable stopped before storage was
            // set up.
            assertFalse(new File(root, "bare/plugins/BanIt/data.yml").exists(), "stopped before storage");
            // The server is stopped inside the try block, so the plug-in is unloaded before its
            // class loader is closed.
            server.stop();
        }
    }

    /** A language text as the plug-in's logger writes it to the console. */
    private static String logged(String text) {
        // Colour codes are stripped, then exactly one "[BanIt] " prefix is kept: the prefix is 8
        // characters, so "[BanIt] Purged" stays "[BanIt] Purged" and "Purged" becomes "[BanIt]
        // Purged".
        String plain = ChatColor.stripColor(text);
        return "[BanIt] " + (plain.startsWith("[BanIt] ") ? plain.substring(8) : plain);
    }
}
