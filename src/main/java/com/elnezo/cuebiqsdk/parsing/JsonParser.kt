/*
 * Turns JSON text into objects and back with one shared Jackson ObjectMapper, reporting every
 * failure as a QTry instead of throwing.
 */
package com.elnezo.cuebiqsdk.parsing

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule

interface JsonParser {
    fun <T> fromJsonToObject(json: String, classType: Class<T>): QTry<T, ElnezoError>
    fun <T> fromObjectToJson(obj: T, classType: Class<T>): QTry<String, ElnezoError>
}

/**
 * Jackson with its Kotlin module: the raw models' constructors and annotations define the JSON.
 */
object JacksonParser {
    /**
     * Configured once and then shared, since a configured ObjectMapper is thread-safe. Unknown
     * properties are ignored on read, so JSON with extra fields still parses. Classes with no
     * properties serialize as {} instead of failing.
     */
    private val mapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().enable(KotlinFeature.SingletonSupport).build())
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    val jsonParser: JsonParser = object : JsonParser {
        override fun <T> fromJsonToObject(json: String, classType: Class<T>) =
            QTry.catching { mapper.readValue(json, classType) }

        override fun <T> fromObjectToJson(obj: T, classType: Class<T>) =
            QTry.catching { mapper.writerFor(classType).writeValueAsString(obj) }
    }
}
