/*
 * Raw counterpart of AppSettings: toModel and fromModel copy appKey and migrationVersion across
 * unchanged, field by field.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.settings.AppSettings

data class AppSettingsRawV1(
    val appKey: String,
    val migrationVersion: Int
) {
    fun toModel() = AppSettings(
        appKey,
        migrationVersion
    )

    companion object {
        fun fromModel(appSettings: AppSettings) = AppSettingsRawV1(
            appSettings.appKey,
            appSettings.migrationVersion
        )
    }
}
