package com.sydalor.eminstall.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Picks the claim data class from the "status" of a commissioning status body: "claimed",
 * "failed", and anything else is still unclaimed.
 */
class ClaimResponseDataDeserializer : JsonDeserializer<ClaimResponseData> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ClaimResponseData {
        val status = json.asJsonObject.get("status")?.takeUnless { it.isJsonNull }?.asString
        return when (status) {
            "claimed" -> context.deserialize(json, ClaimedResponse::class.java)
            "failed" -> context.deserialize(json, ClaimFailureResponse::class.java)
            else -> UnclaimedResponse()
        }
    }
}
