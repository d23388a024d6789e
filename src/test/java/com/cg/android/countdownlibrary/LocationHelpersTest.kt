/*
 * Checks two location helpers against a geocoder shadow that resolves only one name. GpsSource's
 * user search should report city, state, zip and coordinates, or a failure. GoogleApiManager's
 * query path runs through an intent service, and its user-location path should fail when there is
 * no connection, no permission or no fix. Each helper answers through a callback, so the tests
 * store the answer in a variable and drive the main looper until it is set. GpsSource's singleton
 * is cleared before each test so that a new instance is built with a geocoder that carries this
 * shadow.
 */
package com.cg.android.countdownlibrary

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import com.cg.android.countdownlibrary.gps.GpsSource
import com.cg.android.countdownlibrary.managers.GoogleApiManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

// Stands in for the device's geocoder: knows one place.
@Implements(Geocoder::class)
class ShadowNameGeocoder {
    /**
     * Any name other than exactly "Springfield" gives an empty list, and maxResults is ignored.
     */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        if (locationName != "Springfield") emptyList() else listOf(Address(Locale.US).apply {
            locality = "Springfield"; adminArea = "IL"; postalCode = "62701"; latitude = 39.8; longitude = -89.6
        })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNameGeocoder::class])
class LocationHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    // GpsSource keeps its first geocoder; an earlier test's one would not have this shadow
    @Before
    fun newGpsSource() = GpsSource::class.java.getDeclaredField("ourInstance").run { isAccessible = true; set(null, null) }

    /**
     * Polls every 10 ms for up to 5 s while idling the main looper. If neither callback has run by
     * then, answer!! throws and the test fails.
     */
    private fun search(text: String): String {
        var answer: String? = null
        GpsSource.getInstance(app).getAddressFromUserSearch(text, object : GpsSource.AddressInterface {
            override fun onSuccess(city: String, state: String, zipcode: String, latitude: Double, longitude: Double) {
                answer = "$city|$state|$zipcode|$latitude|$longitude"
            }
            override fun onFailure(exception: Exception?) {
                answer = "failure:$exception"
            }
        })
        val deadline = System.currentTimeMillis() + 5000
        while (answer == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return answer!!
    }

    @Test
    fun userSearchGivesAddressOrFailure() {
        assertEquals("Springfield|IL|62701|39.8|-89.6", search("Springfield"))
        // The empty geocoder result reaches onFailure with a null exception, which the string
        // template prints as "null".
        assertEquals("failure:null", search("Nowhere"))
    }

    /**
     * Shared by both GoogleApiManager tests. userLocationAnswer clears it before each call, but
     * cityFromQuery does not.
     */
    private var answer = ""
    private val answerInterface = object : GoogleApiManager.GoogleApiManagerInterface {
        override fun onSuccessfulResult(result: String) { answer = result }
        override fun onFailedResult() { answer = "failed" }
    }

    private fun cityFromQuery(query: String): String {
        // The request is registered first. onConnected(null) then plays the connection callback
        // that starts the address service, whose started intent is taken from the shadow app and
        // handled inline. Idling the main looper then delivers the result to answerInterface.
        GoogleApiManager.requestCityAndZipFromQuery(app, query, answerInterface)
        GoogleApiManager.onConnected(null)
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildIntentService(GoogleApiManager.FetchAddressIntentService::class.java, intent).create().handleIntent()
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun googleApiManagerQueryGivesCityAndState() {
        // "Springfield, IL" joins the locality and the admin area of the shadow's address.
        assertEquals("Springfield, IL", cityFromQuery("Springfield"))
        assertEquals("failed", cityFromQuery("Nowhere"))
    }

    /**
     * connect plays one connection outcome after findUserLocation has registered the callback.
     */
    private fun userLocationAnswer(connect: () -> Unit): String {
        answer = ""
        GoogleApiManager.findUserLocation(app, answerInterface)
        connect()
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun googleApiManagerUserLocationFailsWithoutConnectionPermissionOrFix() {
        assertEquals("failed", userLocationAnswer { GoogleApiManager.onConnectionFailed(ConnectionResult(ConnectionResult.SERVICE_MISSING)) })
        // Connected, but fine location has not been granted yet, so the answer is "failed".
        assertEquals("failed", userLocationAnswer { GoogleApiManager.onConnected(null) })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val client = Mockito.mock(FusedLocationProviderClient::class.java)
        // With permission granted and a client whose last location is null, the failure can only
        // come from the missing fix.
        Mockito.`when`(client.lastLocation).thenReturn(Tasks.forResult(null))
        Mockito.mockStatic(LocationServices::class.java).use {
            it.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(any(Context::class.java)) }.thenReturn(client)
            assertEquals("failed", userLocationAnswer { GoogleApiManager.onConnected(null) })
        }
    }
}
