// Stand-in for UltimateAdvancementAPI's AdvancementTab: one namespace holding a root and its base advancements.
package com.fren_gor.ultimateAdvancementAPI;

import com.fren_gor.eventManagerAPI.EventManager;
import com.fren_gor.ultimateAdvancementAPI.advancement.Advancement;
import com.fren_gor.ultimateAdvancementAPI.advancement.BaseAdvancement;
import com.fren_gor.ultimateAdvancementAPI.advancement.RootAdvancement;
import org.bukkit.entity.Player;
import standin.hosts.UltimateAdvancementAPIHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AdvancementTab {

    private final String namespace;
    private final UltimateAdvancementAPIHost host;
    private final Map<String, Advancement> advancements = new LinkedHashMap<>();
    private final Set<UUID> shownTo = ConcurrentHashMap.newKeySet();
    private RootAdvancement rootAdvancement;
    private boolean disposed;

    public AdvancementTab(String namespace, UltimateAdvancementAPIHost host) {
        this.namespace = namespace;
        this.host = host;
    }

    public void registerAdvancements(RootAdvancement rootAdvancement, BaseAdvancement... advancements) {
        checkDisposed();
        if (this.rootAdvancement != null) {
            throw new IllegalStateException("Tab " + namespace + " is already initialised.");
        }
        List<Advancement> all = new ArrayList<>();
        all.add(rootAdvancement);
        Collections.addAll(all, advancements);
        Map<String, Advancement> byKey = new LinkedHashMap<>();
        for (Advancement advancement : all) {
            if (advancement.getAdvancementTab() != this) {
                throw new IllegalArgumentException("Advancement " + advancement.getKey() + " belongs to another tab.");
            }
            if (byKey.put(advancement.getKey(), advancement) != null) {
                throw new IllegalArgumentException("Duplicated advancement key " + advancement.getKey() + " in tab " + namespace);
            }
        }
        this.advancements.putAll(byKey);
        this.rootAdvancement = rootAdvancement;
    }

    public RootAdvancement getRootAdvancement() {
        checkInitialised();
        return rootAdvancement;
    }

    public void showTab(Player player) {
        checkInitialised();
        shownTo.add(player.getUniqueId());
    }

    public EventManager getEventManager() {
        return host.getEventManager();
    }

    public String getNamespace() {
        return namespace;
    }

    public boolean isShownTo(UUID uuid) {
        return shownTo.contains(uuid);
    }

    public void hideTab(UUID uuid) {
        shownTo.remove(uuid);
    }

    public List<Advancement> getAdvancements() {
        return new ArrayList<>(advancements.values());
    }

    public UltimateAdvancementAPIHost getHost() {
        return host;
    }

    public void dispose() {
        disposed = true;
        shownTo.clear();
        host.getEventManager().unregister(this);
    }

    private void checkDisposed() {
        if (disposed) throw new IllegalStateException("Tab " + namespace + " is disposed.");
    }

    private void checkInitialised() {
        checkDisposed();
        if (rootAdvancement == null) throw new IllegalStateException("Tab " + namespace + " is not initialised.");
    }
}
