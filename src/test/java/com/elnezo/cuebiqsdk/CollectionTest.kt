/*
 * Checks the SDK's location collection at API 35 in three areas: when the location receiver is
 * attached and at what interval, how received locations fill the stored buffer and schedule the
 * flush job, and how that job sends the buffer to the server and retries. Each test runs SDK
 * operations inline with fine and background location granted. start rebuilds and initializes the
 * SDK state, optionally with an advertising id; after that, consent, the collection switch,
 * permissions and server coverage decide whether a location request is registered. Locations are
 * fed in through the shadow LocationManager, and the buffer and flush state are read directly from
 * the SDK's injected storage.
 */
package com.elnezo.cuebiqsdk

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.job.JobScheduler
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.elnezo.cuebiqsdk.ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE
import com.elnezo.cuebiqsdk.models.collection.Category
import com.elnezo.cuebiqsdk.models.collection.Info
import com.elnezo.cuebiqsdk.models.consent.GAID
import com.elnezo.cuebiqsdk.models.consent.LocationPermissionStatus
import com.elnezo.cuebiqsdk.models.flush.FlushState
import com.elnezo.cuebiqsdk.service.FlushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.SdkStubServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CollectionTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val jobScheduler get() = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    /**
     * Counts locations across all calls in a test, so location n gets latitude 45.0 + n * 0.001, a
     * time n * 300 s later and a matching elapsed realtime.
     */
    private var sent = 0

    @Before
    fun setUp() {
        SdkStubServer.start()
        SdkStubServer.reset()
        current = Global.standard().copy(executeOperation = { it() })
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
    }

    /** Starts the SDK; with an advertising id the server's settings (interval 300 s, buffer 3..20) are taken. */
    private fun start(withGaid: Boolean = true) {
        // State is cleared and the standard Contextual rebuilt first, so the advertising id copy
        // below applies to fresh state.
        arCurrentContextual.set(null)
        arCurrentInjected.set(null)
        Contextual.setStandard(app)
        if (withGaid) currentContextual = currentContextual.copy(gaid = { GAID.available("gaid-1", GAID.Status.TrackingAllowed) })
        ElnezoSDK.initialize(app)
    }

    /**
     * Always uses the CONSENT_NOTICE flow with a fixed text.
     */
    private fun consent(granted: Boolean) = ElnezoSDK.userUpdatedConsentGranting(granted, CONSENT_NOTICE, "text")

    /** Interval of the location updates registered on the device, null when none are. */
    private fun requestedIntervalSeconds(): Long? =
        shadowOf(locationManager).getLocationRequests(NETWORK_PROVIDER).singleOrNull()?.intervalMillis?.div(1000)

    /** Locations 5 minutes and about 110 m apart, past the request's fastest interval and displacement. */
    private fun simulateLocations(count: Int) = repeat(count) {
        sent++
        shadowOf(locationManager).simulateLocation(Location(NETWORK_PROVIDER).apply {
            latitude = 45.0 + sent * 0.001; longitude = 9.0; accuracy = 20F; time = 1_700_000_000_000L + sent * 300_000L
            elapsedRealtimeNanos = sent * 300_000_000_000L
        })
        // Idling delivers each simulated location to the receiver before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * success()!! fails the test if the storage read returned an error instead of a value.
     */
    private fun buffer(): List<Info> = currentInjected.infoListStorage().get().success()!!.list
    private fun flushState() = currentInjected.flushStateStorage().get().success()!!
    /**
     * Calls onStartJob directly with no parameters, so the job runs once, inline, outside the
     * JobScheduler.
     */
    private fun runFlushJob() = Robolectric.setupService(FlushService::class.java).onStartJob(null)

    @Test
    fun consentCoverageSwitchAndPermissionAttachOrDetachTheReceiver() {
        start(withGaid = false)
        // Without consent no request is registered. Consent without an advertising id gives 600 s,
        // and restarting with one takes the server's 300 s.
        assertEquals(null, requestedIntervalSeconds())
        consent(true)
        assertEquals(600L, requestedIntervalSeconds())
        assertTrue(currentContextual.isLocationReceiverAttached())

        // New params from the server attach the receiver again with them
        start()
        assertEquals(300L, requestedIntervalSeconds())

        // Withdrawing consent or disabling collection removes the request, and enabling collection
        // again restores the 300 s request.
        consent(false)
        assertEquals(null, requestedIntervalSeconds())
        assertFalse(currentContextual.isLocationReceiverAttached())
        consent(true)
        ElnezoSDK.setDataCollectionEnabled(false)
        assertEquals(null, requestedIntervalSeconds())
        ElnezoSDK.setDataCollectionEnabled(true)
        assertEquals(300L, requestedIntervalSeconds())

        // Consent with the permissions denied registers nothing, and neither does consent after a
        // restart while the server's coverage is closed.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        consent(true)
        assertEquals(null, requestedIntervalSeconds())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        SdkStubServer.coverageOpen = false
        start()
        consent(true)
        assertEquals(null, requestedIntervalSeconds())
    }

    @Test
    fun locationsFillTheBufferAndScheduleTheFlush() {
        start()
        consent(true)
        simulateLocations(2)
        assertEquals(2, buffer().size)
        // Two locations are below the buffer minimum of 3, so no flush job is scheduled yet.
        assertTrue(jobScheduler.allPendingJobs.isEmpty())

        simulateLocations(1)
        val info = buffer().last()
        // Location 3 has latitude 45.0 + 3 * 0.001 = 45.003 and time 1_700_000_000_000 + 3 *
        // 300_000 = 1_700_000_900_000.
        assertEquals(Category.Location(45.003, 9.0, 20F, 1_700_000_900_000L), info.category)
        assertEquals(LocationPermissionStatus.ALWAYS, info.metadata.locationPermissionStatus)
        app.resources.displayMetrics.run { assertEquals("${widthPixels}x$heightPixels", info.metadata.screenSize) }
        // Reaching the minimum of 3 sets the flush state to Pending and schedules exactly one job
        // under FlushService's id.
        assertTrue(flushState() is FlushState.Pending)
        assertEquals(FlushService.getJobId(), jobScheduler.allPendingJobs.single().id)

        // The buffer keeps the newest maxBufferSize (20)
        simulateLocations(19)
        assertEquals(20, buffer().size)
        // After 22 locations the oldest two are dropped, so the first one kept is location 3 at
        // 45.003.
        assertEquals(45.003, (buffer().first().category as Category.Location).latitude, 1e-9)
    }

    @Test
    fun flushJobSendsTheBufferAndRetriesWhenTheServerIsDown() {
        start()
        consent(true)
        simulateLocations(3)
        runFlushJob()
        // The flush sends all three, oldest first, then empties the buffer and sets the state to
        // Ended.
        assertEquals(3, SdkStubServer.infos.size)
        assertEquals(45.001, SdkStubServer.infos.first()["category"].asJsonObject["latitude"].asDouble, 1e-9)
        assertTrue(buffer().isEmpty())
        assertEquals(FlushState.Ended, flushState())

        simulateLocations(3)
        // With the server stopped the flush fails, the state becomes Retrying and the three new
        // locations stay in the buffer.
        SdkStubServer.stop()
        runFlushJob()
        assertTrue(flushState() is FlushState.Retrying)
        assertEquals(3, buffer().size)

        // Before the retry time nothing is sent; after it, everything kept is (the restarted stub starts empty)
        SdkStubServer.start()
        runFlushJob()
        assertEquals(3, buffer().size)
        // Moving the SDK's clock 7 hours ahead passes the retry time; locations 4 to 6 carry
        // latitudes 45.004 to 45.006.
        current = current.copy(date = { Date(System.currentTimeMillis() + 7 * 3_600_000L) })
        runFlushJob()
        assertEquals(listOf(45.004, 45.005, 45.006), SdkStubServer.infos.map { it["category"].asJsonObject["latitude"].asDouble })
        assertTrue(buffer().isEmpty())
    }
}
