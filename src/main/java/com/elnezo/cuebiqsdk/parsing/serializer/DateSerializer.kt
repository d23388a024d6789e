package com.elnezo.cuebiqsdk.parsing.serializer

import com.elnezo.cuebiqsdk.kotlinfeat.extension.UTC
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.sql.Time
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Class to be used to serialize the [Date] in specific way.
 * This serializer is going to force every date as a UTC date.
 * This serializer implements [JsonDeserializer] and [JsonSerializer] to serialize and deserialize[Date].
 * @constructor Creates a [DateSerializer] to serialize and deserialize [Date]
 */
internal class DateSerializer : JsonDeserializer<Date>, JsonSerializer<Date> {

    /**
     * SimpleDateFormat is not thread-safe, so each access builds a new instance instead of sharing
     * one across concurrent calls. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private val formatter: SimpleDateFormat
        get() {
            // 'Z' is a literal letter, not an offset, and the zone is forced to UTC. For example,
            // epoch 0 formats as "1970-01-01T00:00:00.000Z".
            return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .also { it.timeZone = UTC }
        }


    /**
     * Serialize a [Date] to a [JsonElement]
     */
    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // A null date is written as JSON null.
        val dateValue: String? = src?.let { formatter.format(it) }
        return dateValue?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE
    }

    /**
     *Deserialize a [JsonElement] to a [Date]
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
        val primitive = json as? JsonPrimitive
            ?: throw JsonParseException("Failed to get JsonPrimitive from JsonElement")
        val parsedDate = formatter.parse(primitive.asString)
            ?: throw JsonParseException("Failed to parse Date object")


        // typeOfT picks the java.sql subclass to build; any other type throws
        // IllegalArgumentException rather than JsonParseException.
        return when (typeOfT) {
            Date::class.java -> parsedDate
            java.sql.Date::class.java -> java.sql.Date(parsedDate.time)
            Timestamp::class.java -> Timestamp(parsedDate.time)
            Time::class.java -> Time(parsedDate.time)
            else -> throw IllegalArgumentException("The type of Date is not correct: $typeOfT")
        }

    }
}
