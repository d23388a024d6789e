/*
 * Mirrors Metadata as its JSON form. The plain fields are copied by position, and the two status
 * enums convert through their RawV1 counterparts by constant name.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.Metadata

/**
 * Nullable fields pass through both ways unchanged, so null stays null and no default is filled
 * in.
 */
data class MetadataRawV1(
    val batteryLevel: Float?,
    val dataConnectionType: String?,
    val roaming: Boolean,
    val wifiEnabled: Boolean,
    val carrierName: String?,
    val carrierCode: String?,
    val screenSize: String?,
    val appInBackground: Boolean,
    val locationPermissionStatus: LocationPermissionStatusRawV1,
    val locationServiceStatus: LocationServiceStatusRawV1
) {
    fun toModel() = Metadata(
        batteryLevel, dataConnectionType, roaming, wifiEnabled, carrierName, carrierCode, screenSize,
        appInBackground, locationPermissionStatus.toModel(), locationServiceStatus.toModel()
    )

    companion object {
        fun fromModel(m: Metadata) = MetadataRawV1(
            m.batteryLevel, m.dataConnectionType, m.roaming, m.wifiEnabled, m.carrierName, m.carrierCode,
            m.screenSize, m.appInBackground, LocationPermissionStatusRawV1.fromModel(m.locationPermissionStatus),
            LocationServiceStatusRawV1.fromModel(m.locationServiceStatus)
        )
    }
}
