/*
 * Keeps a set of code strings in memory and mirrors it to editor-trusted.json in the plugin data
 * folder as a JSON array. The constructor loads the file once, each newly added code rewrites the
 * whole file, and lookups read only the in-memory set. Load and save failures are logged as
 * warnings, not thrown.
 */
package norveto.premiumAdvancements.editor;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import norveto.premiumAdvancements.PremiumAdvancements;

public class TrustManager {

    private final PremiumAdvancements plugin;

    private final File file;

    private final Set<String> trustedCodes = new HashSet<>();

    private final Gson gson = new Gson();

    public TrustManager(PremiumAdvancements plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "editor-trusted.json");
        load();
    }

    public boolean addCode(String code) {
        // Only a code not already present triggers a save, so repeated adds cause no disk write.
        boolean added = trustedCodes.add(code);
        if (added)
            save();
        return added;
    }

    public boolean isTrusted(String code) {
        return code != null && trustedCodes.contains(code);
    }

    public void load() {
        // Clearing first makes load replace the set rather than merge; a missing file leaves it
        // empty.
        trustedCodes.clear();
        if (!file.exists())
            return;

        try (Reader r = new FileReader(file)) {
            Type type = new TypeToken<Set<String>>() {
            }.getType();
            Set<String> loaded = gson.fromJson(r, type);
            // Gson returns null for an empty file, which also leaves the set empty.
            if (loaded != null)
                trustedCodes.addAll(loaded);
        } catch (Exception e) {
            plugin.getLogger().warning("[TrustManager] Failed to load: " + e.getMessage());
        }
    }

    public void save() {
        try {
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            try (Writer w = new FileWriter(file)) {
                gson.toJson(trustedCodes, w);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[TrustManager] Failed to save: " + e.getMessage());
        }
    }
}
