/*
 * Lists the body shapes a user can be built with. SHAPE_NONE is what the shorter buildUser
 * overloads fill in.
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * The person's body shape.
 */
public enum UserShape {
    SHAPE_NONE, SHAPE_SLIM, SHAPE_NORMAL, SHAPE_STRONG, SHAPE_PLIM
}
