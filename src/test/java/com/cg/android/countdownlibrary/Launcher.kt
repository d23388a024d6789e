/*
 * Drives the library's main flow end to end and saves each screen as an image. It starts both
 * servers, fixes the device location, opens the privacy screen, confirms it and answers the
 * permission request as granted. It then follows each activity the previous screen started, first
 * to the nearby list and then to the countdown screen, and finally opens the location privacy
 * screen on its own. The location is fixed before any activity is built, because the static
 * LocationServices mock is active only while standInForDeviceLocation obtains GpsSource's manager.
 */
package com.cg.android.countdownlibrary

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.cg.android.countdownlibrary.activities.LocationPrivacyActivity
import com.cg.android.countdownlibrary.activities.PrivacyActivity
import com.cg.android.countdownlibrary.gps.GpsManager
import com.cg.android.countdownlibrary.gps.GpsSource
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.sevenlogics.familyorganizer.Managers.PermissionManager
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CountdownStubServer
import stubs.SdkStubServer
import java.io.File
import java.util.Locale

/**
 * Starts the program on its host, Robolectric, as a host app and a user would, with the stub servers up, and saves
 * each screen as a PNG under target/screens/. Run it with `mvn test -Dtest=Launcher` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launch() {
        SdkStubServer.start()
        CountdownStubServer.start()
        // The Mockito client reports these coordinates as its last location, and the geocoder
        // shadow answers any reverse lookup with this one address.
        standInForDeviceLocation(app, 40.7484, -73.9857, Address(Locale.US).apply {
            locality = "New York"; adminArea = "NY"; postalCode = "10001"
        })

        // launchNearbyAfter set to true makes a grant start the next activity; PrivacyTest shows
        // that without the extra the screen only finishes.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java,
            Intent(app, PrivacyActivity::class.java).putExtra("launchNearbyAfter", true)).setup().get()
        snap(privacy, "1-privacy")
        privacy.findViewById<Button>(R.id.privacyConfirmButton).performClick()
        // The user allows the location permission in the system dialog
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The grant is recorded on the shadow application before the result callback runs, so any
        // permission check made while the result is handled already sees it.
        shadowOf(app).grantPermissions(*permissions)
        privacy.onRequestPermissionsResult(PermissionManager.REQUEST_CODE_FOR_FINE_PERMISSION, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        // The next activity is read from the intent the privacy screen started rather than named
        // here; the unchecked cast lets buildActivity take the class looked up by name.
        val list = Robolectric.buildActivity(Class.forName(shadowOf(privacy).nextStartedActivity.component!!.className)
            as Class<Activity>).setup().get()
        val recyclerView = list.findViewById<RecyclerView>(R.id.countdownLocationRecyclerView)
        // The list fills asynchronously. Waiting for more than one adapter item and more than one
        // laid-out child ensures that position 1 has a view holder for the click below.
        waitUntil { (recyclerView.adapter?.itemCount ?: 0) > 1 && recyclerView.childCount > 1 }
        snap(list, "2-nearby-list")

        // Clicking the row's layout starts the display activity. Its intent, extras included, is
        // passed to buildActivity so that the countdown screen receives the chosen item.
        recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<android.view.View>(R.id.countdownLocationConstraintLayout).performClick()
        val displayIntent = shadowOf(list).nextStartedActivity
        val display = Robolectric.buildActivity(Class.forName(displayIntent.component!!.className) as Class<Activity>,
            displayIntent).setup().get()
        snap(display, "3-countdown")

        snap(Robolectric.buildActivity(LocationPrivacyActivity::class.java).setup().get(), "4-location-privacy")
    }

    /**
     * Polls every 20 ms and runs pending main-looper tasks between checks. It gives up silently
     * after 15 s, so if the condition never holds, the next click or snap runs anyway.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun snap(activity: Activity, name: String) {
        // Lets the images that Glide loads from the countdown server arrive
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // The decor view was laid out by setup(), so its size follows the configured screen:
        // w360dp-h640dp at xhdpi (2 px per dp) gives 720 x 1280 pixels.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // mkdirs creates target/screens relative to the working directory the first time; a later
        // run overwrites a file with the same name.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        // Quality 100 has no effect for PNG, which is lossless; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${file.absolutePath}")
    }
}

// Google Play services' location is the device's and missing here: a client holding this fix stands in for it,
// and Robolectric's geocoder gives the fix's address.
fun standInForDeviceLocation(app: Context, latitude: Double, longitude: Double, address: Address?) {
    // Tasks.forResult gives an already completed Task, so listeners added to lastLocation run
    // without waiting.
    val client = Mockito.mock(FusedLocationProviderClient::class.java)
    Mockito.`when`(client.lastLocation).thenReturn(Tasks.forResult(Location("device").also {
        it.latitude = latitude; it.longitude = longitude
    }))
    // The static mock applies only to calls made inside this block; any call to
    // getFusedLocationProviderClient with any Context receives the client above.
    Mockito.mockStatic(LocationServices::class.java).use {
        it.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(any(Context::class.java)) }
            .thenReturn(client)
        val gpsManager = GpsSource.getInstance(app).gpsManager
        // The geocoder is a private GpsManager field and is read by reflection so its shadow can
        // be given the address. A null address gives the shadow an empty list, so reverse lookups
        // find nothing.
        val geocoder = GpsManager::class.java.getDeclaredField("geocoder").apply { isAccessible = true }.get(gpsManager)
        shadowOf(geocoder as Geocoder).setFromLocation(listOfNotNull(address))
    }
}
