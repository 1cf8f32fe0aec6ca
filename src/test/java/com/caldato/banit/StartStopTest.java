/*
 * Start and stop: enabling BanIt on the stand-in server writes its files into
 * plugins/BanIt, picks YAML storage, registers the BanIt command, and disabling it says so.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

public class StartStopTest extends ServerTest {

    @Test
    public void enableWritesFilesAndDisableSaysSo() {
        assertTrue(plugin.isEnabled());
        for (String file : new String[]{"config.yml", "lang/en_us.yml", "lang/zh_cn.yml", "data.yml"}) {
            assertTrue(new File(dataFolder(), file).isFile(), file + " written");
        }
        List<String> console = server.getConsole().getMessages();
        assertTrue(console.contains(lang("plugin.yaml-mode")), "YAML storage chosen");
        assertTrue(console.contains(lang("plugin.enabled")));

        // The command is registered: as the console, a bare "banit" (or its alias) gets the console help.
        assertNotNull(server.getPluginCommand("BanIt").getExecutor());
        assertNotNull(server.getPluginCommand("bi").getTabCompleter());
        server.getConsole().clearMessages();
        run(server.getConsole(), "banit");
        assertEquals(langList("command.console-help"), server.getConsole().getMessages());

        server.stop();
        assertFalse(plugin.isEnabled());
        assertTrue(server.getConsole().getMessages().contains(lang("plugin.disabled")));
    }
}
