/*
 * Gson deserializer that parses an EULA response and keeps only the data entries named
 * "emcbinstall". A StackOverflowError during parsing returns an empty EULAResponse instead of
 * propagating.
 */
package com.sydalor.eminstall.model

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class EULAResponseDataDeserializer : JsonDeserializer<EULAResponse> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): EULAResponse {
        return try {
            // Uses a fresh Gson instead of the context, so parsing does not call back into this
            // deserializer if it is registered for EULAResponse.
            val eulaResponse: EULAResponse = Gson().fromJson(json, EULAResponse::class.java)
            // A null dataArray stays null; if no entry matches, the result is an empty array.
            val correctData: Array<EULAResponse.Data>? =
                eulaResponse.dataArray?.filter { data -> data.name == "emcbinstall" }
                    ?.toTypedArray()
            eulaResponse.dataArray = correctData
            eulaResponse
        } catch (e: StackOverflowError) {
            EULAResponse()
        }
    }
}
