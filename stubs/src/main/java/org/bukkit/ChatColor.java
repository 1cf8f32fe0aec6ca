/*
 * Stand-in for the Bukkit API's ChatColor: only the static helpers for '§' colour codes are
 * called, so no colour constants are declared.
 */
package org.bukkit;

public enum ChatColor {
    ;

    /** The character that starts a colour or format code. */
    public static final char COLOR_CHAR = '\u00A7';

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
}
