// Stand-in for UltimateAdvancementAPI's AdvancementDisplay: icon, title, frame, toast/chat flags, position, description.
package com.fren_gor.ultimateAdvancementAPI.advancement.display;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import java.util.Arrays;
import java.util.List;

public class AdvancementDisplay {

    protected final ItemStack icon;
    protected final String title;
    protected final AdvancementFrameType frame;
    protected final boolean showToast;
    protected final boolean announceChat;
    protected final float x;
    protected final float y;
    protected final List<String> description;

    public AdvancementDisplay(Material icon, String title, AdvancementFrameType frame, boolean showToast, boolean announceChat, float x, float y, String... description) {
        this(new ItemStack(icon), title, frame, showToast, announceChat, x, y, description);
    }

    public AdvancementDisplay(ItemStack icon, String title, AdvancementFrameType frame, boolean showToast, boolean announceChat, float x, float y, String... description) {
        if (x < 0 || y < 0) throw new IllegalArgumentException("Coordinates cannot be negative.");
        this.icon = icon.clone();
        this.title = title;
        this.frame = frame;
        this.showToast = showToast;
        this.announceChat = announceChat;
        this.x = x;
        this.y = y;
        this.description = Arrays.asList(description.clone());
    }

    public String getTitle() {
        return title;
    }
}
