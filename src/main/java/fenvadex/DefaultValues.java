package fenvadex;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Trial check: the plugin keeps at most 10 custom advancements.
 */
public final class DefaultValues {

    private static final int TRIAL_LIMIT = 10;

    private DefaultValues() {}

    /** Whether one more advancement may be loaded when {@code loaded} are already in. */
    public static boolean acceptAnyValue(int loaded) {
        return loaded < TRIAL_LIMIT;
    }

    /** Whether a new advancement may be created next to those loaded now. */
    public static boolean returnTrue() {
        PremiumAdvancements plugin = PremiumAdvancements.getInstance();
        return plugin != null && plugin.getAdvancementManager() != null
                && plugin.getAdvancementManager().getAdvancementCount() < TRIAL_LIMIT;
    }
}
