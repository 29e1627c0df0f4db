/*
 * Maps the JSON strings "address" and "equipment" to their LocationType constants. Any other
 * string, including "custom" or a differently cased name, becomes custom.
 */
package com.sydalor.eminstall.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class LocationTypeDeserializer implements JsonDeserializer<LocationType> {
    @Override
    public LocationType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsJsonPrimitive().getAsString();
        if (value != null) {
            int hashCode = value.hashCode();
            // The hash checks only narrow the candidates. Each equals call then confirms the exact
            // string, so a value whose hash collides still falls through to custom.
            if (hashCode != -1147692044) {
                if (hashCode == 1076356494 && value.equals("equipment")) {
                    return LocationType.equipment;
                }
            } else if (value.equals("address")) {
                return LocationType.address;
            }
        }
        return LocationType.custom;
    }
}
