/*
 * Language: the Language setting of config.yml picks lang/en_us.yml, lang/zh_cn.yml or, for
 * "default", the file matching the system locale; an unknown code falls back to en_us, and a
 * config.yml of another major version is overwritten together with the language files.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import pers.tany.yukinoaapi.interfacepart.other.IString;

public class LanguageTest extends ServerTest {

    @Test
    public void zhCnIsUsedAndKeysMissingOnDiskComeFromTheJar() throws Exception {
        File zh = new File(dataFolder(), "lang/zh_cn.yml");
        YamlConfiguration zhFile = YamlConfiguration.loadConfiguration(zh);
        // The coloured text is read before the key is deleted, so it can be compared with what the
        // reload prints once zh_cn.yml no longer holds that key.
        String reloaded = IString.color(zhFile.getString("command.reload-success"));
        zhFile.set("command.reload-success", null);
        zhFile.save(zh);
        // The console hears exactly one line, and it still equals the deleted on-disk text.
        assertEquals(List.of(reloaded), reloadWith("zh_cn"));
        // Switching back to en_us in the same run gives the en_us text, so each reload re-picks
        // the language file.
        assertEquals(lang("command.reload-success"), reloadWith("en_us").get(0));
    }

    @Test
    public void unknownCodeFallsBackToEnUs() throws Exception {
        List<String> said = reloadWith("xx_yy");
        // The warning is compared raw because it is not taken from a language file.
        assertTrue(said.contains("§e[BanIt] Failed to load language file 'xx_yy', using default"), said.toString());
        assertTrue(said.contains(lang("command.reload-success")));
    }

    @Test
    public void defaultFollowsTheSystemLocale() throws Exception {
        Locale saved = Locale.getDefault();
        // The default locale is global to the JVM, so the finally block restores it for the other
        // tests.
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            // With "default", the detection line comes first and the reload message second, read
            // from zh_cn.yml.
            assertEquals(List.of("§7[§fBanIt§7] §7Auto-detected system language: §ezh_cn", zh("command.reload-success")),
                    reloadWith("default"));
            Locale.setDefault(Locale.FRANCE);
            // Index 1 skips the line printed before the reload message.
            assertEquals(lang("command.reload-success"), reloadWith("default").get(1), "no fr file: en_us");
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void anotherMajorVersionOverwritesConfigAndLanguageFiles() throws Exception {
        File config = new File(dataFolder(), "config.yml");
        File en = new File(dataFolder(), "lang/en_us.yml");
        String original = Files.readString(en.toPath());
        // Version 1.7 shares major version 1 with the running 1.0.0, so the restart keeps both the
        // edited en_us.yml and Language zh_cn.
        edit("1.7", original);
        restart();
        assertTrue(Files.readString(en.toPath()).contains("EDITED"), "same major version: edits kept");
        assertEquals("zh_cn", YamlConfiguration.loadConfiguration(config).getString("Language"));

        // Version 0.9.0 has major 0, which differs from 1.0.0, so the restart rewrites config.yml
        // and en_us.yml.
        edit("0.9.0", original);
        restart();
        assertTrue(server.getConsole().getMessages().contains(
                "§e[BanIt] Major version changed (0.9.0 → 1.0.0), overwriting config files"));
        assertEquals(original, Files.readString(en.toPath()));
        YamlConfiguration rewritten = YamlConfiguration.loadConfiguration(config);
        assertEquals("en_us", rewritten.getString("Language"));
        assertEquals("1.0.0", rewritten.getString("ConfigVersion"));
        // No zh_cn enable message appears, so the restart enabled with the rewritten config rather
        // than the edited one.
        assertFalse(server.getConsole().getMessages().contains(zh("plugin.enabled")));
    }

    /** Sets ConfigVersion, Language zh_cn and an edited en_us.yml. */
    private void edit(String version, String en) throws Exception {
        setConfig("ConfigVersion", version);
        setConfig("Language", "zh_cn");
        Files.writeString(new File(dataFolder(), "lang/en_us.yml").toPath(), en.replace("Reloaded.", "EDITED"));
    }

    /** Sets Language, runs "banit reload" as the console and returns what it was told. */
    private List<String> reloadWith(String language) throws Exception {
        setConfig("Language", language);
        // Clearing first leaves only the reload's own messages in the returned list.
        server.getConsole().clearMessages();
        run(server.getConsole(), "banit reload");
        return server.getConsole().getMessages();
    }

    private String zh(String key) {
        // The file is reloaded on each call and coloured so it matches the sent text.
        return IString.color(YamlConfiguration.loadConfiguration(new File(dataFolder(), "lang/zh_cn.yml")).getString(key));
    }
}
