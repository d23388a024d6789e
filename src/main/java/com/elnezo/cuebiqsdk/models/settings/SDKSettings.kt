/*
 * Holds SDK configuration with built-in defaults. It answers whether the running OS is supported
 * and whether settings should be fetched again, reading both from current.
 */
package com.elnezo.cuebiqsdk.models.settings

import com.elnezo.cuebiqsdk.current
import java.util.Date

data class SDKSettings(
        val eTag: String?,
        val nextSettingsAPICallAt: Date?,
        val collectionReceiverParams: CollectionReceiverParams,
        val maxBufferSize: Int,
        val minBufferSize: Int,
        val thresholdForDwellingInMeters: Int,
        val shouldCallIPV4API: Boolean,
        val dwellTimeForIPV4APIInSeconds: Long,
        val minAndroidVersionSupported: Int,
        val shouldCollectIfAdvertisingIdentifierDisabled: Boolean
) {
	/**
	 * True when the OS version is at or above the minimum; for example, version 16 passes with the
	 * default minimum of 16.
	 */
	fun isCurrentOSVersionSupported(): Boolean = current.osVersion() >= minAndroidVersionSupported
	
	companion object {
		/**
		 * Has no eTag and no next call time, so isTimeToPullSDKSettings returns true for these
		 * defaults.
		 */
		val default = SDKSettings(
				eTag = null,
				nextSettingsAPICallAt = null,
				collectionReceiverParams = CollectionReceiverParams(
						600,
						240,
						3600,
						10.0F
				),
				maxBufferSize = 100,
				minBufferSize = 10,
				thresholdForDwellingInMeters = 30,
				shouldCallIPV4API = true,
				dwellTimeForIPV4APIInSeconds = 7200L,
				minAndroidVersionSupported = 16,
				shouldCollectIfAdvertisingIdentifierDisabled = false
		)
	}
}

fun SDKSettings.areCollectionReceiverParamsChanged(
        oldSettings: SDKSettings
): Boolean = (this.collectionReceiverParams != oldSettings.collectionReceiverParams)

/**
 * Due when no call was ever scheduled, or when the scheduled time is strictly earlier than now; a
 * time equal to now is not yet due.
 */
fun SDKSettings.isTimeToPullSDKSettings(): Boolean = this.nextSettingsAPICallAt == null ||
        this.nextSettingsAPICallAt.before(current.date())
