/*
 * Holds either a snapshot of location service and permission status, or Unknown when the service
 * status cannot be determined.
 */
package com.elnezo.cuebiqsdk.models.consent

import com.elnezo.cuebiqsdk.currentContextual

sealed class SynchronizedLocationStatus {

    object Unknown : SynchronizedLocationStatus()

    data class Known(
        val locationServiceStatus: LocationServiceStatus,
        val locationPermissionStatus: LocationPermissionStatus
    ) : SynchronizedLocationStatus()

    companion object {
        /**
         * Reads both values from currentContextual; a service status of UNKNOWN discards the
         * permission value and returns Unknown, otherwise both go into Known.
         */
        fun current(): SynchronizedLocationStatus {
            val lss = currentContextual.locationServiceStatus()
            val lps = currentContextual.locationPermissionStatus()

            return when(lss) {
                LocationServiceStatus.UNKNOWN -> Unknown
                else -> Known(
                    lss,
                    lps
                )
            }
        }
    }
}
