/*
 * Maps ServerSynchronizationStatus to and from a versioned raw form. The consent flag is copied as
 * is. The location status and the GAID sync state are each translated case by case between
 * parallel model and raw variants. A Known location status also converts its nested service and
 * permission statuses through their RawV1 types. The companion bundles both directions into a
 * Conversion.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.consent.ServerSynchronizationStatus
import com.elnezo.cuebiqsdk.models.consent.SynchronizedGAID
import com.elnezo.cuebiqsdk.models.consent.SynchronizedLocationStatus
import com.elnezo.cuebiqsdk.storage.Conversion

data class ServerSynchronizationStatusRawV2(
    val regulationConsentIsSynced: Boolean,
    val locationStatus: LocationStatusRawV2,
    val syncGAID: SyncGAIDRawV2
) {

    /**
     * Both when expressions are used as values without an else, so the compiler requires every raw
     * variant to be covered, and adding a variant forces a branch here. Only
     * PreviousAndCurrentShouldBeSend carries data, its previousGaid; the other GAID states map to
     * plain objects.
     */
    fun toModel() =
        ServerSynchronizationStatus(
            regulationConsentIsSynced,
            synchronizedLocationStatus = when (locationStatus) {
                is LocationStatusRawV2.Unknown -> SynchronizedLocationStatus.Unknown
                is LocationStatusRawV2.Known -> SynchronizedLocationStatus.Known(
                    locationServiceStatus = locationStatus.locationServiceStatus.toModel(),
                    locationPermissionStatus = locationStatus.locationPermissionStatus.toModel()
                )
            },
            synchronizedGAID = when (syncGAID) {
                is SyncGAIDRawV2.PreviousAndCurrentShouldBeSend ->
                    SynchronizedGAID.PreviousAndCurrentShouldBeSend(syncGAID.previousGaid)

                is SyncGAIDRawV2.NeverSent ->
                    SynchronizedGAID.NeverSent
                is SyncGAIDRawV2.CurrentShouldBeSend ->
                    SynchronizedGAID.CurrentShouldBeSend
                is SyncGAIDRawV2.Sent ->
                    SynchronizedGAID.Sent
            }
        )

    companion object {

        // The function reference ServerSynchronizationStatusRawV2::toModel takes the raw instance
        // as its argument. The raw-to-model direction is passed first and model-to-raw second.
        val conversion = Conversion(ServerSynchronizationStatusRawV2::toModel, ::fromModel)

        // Each model property is bound to a local named current, so the branches can smart cast it
        // and read fields such as previousGaid or the nested statuses. The mapping mirrors
        // toModel, so a round trip returns equal variants.
        fun fromModel(serverStatus: ServerSynchronizationStatus) =
            ServerSynchronizationStatusRawV2(
                serverStatus.regulationConsentIsSynced,
                locationStatus = when (val current = serverStatus.synchronizedLocationStatus) {
                    is SynchronizedLocationStatus.Unknown -> LocationStatusRawV2.Unknown
                    is SynchronizedLocationStatus.Known ->
                        LocationStatusRawV2.Known(
                            locationServiceStatus = LocationServiceStatusRawV1
                                .fromModel(current.locationServiceStatus),
                            locationPermissionStatus =
                            LocationPermissionStatusRawV1.fromModel(current.locationPermissionStatus)
                        )
                },
                syncGAID = when (val current = serverStatus.synchronizedGAID) {
                    is SynchronizedGAID.NeverSent -> SyncGAIDRawV2.NeverSent
                    is SynchronizedGAID.CurrentShouldBeSend -> SyncGAIDRawV2.CurrentShouldBeSend
                    is SynchronizedGAID.PreviousAndCurrentShouldBeSend ->
                        SyncGAIDRawV2.PreviousAndCurrentShouldBeSend(current.previousGaid)

                    is SynchronizedGAID.Sent -> SyncGAIDRawV2.Sent
                }
            )
    }
}
