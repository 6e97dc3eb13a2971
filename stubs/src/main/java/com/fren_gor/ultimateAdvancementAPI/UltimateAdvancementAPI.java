// Stand-in for UltimateAdvancementAPI's UltimateAdvancementAPI (the per-plugin entry point).
package com.fren_gor.ultimateAdvancementAPI;

import org.bukkit.plugin.Plugin;
import standin.hosts.UltimateAdvancementAPIHost;

public final class UltimateAdvancementAPI {

    private final UltimateAdvancementAPIHost host;

    private UltimateAdvancementAPI(UltimateAdvancementAPIHost host) {
        this.host = host;
    }

    /** Null when the UltimateAdvancementAPI plugin is not enabled on this server. */
    public static UltimateAdvancementAPI getInstance(Plugin plugin) {
        UltimateAdvancementAPIHost host = UltimateAdvancementAPIHost.get();
        return host == null ? null : new UltimateAdvancementAPI(host);
    }

    public AdvancementTab createAdvancementTab(String namespace) {
        return host.createTab(namespace);
    }

    public AdvancementTab getAdvancementTab(String namespace) {
        return host.getTab(namespace);
    }

    public void unregisterAdvancementTab(String namespace) {
        host.unregisterTab(namespace);
    }
}
