/*
 * Robolectric tests of the nearby location countdown list. With the fine permission granted and a
 * device location set through deviceAt, the screen loads countdowns from CountdownStubServer. It
 * shows a header followed by rows ordered by date, and a tap on a row starts the display screen
 * with the parsed CountdownModel. The other tests cover a denied permission and asking again, a
 * failed location or address lookup, a server failure with retry, and GpsSource answering on the
 * main thread.
 */
package com.cg.android.countdownlibrary

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cg.android.countdownlibrary.CommonConstants.UNIT
import com.cg.android.countdownlibrary.activities.CountdownLocationDisplayActivity
import com.cg.android.countdownlibrary.activities.CountdownLocationListActivity
import com.cg.android.countdownlibrary.gps.GpsSource
import com.cg.android.countdownlibrary.models.CountdownModel
import com.sevenlogics.familyorganizer.Managers.PermissionManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CountdownStubServer
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CountdownLocationListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * Each test starts from the server's initial data and a fresh GpsSource, so a location set up
     * in one test does not carry into the next.
     */
    @Before
    fun setUp() {
        CountdownStubServer.start()
        CountdownStubServer.reset()
        resetGpsSource()
    }

    // GpsSource is a singleton holding the location client it was built with
    private fun resetGpsSource() = GpsSource::class.java.getDeclaredField("ourInstance").apply { isAccessible = true }.set(null, null)

    /**
     * address is what the lookup of this fix returns; null gives a fix with no address.
     */
    private fun deviceAt(latitude: Double, longitude: Double, address: Address?) =
        standInForDeviceLocation(app, latitude, longitude, address)

    /**
     * Shown in the header joined by spaces, as New York NY 10001.
     */
    private val newYork = Address(Locale.US).apply { locality = "New York"; adminArea = "NY"; postalCode = "10001" }

    /**
     * Checks every 10 ms and fails with "timed out" after 10 s of wall time. The main looper is
     * idled after each sleep, so callbacks posted by background work run before the next check.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private fun CountdownLocationListActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The error state has no loading overlay or spinner, shows the access request image, and hides
     * the list.
     */
    private fun CountdownLocationListActivity.assertErrorState() {
        assertFalse(shown(R.id.countdownLocationLoadingDimView) || shown(R.id.countdownLocationLoadingProgressBar))
        assertTrue(shown(R.id.countdownLocationAccessRequestImageView))
        assertFalse(shown(R.id.countdownLocationRecyclerView))
    }

    /**
     * Measuring and laying out at 1080x1920 makes the RecyclerView create and bind holders for the
     * visible positions. findViewHolderForAdapterPosition returns null for a position without a
     * laid-out holder.
     */
    private fun CountdownLocationListActivity.list(): RecyclerView {
        val list = findViewById<RecyclerView>(R.id.countdownLocationRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /**
     * setup drives the activity to resumed; the controller is returned so a test can pause and
     * resume it.
     */
    private fun listActivity() = Robolectric.buildActivity(CountdownLocationListActivity::class.java).setup()

    @Test
    fun nearbyCountdownsListedByDateAndTapOpensDisplay() {
        // The permission is granted before the screen is created, so it goes straight to loading
        // with the dim view and spinner shown.
        shadowOf(app).grantPermissions(fine)
        deviceAt(40.7484, -73.9857, newYork)
        val activity = listActivity().get()
        assertTrue(activity.shown(R.id.countdownLocationLoadingDimView) && activity.shown(R.id.countdownLocationLoadingProgressBar))
        waitUntil { !activity.shown(R.id.countdownLocationLoadingDimView) }
        assertTrue(activity.shown(R.id.countdownLocationRecyclerView) && !activity.shown(R.id.countdownLocationGpsErrorTextView))

        // Two of the stub's three countdowns are near; the header comes first, then the rows by date
        val list = activity.list()
        assertEquals(3, list.adapter!!.itemCount)
        fun text(position: Int, id: Int) =
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
        // Expected day counts are computed from today, so the assertions hold whenever the test
        // runs.
        fun daysTo(date: LocalDate) = ChronoUnit.DAYS.between(LocalDate.now(), date)
        assertEquals("New York NY 10001", text(0, R.id.countdownLocationAddressTextView))
        assertEquals("City Marathon", text(1, R.id.countdownLocationTitleTextView))
        assertEquals("in ${daysTo(LocalDate.of(2040, 7, 4))} days (Jul 4, 2040)", text(1, R.id.countdownLocationRemainingTimeTextView))
        // One follower is singular and twelve are plural.
        assertEquals("1 follower • Central Park", text(1, R.id.countdownLocationFollowersTextView))
        assertEquals("Harbor Lights Festival", text(2, R.id.countdownLocationTitleTextView))
        assertEquals("in ${daysTo(LocalDate.of(2041, 3, 1))} days (Mar 1, 2041)", text(2, R.id.countdownLocationRemainingTimeTextView))
        assertEquals("12 followers • Pier 17", text(2, R.id.countdownLocationFollowersTextView))

        // The header opens nothing; a row opens the display screen with that countdown
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The second poll is null, so only the row tap started an activity.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(CountdownLocationDisplayActivity::class.java.name, started.intent.component!!.className)
        assertEquals(CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_DISPLAY_ACTIVITY_RESULT, started.requestCode)
        // The background URL is the server URL plus the image path of the marathon entry.
        assertEquals(CommonConstants.COUNTDOWN_SERVER_URL + "images/marathon.png",
            started.intent.getStringExtra(CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_FULL_SIZE_BACKGROUND_URL_KEY))
        // The static id is set to the marathon's server id before the display starts.
        assertEquals("5f1a00000000000000000002", CountdownLocationDisplayActivity.locationCountdownId)
        val model = started.intent.getSerializableExtra(CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_COUNTDOWN_MODEL_KEY) as CountdownModel
        assertTrue(model.id.isNotEmpty())
        assertEquals("City Marathon", model.phrase)
        // SimpleDateFormat parses in the default time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2040-07-04 12:00")!!.time, model.countdownDate)
        assertEquals(Color.argb(255, 0, 0, 0), model.fontColor)
        assertEquals(Color.argb(204, 250, 200, 0), model.backgroundColor)
        // Each unit follows its own flag (years on, months off); the yearly repeat makes it an anniversary; no stored position
        assertEquals(listOf(UNIT.YEAR, UNIT.DAY), model.unitsSelectedArray)
        assertFalse(model.typeCountdown)
        assertEquals(listOf(-1, -1, -1, -1), listOf(model.x_Portrait, model.y_Portrait, model.x_Landscape, model.y_Landscape))
        // customLocation, follower count and proximity id all come from the same server entry.
        assertEquals(listOf("Central Park", 1, "5f1b00000000000000000002"),
            listOf(model.customLocation, model.followersCount, model.locationProximityId))
    }

    @Test
    fun deniedPermissionShowsAllowButtonWhichAsksAgain() {
        deviceAt(40.7484, -73.9857, newYork)
        val controller = listActivity()
        val activity = controller.get()
        // No permission is granted, so creating the screen asks for fine and background location
        // under REQUEST_CODE_FOR_FINE_PERMISSION.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionManager.REQUEST_CODE_FOR_FINE_PERMISSION, request.requestCode)
        assertEquals(listOf(fine, Manifest.permission.ACCESS_BACKGROUND_LOCATION), request.requestedPermissions.toList())
        // Only one result is passed, for the fine permission, and it is a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Pausing and resuming must not ask again; the last request is still the same object.
        controller.pause().resume()
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        assertTrue(activity.shown(R.id.countdownLocationAllowLocationButton) && activity.shown(R.id.countdownLocationGpsErrorTextView))
        activity.assertErrorState()

        activity.findViewById<View>(R.id.countdownLocationAllowLocationButton).performClick()
        val secondRequest = shadowOf(activity).lastRequestedPermission
        assertNotSame(request, secondRequest)
        // The grant is recorded in the shadow app before the result arrives, so the screen's later
        // permission checks succeed.
        shadowOf(app).grantPermissions(fine)
        activity.onRequestPermissionsResult(secondRequest.requestCode, secondRequest.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A granted result starts loading at once.
        assertTrue(activity.shown(R.id.countdownLocationLoadingDimView))
        waitUntil { activity.shown(R.id.countdownLocationRecyclerView) }
        assertEquals(3, activity.list().adapter!!.itemCount)
        assertFalse(activity.shown(R.id.countdownLocationAllowLocationButton) || activity.shown(R.id.countdownLocationGpsErrorTextView))
        assertFalse(activity.shown(R.id.countdownLocationAccessRequestImageView) || activity.shown(R.id.countdownLocationLoadingDimView))
    }

    @Test
    fun failedLocationOrAddressLookupShowsError() {
        shadowOf(app).grantPermissions(fine)
        // Without Google Play services the location lookup fails; then a fix whose address the geocoder can't find
        for (withFix in listOf(false, true)) {
            // Reset for each case, so the second case builds GpsSource with the fix set up just
            // below.
            resetGpsSource()
            if (withFix) deviceAt(40.7484, -73.9857, null)
            val activity = listActivity().get()
            // A new activity is built for each case, and both cases end in the same error state.
            waitUntil { activity.shown(R.id.countdownLocationGpsErrorTextView) }
            activity.assertErrorState()
        }
    }

    @Test
    fun addressAnswersOnMainThread() {
        deviceAt(40.7484, -73.9857, newYork)
        var answeredOn: Thread? = null
        // Called directly, without an activity. The callback's thread is recorded and must be the
        // main looper's thread, which waitUntil idles.
        GpsSource.getInstance(app).getAddressFromDeviceLocation(object : GpsSource.AddressInterface {
            override fun onSuccess(city: String, state: String, zipcode: String, latitude: Double, longitude: Double) {
                answeredOn = Thread.currentThread()
            }
            override fun onFailure(exception: Exception?) = fail()
        })
        waitUntil { answeredOn != null }
        assertSame(Looper.getMainLooper().thread, answeredOn)
    }

    @Test
    fun serverFailureShowsErrorAndRetryLoadsList() {
        shadowOf(app).grantPermissions(fine)
        deviceAt(40.7484, -73.9857, newYork)
        // failQueries makes the server fail its queries, so loading ends in the error state even
        // though the location lookup works.
        CountdownStubServer.failQueries = true
        val activity = listActivity().get()
        waitUntil { activity.shown(R.id.countdownLocationGpsErrorTextView) }
        activity.assertErrorState()

        CountdownStubServer.failQueries = false
        // Retrying after the flag is cleared reloads the same three items.
        activity.findViewById<View>(R.id.countdownLocationRetryTextView).performClick()
        waitUntil { activity.shown(R.id.countdownLocationRecyclerView) }
        assertEquals(3, activity.list().adapter!!.itemCount)
        assertFalse(activity.shown(R.id.countdownLocationGpsErrorTextView) || activity.shown(R.id.countdownLocationAccessRequestImageView))
    }
}
