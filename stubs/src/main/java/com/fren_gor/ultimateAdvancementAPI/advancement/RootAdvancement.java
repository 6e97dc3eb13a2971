// Stand-in for UltimateAdvancementAPI's RootAdvancement: the first advancement of a tab, with its background texture.
package com.fren_gor.ultimateAdvancementAPI.advancement;

import com.fren_gor.ultimateAdvancementAPI.AdvancementTab;
import com.fren_gor.ultimateAdvancementAPI.advancement.display.AdvancementDisplay;

public class RootAdvancement extends Advancement {

    protected final String backgroundTexture;

    public RootAdvancement(AdvancementTab advancementTab, String key, AdvancementDisplay display, String backgroundTexture) {
        super(advancementTab, key, display, 1);
        this.backgroundTexture = backgroundTexture;
    }
}
