/*
 * Holds one int constant, which is inlined at compile time wherever it is used.
 */
package com.drarevel.blinkup;

public final class ResourceIds {
    public static final int resourceId = 2131165185;
}
