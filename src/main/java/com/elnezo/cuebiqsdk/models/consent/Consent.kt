/*
 * Models the consent state kept in SDKStatus: the regulation answer, the host app's collection
 * switch, server coverage, and the advertising ID with its tracking status. GAID's factories turn
 * a missing id into Unavailable.
 */
package com.elnezo.cuebiqsdk.models.consent

data class Consent(
    val regulationConsent: RegulationConsent,
    val collectionStatus: CollectionStatus,
    val coverage: Coverage,
    val gaid: GAID
)

/**
 * Whether the SDK server collects for this app key.
 */
sealed class Coverage {
    object Open : Coverage()
    object Closed : Coverage()
}

/**
 * The host app's switch for data collection.
 */
enum class CollectionStatus { Enabled, Disabled }

enum class LocationPermissionStatus { WHEN_IN_USE, ALWAYS, DENIED }

enum class LocationServiceStatus { ON, OFF, UNKNOWN }

sealed class GAID {
    data class Available(val gaid: String, val status: Status) : GAID()
    object Unavailable : GAID()

    enum class Status {
        TrackingAllowed, TrackingLimited;

        companion object {
            /**
             * Limit ad tracking turned on maps to TrackingLimited, and off maps to
             * TrackingAllowed.
             */
            fun getGaidStatus(isLimitAdTrackingEnabled: Boolean): Status =
                if (isLimitAdTrackingEnabled) TrackingLimited else TrackingAllowed
        }
    }

    companion object {
        /**
         * Example: available(null, TrackingAllowed) yields Unavailable, and the status is dropped.
         */
        fun available(id: String?, status: Status): GAID = id?.let { Available(it, status) } ?: Unavailable
        fun unavailable(): GAID = Unavailable
    }
}
