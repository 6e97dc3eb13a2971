// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says (name, version, main, depends, commands, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml. */
    public static PluginDescriptionFile load(InputStream stream) {
        Map<?, ?> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(map.get("name")),
                String.valueOf(map.get("version")), String.valueOf(map.get("main")));
        description.depend = strings(map.get("depend"));
        description.softDepend = strings(map.get("softdepend"));
        description.commands = sections(map.get("commands"));
        description.permissions = sections(map.get("permissions"));
        return description;
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(o -> out.add(String.valueOf(o)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> inner) {
                    inner.forEach((k, v) -> entry.put(String.valueOf(k), v));
                }
                out.put(String.valueOf(e.getKey()), entry);
            }
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its plugin.yml entries (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Permission node to its plugin.yml entries (description, default, children). */
    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }
}
