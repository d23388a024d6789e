/*
 * Supplies InitializationUseCase with one instance of each operator. They all share
 * SDKStatusAccessor.standard, so every step reads and writes the same stored status.
 */
package com.elnezo.cuebiqsdk.usecase.init

import com.elnezo.cuebiqsdk.storage.accessor.SDKStatusAccessor
import com.elnezo.cuebiqsdk.usecase.init.coverage.CoverageOperator
import com.elnezo.cuebiqsdk.usecase.init.gaid.RetrieveAndUpdateGAID
import com.elnezo.cuebiqsdk.usecase.init.migration.MigrationOperator
import com.elnezo.cuebiqsdk.usecase.init.sdksettings.SettingsSDKOperator
import com.elnezo.cuebiqsdk.usecase.init.syncwithserver.UpdateServerInit

/**
 * Builds InitializationUseCase from the standard operators.
 */
object StandardInitializer : () -> InitializationUseCase {
    /**
     * Each call builds a new use case, but the operators are the lazily created standard
     * instances, so repeated calls share them.
     */
    override fun invoke() = InitializationUseCase(
        sdkStatusAccessor = SDKStatusAccessor.standard,
        migrationOperator = MigrationOperator.standard,
        updateServerInit = UpdateServerInit.standard,
        coverageOperator = CoverageOperator.standard,
        retrieveAndUpdateGAID = RetrieveAndUpdateGAID.standard,
        attachDetachReceiverOperator = AttachDetachReceiverOperator.standard,
        settingsSDKOperator = SettingsSDKOperator.standard
    )
}
