/*
 * Turns a JSON string such as "update:device" into the LocationPermission whose key matches it,
 * and returns unknown instead of failing when no key matches.
 */
package com.sydalor.eminstall.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class LocationPermissionDeserializer implements JsonDeserializer<LocationPermission> {
    @Override
    public LocationPermission deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String key = json.getAsJsonPrimitive().getAsString();
        LocationPermission[] values = LocationPermission.values();
        int length = values.length;
        int i = 0;
        LocationPermission permission;
        // Searches every constant in turn. permission stays null only when the loop runs off the
        // end, so "read:location" gives unknown.
        while (true) {
            if (i >= length) {
                permission = null;
                break;
            }
            permission = values[i];
            if (permission.getKey().equals(key)) {
                break;
            }
            i++;
        }
        if (permission != null) {
            return permission;
        }
        return LocationPermission.unknown;
    }
}
