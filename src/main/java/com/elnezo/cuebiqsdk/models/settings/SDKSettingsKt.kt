@file:JvmName("SDKSettingsKt")

package com.elnezo.cuebiqsdk.models.settings

import com.elnezo.cuebiqsdk.current

fun SDKSettings.areCollectionReceiverParamsChanged(
        oldSettings: SDKSettings
): Boolean = (this.collectionReceiverParams != oldSettings.collectionReceiverParams)

/**
 * True when no call time is stored, or that time is strictly before now.
 */
fun SDKSettings.isTimeToPullSDKSettings(): Boolean = this.nextSettingsAPICallAt == null ||
        this.nextSettingsAPICallAt.before(current.date())
