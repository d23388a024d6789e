/*
 * Resolves an address either from the device's last known position or from a user's search text,
 * delegating the lookups to GpsManager. The location path takes a latitude and longitude from
 * lastLocation, then runs reverse geocoding on a lightweight background executor. The search path
 * runs forward geocoding on that same executor. Geocoding results are posted back through the
 * main-thread executor to the caller's AddressInterface. A single shared instance is created
 * through getInstance.
 */
package com.cg.android.countdownlibrary.gps

import android.content.Context
import com.cg.android.countdownlibrary.executor.DefaultExecutorSupplier

class GpsSource private constructor(context: Context) {

    val gpsManager: GpsManager = GpsManager(context)
    /**
     * Executor that every geocoding success or failure is posted through, so AddressInterface
     * callbacks for lookups run on the main-thread executor.
     */
    private val mainThread = DefaultExecutorSupplier.getInstance().forMainThreadTasks()

    /**
     * We can use this to implement this callbacks to listen to the success and error events while we are trying to get the address
     */
    interface AddressInterface {
        fun onSuccess(city: String, state: String, zipcode: String, latitude: Double, longitude: Double)
        fun onFailure(exception: Exception?)
    }

    /**
     * A failure from lastLocation is forwarded as is, without posting to the main-thread executor.
     * Success continues into reverse geocoding.
     */
    fun getAddressFromDeviceLocation(addressInterface: AddressInterface) {
        gpsManager.lastLocation(object : GpsManager.LatitudeAndLongitudeInterface {
            override fun onSuccess(latitude: Double, longitude: Double) {
                processLatitudeAndLongitude(latitude, longitude, addressInterface)
            }

            override fun onFailure(e: Exception) {
                addressInterface.onFailure(e)
            }
        })
    }

    fun getAddressFromUserSearch(userSearchString: String, addressInterface: AddressInterface) {
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
            .execute(Runnable {
                gpsManager.geocoding(userSearchString, object : GpsManager.GeocodingInterface {
                    override fun onSuccess(
                        city: String,
                        state: String,
                        zipcode: String,
                        latitude: Double,
                        longitude: Double
                    ) {
                        mainThread.execute { addressInterface.onSuccess(city, state, zipcode, latitude, longitude) }

                    }

                    override fun onFailure() {

                        // Geocoding failures carry no exception, so the caller receives null here.
                        mainThread.execute { addressInterface.onFailure(null) }
                    }
                })
            })
    }

    private fun processLatitudeAndLongitude(
        latitude: Double,
        longitude: Double,
        addressInterface: AddressInterface
    ) {

        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
            .execute(Runnable {
                gpsManager.reverseGeocoding(
                    latitude,
                    longitude,
                    object : GpsManager.reverseGeocodingInterface {
                        override fun onSuccess(city: String, state: String, zipcode: String) {
                            // Reverse geocoding returns only city, state and zipcode, so the
                            // coordinates from the original fix are passed through to complete the
                            // callback.
                            mainThread.execute { addressInterface.onSuccess(city, state, zipcode, latitude, longitude) }
                        }

                        override fun onFailure() {
                            mainThread.execute { addressInterface.onFailure(null) }
                        }
                    })
            })

    }

    companion object {
        private var ourInstance: GpsSource? = null

        /**
         * The context is used only when the instance is first created. Later calls return that
         * same instance and ignore their context argument.
         */
        fun getInstance(context: Context): GpsSource {
            if (ourInstance == null) {
                ourInstance = GpsSource(context)
            }

            return ourInstance ?: throw NullPointerException()
        }
    }
}
