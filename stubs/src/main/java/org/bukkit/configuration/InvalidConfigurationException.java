/*
 * Stand-in for the Bukkit API's InvalidConfigurationException: text that is not a valid
 * configuration (broken YAML, or a top level that is not a map).
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
