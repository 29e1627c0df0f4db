/*
 * Lists the location and device permissions an organization can hold. Each is tied to the
 * "action:resource" key string used in JSON, and unknown is the fallback for unrecognised keys.
 */
package com.sydalor.eminstall.model;

public enum LocationPermission {
    createLocation("create:location"),
    updateLocation("update:location"),
    deleteLocation("delete:location"),
    createDevice("create:device"),
    updateDevice("update:device"),
    deleteDevice("delete:device"),
    unknown("unknown");
    
    private final String key;

    LocationPermission(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }
}
