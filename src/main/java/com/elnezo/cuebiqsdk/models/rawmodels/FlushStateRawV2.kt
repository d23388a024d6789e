/*
 * Mirrors FlushState as a Jackson-serializable sealed hierarchy. toModel and fromModel map Ended,
 * Pending and Retrying one-to-one and copy the date unchanged, and conversion bundles both
 * directions for storage code.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.flush.FlushState
import com.elnezo.cuebiqsdk.storage.Conversion
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.Date

/**
 * Jackson writes and reads a type field holding ended, pending or retrying to pick the subclass,
 * so renaming these strings stops stored values from being read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(FlushStateRawV2.Ended::class, name = "ended"),
    JsonSubTypes.Type(FlushStateRawV2.Pending::class, name = "pending"),
    JsonSubTypes.Type(FlushStateRawV2.Retrying::class, name = "retrying")
)
sealed class FlushStateRawV2 {

    object Ended : FlushStateRawV2() {
        // Any instance of this class is equal, including ones created by deserialization
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Comparing classes rather than identity lets the Ended branch in toModel, which uses
            // equals, match a deserialized instance that is not the singleton.
            return Ended::class.java == other?.javaClass
        }

        override fun hashCode(): Int = Ended::class.java.hashCode()
    }
    data class Pending(val mustBeEndedAt : Date) : FlushStateRawV2()
    data class Retrying(val retryAt : Date) : FlushStateRawV2()


    @Suppress("unused")
    fun toModel() : FlushState =
        when (this) {
            Ended       -> FlushState.Ended
            is Pending  -> FlushState.Pending(this.mustBeEndedAt)
            is Retrying -> FlushState.Retrying(this.retryAt)
        }
    companion object {
        fun fromModel(flushState: FlushState) : FlushStateRawV2 =
            when (flushState) {
                FlushState.Ended -> FlushStateRawV2.Ended
                is FlushState.Pending -> FlushStateRawV2.Pending(flushState.mustBeEndedAt)
                is FlushState.Retrying -> FlushStateRawV2.Retrying(flushState.retryAt)
            }
        /**
         * Pairs toModel with fromModel, and a round trip gives an equal value because each branch
         * copies its single date field.
         */
        @Suppress("unused")
        val conversion : Conversion<FlushStateRawV2, FlushState> =
            Conversion(FlushStateRawV2::toModel, Companion::fromModel)
    }
}
