package com.cg.android.countdownlibrary

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import com.cg.android.countdownlibrary.gps.GpsSource
import com.cg.android.countdownlibrary.managers.GoogleApiManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
        assertEquals("failure:null", search("Nowhere"))
    }

    private fun cityFromQuery(query: String): String {
        var answer = ""
        GoogleApiManager.requestCityAndZipFromQuery(app, query, object : GoogleApiManager.GoogleApiManagerInterface {
            override fun onSuccessfulResult(result: String) { answer = result }
            override fun onFailedResult() { answer = "failed" }
        })
        GoogleApiManager.onConnected(null)
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildIntentService(GoogleApiManager.FetchAddressIntentService::class.java, intent).create().handleIntent()
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun googleApiManagerQueryGivesCityAndState() {
        assertEquals("Springfield, IL", cityFromQuery("Springfield"))
        assertEquals("failed", cityFromQuery("Nowhere"))
    }
}
