package fenvadex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the releases API for the latest release and logs whether a newer version exists.
 */
public class UpdateChecker {

    private final JavaPlugin plugin;
    private final String owner;
    private final String repo;

    public UpdateChecker(JavaPlugin plugin, String owner, String repo) {
        this.plugin = plugin;
        this.owner = owner;
        this.repo = repo;
    }

    public void checkForUpdates() {
        String apiUrl = plugin.getConfig().getString("update-checker.api-url", "https://api.github.com");
        String current = plugin.getDescription().getVersion();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(apiUrl + "/repos/" + owner + "/" + repo + "/releases/latest"))
                        .header("Accept", "application/vnd.github+json")
                        .header("User-Agent", "PremiumAdvancements")
                        .GET()
                        .timeout(Duration.ofSeconds(10))
                        .build();

                HttpResponse<String> response = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(5))
                        .build()
                        .send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() != 200) {
                    plugin.getLogger().info(MessageFormatter.info("Update check skipped (HTTP " + response.statusCode() + ")"));
                    return;
                }

                JsonObject release = JsonParser.parseString(response.body()).getAsJsonObject();
                String latest = release.get("tag_name").getAsString();

                if (compareVersions(strip(latest), strip(current)) > 0) {
                    plugin.getLogger().warning(MessageFormatter.warning("A new version is available: \u001B[33m" + latest
                            + "\u001B[37m (current: v" + strip(current) + ")\u001B[0m"));
                } else {
                    plugin.getLogger().info(MessageFormatter.success("You are running the latest version (v" + strip(current) + ")"));
                }
            } catch (Exception e) {
                plugin.getLogger().info(MessageFormatter.info("Could not check for updates: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())));
            }
        });
    }

    private static String strip(String version) {
        return version.startsWith("v") || version.startsWith("V") ? version.substring(1) : version;
    }

    /** Compares dotted versions part by part; non-numeric parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? parsePart(pa[i]) : 0;
            int nb = i < pb.length ? parsePart(pb[i]) : 0;
            if (na != nb) return Integer.compare(na, nb);
        }
        return 0;
    }

    private static int parsePart(String part) {
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
