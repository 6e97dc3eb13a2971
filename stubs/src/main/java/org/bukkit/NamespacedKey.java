// Stand-in for Bukkit's org.bukkit.NamespacedKey: a "namespace:key" name.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft namespace); null when the text is not a valid key. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        String[] parts = string.split(":", 3);
        if (parts.length > 2) {
            return null;
        }
        String ns = parts.length == 2 ? parts[0] : MINECRAFT;
        String k = parts.length == 2 ? parts[1] : parts[0];
        if (ns.isEmpty()) {
            ns = MINECRAFT;
        }
        if (k.isEmpty() || !ns.matches("[a-z0-9._-]+") || !k.matches("[a-z0-9/._-]+")) {
            return null;
        }
        return new NamespacedKey(ns, k);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
