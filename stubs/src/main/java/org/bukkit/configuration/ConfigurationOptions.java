// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationOptions: whether defaults are copied into the root.
package org.bukkit.configuration;

public class ConfigurationOptions {

    private boolean copyDefaults;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
