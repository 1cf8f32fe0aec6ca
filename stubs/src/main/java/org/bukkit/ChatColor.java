/*
 * Stand-in for the Bukkit API's ChatColor: only the static helpers for '§' colour codes are
 * called, so no colour constants are declared.
 */
package org.bukkit;

public enum ChatColor {
    ;

    /** The character that starts a colour or format code. */
    public static final char COLOR_CHAR = '\u00A7';

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    /** Removes every '§' together with the character after it; null stays null. */
    public static String stripColor(String input) {
        if (input == null) return null;
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == COLOR_CHAR) {
                i++;
            } else {
                out.append(input.charAt(i));
            }
        }
        return out.toString();
    }

    /** Turns altColorChar followed by a colour/format code into '§' and the lower-case code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
