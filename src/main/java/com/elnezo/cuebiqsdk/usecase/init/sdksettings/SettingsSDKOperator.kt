/*
 * Checks whether SDK settings are due for a refresh and, when they are, fetches them and stores
 * them in the SDK status. checkIfUpdateSettings reads the stored status once. It returns a failure
 * if the read fails, if the pull time has not come, if the app key is empty or if the GAID is
 * unavailable. Otherwise it calls the sync client with the app key, the GAID and the stored eTag.
 * Only a NewSDKSettingsToSave response writes back to the status.
 */
package com.elnezo.cuebiqsdk.usecase.init.sdksettings

import com.elnezo.cuebiqsdk.api.concrete.sync.SDKSettingsResponseAction
import com.elnezo.cuebiqsdk.api.concrete.sync.SyncSDKSettingsClient
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.CollectionReceiverStatus
import com.elnezo.cuebiqsdk.models.SDKStatus
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.settings.isTimeToPullSDKSettings
import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.storage.accessor.modify

data class SettingsSDKOperator(
        internal val sdkStatusAccessor: SDKStatusAccessor,
        private val syncSDKSettingsClient: SyncSDKSettingsClient) {

    /**
     * Pulls the new [SDKSettings]. If it is necessary, updates them, otherwise it does nothing.
     */
    fun checkIfUpdateSettings(): QTry<Unit, ElnezoError> {
        val sdkStatus = sdkStatusAccessor.get().success()
                ?: return QTry.failure(ElnezoError.accessor())
        val sdkSettings = sdkStatus.settings.sdkSettings

        if (!sdkSettings.isTimeToPullSDKSettings()) {
            // Not being due is also returned as a failure, carrying the next allowed call time, so
            // a failure here does not always mean an error.
            return QTry.failure(ElnezoError.noNeedToPullSettings(sdkSettings.nextSettingsAPICallAt))
        }

        val appKey = sdkStatus.settings.appSettings.appKey

        if (appKey.isEmpty()) {
            return QTry.failure(ElnezoError.missingAppKey())
        }

        val gaid = sdkStatus.consent.gaid

        val actualGaid = if (gaid is GAID.Available) {
            gaid.gaid
        }
        else {
            return QTry.failure(ElnezoError.gaidUnavailable())
        }

        val eTag = sdkSettings.eTag

        // Response kinds other than NewSDKSettingsToSave leave the stored status unchanged, and
        // every success maps to Unit.
        return syncSDKSettingsClient
                .executeCall(appKey, actualGaid, eTag)
                .onSuccess {
                    when(it) {
                        is SDKSettingsResponseAction.NewSDKSettingsToSave -> {
                            sdkStatusAccessor.modify {
                                // The attach flag stays true once it is true, and it turns true
                                // when the receiver params change. For example, false with changed
                                // params gives true.
                                copy(
                                        settings = settings.copy(
                                                sdkSettings = it.sdkSettings
                                        ),
                                        receiverStatus = CollectionReceiverStatus(
                                                shouldAttachIfAllowed = receiverStatus.shouldAttachIfAllowed ||
                                                        sdkStatus.settings.sdkSettings.collectionReceiverParams !=
                                                        it.sdkSettings.collectionReceiverParams
                                        )
                                )
                            }
                        }
                    }
                }
                .map { Unit }
    }

    companion object {
        val standard: SettingsSDKOperator by lazy {
            SettingsSDKOperator(SDKStatusAccessor.standard, SyncSDKSettingsClient.standard)
        }
    }
}
