/*
 * Lists the goals a user can be built with. GOAL_NONE is what the shorter buildUser overloads fill
 * in.
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * The person's goal.
 */
public enum UserGoal {
    GOAL_NONE, GOAL_LOSE_WEIGHT, GOAL_GAIN_WEIGHT, GOAL_BUILD_MUSCLE, GOAL_STAY_HEALTH
}
