/*
 * Gets the device's last known coordinates through the fused location client. It also uses the
 * platform Geocoder to convert between address text and city, state, zip and coordinates. Each
 * method reports through its own listener interface, with one success and one failure callback,
 * instead of returning a value. lastLocation answers later through Play services task listeners,
 * while both geocoding methods call Geocoder directly and answer before they return. Geocoder
 * errors are swallowed and reach the caller only as a failure callback with no cause.
 */
package com.cg.android.countdownlibrary.gps

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import java.io.IOException
import java.util.Locale

class GpsManager(context: Context) {

    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Uses the device's default locale, so returned place names follow the device language.
     */
    private val geocoder = Geocoder(context, Locale.getDefault())

    interface LatitudeAndLongitudeInterface {
        fun onSuccess(latitude: Double, longitude: Double)
        fun onFailure(e: Exception)
    }

    interface GeocodingInterface {
        fun onSuccess(city: String, state: String, zipcode: String, latitude: Double, longitude: Double)
        fun onFailure()
    }

    interface reverseGeocodingInterface {
        fun onSuccess(city: String, state: String, zipcode: String)
        fun onFailure()
    }

    /**
     * Failure arrives in one of three ways: a thrown SecurityException, a failed task, or a
     * successful task with a null location, which happens when no fix is cached. A null location
     * is passed on as a NullPointerException.
     */
    fun lastLocation(latitudeAndLongitudeInterface: LatitudeAndLongitudeInterface) {
        // A missing location permission surfaces as a SecurityException
        try {
            fusedLocationClient.lastLocation
                    .addOnSuccessListener(object : OnSuccessListener<Location> {
                        override fun onSuccess(location: Location?) {
                            if (location != null) {
                                latitudeAndLongitudeInterface.onSuccess(location.latitude, location.longitude)
                            } else {
                                latitudeAndLongitudeInterface.onFailure(NullPointerException())
                            }
                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            latitudeAndLongitudeInterface.onFailure(e)
                        }
                    })
        } catch (e: SecurityException) {
            latitudeAndLongitudeInterface.onFailure(e)
        }
    }

    fun geocoding(addressString: String, geocodingInterface: GeocodingInterface) {
        var addressList: List<Address> = emptyList()
        try {
            // Blocks the calling thread during the lookup and asks for at most one match. An
            // IOException (for example, no network or backend) or an IllegalArgumentException
            // leaves the list empty, so the caller sees only onFailure.
            addressList = geocoder.getFromLocationName(addressString, 1)
        } catch (e: IOException) {

        } catch (e: IllegalArgumentException) {

        }

        if (addressList.isNotEmpty()) {
            val address = addressList.firstOrNull()
            // Fields the address lacks become empty strings. The coordinates fall back to 0.0 only
            // if the address itself is null.
            val city: String = address?.locality ?: ""
            val state: String = address?.adminArea ?: ""
            val zipcode: String = address?.postalCode ?: ""
            val latitude: Double = address?.latitude ?: 0.0
            val longitude: Double = address?.longitude ?: 0.0

            geocodingInterface.onSuccess(city, state, zipcode, latitude, longitude)
        } else {
            geocodingInterface.onFailure()
        }
    }

    /**
     * Runs the same flow as geocoding, in reverse. Geocoder rejects a latitude outside -90..90 or
     * a longitude outside -180..180 with IllegalArgumentException. So a latitude of 95.0 leaves
     * the list empty and ends in onFailure.
     */
    fun reverseGeocoding(latitude: Double, longitude: Double, reverseGeocodingInterface: reverseGeocodingInterface) {
        var addressList: List<Address> = emptyList()
        try {
            addressList = geocoder.getFromLocation(latitude, longitude, 1)
        } catch (e: IOException) {

        } catch (e: IllegalArgumentException) {

        }

        if (addressList.isNotEmpty()) {
            val address = addressList.firstOrNull()
            val city: String = address?.locality ?: ""
            val state: String = address?.adminArea ?: ""
            val zipcode: String = address?.postalCode ?: ""

            reverseGeocodingInterface.onSuccess(city, state, zipcode)
        } else {
            reverseGeocodingInterface.onFailure()
        }
    }
}
