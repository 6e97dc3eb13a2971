// Stand-in for UltimateAdvancementAPI's TeamProgression: here every player is a team of one.
package com.fren_gor.ultimateAdvancementAPI.database;

import java.util.UUID;

public final class TeamProgression {

    private final UUID member;

    public TeamProgression(UUID member) {
        this.member = member;
    }

    public UUID getAMember() {
        return member;
    }
}
