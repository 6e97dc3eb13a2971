// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: a section backed by a LinkedHashMap (insertion order).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String path;

    /** The root: only MemoryConfiguration uses this. */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    private ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        if (path.isEmpty()) {
            return defaults;
        }
        return defaults.getConfigurationSection(path);
    }

    private Object getDefault(String relative) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath(relative));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        if (root.options().copyDefaults()) {
            ConfigurationSection def = defaultSection();
            if (def != null) {
                keys.addAll(def.getKeys(deep));
            }
        }
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                collectKeys(child, prefix + e.getKey() + ".", true, keys);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection def = defaultSection();
            if (def != null) {
                values.putAll(def.getValues(deep));
            }
        }
        collectValues(this, "", deep, values);
        return values;
    }

    private static void collectValues(MemorySection section, String prefix, boolean deep, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            values.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) {
                collectValues(child, prefix + e.getKey() + ".", true, values);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        if (root.options().copyDefaults()) {
            return contains(path);
        }
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (next instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                section = (MemorySection) section.createSection(parts[i]);
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            section.createSection(key, m);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            MemorySection section = this;
            for (String part : path.substring(0, dot).split("\\.", -1)) {
                Object next = section.map.get(part);
                if (next instanceof MemorySection child) {
                    section = child;
                } else {
                    MemorySection child = new MemorySection(section, part);
                    section.map.put(part, child);
                    section = child;
                }
            }
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection child = new MemorySection(this, path);
        map.put(path, child);
        return child;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                section.createSection(key, m);
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null && !(val instanceof ConfigurationSection) ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return toNumber(get(path, def)) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return toNumber(get(path, def)) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return toNumber(get(path, def)) instanceof Number n ? n.doubleValue() : def;
    }

    /** Numbers stay numbers; numeric strings are read as numbers, as Bukkit's NumberConversions do. */
    private static Object toNumber(Object val) {
        if (val instanceof String s) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return val;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                } else if (o instanceof MemorySection s) {
                    result.add(s.getValues(false));
                }
            }
        }
        return result;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(fullPath(path), value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
