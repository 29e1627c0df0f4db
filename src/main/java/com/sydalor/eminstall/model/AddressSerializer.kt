/*
 * Converts a LocationData.Address into a new JSON object for Gson, one object per call. Each of
 * its five parts goes to encodeIfFilled in a fixed order, under a key equal to its property name,
 * and the object is returned.
 */
package com.sydalor.eminstall.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Writes an address with only the parts that hold text.
 */
class AddressSerializer : JsonSerializer<LocationData.Address> {
    override fun serialize(address: LocationData.Address, type: Type, context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        encodeIfFilled(json, "city", address.city)
        encodeIfFilled(json, "state", address.state)
        encodeIfFilled(json, "postalCode", address.postalCode)
        encodeIfFilled(json, "street1", address.street1)
        encodeIfFilled(json, "street2", address.street2)
        return json
    }
}
