/*
 * Talks to the countdown server over HTTP with one shared OkHttp client. It can fetch the location
 * countdowns near a coordinate, parsed by Gson, or post a new follower without waiting for an
 * answer. Requests run on the background pool from DefaultExecutorSupplier. The list result is
 * handed back on the main thread, and an HTTP error, a parse error or an exception all end as
 * onFailure.
 */
package com.cg.android.countdownlibrary.data_source.location_countdown

import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.executor.DefaultExecutorSupplier
import com.cg.android.countdownlibrary.models3.LocationMainModel
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LocationCountdownDataSource private constructor() {

    private val okHttpClient = OkHttpClient()

    /**
     * For each getLocationMainModelList call, exactly one of these runs, on the main thread.
     */
    interface LocationMainInterface {
        fun onSuccess(locationMainModelList: List<LocationMainModel>)
        fun onFailure()
    }

    // Asks the countdown server for the location countdowns near the point; answers on the main thread
    fun getLocationMainModelList(latitude: Double, longitude: Double, locationMainInterface: LocationMainInterface) {
        val executorSupplier = DefaultExecutorSupplier.getInstance()
        executorSupplier.forLightWeightBackgroundTasks().execute {
            // Coordinates go into the query through Double.toString, e.g. latitude 47.5 becomes
            // "latitude=47.5".
            val request = Request.Builder()
                .url(CommonConstants.COUNTDOWN_SERVER_URL + "locations?latitude=$latitude&longitude=$longitude").build()
            val locationMainModelList = try {
                // use closes the response whether parsing succeeds or throws, and a non-2xx status
                // yields null, which becomes onFailure.
                okHttpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) Gson().fromJson(response.body!!.string(), Array<LocationMainModel>::class.java).toList() else null
                }
            } catch (ex: Exception) {
                null
            }
            // The callback is moved to the main thread so that it may update views.
            executorSupplier.forMainThreadTasks().execute {
                if (locationMainModelList != null) locationMainInterface.onSuccess(locationMainModelList) else locationMainInterface.onFailure()
            }
        }
    }

    // Tells the countdown server that the location countdown gained a follower; fire and forget
    fun addFollower(locationId: String) {
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute {
            // OkHttp needs a body for POST, so an empty one is sent; the response is closed at
            // once and any error is dropped.
            val request = Request.Builder().url(CommonConstants.COUNTDOWN_SERVER_URL + "locations/$locationId/followers")
                .post(ByteArray(0).toRequestBody()).build()
            try {
                okHttpClient.newCall(request).execute().close()
            } catch (ex: Exception) {
            }
        }
    }

    companion object {
        private val ourInstance = LocationCountdownDataSource()

        fun getInstance(): LocationCountdownDataSource = ourInstance
    }
}
