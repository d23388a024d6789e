/*
 * Checks the privacy consent screen and the location privacy settings screen. Before each test the
 * SDK server is reset, SDK operations are made to run on the calling thread, the SDK's contextual
 * and injected state is cleared and the stored privacy switch is turned off, so the recorded
 * requests and consents start empty. No dialog is shown: tests call onRequestPermissionsResult
 * directly with the same answer for fine and background location. They then check the stored
 * switch, the consents the server received, whether the screen is finishing and which activity it
 * started. appType is set back to COUNTDOWN after each test because the link test changes it.
 */
package com.cg.android.countdownlibrary

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.text.Annotation
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.cg.android.countdownlibrary.activities.CountdownLocationListActivity
import com.cg.android.countdownlibrary.activities.LocationPrivacyActivity
import com.cg.android.countdownlibrary.activities.PrivacyActivity
import com.cg.android.countdownlibrary.data_source.LocalDataSource
import com.elnezo.cuebiqsdk.ElnezoSDK
import com.elnezo.cuebiqsdk.Global
import com.elnezo.cuebiqsdk.arCurrentContextual
import com.elnezo.cuebiqsdk.arCurrentInjected
import com.elnezo.cuebiqsdk.current
import com.sevenlogics.familyorganizer.Managers.PermissionManager.REQUEST_CODE_FOR_FINE_PERMISSION
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SdkStubServer

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    /**
     * Getters rather than stored values, so each use reads the current application and
     * LocalDataSource instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val local get() = LocalDataSource.getInstance(app)

    @Before
    fun setUp() {
        SdkStubServer.start()
        SdkStubServer.reset()
        // SDK operations run inline and the SDK is not started
        current = Global.standard().copy(executeOperation = { it() })
        // Both references are cleared so that SDK state from an earlier test is not reused here.
        arCurrentContextual.set(null)
        arCurrentInjected.set(null)
        local.setElnezoLocationPrivacySwitch(false)
    }

    @After
    fun tearDown() {
        CommonConstants.appType = CommonConstants.AppType.COUNTDOWN
    }

    /**
     * A null value leaves the extra out of the intent entirely, the case checked by withoutExtra.
     */
    private fun privacy(launchNearbyAfter: Boolean?) = Robolectric.buildActivity(PrivacyActivity::class.java,
        Intent(app, PrivacyActivity::class.java).apply { launchNearbyAfter?.let { putExtra("launchNearbyAfter", it) } })
        .setup().get()

    /**
     * Both permissions get the same result, under the request code that the confirm button uses,
     * as the first test asserts.
     */
    private fun answer(activity: PrivacyActivity, result: Int) = activity.onRequestPermissionsResult(
        REQUEST_CODE_FOR_FINE_PERMISSION, arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), intArrayOf(result, result))

    /**
     * Looks only at the most recent consent. Its text must equal the location_permission_detail
     * resource whichever flow sent it.
     */
    private fun assertConsent(answer: String, flow: String) = SdkStubServer.consents.last().let {
        assertEquals(answer, it["answer"].asString)
        assertEquals(flow, it["consentFlow"].asString)
        assertEquals(app.getString(R.string.location_permission_detail), it["consentText"].asString)
    }

    @Test
    fun confirmAsksForPermissionAndGrantStartsSdkWithConsent() {
        val activity = privacy(true)
        activity.findViewById<Button>(R.id.privacyConfirmButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(REQUEST_CODE_FOR_FINE_PERMISSION, request.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        answer(activity, PERMISSION_GRANTED)
        // A grant stores the switch as on, sends a coverage request and exactly one Granted
        // consent from the CONSENT_NOTICE flow, finishes the screen and starts
        // CountdownLocationListActivity.
        assertTrue(local.getElnezoLocationPrivacySwitch())
        assertTrue("coverage" in SdkStubServer.requests)
        assertEquals(1, SdkStubServer.consents.size)
        assertConsent("Granted", "CONSENT_NOTICE")
        assertTrue(activity.isFinishing)
        assertEquals(CountdownLocationListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Started intents are read through the shadows, and the application's queue is cleared so
        // the second screen's check for no started activity sees nothing left over from the first.
        shadowOf(app).clearNextStartedActivities()

        // Without the extra, a grant still finishes the screen but starts nothing.
        val withoutExtra = privacy(null)
        answer(withoutExtra, PERMISSION_GRANTED)
        assertTrue(withoutExtra.isFinishing)
        assertNull(shadowOf(withoutExtra).nextStartedActivity)
    }

    @Test
    fun denyFinishesAndReportsNothing() {
        val activity = privacy(true)
        // Denial finishes the screen without storing the switch, sending any SDK request or
        // starting the list.
        answer(activity, PERMISSION_DENIED)
        assertTrue(activity.isFinishing)
        assertFalse(local.getElnezoLocationPrivacySwitch())
        assertTrue(SdkStubServer.requests.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun eachLinkOpensItsAddressInBothTexts() {
        // Keyed by the annotation value each link carries in the string resources; each value maps
        // to the address its view intent must open.
        val addresses = mapOf(
            "privacy_policy_link" to "https://www.app-maker.example/privacy/",
            "elnezo_policy_link" to "https://www.elnezo.com/privacypolicy/",
            "partners_link" to "https://www.elnezo.com/trusted-partners/",
            "our_partners_link" to "https://www.app-maker.example/partners/")
        // Each app type shows a different string in the same text view: COUNTDOWN shows the
        // location text and FAMILY_ORGANIZER the non-location one.
        for ((type, text) in listOf(CommonConstants.AppType.COUNTDOWN to R.string.location_permission_detail,
                CommonConstants.AppType.FAMILY_ORGANIZER to R.string.non_location_permission_detail)) {
            CommonConstants.appType = type
            val activity = privacy(null)
            val view = activity.findViewById<TextView>(R.id.locationPermissionDetailTextView)
            val shown = view.text as Spanned
            val original = app.getText(text) as Spanned
            // The shown text must read exactly like the resource, so span offsets taken from the
            // resource's annotations also locate the links in the shown text.
            assertEquals(original.toString(), shown.toString())
            val annotations = original.getSpans(0, original.length, Annotation::class.java)
            // As sets: every annotation value must be one of the four keys, and all four must
            // appear.
            assertEquals(addresses.keys, annotations.map { it.value }.toSet())
            for (annotation in annotations) {
                // single() fails the test if the annotated range has no clickable span or more
                // than one.
                shown.getSpans(original.getSpanStart(annotation), original.getSpanEnd(annotation), ClickableSpan::class.java)
                    .single().onClick(view)
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(addresses[annotation.value], opened.dataString)
            }
        }
    }

    @Test
    fun locationPrivacySwitchShowsStoresAndReportsConsent() {
        // Builds a new activity on each call, so each screen reads the stored switch as it is at
        // that moment.
        fun screen() = Robolectric.buildActivity(LocationPrivacyActivity::class.java).setup().get()
        assertFalse(screen().findViewById<Switch>(R.id.locationPrivacySwitch).isChecked)

        // The SDK is initialized before the clicks, which then send consents from the SETTINGS
        // flow. Opening the screen with the switch on sends none, as the next assertions show.
        ElnezoSDK.initialize(app)
        local.setElnezoLocationPrivacySwitch(true)
        val activity = screen()
        val switch = activity.findViewById<Switch>(R.id.locationPrivacySwitch)
        assertTrue(switch.isChecked)
        assertTrue(SdkStubServer.consents.isEmpty())

        // Each click flips the stored switch and sends one consent: turning it off sends Denied
        // and turning it on sends Granted, two consents in all.
        switch.performClick()
        assertFalse(local.getElnezoLocationPrivacySwitch())
        assertConsent("Denied", "SETTINGS")
        switch.performClick()
        assertTrue(local.getElnezoLocationPrivacySwitch())
        assertConsent("Granted", "SETTINGS")
        assertEquals(2, SdkStubServer.consents.size)

        // The back image in the top bar finishes the screen.
        activity.findViewById<ImageView>(R.id.locationPrivacyTopBarBackImageView).performClick()
        assertTrue(activity.isFinishing)
    }
}
