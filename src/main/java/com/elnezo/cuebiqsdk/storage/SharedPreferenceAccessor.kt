/*
 * Builds a ResourceAccessor that keeps one model in SharedPreferences, converting it to and from a
 * raw form that JsonParser can handle. Reading fetches the string, decodes it, parses it into
 * RawModel and converts it forward. Writing converts backward, serializes, encodes and stores.
 * Every step yields a QTry, so the first failure skips the remaining steps.
 */
package com.elnezo.cuebiqsdk.storage

import android.content.SharedPreferences
import android.util.Base64
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.kotlinfeat.filterNotNull
import com.elnezo.cuebiqsdk.parsing.JsonParser

private fun String.decodeBase64(): QTry<String, ElnezoError> {
    return QTry.catching({ ElnezoError.base64Decode(it) }) {
        String(Base64.decode(this@decodeBase64, Base64.NO_WRAP))
    }
}

private fun String.encodeBase64(): QTry<String, ElnezoError> {
    return QTry.catching({ ElnezoError.base64Encode(it) }) {
        // NO_WRAP leaves no line breaks in the stored text; decodeBase64 reads it with the same
        // flag.
        Base64.encode(this@encodeBase64.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8)
    }
}

fun <RawModel, Model> sharedPreferenceAccessor(
    sharedPreferences: SharedPreferences,
    resourceKey: SharedPreferenceKey,
    conversion: Conversion<RawModel, Model>,
    jsonParser: JsonParser,
    modelClassType: Class<RawModel>
): ResourceAccessor<Model> {

    // The model is stored as Base64-encoded JSON under the given key
    val reader: Reader<Model> = {
        val obj: QTry<String?, ElnezoError> = QTry.catching {
            // A missing key gives null here, which filterNotNull turns into a generic error.
            sharedPreferences.getString(resourceKey(), null)
        }
        obj.filterNotNull(ElnezoError.generic(Exception("json from preference not found")))
            .flatMap { it.decodeBase64() }
            .flatMap { jsonParser.fromJsonToObject(it, modelClassType) }
            .map { conversion.forward(it) }
    }

    // The preference is written only in onSuccess, so a failed serialization or encoding keeps the
    // old value. The final map makes the result QTry of Unit.
    val writer: Writer<Model> = { model: Model ->
        val rawModel = conversion.backward(model)
        val obj: QTry<String, ElnezoError> =
            jsonParser.fromObjectToJson(rawModel, modelClassType)
        obj
            .flatMap { json: String ->
                json.encodeBase64()
            }
            .onSuccess { encoded ->
                sharedPreferences.edit().putString(resourceKey(), encoded).apply()
            }.map { }
    }

    return ResourceAccessor(reader, writer)
}
