/*
 * Registers CollectionReceiver for network-provider location updates through a broadcast
 * PendingIntent, and removes them again. attachReceiver converts the seconds in
 * CollectionReceiverParams to milliseconds. From Android S on it uses the LocationRequest builder;
 * before that it uses the older interval-and-distance overload. detachReceiver looks the
 * PendingIntent up without creating one, so detaching when nothing is attached does nothing.
 */
package com.elnezo.cuebiqsdk.locationservice

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import com.elnezo.cuebiqsdk.models.settings.CollectionReceiverParams

internal class LocationServiceManagerImpl(private val context: Context) : LocationServiceManager {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Registering the same PendingIntent again replaces the previous request, so new params apply.
     */
    @SuppressLint("MissingPermission")
    override fun attachReceiver(params: CollectionReceiverParams) {
        // Returns without registering if no PendingIntent comes back.
        val pendingIntent = collectionPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Example: an intervalInSeconds of 300 gives 300000 ms. The fastest interval and the
            // maximum delay, which lets the system batch fixes into one broadcast, are set only on
            // this path.
            val request = LocationRequest.Builder(params.intervalInSeconds * 1000)
                .setMinUpdateIntervalMillis(params.fastestIntervalInSeconds * 1000)
                .setMaxUpdateDelayMillis(params.maxWaitTimeInSeconds * 1000)
                .setMinUpdateDistanceMeters(params.smallestDisplacementInMeters)
                .build()
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request, pendingIntent)
        } else {
            // This overload takes only an interval and a minimum distance, so
            // fastestIntervalInSeconds and maxWaitTimeInSeconds have no effect below Android S.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                params.intervalInSeconds * 1000,
                params.smallestDisplacementInMeters,
                pendingIntent
            )
        }
    }

    override fun detachReceiver() {
        collectionPendingIntent(context, PendingIntent.FLAG_NO_CREATE)?.let {
            locationManager.removeUpdates(it)
            // Cancelling after removeUpdates makes a later FLAG_NO_CREATE lookup return null,
            // which is how locationReceiverAttachedProvider tells that collection is off.
            it.cancel()
        }
    }
}

/**
 * The PendingIntent exists exactly while updates are registered: detachReceiver cancels it. It is
 * mutable because the system adds the location to it.
 */
internal fun collectionPendingIntent(context: Context, flag: Int): PendingIntent? =
    PendingIntent.getBroadcast(
        context, 0, Intent(context, CollectionReceiver::class.java), flag or PendingIntent.FLAG_MUTABLE
    )
