/*
 * Runs SDK startup as one chain of QTry steps, where the first failure skips every later step and
 * falls through to the closing failure logs. The chain reads the stored SDK status, rejects
 * unsupported OS versions, then resolves and persists the app key and runs retrieveAndUpdateGAID.
 * Next come migration, the server update and the coverage update, and the chain continues only
 * while coverage is Open, ending with a settings check and starting or stopping collection. Status
 * is read again from sdkStatusAccessor after steps that can change it, so each later step uses the
 * stored values.
 */
package com.elnezo.cuebiqsdk.usecase.init

import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.currentContextual
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.kotlinfeat.discardError
import com.elnezo.cuebiqsdk.models.SDKStatus
import com.elnezo.cuebiqsdk.models.consent.Coverage
import com.elnezo.cuebiqsdk.models.settings.updateAppKey
import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.storage.accessor.modify
import com.elnezo.cuebiqsdk.usecase.init.coverage.CoverageOperator
import com.elnezo.cuebiqsdk.usecase.init.gaid.RetrieveAndUpdateGAID
import com.elnezo.cuebiqsdk.usecase.init.migration.MigrationOperator
import com.elnezo.cuebiqsdk.usecase.init.sdksettings.SettingsSDKOperator
import com.elnezo.cuebiqsdk.usecase.init.syncwithserver.UpdateServerInit

/**
 * Holds the collaborators that executeInitialization calls in a fixed order.
 */
data class InitializationUseCase(
    private val sdkStatusAccessor: SDKStatusAccessor,
    private val migrationOperator: MigrationOperator,
    private val updateServerInit: UpdateServerInit,
    private val coverageOperator: CoverageOperator,
    private val retrieveAndUpdateGAID: RetrieveAndUpdateGAID,
    private val attachDetachReceiverOperator: AttachDetachReceiverOperator,
    private val settingsSDKOperator: SettingsSDKOperator
) {
    companion object {
        /**
         * Built once, on first access, from StandardInitializer.
         */
        val standard by lazy(StandardInitializer)
    }

    /**
     * The returns inside let and also leave the whole function, because those lambdas are inlined.
     * A status read that fails gives an accessor error, and an unsupported OS version gives
     * osVersionNotSupported, before any app key handling.
     */
    fun executeInitialization(): QTry<Unit, ElnezoError> =
        currentContextual.betaTestModeLogger().logInfo("Start InitializationUseCase")
            .let { sdkStatusAccessor.get().success() ?: return QTry.failure(ElnezoError.accessor()) }
            .also { sdkStatus ->
                if (!sdkStatus.settings.sdkSettings.isCurrentOSVersionSupported()) {
                    // apply only hosts the early return; the warn result is unused.
                    current.internalLogger().warn("init failed due to min OS version requirement").apply {
                        return QTry.failure(ElnezoError.osVersionNotSupported())
                    }
                }
            }
            // The app key configured at runtime wins over the stored one; empty keys count as missing
            .let { currentContextual.appKey().takeIf { it.isNullOrEmpty().not() } ?: it.settings.appSettings.appKey.takeIf { it.isNotEmpty() } }
            .let { if (it != null) QTry.success(it) else QTry.failure(ElnezoError.missingAppKey()) }
            .onFailure { current.publisherLogger().error("AppKey must not be null. Did you forget to add it in your AndroidManifest as metadata?", it) }
            .flatMap { appKey -> sdkStatusAccessor.modify { copy(settings = updateAppKey(settings, appKey)) } }
            .onFailure { current.publisherLogger().error("failed to persist appKey", it) }
            .onSuccess { current.publisherLogger().info("ElnezoSDK v${current.elnezoSDKVersion()} initialized successfully!") }
            .flatMap { retrieveAndUpdateGAID.retrieveAndUpdate() }
            .flatMap { sdkStatusAccessor.get() }
            .onSuccess {
                // Neither result here is checked, so a migration or server update problem does not
                // stop the chain.
                migrationOperator.migrate(appKey = it.settings.appSettings.appKey)
                updateServerInit.updateIfNeeded()
            }
            .flatMap { coverageOperator.updateCoverageIfPossible(appKey = it.settings.appSettings.appKey).discardError() }
            .flatMap { sdkStatusAccessor.get() }
            .filterOr({ ElnezoError.coverageClosed() }) { it.consent.coverage is Coverage.Open }
            .flatMap { settingsSDKOperator.checkIfUpdateSettings().discardError() }
            .onSuccess { attachDetachReceiverOperator.startOrStopCollection() }
            .onSuccess { currentContextual.betaTestModeLogger().logInfo("Initialization UseCase succeeded") }
            .onFailure {
                // The failure is logged to both loggers and still returned to the caller.
                current.internalLogger().error("Initialization UseCase failed", it)
                currentContextual.betaTestModeLogger().logRelevantError("Initialization UseCase failed", it)
            }
}
