/*
 * Builds lazy providers of device context. Each factory returns a lambda that reads roaming,
 * Wi-Fi, carrier or screen data only when invoked, and gives false or null when the system object
 * passed in is null. JobResult models a job outcome, either scheduled or ignored with a reason.
 */
package com.elnezo.cuebiqsdk

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.DisplayMetrics

/**
 * Name of the manifest meta-data that holds the SDK app key.
 */
const val APP_KEY_META_DATA = "com.elnezo.cuebiqsdk.APP_KEY"

/**
 * Null when the meta-data bundle has no app key.
 */
internal fun Bundle.metaDataValue(): String? = getString(APP_KEY_META_DATA)

internal fun isNetworkRoamingProvider(phoneManager: TelephonyManager?): () -> Boolean =
    { phoneManager?.isNetworkRoaming ?: false }

internal fun isWifiEnabledProvider(context: Context, wifiManager: WifiManager?): () -> Boolean =
    { isGranted(context, Manifest.permission.ACCESS_WIFI_STATE) && wifiManager?.isWifiEnabled == true }

internal fun carrierNameProvider(phoneManager: TelephonyManager?): () -> String? =
    { phoneManager?.networkOperatorName?.takeIf { it.isNotEmpty() } }

/**
 * MCC and MNC of the network operator.
 */
internal fun carrierCodeProvider(phoneManager: TelephonyManager?): () -> String? =
    { phoneManager?.networkOperator?.takeIf { it.isNotEmpty() } }

internal fun screenSizeProvider(displayMetrics: DisplayMetrics?): () -> String? =
    { displayMetrics?.let { "${it.widthPixels}x${it.heightPixels}" } }

/**
 * The companion factories return the base type, so callers get a JobResult and not the subtype.
 */
sealed class JobResult {
    object Scheduled : JobResult()
    data class Ignored(val reason: String) : JobResult()

    companion object {
        val scheduled: JobResult = Scheduled
        fun ignored(reason: String): JobResult = Ignored(reason)
    }
}
