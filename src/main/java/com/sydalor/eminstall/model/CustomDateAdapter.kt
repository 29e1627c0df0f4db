package com.sydalor.eminstall.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads and writes dates as ISO 8601 UTC text with milliseconds, the form the API uses.
 */
class CustomDateAdapter {
    @ToJson
    fun toJson(date: Date): String = dateFormat().format(date)

    @FromJson
    fun fromJson(text: String): Date? = dateFormat().parse(text)

    companion object {
        /**
         * A new instance on every call, since SimpleDateFormat is not thread-safe.
         */
        fun dateFormat(): SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }
}
