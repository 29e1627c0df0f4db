/*
 * Kinds of location, with displayName giving the label shown to the user; custom shows as
 * "Unknown".
 */
package com.sydalor.eminstall.model;

public enum LocationType {
    address,
    equipment,
    custom;
    
    public final String displayName() {
        switch (this) {
            case address:
                return "Physical Address";
            case equipment:
                return "Loadcenter";
            default:
                return "Unknown";
        }
    }
}
