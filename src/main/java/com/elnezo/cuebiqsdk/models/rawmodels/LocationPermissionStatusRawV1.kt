/*
 * Keeps a storage-side copy of the three location permission values and maps each one to the
 * same-named LocationPermissionStatus value in both directions.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.consent.LocationPermissionStatus

enum class LocationPermissionStatusRawV1 {
    /**
     * Both when expressions below list every constant with no else branch, so adding a value here
     * or in LocationPermissionStatus breaks compilation until both mappings cover it.
     */
    WHEN_IN_USE, ALWAYS, DENIED;

    fun toModel() : LocationPermissionStatus =
        when (this) {
            WHEN_IN_USE -> LocationPermissionStatus.WHEN_IN_USE
            ALWAYS -> LocationPermissionStatus.ALWAYS
            DENIED -> LocationPermissionStatus.DENIED
        }

    companion object {
        fun fromModel(permission: LocationPermissionStatus) : LocationPermissionStatusRawV1 =
            when (permission) {
                LocationPermissionStatus.WHEN_IN_USE -> LocationPermissionStatusRawV1.WHEN_IN_USE
                LocationPermissionStatus.ALWAYS -> LocationPermissionStatusRawV1.ALWAYS
                LocationPermissionStatus.DENIED -> LocationPermissionStatusRawV1.DENIED
            }
    }
}
