// Stand-in for UltimateAdvancementAPI's UserNotLoadedException: a player's progression is asked before it is loaded.
package com.fren_gor.ultimateAdvancementAPI.exceptions;

import java.util.UUID;

public class UserNotLoadedException extends RuntimeException {

    public UserNotLoadedException(UUID uuid) {
        super("User " + uuid + " is not loaded.");
    }
}
