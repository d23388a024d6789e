/*
 * Converts members of a sealed family to and from a JSON envelope that holds a "subtype" string
 * and a "body" object. Writing takes the subtype text from the value itself and lets the Gson
 * context build the body. Reading looks the subtype text up in a per-family table and lets the
 * context parse the body as the mapped class. Instances come only from the companion factories,
 * one per raw V1 family, so a value's subtype text must be a key of its family's table for it to
 * be read back.
 */
package com.elnezo.cuebiqsdk.parsing.serializer

import com.elnezo.cuebiqsdk.usecase.init.migration.gson.CategoryRawV1
import com.elnezo.cuebiqsdk.usecase.init.migration.gson.CoverageRawV1
import com.elnezo.cuebiqsdk.usecase.init.migration.gson.FlushStateRawV1
import com.elnezo.cuebiqsdk.usecase.init.migration.gson.GAIDRawV1
import com.elnezo.cuebiqsdk.usecase.init.migration.gson.LocationStatusRawV1
import com.elnezo.cuebiqsdk.usecase.init.migration.gson.RegulationStatusRawV1
import com.elnezo.cuebiqsdk.usecase.init.migration.gson.SyncGAIDRawV1
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Maps subtype text to the concrete class. The constructor is private, so the only tables in use
 * are the ones the factories below build.
 */
internal class SealedSerializer<T: JsonSerializable> private constructor(
    private val subtypeMap: Map<String, KClass<out T>>,
): JsonDeserializer<T>, JsonSerializer<T> {

    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): T {
        val obj = json as JsonObject
        // For {"subtype":"event","body":{...}} read with the category table, this yields "event",
        // which the lookup then turns into CategoryRawV1.Event.
        val subtypeText = obj.get(subtypeProperty).asString ?: throw JsonParseException("No subtype key found")
        val subType = subtypeMap[subtypeText] ?: throw JsonParseException("No type found for key: $subtypeText")

        // This check runs after the lookup, so an unknown subtype is reported before a missing
        // context.
        if (context == null) throw JsonParseException("No context found")
        // The body is parsed as the concrete subclass rather than as T, so that subclass's own
        // fields are filled.
        return context.deserialize(obj.get(bodyProperty), subType.java)
    }

    override fun serialize(src: T?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonObject().apply {
            // The subtype text comes from the value itself. It must match a key of this
            // serializer's table, or deserialize rejects it with "No type found for key".
            addProperty(subtypeProperty, src?.subtype)
            add(bodyProperty, (context ?: throw JsonParseException("No context found")).serialize(src))
        }
    }

    companion object {

        private const val subtypeProperty = "subtype"
        private const val bodyProperty = "body"

        /**
         * Each factory call builds a new serializer. The keys here are the texts that the matching
         * subtypes must report as their subtype.
         */
        fun forCategoryRawV1(): SealedSerializer<CategoryRawV1> = SealedSerializer(
            subtypeMap = mapOf(
                "location" to CategoryRawV1.Location::class,
                "event" to CategoryRawV1.Event::class,
                "both" to CategoryRawV1.Both::class
            )
        )

        fun forLocationStatusRawV1(): SealedSerializer<LocationStatusRawV1> = SealedSerializer(
            subtypeMap = mapOf(
                "known" to LocationStatusRawV1.Known::class,
                "unknown" to LocationStatusRawV1.Unknown::class
            )
        )

        fun forRegulationStatusRawV1(): SealedSerializer<RegulationStatusRawV1> = SealedSerializer(
            subtypeMap = mapOf(
                "answered" to RegulationStatusRawV1.Answered::class,
                "neverAnswered" to RegulationStatusRawV1.NeverAnswered::class
            )
        )

        fun forCoverageRawV1(): SealedSerializer<CoverageRawV1> = SealedSerializer(
            subtypeMap = mapOf(
                "open" to CoverageRawV1.Open::class,
                "closed" to CoverageRawV1.Closed::class
            )
        )

        fun forFlushStateRawV1(): SealedSerializer<FlushStateRawV1> = SealedSerializer(
            subtypeMap = mapOf(
                "ended" to FlushStateRawV1.Ended::class,
                "pending" to FlushStateRawV1.Pending::class,
                "retrying" to FlushStateRawV1.Retrying::class
            )
        )

        fun forGAIDRawV1(): SealedSerializer<GAIDRawV1> = SealedSerializer(
            subtypeMap = mapOf(
                "available" to GAIDRawV1.Available::class,
                "unavailable" to GAIDRawV1.Unavailable::class
            )
        )

        fun forSyncGAIDRawV1(): SealedSerializer<SyncGAIDRawV1> = SealedSerializer(
            subtypeMap = mapOf(
                "neverSent" to SyncGAIDRawV1.NeverSent::class,
                "previousAndCurrentShouldBeSend" to SyncGAIDRawV1.PreviousAndCurrentShouldBeSend::class,
                "currentShouldBeSend" to SyncGAIDRawV1.CurrentShouldBeSend::class,
                "sent" to SyncGAIDRawV1.Sent::class
            )
        )
    }


}
