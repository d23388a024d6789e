/*
 * Holds the app's and the SDK's settings together, plus the timing and distance parameters for the
 * collection receiver.
 */
package com.elnezo.cuebiqsdk.models.settings

data class Settings(
    val appSettings: AppSettings,
    val sdkSettings: SDKSettings
)

/**
 * Returns a copy with only appKey replaced; sdkSettings and the rest of appSettings stay as they
 * were.
 */
fun updateAppKey(settings: Settings, appKey: String): Settings =
    settings.copy(appSettings = settings.appSettings.copy(appKey = appKey))

/**
 * How often the collection receiver gets locations.
 */
data class CollectionReceiverParams(
    val intervalInSeconds: Long,
    val fastestIntervalInSeconds: Long,
    val maxWaitTimeInSeconds: Long,
    val smallestDisplacementInMeters: Float
)
