/*
 * Holds Settings in raw form as an app part and an SDK part, and converts each part through that
 * part's own raw type in both directions.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.settings.Settings
import com.elnezo.cuebiqsdk.storage.Conversion

data class SettingsRawV2(
        val appSettingsRawV1: AppSettingsRawV1,
        val sdkSettingsRawV2: SDKSettingsRawV2
) {
    fun toModel(): Settings = Settings(
            this.appSettingsRawV1.toModel(),
            this.sdkSettingsRawV2.toModel()
    )

    companion object {
        // Pairs the raw-to-model function with the model-to-raw function, in that order, for use
        // by storage code.
        val conversion = Conversion(
                SettingsRawV2::toModel,
                SettingsRawV2::fromModel
        )

        fun fromModel(settings: Settings) = SettingsRawV2(
                AppSettingsRawV1.fromModel(settings.appSettings),
                SDKSettingsRawV2.fromModel(settings.sdkSettings)
        )
    }
}
