/*
 * Pushes to the server three pieces of state that the sync status marks as not yet sent: the
 * answered regulation consent, the current location status and the GAID. The steps are
 * independent, so one failed post does not stop the others. Each success marks only its own flag
 * through a fresh modify, rather than writing back the snapshot read at the start. Failures are
 * not reported; the flag stays unsynced and the next call tries again.
 */
package com.elnezo.cuebiqsdk.usecase.init.syncwithserver

import com.elnezo.cuebiqsdk.api.generic.apiUrl
import com.elnezo.cuebiqsdk.api.generic.postJson
import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.consent.RegulationStatus
import com.elnezo.cuebiqsdk.models.consent.SynchronizedGAID
import com.elnezo.cuebiqsdk.models.consent.SynchronizedLocationStatus
import com.elnezo.cuebiqsdk.models.rawmodels.LocationStatusRawV2
import com.elnezo.cuebiqsdk.models.rawmodels.RegulationConsentRawV2
import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.storage.accessor.modify

/**
 * Body of the GAID sync: the current id and, after a change, the one it replaces.
 */
data class GAIDSyncRawV1(val gaid: String, val previousGaid: String?, val limitAdTracking: Boolean)

class UpdateServerInit(private val sdkStatusAccessor: SDKStatusAccessor) {

    /**
     * Sends what the server has not had yet; each part is marked synced once the server took it.
     */
    fun updateIfNeeded() {
        // Without a readable status nothing is sent.
        val status = sdkStatusAccessor.get().success() ?: return
        val appKey = "appKey" to status.settings.appSettings.appKey
        // Null unless the GAID is Available. In that case the consent and location URLs get a null
        // gaid parameter, and the GAID post is skipped.
        val gaid = status.consent.gaid as? GAID.Available
        val sync = status.syncStatus
        val client = current.syncRestClient()

        val consent = status.consent.regulationConsent
        if (!sync.regulationConsentIsSynced && consent.regulationStatus is RegulationStatus.Answered) {
            client.postJson(apiUrl("sync/consent", appKey, "gaid" to gaid?.gaid), RegulationConsentRawV2.fromModel(consent),
                RegulationConsentRawV2::class.java)
                .onSuccess { sdkStatusAccessor.modify { copy(syncStatus = syncStatus.copy(regulationConsentIsSynced = true)) } }
        }

        val location = SynchronizedLocationStatus.current()
        // The location value itself is stored as synced, so a later change in
        // SynchronizedLocationStatus.current() triggers a new post.
        if (location != sync.synchronizedLocationStatus) {
            client.postJson(apiUrl("sync/location", appKey, "gaid" to gaid?.gaid), LocationStatusRawV2.fromModel(location),
                LocationStatusRawV2::class.java)
                .onSuccess { sdkStatusAccessor.modify { copy(syncStatus = syncStatus.copy(synchronizedLocationStatus = location)) } }
        }

        if (gaid != null && sync.synchronizedGAID != SynchronizedGAID.Sent) {
            // Example: after the id changed from A to B, the state is
            // PreviousAndCurrentShouldBeSend(A), so the body carries gaid B and previousGaid A.
            // With CurrentShouldBeSend, previousGaid is null.
            val previous = (sync.synchronizedGAID as? SynchronizedGAID.PreviousAndCurrentShouldBeSend)?.previousGaid
            client.postJson(apiUrl("sync/gaid", appKey), GAIDSyncRawV1(gaid.gaid, previous, gaid.status == GAID.Status.TrackingLimited),
                GAIDSyncRawV1::class.java)
                .onSuccess { sdkStatusAccessor.modify { copy(syncStatus = syncStatus.copy(synchronizedGAID = SynchronizedGAID.Sent)) } }
        }
    }

    companion object {
        val standard by lazy { UpdateServerInit(SDKStatusAccessor.standard) }
    }
}
