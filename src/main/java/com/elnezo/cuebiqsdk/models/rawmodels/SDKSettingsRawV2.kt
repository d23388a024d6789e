/*
 * Copies SDKSettings into a versioned raw data class and back, field by field and in the same
 * order. fromModel reads each setting from the domain object and converts the nested collection
 * receiver parameters with CollectionReceiverParamsRawV1.fromModel. toModel reverses this,
 * rebuilding SDKSettings with the nested part converted through its own toModel. A round trip
 * keeps every value.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.settings.SDKSettings
import java.util.Date

/**
 * Versioned raw representation of [SDKSettings].
 */
data class SDKSettingsRawV2(
    val etag: String?,
    val nextSettingsAPICallAt: Date?,
    val collectionReceiverParams: CollectionReceiverParamsRawV1,
    val maxBufferSize: Int,
    val minBufferSize: Int,
    val thresholdForDwellingInMeters: Int,
    val shouldCallIPV4API: Boolean,
    val dwellTimeForIPV4APIInSeconds: Long,
    val minAndroidVersionSupported: Int,
    val shouldCollectIfAdvertisingIdentifierDisabled: Boolean
) {
    /**
     * fromModel sits in the companion so callers can build the raw form from the type itself, with
     * no instance already in hand.
     */
    companion object {
        /**
         * @return [SDKSettingsRawV2] from [SDKSettings]
         */
        fun fromModel(sdkSettings: SDKSettings) =
            sdkSettings.run {
                // Arguments are positional, so their order must follow the constructor.
                // maxBufferSize and minBufferSize are both Int, as are the dwelling threshold and
                // minimum Android version, so swapping them would still compile and silently
                // exchange the values.
                SDKSettingsRawV2(
                    eTag,
                    nextSettingsAPICallAt,
                    CollectionReceiverParamsRawV1.fromModel(collectionReceiverParams),
                    maxBufferSize,
                    minBufferSize,
                    thresholdForDwellingInMeters,
                    shouldCallIPV4API,
                    dwellTimeForIPV4APIInSeconds,
                    minAndroidVersionSupported,
                    shouldCollectIfAdvertisingIdentifierDisabled
                )
            }
    }

    /**
     * @return [SDKSettings] from [SDKSettingsRawV2]
     */
    fun toModel() =
        SDKSettings(
            etag,
            nextSettingsAPICallAt,
            collectionReceiverParams.toModel(),
            maxBufferSize,
            minBufferSize,
            thresholdForDwellingInMeters,
            shouldCallIPV4API,
            dwellTimeForIPV4APIInSeconds,
            minAndroidVersionSupported,
            shouldCollectIfAdvertisingIdentifierDisabled
        )
}
