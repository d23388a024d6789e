/*
 * Gives the synchronized location status its JSON form: Jackson writes a type property of unknown
 * or known, and Known keeps both statuses. LocationStatusRawV2 defines only the model-to-raw
 * direction. LocationServiceStatusRawV1 converts both ways by matching constant names.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.consent.LocationServiceStatus
import com.elnezo.cuebiqsdk.models.consent.SynchronizedLocationStatus
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(LocationStatusRawV2.Unknown::class, name = "unknown"),
    JsonSubTypes.Type(LocationStatusRawV2.Known::class, name = "known")
)
sealed class LocationStatusRawV2 {
    /**
     * This is an object: the SingletonSupport set in JacksonParser makes reading it back return
     * this same instance.
     */
    object Unknown : LocationStatusRawV2()

    data class Known(
        val locationServiceStatus: LocationServiceStatusRawV1,
        val locationPermissionStatus: LocationPermissionStatusRawV1
    ) : LocationStatusRawV2()

    companion object {
        fun fromModel(status: SynchronizedLocationStatus): LocationStatusRawV2 = when (status) {
            SynchronizedLocationStatus.Unknown -> Unknown
            is SynchronizedLocationStatus.Known -> Known(
                LocationServiceStatusRawV1.fromModel(status.locationServiceStatus),
                LocationPermissionStatusRawV1.fromModel(status.locationPermissionStatus)
            )
        }
    }
}

enum class LocationServiceStatusRawV1 {
    ON, OFF, UNKNOWN;

    /**
     * valueOf throws if the two enums ever differ in their names.
     */
    fun toModel(): LocationServiceStatus = LocationServiceStatus.valueOf(name)

    companion object {
        fun fromModel(status: LocationServiceStatus) = valueOf(status.name)
    }
}
