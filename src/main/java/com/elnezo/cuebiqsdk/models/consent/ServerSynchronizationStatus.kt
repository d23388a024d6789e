/*
 * Records sync state for regulation consent, location status and GAID, with a starting value and a
 * reset helper.
 */
package com.elnezo.cuebiqsdk.models.consent

data class ServerSynchronizationStatus(
    val regulationConsentIsSynced: Boolean,
    val synchronizedLocationStatus: SynchronizedLocationStatus,
    val synchronizedGAID: SynchronizedGAID
) {
    companion object {
        /**
         * Initial state: consent unsynced, location Unknown, GAID NeverSent.
         */
        fun starting(): ServerSynchronizationStatus =
            ServerSynchronizationStatus(
                regulationConsentIsSynced = false,
                synchronizedLocationStatus = SynchronizedLocationStatus.Unknown,
                synchronizedGAID = SynchronizedGAID.NeverSent
            )
    }
}

/**
 * Returns consent and location to their starting values but keeps the given GAID state, so it
 * differs from starting() only in that field.
 */
fun ServerSynchronizationStatus.resetValueButSyncGAID(synchronizedGAID: SynchronizedGAID): ServerSynchronizationStatus =
    copy(
        regulationConsentIsSynced = false,
        synchronizedLocationStatus = SynchronizedLocationStatus.Unknown,
        synchronizedGAID = synchronizedGAID
    )
