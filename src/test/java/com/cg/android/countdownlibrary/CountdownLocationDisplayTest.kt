/*
 * Robolectric tests of the location countdown display screen. The first test follows the full
 * path: the list starts the display, which renders units, phrase, colour and followers. It then
 * ticks, loads its image, lets the unit block be dragged, saves to the database and
 * CountdownStubServer, and returns the id to the list. The second test checks
 * CountdownLocationDisplayModel's unit split directly. The third checks landscape positions and
 * leaving with Previous.
 */
package com.cg.android.countdownlibrary

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cg.android.countdownlibrary.CommonConstants.UNIT
import com.cg.android.countdownlibrary.activities.CountdownLocationDisplayActivity
import com.cg.android.countdownlibrary.activities.CountdownLocationListActivity
import com.cg.android.countdownlibrary.data_source.db.DBDataSource
import com.cg.android.countdownlibrary.models.CountdownModel
import com.cg.android.countdownlibrary.models2.CountdownLocationDisplayModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CountdownStubServer
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CountdownLocationDisplayTest {

    /**
     * Set into CountdownLocationDisplayActivity.locationCountdownId before the display starts; the
     * server's follower count for this id is checked after saving.
     */
    private val locationCountdownId = "5f1a00000000000000000001"

    /**
     * Polls for about ten seconds. Each round first runs what is queued on the main looper, then
     * sleeps 100 ms so background work can progress; the final assertTrue reports a timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        assertTrue(condition())
    }

    /**
     * Returns the unit labels in layout order followed by the phrase, so with four units index 4
     * is the phrase. Every child of the units layout must be a TextView.
     */
    private fun shownTexts(activity: Activity): List<String> {
        val units = activity.findViewById<LinearLayout>(R.id.countdownUnitsLinearLayout)
        return (0 until units.childCount).map { (units.getChildAt(it) as TextView).text.toString() } +
                activity.findViewById<TextView>(R.id.countdownPhraseTextView).text.toString()
    }

    // A finger put down 10px inside the block and moved by (dx, dy)
    private fun drag(activity: Activity, dx: Float, dy: Float) {
        val root = activity.findViewById<View>(R.id.countdownLocationConstraintLayout)
        val block = activity.findViewById<View>(R.id.unitAndPhraseConstraintLayout)
        // The events go to the root layout rather than the block, at coordinates taken from the
        // block's x and y. The tests expect the block to end up moved by exactly (dx, dy).
        val (x, y) = Pair(block.x + 10, block.y + 10)
        for ((action, ex, ey) in listOf(Triple(MotionEvent.ACTION_DOWN, x, y),
                Triple(MotionEvent.ACTION_MOVE, x + dx, y + dy), Triple(MotionEvent.ACTION_UP, x + dx, y + dy))) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ex, ey, 0))
        }
    }

    @Test
    fun showsPlacesAndSavesACountdownOpenedFromTheList() {
        // start followed by reset gives each test a running server with its initial follower
        // counts.
        CountdownStubServer.start()
        CountdownStubServer.reset()
        val list = Robolectric.buildActivity(CountdownLocationListActivity::class.java).create().get()
        val model = DBDataSource.getInstance(RuntimeEnvironment.getApplication()).createNewCountdownModel()
        model.phrase = "Harbor Lights Festival"
        model.fontColor = Color.RED
        model.customLocation = "Pier 17"
        model.followersCount = 12
        // Due in 3 days plus (4*60+5)*60+59 = 14759 s = 4 h 5 min 59 s, plus 500 ms. So the first
        // three labels read 3, 4 and 5, while the seconds value depends on how long the test
        // takes.
        model.countdownDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 3); add(Calendar.SECOND, (4 * 60 + 5) * 60 + 59) }.timeInMillis + 500
        model.unitsSelectedArray = arrayListOf(UNIT.DAY, UNIT.HOUR, UNIT.MINUTE, UNIT.SECOND)
        model.x_Portrait = 40
        model.y_Portrait = 100
        CountdownLocationDisplayActivity.locationCountdownId = locationCountdownId
        list.notifyViewToStartCountdownLocationDisplayActivity(model, CommonConstants.COUNTDOWN_LOCATION_IMAGE_PREFIX + "harbor.jpg")
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_DISPLAY_ACTIVITY_RESULT, started.requestCode)
        // The display is built from the intent the list actually started for result, so the test
        // also covers what the list puts into it.
        val display = Robolectric.buildActivity(CountdownLocationDisplayActivity::class.java, started.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shownTexts(display)
        assertEquals(listOf("3\nDAYS", "4\nHOURS", "5\nMINUTES"), shown.take(3))
        // Only the unit name is checked for seconds, since the number depends on elapsed time.
        assertTrue(shown[3], shown[3].endsWith("\nSECONDS"))
        assertEquals("Harbor Lights Festival", shown[4])
        assertEquals(Color.RED, display.findViewById<TextView>(R.id.countdownPhraseTextView).currentTextColor)
        assertEquals("12 followers • Pier 17",
            display.findViewById<TextView>(R.id.countdownLocationFollowersAndLocationTextView).text.toString())
        waitFor { display.findViewById<ImageView>(R.id.countdownLocationImageView).drawable != null }
        // The real sleep moves the wall clock by a second, and idleFor runs main-looper work due
        // within the next second, so the seconds label must have changed.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(shown[3], shownTexts(display)[3])

        val block = display.findViewById<View>(R.id.unitAndPhraseConstraintLayout)
        // Portrait is the default configuration, so the block starts at x_Portrait and y_Portrait;
        // after the drag it is at 40 + 30 = 70 and 100 + 50 = 150.
        assertEquals(Pair(40f, 100f), Pair(block.x, block.y))
        drag(display, 30f, 50f)
        assertEquals(Pair(70f, 150f), Pair(block.x, block.y))

        display.findViewById<View>(R.id.countdownLocationSaveButtonView).performClick()
        // The saved row holds the dragged position, read back as text.
        DBDataSource.getInstance(display).readableDatabase.rawQuery(
            "SELECT x_Portrait, y_Portrait, phrase FROM countdown WHERE id = ?", arrayOf(model.id)).use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("70", "150", "Harbor Lights Festival"), (0..2).map { i -> it.getString(i) })
        }
        // Saving also reaches CountdownStubServer asynchronously, hence the polling until its
        // count becomes 13.
        waitFor { CountdownStubServer.followersCount(locationCountdownId) == 13 }
        assertTrue(display.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(display).resultCode)
        val result = shadowOf(display).resultIntent
        assertEquals(model.id, result.getStringExtra(CommonConstants.NEWLY_ADDED_LOCATION_COUNTDOWN_ID_KEY))

        // Feeding the display's result back makes the list finish too, passing the same id on to
        // its own caller.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertTrue(list.isFinishing)
        assertEquals(model.id, shadowOf(list).resultIntent.getStringExtra(CommonConstants.NEWLY_ADDED_LOCATION_COUNTDOWN_ID_KEY))
    }

    @Test
    fun splitsUnitsLargestFirstAndRepeatsYearly() {
        // Month is 1-based here and converted to Calendar's 0-based month. Milliseconds are zeroed
        // so differences come out in whole seconds.
        fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
            Calendar.getInstance().apply { set(year, month - 1, day, hour, minute, second); set(Calendar.MILLISECOND, 0) }.timeInMillis
        fun values(date: Long, now: Long, repeatYearly: Boolean, vararg units: UNIT): List<Pair<UNIT, Int>> {
            // typeCountdown is the inverse of repeatYearly: false means the date recurs every
            // year.
            val displayModel = CountdownLocationDisplayModel(
                CountdownModel(countdownDate = date, typeCountdown = !repeatYearly, unitsSelectedArray = arrayListOf(*units)))
            displayModel.updateUnitValues(now)
            return displayModel.unitValueList
        }
        val now = at(2025, 7, 10, 10, 0, 0)
        val date = at(2026, 8, 15, 12, 30, 45)
        // From 2025-07-10 10:00:00: 1 year reaches 2026-07-10 and 1 month reaches 2026-08-10. The
        // third unit is 0, then come 5 days, 2 h, 30 min and 45 s. With only MINUTE, YEAR and DAY,
        // the result still comes largest first: Jul 10 to Aug 15 becomes 36 days and 2 h 30 min
        // becomes 150 minutes.
        assertEquals(listOf(1, 1, 0, 5, 2, 30, 45), values(date, now, false, *UNIT.values()).map { it.second })
        // units not selected roll into the next smaller selected one; seconds below MINUTE are dropped
        assertEquals(listOf(UNIT.YEAR to 1, UNIT.DAY to 36, UNIT.MINUTE to 150),
            values(date, now, false, UNIT.MINUTE, UNIT.YEAR, UNIT.DAY))
        val anniversary = at(2020, 7, 4, 12, 0, 0)
        // Repeating yearly, the July 4 anniversary falls 3 days after 2025-07-01 12:00.
        assertEquals(listOf(UNIT.DAY to 3), values(anniversary, at(2025, 7, 1, 12, 0, 0), true, UNIT.DAY))
        // This year's July 4 has passed, so the next is 2026-07-04 12:00, which is 365 - 6 = 359
        // days from 2025-07-10 10:00; the extra 2 h fall below DAY and are dropped.
        assertEquals(listOf(UNIT.DAY to 359), values(anniversary, now, true, UNIT.DAY))
        // Without the yearly repeat, a past date shows 0 rather than a negative count.
        assertEquals(listOf(UNIT.DAY to 0), values(anniversary, now, false, UNIT.DAY))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeUsesItsOwnPositionAndPreviousGoesBack() {
        // y_Landscape -1 stores no position, so the block keeps its layout top for y while x takes
        // x_Landscape.
        val model = CountdownModel(x_Portrait = 10, y_Portrait = 20, x_Landscape = 30, y_Landscape = -1,
            unitsSelectedArray = arrayListOf(UNIT.DAY))
        val display = Robolectric.buildActivity(CountdownLocationDisplayActivity::class.java,
            Intent().putExtra(CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_COUNTDOWN_MODEL_KEY, model)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val block = display.findViewById<View>(R.id.unitAndPhraseConstraintLayout)
        val layoutY = block.top.toFloat()
        assertEquals(Pair(30f, layoutY), Pair(block.x, block.y))
        drag(display, 5f, 6f)
        // A drag in landscape writes only the landscape pair: 30 + 5 = 35 and layout top + 6. The
        // portrait pair keeps 10 and 20.
        assertEquals(listOf(35, (layoutY + 6).toInt(), 10, 20),
            with(display.countdownModel) { listOf(x_Landscape, y_Landscape, x_Portrait, y_Portrait) })

        display.findViewById<View>(R.id.countdownLocationDisplayPreviousImageView).performClick()
        assertTrue(display.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).resultCode)
    }
}
