/*
 * Writes a LocationData into the JSON object sent for a location. Type, name and organization id
 * are always included, and the optional fields go through LocationDataKt.encodeIfFilled. An
 * address block is added only for address-type locations that carry an address.
 */
package com.sydalor.eminstall.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class LocationSerializer implements JsonSerializer<LocationData> {
    @Override
    public JsonElement serialize(LocationData locationData, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        if (locationData != null) {
            LocationData.Address address = locationData.getAddress();
            // Equipment and custom locations never get an address block, even when getAddress is
            // non-null. Only city, state, postalCode and street1 are copied.
            if (locationData.getLocationType() == LocationType.address && address != null) {
                JsonObject addressJson = new JsonObject();
                addressJson.addProperty("city", address.getCity());
                addressJson.addProperty("state", address.getState());
                addressJson.addProperty("postalCode", address.getPostalCode());
                addressJson.addProperty("street1", address.getStreet1());
                json.add("address", addressJson);
            }
            // toString gives the enum constant name, such as "equipment", which
            // LocationTypeDeserializer maps back to the same constant.
            json.addProperty("locationType", locationData.getLocationType().toString());
            json.addProperty("name", locationData.getName());
            json.addProperty("organizationId", locationData.getOrganizationId());
            LocationDataKt.encodeIfFilled(json, "parentLocationId", locationData.getParentLocationId());
            LocationDataKt.encodeIfFilled(json, "description", locationData.getDescription());
            LocationDataKt.encodeIfFilled(json, "contact", locationData.getContact());
            LocationDataKt.encodeIfFilled(json, "email", locationData.getEmail());
            LocationDataKt.encodeIfFilled(json, "phone", locationData.getPhone());
            return json;
        }
        // A null input yields null rather than an empty object.
        return null;
    }
}
