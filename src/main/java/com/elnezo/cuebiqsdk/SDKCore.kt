/*
 * Carries out the SDK's public operations through a single instance that is handed out only while
 * Global reports initialization. Each consent or collection change first writes the new value into
 * the stored SDK status with SDKStatusAccessor.standard.modify. It then calls the use-case
 * singletons in a fixed order, so the status already holds the new value when they run.
 * UpdateServerInit comes first, then AttachDetachReceiverOperator starts or stops location
 * collection.
 */
package com.elnezo.cuebiqsdk

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.models.consent.CollectionStatus
import com.elnezo.cuebiqsdk.models.consent.RegulationConsent
import com.elnezo.cuebiqsdk.models.consent.RegulationMetadata
import com.elnezo.cuebiqsdk.models.consent.RegulationStatus
import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.storage.accessor.modify
import com.elnezo.cuebiqsdk.usecase.init.AttachDetachReceiverOperator
import com.elnezo.cuebiqsdk.usecase.init.InitializationUseCase
import com.elnezo.cuebiqsdk.usecase.init.syncwithserver.UpdateServerInit

/**
 * The SDK's work behind ElnezoSDK's public calls; there only once Contextual and ContextualInjected are set.
 */
internal class SDKCore private constructor() {

    fun initialization() {
        InitializationUseCase.standard.executeInitialization()
    }

    /**
     * Records the answer together with the consent text, the flow and current.date(). It sets
     * regulationConsentIsSynced to false, so the consent counts as unsynced even if an earlier
     * answer had been synced.
     */
    fun userUpdateConsent(granted: Boolean, consentFlow: ElnezoSDK.RegulationConsentFlow, consentText: String) {
        // True maps to Granted and false to Denied, so this path can never set NeverAnswered.
        val answer = if (granted) RegulationStatus.AnswerType.Granted else RegulationStatus.AnswerType.Denied
        SDKStatusAccessor.standard.modify {
            copy(
                consent = consent.copy(
                    regulationConsent = RegulationConsent(
                        RegulationStatus.Answered(answer, RegulationMetadata(consentText, consentFlow, current.date()))
                    )
                ),
                syncStatus = syncStatus.copy(regulationConsentIsSynced = false)
            )
        }
        // Called after the write, so the stored status it starts from already holds the new answer
        // and the cleared sync flag.
        UpdateServerInit.standard.updateIfNeeded()
        AttachDetachReceiverOperator.standard.startOrStopCollection()
    }

    /**
     * Changes only collectionStatus: the consent answer and the sync flags stay as stored, and no
     * server update is called here.
     */
    fun enableDataCollection(enable: Boolean) {
        val status = if (enable) CollectionStatus.Enabled else CollectionStatus.Disabled
        SDKStatusAccessor.standard.modify { copy(consent = consent.copy(collectionStatus = status)) }
        AttachDetachReceiverOperator.standard.startOrStopCollection()
    }

    companion object {
        /**
         * Created together with the companion object; the same instance is returned every time,
         * but only while Global.isInitialized() is true.
         */
        private val instance = SDKCore()

        val standardIfInitialized: SDKCore?
            get() = if (Global.isInitialized()) instance else null

        /**
         * Wraps standardIfInitialized in a QTry so callers can chain on it: success with the
         * instance, or a failure holding an IllegalStateException when the SDK is not initialized.
         */
        fun standard(): QTry<SDKCore, ElnezoError> = standardIfInitialized?.let { QTry.success(it) }
            ?: QTry.failure(ElnezoError.generic(IllegalStateException("Contextual creation failed")))
    }
}
