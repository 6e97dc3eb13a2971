// Stand-in for UltimateAdvancementAPI's AdvancementFrameType.
package com.fren_gor.ultimateAdvancementAPI.advancement.display;

public enum AdvancementFrameType {
    TASK,
    GOAL,
    CHALLENGE
}
