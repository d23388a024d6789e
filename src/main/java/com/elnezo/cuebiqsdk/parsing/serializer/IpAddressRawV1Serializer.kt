/*
 * Writes an IpAddressRawV1 as a JSON object whose only property, "ip", holds the address text, and
 * reads it back from that same property.
 */
package com.elnezo.cuebiqsdk.parsing.serializer

import com.elnezo.cuebiqsdk.models.rawmodels.IpAddressRawV1
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class IpAddressRawV1Serializer :
    JsonSerializer<IpAddressRawV1>,
    JsonDeserializer<IpAddressRawV1> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): IpAddressRawV1? {
        // Expects the object form that serialize writes, such as {"ip":"…"}. The "ip" value
        // becomes the single constructor argument.
        val obj = json as JsonObject
        return IpAddressRawV1(
            obj.get(Keys.ipKey).asString
        )
    }

    override fun serialize(src: IpAddressRawV1?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonObject()
            .apply {
                // A null source leaves "ip" as JSON null.
                addProperty(Keys.ipKey, src?.ip)
            }
    }

    private object Keys {
        const val ipKey = "ip"
    }
}
