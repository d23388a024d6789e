/*
 * Builds the file-backed cache storages that the SDK reads its coverage, consent, identifier,
 * settings, sync and flush state from, and exposes each one as a provider function. setStandard
 * creates one standard set under the app's files directory and installs it only if no set is
 * installed yet.
 */
package com.elnezo.cuebiqsdk

import android.content.Context

import com.elnezo.cuebiqsdk.models.CollectionReceiverStatus
import com.elnezo.cuebiqsdk.models.collection.InfoList
import com.elnezo.cuebiqsdk.models.consent.CollectionStatus
import com.elnezo.cuebiqsdk.models.consent.Coverage
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.consent.RegulationConsent
import com.elnezo.cuebiqsdk.models.consent.ServerSynchronizationStatus
import com.elnezo.cuebiqsdk.models.flush.FlushState
import com.elnezo.cuebiqsdk.models.settings.Settings
import com.elnezo.cuebiqsdk.storage.CacheStorage

/**
 * Each field is a function rather than a storage, so callers get the storage by calling the
 * provider each time they need it.
 */
data class ContextualInjected(
    val coverageStorage: () -> CacheStorage<Coverage>,
    val collectionStatusStorage: () -> CacheStorage<CollectionStatus>,
    val gaidStorage: () -> CacheStorage<GAID>,
    val regulationConsentStorage: () -> CacheStorage<RegulationConsent>,
    val infoListStorage: () -> CacheStorage<InfoList>,
    val settingsStorage: () -> CacheStorage<Settings>,
    val serverSyncStatusStorage: () -> CacheStorage<ServerSynchronizationStatus>,
    val flushStateStorage: () -> CacheStorage<FlushState>,
    val collectionReceiverStatusStorage: () -> CacheStorage<CollectionReceiverStatus>
) {

    companion object {

        private fun createStandard(context: Context): ContextualInjected {
            // All nine storages share the app's internal files directory as their root.
            val filesDir = context.filesDir
            // Storages are created once here; each provider always returns the same instance.
            val coverage = CacheStorage.coverage(filesDir)
            val collectionStatus = CacheStorage.collectionStatus(filesDir)
            val gaid = CacheStorage.gaid(filesDir)
            val regulationConsent = CacheStorage.regulationConsent(filesDir)
            // The InfoList storage comes from the buffer factory.
            val infoList = CacheStorage.buffer(filesDir)
            val settings = CacheStorage.settings(filesDir)
            val serverSyncStatus = CacheStorage.serverSynchronization(filesDir)
            val flushState = CacheStorage.flushState(filesDir)
            val collectionReceiverStatus = CacheStorage.collectionReceiverStatus(filesDir)
            return ContextualInjected(
                coverageStorage = { coverage },
                collectionStatusStorage = { collectionStatus },
                gaidStorage = { gaid },
                regulationConsentStorage = { regulationConsent },
                infoListStorage = { infoList },
                settingsStorage = { settings },
                serverSyncStatusStorage = { serverSyncStatus },
                flushStateStorage = { flushState },
                collectionReceiverStatusStorage = { collectionReceiverStatus }
            )
        }

        fun setStandard(context: Context) {
            // compareAndSet with null as the expected value keeps the first set installed, so
            // later calls leave it unchanged. The argument is still evaluated first, so every call
            // builds a fresh set of nine storages even when that set is then discarded.
            arCurrentInjected.compareAndSet(null, createStandard(context))
        }
    }
}
