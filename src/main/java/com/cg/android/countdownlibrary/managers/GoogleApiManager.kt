/*
 * Resolves the user's area to a short text, either from the device's last known location or from a
 * typed query, and hands it to a callback the caller supplies. A request stores the context, the
 * query and a new AddressResultReceiver in this singleton, then builds and connects a
 * GoogleApiClient. onConnected picks the query path or the location path and starts
 * FetchAddressIntentService, passing the receiver and the input as intent extras. The service
 * geocodes one address and sends a Bundle back through the receiver, which turns it into
 * onSuccessfulResult or onFailedResult. Since state lives in the object, each new request
 * overwrites the stored context, query and receiver.
 */
package com.cg.android.countdownlibrary.managers

import android.Manifest
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import java.io.IOException
import java.util.ArrayList
import java.util.Locale

/**
 * Serves as both connection listener and failure listener for every client it builds, so
 * onConnected acts on whatever query and receiver the latest request left.
 */
object GoogleApiManager : GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    /**
     * Both start methods and buildGoogleApiClient assert this is non-null, so a request method
     * must run before them.
     */
    private var context: Context? = null
    var googleApiClient: GoogleApiClient? = null
        private set

    /**
     * Set only from a successful fused last-location lookup; it is the input the location path
     * sends to the service.
     */
    var lastLocation: Location? =
        null
        private set

    private var mResultReceiver: AddressResultReceiver? = null
    /**
     * A non-null query selects the geocode-by-name path in onConnected, and findUserLocation
     * clears it to select the device-location path.
     */
    private var query: String? = null

    /**
     * AddressResultReceiver never reads these codes; it decides only from which Bundle keys hold a
     * value.
     */
    const val SUCCESS_RESULT = 0


    const val FAILURE_RESULT = 1
    const val PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress"
    const val RECEIVER = "$PACKAGE_NAME.RECEIVER"

    const val RESULT_LOCATION_SERVICES_KEY = "$PACKAGE_NAME.RESULT_LOCATION_SERVICES_KEY"
    const val RESULT_LOCATION_QUERY_KEY = "$PACKAGE_NAME.RESULT_LOCATION_QUERY_KEY"

    const val LOCATION_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_DATA_EXTRA"
    const val LOCATION_QUERY_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_QUERY_DATA_EXTRA"

    const val MY_PERMISSIONS_REQUEST_LOCATION = 99

    interface GoogleApiManagerInterface {
        fun onSuccessfulResult(result: String)
        fun onFailedResult()
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a Looper
     * thread, and the callback is delivered there.
     */
    fun findUserLocation(context: Context, googleApiManagerInterface: GoogleApiManagerInterface) {
        query = null
        this.context = context
        mResultReceiver =
            AddressResultReceiver(Handler(), googleApiManagerInterface)

        buildGoogleApiClient()
    }

    /**
     * The query is geocoded by name, and the first match is reported as city and state.
     */
    fun requestCityAndZipFromQuery(
        context: Context,
        query: String,
        googleApiManagerInterface: GoogleApiManagerInterface
    ) {
        this.query = query
        this.context = context
        mResultReceiver =
            AddressResultReceiver(Handler(), googleApiManagerInterface)

        buildGoogleApiClient()
    }

    fun connect() {
        googleApiClient?.connect()
    }

    fun disconnect() {
        // Only a connected client is disconnected; a client still connecting is left as it is.
        if (isConnected)
            googleApiClient?.disconnect()

    }

    /**
     * Builds a GoogleApiClient. Uses the `#addApi` method to request the LocationServices API.
     */
    private fun buildGoogleApiClient() {
        // Drops the previous client's connection before its reference is replaced; the new client
        // registers this object for both callbacks.
        disconnect()
        googleApiClient = GoogleApiClient.Builder(context!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        googleApiClient?.connect()
    }

    //////////////////////////////////////////////////// FROM LOCATION ///////////////////////////////////////////

    internal fun startIntentServiceFromLocation() {
        // The service reads this location only when no query extra is present.
        val intent = Intent(context, FetchAddressIntentService::class.java)
        intent.putExtra(RECEIVER, mResultReceiver)
        intent.putExtra(LOCATION_DATA_EXTRA, lastLocation)
        context!!.startService(intent)
    }

    class AddressResultReceiver(handler: Handler,
        var googleApiManagerInterface: GoogleApiManagerInterface
    ) :
        ResultReceiver(handler) {

        /**
         * The outcome depends only on which key holds a value; a Bundle holding neither key calls
         * onFailedResult.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            val services = resultData.getString(RESULT_LOCATION_SERVICES_KEY)
            val address = resultData.getParcelable<Address>(RESULT_LOCATION_QUERY_KEY)

            if (services != null) {
                val split = services.split(",")

                // Example: "12 Main St, Springfield, IL 62701" splits into three parts, so city is
                // " Springfield" with its leading space, stateAndZip is "IL 62701" and the result
                // is " Springfield, 62701"; a string with no comma calls onFailedResult.
                if (split.size > 1) {
                    val city = split[1]
                    val stateAndZip = split[2].trim()
                    // The zip is the second space-separated word, or an empty string when there is
                    // none.
                    val zip = stateAndZip.split(" ").getOrNull(1) ?: ""
                    googleApiManagerInterface.onSuccessfulResult(
                        "$city, $zip"
                    )
                } else
                    googleApiManagerInterface.onFailedResult()


            } else if (address != null) {
                // Both fields are needed; for example, locality Springfield and adminArea Illinois
                // give "Springfield, Illinois".
                val state = address.adminArea
                val city = address.locality

                if (state != null && city != null)
                    googleApiManagerInterface.onSuccessfulResult(
                        "$city, $state"
                    )
                else
                    googleApiManagerInterface.onFailedResult()
            } else googleApiManagerInterface.onFailedResult()
        }
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, which keeps the blocking Geocoder
     * calls off the main thread; each intent does one lookup and one send.
     */
    open class FetchAddressIntentService :
        IntentService("FetchAddressIntentService") {
        protected var mReceiver: ResultReceiver? = null
        override fun onHandleIntent(intent: Intent?) {
            val geocoder =
                Geocoder(this, Locale.getDefault())
            val errorMessage = ""
            val location: Location? = intent!!.extras?.getParcelable(LOCATION_DATA_EXTRA)
            val query: String? = intent.extras?.getString(LOCATION_QUERY_DATA_EXTRA)
            var addresses: List<Address>? = null

            mReceiver = intent.extras?.getParcelable(RECEIVER)
            // A query wins when both extras are present; with neither, addresses stays null and a
            // failure is sent.
            if (query != null)
                // I/O and argument errors are swallowed and leave addresses null, which becomes
                // the failure result below.
                try {
                    addresses =
                        geocoder.getFromLocationName(
                            query, 1
                        )
                } catch (ioException: IOException
                ) {
                } catch (illegalArgumentException: IllegalArgumentException) {
                }
            else if (location != null)
                try {
                    addresses =
                        geocoder.getFromLocation(
                            location.latitude,
                            location.longitude, 1
                        )
                } catch (ioException: IOException
                ) {
                } catch (illegalArgumentException: IllegalArgumentException
                ) {
                }
            if (addresses == null || addresses.size == 0) {
                // A failed query lookup reports under the query key, a failed location lookup under the services key
                deliverResultToReceiver(
                    FAILURE_RESULT, errorMessage,
                    null, if (query != null) RESULT_LOCATION_QUERY_KEY else RESULT_LOCATION_SERVICES_KEY
                )
            } else {
                val address =
                    addresses.get(0)
                val addressFragments =
                    ArrayList<String>()
                // maxAddressLineIndex is -1 when there are no lines, which leaves the loop empty
                // and the message empty.
                for (i in 0..address.maxAddressLineIndex) {
                    addressFragments.add(address.getAddressLine(i))
                }
                // Both paths use the query key on success, so the receiver always takes its
                // Address branch.
                deliverResultToReceiver(
                    SUCCESS_RESULT,
                    TextUtils.join(
                        System.getProperty("line.separator"),
                        addressFragments
                    ), address, RESULT_LOCATION_QUERY_KEY
                )
            }
        }

        private fun deliverResultToReceiver(
            resultCode: Int,
            message: String,
            address: Address?, type: String
        ) {
            // A Bundle keeps one value per key, so putParcelable replaces the string just stored
            // under the same key; the receiver sees the Address, or null on failure, and getString
            // on that key gives null.
            val bundle = Bundle()
            bundle.putString(type, message)
            bundle.putParcelable(type, address)
            // Requires the RECEIVER extra; the parceled receiver forwards the send to the original
            // instance on its Handler.
            mReceiver!!.send(resultCode, bundle)
        }

        companion object {
            private val TAG = "FetchAddressService"
        }
    }

//////////////////////////////////////////////////// FROM QUERY ///////////////////////////////////////////

    private fun startIntentServiceFromQuery() {
        // The query extra makes the service geocode by name even if lastLocation still holds an
        // older fix.
        val intent = Intent(context, FetchAddressIntentService::class.java)
        intent.putExtra(RECEIVER, mResultReceiver)
        intent.putExtra(LOCATION_QUERY_DATA_EXTRA, query)
        context!!.startService(intent)
    }


    /**
     * False when no client has been built yet.
     */
    val isConnected: Boolean
        get() = googleApiClient?.isConnected ?: false

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    override fun onConnected(connectionHint: Bundle?) {
        // Without the fine-location permission, a last location or a Geocoder backend, the
        // receiver gets an empty bundle and calls onFailedResult.
        if (query != null)
            startIntentServiceFromQuery()
        else {
            // Check if permission is granted
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // Execute Google API call
                val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
                // Returns only a cached fix and makes no new location request, so a device with no
                // recent fix reaches the null branch.
                mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener { location ->
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {

                            lastLocation = location
                            // With no Geocoder backend, the location is still stored but no
                            // address lookup starts.
                            if (Geocoder.isPresent())
                                startIntentServiceFromLocation()
                            else
                                mResultReceiver?.send(FAILURE_RESULT, Bundle())
                        } else
                            mResultReceiver?.send(FAILURE_RESULT, Bundle())
                    }
                    .addOnFailureListener { mResultReceiver?.send(FAILURE_RESULT, Bundle()) }
            } else
                mResultReceiver?.send(FAILURE_RESULT, Bundle())
        }

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // The connection failure reaches the caller as onFailedResult, through an empty Bundle.
        mResultReceiver?.send(FAILURE_RESULT, Bundle())
    }

    /**
     * No result is sent on suspension.
     */
    override fun onConnectionSuspended(i: Int) {


    }
}
