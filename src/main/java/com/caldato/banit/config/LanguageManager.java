/*
 * Loads the plugin's message file and answers text lookups from it. loadLanguage first compares
 * the major version saved in config.yml with the plugin's own version, and rewrites the config and
 * every language file on a change or on first run. It then extracts any language file still
 * missing, picks a language from the "Language" setting (or from the JVM locale for "default"),
 * and loads that file from the data folder. Bundled jar copies are chained underneath as defaults,
 * so keys absent from the disk file still resolve. The getters read the shared langConfig, so they
 * only give real text after loadLanguage has run.
 */
package com.caldato.banit.config;

import com.caldato.banit.Banit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;
import pers.tany.yukinoaapi.interfacepart.other.IString;

/**
 * Language manager for handling multi-language support
 */
public class LanguageManager {

    private final Banit plugin;
    /**
     * Null until loadLanguage runs. It is reset to en_us when the chosen file fails to load, and
     * it stays en_us even if that file also fails and langConfig ends up empty.
     */
    private String currentLanguage;
    /**
     * Null before loadLanguage, which is why every getter checks it first; otherwise it is never
     * null.
     */
    private FileConfiguration langConfig;

    private static final String DEFAULT_LANGUAGE = "en_us";
    /**
     * This list only drives which files are extracted or overwritten; auto-detection instead
     * checks which files exist on disk, so an extra file a user adds can still be picked.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en_us", "zh_cn");

    public LanguageManager(Banit plugin) {
        this.plugin = plugin;
    }

    /**
     * Load language file based on config settings
     */
    public void loadLanguage() {
        // 0. Check config version and force update if major version changed
        handleConfigVersion();

        // 1. Ensure all language files exist in folder (extract missing from jar)
        ensureAllLanguageFiles();

        // 2. Read config
        YamlConfiguration config = IConfig.loadConfig(plugin, "", "config");
        // A config with no Language key, or a null result from loadConfig, both fall back to
        // en_us.
        String configLang = config != null ? config.getString("Language", DEFAULT_LANGUAGE) : DEFAULT_LANGUAGE;

        // 3. Handle "default" - auto detect system language
        if ("default".equalsIgnoreCase(configLang)) {
            currentLanguage = detectSystemLanguage();
            plugin.getServer().getConsoleSender().sendMessage(
                    "§7[§fBanIt§7] §7Auto-detected system language: §e" + currentLanguage);
        } else {
            // Lowercased so a setting such as "ZH_CN" matches the lowercase file names used for
            // extraction.
            currentLanguage = configLang.toLowerCase();
        }

        // 4. Load target language file from plugin data folder
        YamlConfiguration targetLangConfig = IConfig.loadConfig(plugin, "lang", currentLanguage);

        // A code with no matching file, for example a typo in the setting, ends up here and falls
        // back to en_us.
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Failed to load language file '" + currentLanguage + "', using default");
            currentLanguage = DEFAULT_LANGUAGE;
            targetLangConfig = IConfig.loadConfig(plugin, "lang", DEFAULT_LANGUAGE);
        }

        // With both loads failed, the method returns before the fallback step, so every lookup
        // yields the Missing marker.
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§c[BanIt] Failed to load language file, using empty config");
            langConfig = new YamlConfiguration();
            return;
        }

        langConfig = targetLangConfig;

        // 5. Load bundled language files as defaults fallback
        try {
            // Builds the fallback chain: disk file, then the bundled file for the current
            // language, then bundled en_us. For zh_cn, a key missing on disk is looked up in the
            // jar's zh_cn.yml and then in the jar's en_us.yml; for en_us only the jar's en_us.yml
            // is added.
            FileConfiguration fallback = loadBundledLanguage(DEFAULT_LANGUAGE);
            if (!DEFAULT_LANGUAGE.equals(currentLanguage)) {
                FileConfiguration bundled = loadBundledLanguage(currentLanguage);
                if (bundled != null) {
                    if (fallback != null) {
                        bundled.setDefaults(fallback);
                    }
                    fallback = bundled;
                }
            }
            if (fallback != null) {
                langConfig.setDefaults(fallback);
            }
        } catch (Exception e) {
            // A failure here leaves the disk file loaded but with no defaults, so missing keys
            // show as markers.
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Failed to load default language fallback: " + e.getMessage());
        }
    }

    /**
     * Returns null when the jar has no such resource; the try-with-resources closes the reader and
     * with it the stream.
     */
    private FileConfiguration loadBundledLanguage(String langCode) throws IOException {
        InputStream stream = plugin.getResource("lang/" + langCode + ".yml");
        if (stream == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        }
    }

    /**
     * Ensure all language files exist in plugin data folder (extract missing from
     * jar)
     */
    private void ensureAllLanguageFiles() {
        // Create lang folder if not exists
        IConfig.createDir(plugin, "lang");

        List<String> createdFiles = new ArrayList<>();
        List<String> skippedFiles = new ArrayList<>();

        for (String langCode : SUPPORTED_LANGUAGES) {
            String fileName = langCode + ".yml";
            File langFile = new File(plugin.getDataFolder(), "lang/" + fileName);

            // Existing files are never touched here, so edits a user makes survive; only
            // handleConfigVersion overwrites them.
            if (!langFile.exists()) {
                // File doesn't exist in folder, try to extract from jar
                boolean created = IConfig.createResource(plugin, "lang", fileName, false);
                if (created) {
                    createdFiles.add(fileName);
                } else {
                    skippedFiles.add(fileName);
                }
            }
        }

        // Log if any files were created
        if (!createdFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§a[BanIt] Created language files: §e" + String.join(", ", createdFiles));
        }
        if (!skippedFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Skipped (not in jar): §7" + String.join(", ", skippedFiles));
        }
    }

    /**
     * Detect system language and return matching language file name
     * Falls back to DEFAULT_LANGUAGE if no match found
     */
    private String detectSystemLanguage() {
        // Example: locale zh_TW tries zh_tw, then zh_zh, zh_cn, zh_us and zh_gb, and takes the
        // first file that exists. en_AU reaches en_us. A locale with no country gives a code like
        // "en_" that never matches, so only the variants can succeed.
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage().toLowerCase();
        String country = systemLocale.getCountry().toLowerCase();

        // Try exact match first (e.g., zh_cn)
        String langCode = language + "_" + country;
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");

        if (langFile.exists()) {
            return langCode;
        }

        // Try language-only match for common variants (e.g., zh -> zh_zh, zh_cn)
        String[] commonVariants = { language + "_" + language, language + "_cn", language + "_us", language + "_gb" };
        for (String variant : commonVariants) {
            File variantFile = new File(plugin.getDataFolder(), "lang/" + variant + ".yml");
            if (variantFile.exists()) {
                return variant;
            }
        }

        // No match found, use default
        return DEFAULT_LANGUAGE;
    }

    /**
     * Get language message with color codes translated
     */
    public String getMessage(String path) {
        if (langConfig == null) {
            return "§c[Language Error] " + path;
        }

        // getString also consults the defaults chain set in loadLanguage, so null means the key is
        // absent from every layer.
        String message = langConfig.getString(path);
        if (message == null) {
            // This logs again on every call, so a missing key used often repeats the console line.
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Missing message: §7" + path);
            return "§c[Missing: " + path + "]";
        }

        return IString.color(message);
    }

    /**
     * Get language message without color translation
     */
    public String getRawMessage(String path) {
        if (langConfig == null) {
            // Uses '&' rather than '§' because this variant returns text that has not been
            // color-translated.
            return "&c[Language Error] " + path;
        }

        String message = langConfig.getString(path);
        if (message == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Missing message: §7" + path);
            return "&c[Missing: " + path + "]";
        }

        return message;
    }

    /**
     * Get language message list with color codes translated
     */
    public List<String> getMessageList(String path) {
        List<String> list = new ArrayList<>();

        if (langConfig == null) {
            list.add("§c[Language Error] " + path);
            return list;
        }

        // getStringList gives an empty list for a missing path, so an empty list written on
        // purpose is reported as missing too.
        List<String> messages = langConfig.getStringList(path);
        if (messages.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Missing message list: §7" + path);
            list.add("§c[Missing: " + path + "]");
            return list;
        }

        for (String msg : messages) {
            list.add(IString.color(msg));
        }

        return list;
    }

    /**
     * Get raw message list without color translation
     */
    public List<String> getRawMessageList(String path) {
        List<String> list = new ArrayList<>();

        if (langConfig == null) {
            list.add("&c[Language Error] " + path);
            return list;
        }

        List<String> messages = langConfig.getStringList(path);
        // Same rule as getMessageList: an empty result counts as missing and is logged.
        if (messages.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Missing message list: §7" + path);
            list.add("&c[Missing: " + path + "]");
            return list;
        }

        return messages;
    }

    /**
     * Get message with placeholder replacement
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        // Placeholders are substituted after color translation, so '&' codes inside values stay
        // literal. Example: "&aBanned {player}" with player=Steve gives "§aBanned Steve". Values
        // must be non-null, since String.replace rejects null.
        String message = getMessage(path);

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Every occurrence is replaced. Entries apply in map iteration order, so a value
                // that contains another key in braces may or may not be expanded.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        return message;
    }

    /**
     * Get message with single placeholder
     */
    public String getMessage(String path, String key, String value) {
        // Same as the map form for one key, without the null-map guard.
        return getMessage(path).replace("{" + key + "}", value);
    }

    /**
     * Get current language code
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Get language configuration object
     */
    public FileConfiguration getConfig() {
        // Returns null before loadLanguage; callers reading it directly bypass the Missing
        // markers.
        return langConfig;
    }

    /**
     * Handle config version check
     * If plugin major version changed, overwrite config files
     */
    private void handleConfigVersion() {
        String pluginVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), "config.yml");

        // Check existing config version (before createResource creates new files)
        boolean forceOverwrite = false;
        // The old file is read before createResource runs, so the stored version is the previous
        // install's.
        if (configFile.exists()) {
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            // A missing ConfigVersion becomes "" and so -1, which differs from any parsed major
            // and forces an overwrite. Example: plugin "2.1.0" with config "1.4" gives 2 vs 1 and
            // overwrites.
            String configVersion = existingConfig.getString("ConfigVersion", "");

            int pluginMajor = extractMajorVersion(pluginVersion);
            int configMajor = extractMajorVersion(configVersion);

            if (pluginMajor != configMajor) {
                forceOverwrite = true;
                plugin.getServer().getConsoleSender().sendMessage(
                        "§e[BanIt] Major version changed (" + configVersion + " → " + pluginVersion + "), overwriting config files");
            }
        } else {
            // Config doesn't exist, this is first run
            forceOverwrite = true;
        }

        // Create root config.yml (will overwrite if forceOverwrite is true)
        IConfig.createResource(plugin, "", "config.yml", forceOverwrite);

        // Create lang folder and all language files
        if (forceOverwrite) {
            // On overwrite every supported language file is replaced, discarding local edits to
            // the messages.
            IConfig.createDir(plugin, "lang");
            for (String langCode : SUPPORTED_LANGUAGES) {
                IConfig.createResource(plugin, "lang", langCode + ".yml", true);
            }
            // exists() re-checks the disk after creation, so this message also prints on first run
            // once config.yml has been written.
            if (configFile.exists()) {
                plugin.getServer().getConsoleSender().sendMessage(
                        "§a[BanIt] Config files updated to new version");
            }
        }
    }

    /**
     * Extract major version number from version string
     * Examples: "2.0.0" -> 2, "1.5.3" -> 1, "3" -> 3
     */
    private int extractMajorVersion(String version) {
        // -1 is the sentinel for unknown; two unparseable versions compare equal and do not force
        // an overwrite.
        if (version == null || version.isEmpty()) {
            return -1;
        }
        try {
            // "2.0.0" splits to ["2","0","0"] and gives 2. "v2.0" or "2-SNAPSHOT" throw
            // NumberFormatException and give -1. A string of only dots splits to an empty array,
            // which the length check guards.
            String[] parts = version.split("\\.");
            if (parts.length > 0) {
                return Integer.parseInt(parts[0].trim());
            }
        } catch (NumberFormatException e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[BanIt] Unable to parse version: " + version);
        }
        return -1;
    }
}
