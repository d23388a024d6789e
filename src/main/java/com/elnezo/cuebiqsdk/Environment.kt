/*
 * Holds process-wide dependencies and platform helpers shared across the SDK. The current Global
 * sits in a plain top-level property. The Contextual and ContextualInjected instances sit behind
 * AtomicReferences, so any thread sees the latest value set. Helper functions check runtime
 * permissions, map location permissions to a LocationPermissionStatus by API level, wrap provider
 * checks in QTry, and fetch the advertising ID on a dedicated single-thread executor while the
 * caller waits.
 */
package com.elnezo.cuebiqsdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.core.content.PermissionChecker

import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import com.elnezo.cuebiqsdk.kotlinfeat.filterNotNull
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.consent.LocationPermissionStatus
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

typealias TryElnezoError<T> = QTry<T, ElnezoError>

/*
#################################
Static Dependencies
#################################
*/

var current: Global = Global.standard()

internal val arCurrentContextual = AtomicReference<Contextual>()

internal val arCurrentInjected = AtomicReference<ContextualInjected>()

/**
 * The reference starts empty, so this getter expects a value to have been set first.
 */
internal var currentContextual: Contextual
    get() = arCurrentContextual.get()
    set(value) {
        arCurrentContextual.set(value)
    }

var currentInjected: ContextualInjected
    get() = arCurrentInjected.get()
    set(value) {
        arCurrentInjected.set(value)
    }

/*
#################################
Environment specific global functions
#################################
*/

internal fun isGranted(context: Context, permission: String): Boolean {
    // Context.checkSelfPermission exists only from API 23, so older devices go through the compat
    // PermissionChecker instead.
    return if (Build.VERSION.SDK_INT < 23) {
        PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    } else {
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}

internal fun LocationManager.tryIsProviderEnabled(provider: String): TryElnezoError<Boolean> {
    // Any exception thrown by isProviderEnabled becomes a failure result instead of propagating to
    // the caller.
    return QTry.catching {
        isProviderEnabled(provider)
    }
}

fun getLocationPermissionStatus(context: Context): LocationPermissionStatus {
    // Below API 23, permissions are granted at install time, so the function falls through to
    // ALWAYS; coarse location is never checked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return LocationPermissionStatus.DENIED
            }
        } else {
            // From API 29, background access decides ALWAYS; without it, fine location gives
            // WHEN_IN_USE and no fine location gives DENIED.
            if (!isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                return if (isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LocationPermissionStatus.WHEN_IN_USE
                } else {
                    LocationPermissionStatus.DENIED
                }
            }
        }
    }
    return LocationPermissionStatus.ALWAYS
}

/*
#################################
GAID
#################################
*/

private val executorServiceForGAID = Executors.newSingleThreadExecutor()

internal fun getGoogleAID(context: Context): GAID {
    // Every failure path, whether a thrown exception or a null Info, ends in GAID.unavailable(),
    // so errors are logged but never surfaced to the caller.
    val function = {

        QTry.catching<AdvertisingIdClient.Info?, ElnezoError>(
            {
                ElnezoError.gaidUnavailable()
            },
            {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            }
        )
            .filterNotNull(ElnezoError.foundNullValue())
            .onSuccess {
                current.internalLogger().info(
                    "getGoogleAID -> GoogleAID: ${it.id} isTrackingLimited: ${it.isLimitAdTrackingEnabled}"
                )
            }
            .onFailure { error: ElnezoError ->
                current.internalLogger().error(message = "Cannot retrieve GAID", throwable = error)
            }
            .map { advertisingIdInfo ->
                GAID.available(
                    id = advertisingIdInfo.id,
                    status = GAID.Status.getGaidStatus(advertisingIdInfo.isLimitAdTrackingEnabled)
                )
            }.getOr { GAID.unavailable() }
    }
    // AdvertisingIdClient.getAdvertisingIdInfo must not run on the main thread; the single-thread
    // executor runs lookups one at a time elsewhere, while get() blocks the caller until the
    // result is ready.
    return executorServiceForGAID.submit(function).get()
}
