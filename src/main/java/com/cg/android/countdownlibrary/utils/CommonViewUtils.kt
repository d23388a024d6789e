/*
 * Gathers static helpers that presenters and activities call with an Activity or Context to find
 * the countdown screen's views by id. They build one TextView per unit from a
 * CountdownLocationDisplayModel, recolour and re-font the preview, toggle the loading dim, widen a
 * close button's tap area and load FontName typefaces from assets/fonts/. The timer helper cancels
 * the timer it is given and returns a started one that forwards to a CountDownTimerInterface, so
 * callers must keep the returned timer to pass in next time.
 */
package com.cg.android.countdownlibrary.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.Typeface
import android.os.CountDownTimer
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.R
import com.cg.android.countdownlibrary.models2.CountdownLocationDisplayModel
import kotlin.math.roundToInt

class CommonViewUtils {

    companion object {

        /**
         * Receives the callbacks of the CountDownTimer built below.
         */
        interface CountDownTimerInterface {
            fun onFinish()
            fun onTick(millisUntilFinished: Long)
        }

        /**
         * Shared Glide options that crop an image to a circle.
         */
        val circleCropRequestOptions: RequestOptions = RequestOptions.circleCropTransform()

        // A seek bar's 0..100 progress as a 0..255 colour channel
        fun getColorValueFromSeekBarProgress(progress: Float): Int {
            // Example: 50 gives 127.5, rounded to 128, while 0 and 100 give 0 and 255.
            return (progress * 255 / 100).roundToInt()
        }

        fun processStartActivity(activity: Activity, intent: Intent, requestCode: Int) {
            activity.startActivityForResult(intent, requestCode)
        }

        // Taps up to 16dp around the image also reach it
        fun notifyViewToIncreaseTouchableAreaOfCloseImageView(activity: Activity, imageView: ImageView) {
            val parent = imageView.parent as View
            // Posting waits until the parent has laid out, because before layout the hit rect
            // would be empty. The hit rect is in parent coordinates, as TouchDelegate expects.
            // Example: at density 2 the rect grows by 32 px on each side. A parent holds one touch
            // delegate, so this replaces any earlier one.
            parent.post {
                val rect = Rect()
                imageView.getHitRect(rect)
                val extra = (16 * activity.resources.displayMetrics.density).toInt()
                rect.inset(-extra, -extra)
                parent.touchDelegate = TouchDelegate(rect, imageView)
            }
        }

        fun notifyViewToEnableCountdownLocationLoadingDim(activity: Activity) {
            setLoadingDimVisibility(activity, View.VISIBLE)
        }

        fun notifyViewToDisableCountdownLocationLoadingDim(activity: Activity) {
            setLoadingDimVisibility(activity, View.GONE)
        }

        /**
         * The dim view and the progress bar always change together, and GONE also removes them
         * from layout.
         */
        private fun setLoadingDimVisibility(activity: Activity, visibility: Int) {
            activity.findViewById<View>(R.id.countdownLocationLoadingDimView).visibility = visibility
            activity.findViewById<View>(R.id.countdownLocationLoadingProgressBar).visibility = visibility
        }

        fun notifyViewToStartNewCountDownTimer(
            countDownTimer: CountDownTimer?,
            maxCountDownTime: Long,
            interval: Long,
            countDownTimerInterface: CountDownTimerInterface
        ): CountDownTimer {
            // Cancelling first stops two timers from ticking at once; null is fine for the first
            // start.
            countDownTimer?.cancel()
            return object : CountDownTimer(maxCountDownTime, interval) {
                override fun onTick(millisUntilFinished: Long) {
                    countDownTimerInterface.onTick(millisUntilFinished)
                }

                override fun onFinish() {
                    countDownTimerInterface.onFinish()
                }
            }.start()
        }

        // One "value\nUNITS" text per selected unit; the phrase is left alone while the user edits it
        fun notifyViewToUpdateAllCountdowns(
            activity: Activity,
            countdownLocationDisplayModel: CountdownLocationDisplayModel,
            isPhraseBeingEdited: Boolean
        ) {
            val phraseTextView = activity.findViewById<TextView>(R.id.countdownPhraseTextView)
            val unitsLinearLayout = activity.findViewById<LinearLayout>(R.id.countdownUnitsLinearLayout)
            val unitValueList = countdownLocationDisplayModel.unitValueList
            // Existing TextViews are reused: extras are removed from the end and missing ones are
            // added. Example: 3 children and 2 units leave the first 2 children.
            while (unitsLinearLayout.childCount > unitValueList.size) {
                unitsLinearLayout.removeViewAt(unitsLinearLayout.childCount - 1)
            }
            while (unitsLinearLayout.childCount < unitValueList.size) {
                val unitTextView = TextView(activity)
                // New unit views copy the phrase's gravity, colour and typeface, and get 8dp
                // horizontal padding, so they match the current preview style.
                unitTextView.gravity = phraseTextView.gravity
                val padding = (8 * activity.resources.displayMetrics.density).toInt()
                unitTextView.setPadding(padding, 0, padding, 0)
                unitTextView.setTextColor(phraseTextView.currentTextColor)
                unitTextView.typeface = phraseTextView.typeface
                unitsLinearLayout.addView(unitTextView)
            }
            // Text is the value, a newline, then the enum name plus S, e.g. (DAY, 5) gives
            // "5\nDAYS".
            unitValueList.forEachIndexed { index, (unit, value) ->
                (unitsLinearLayout.getChildAt(index) as TextView).text = "$value\n${unit.name}S"
            }
            if (!isPhraseBeingEdited) {
                phraseTextView.text = countdownLocationDisplayModel.countdownModel.phrase
            }
        }

        private fun getPreviewTextViews(activity: Activity): List<TextView> {
            val unitsLinearLayout = activity.findViewById<LinearLayout>(R.id.countdownUnitsLinearLayout)
            // Covers the unit views plus the phrase, so colour and font changes reach all preview
            // text. Every unit child must be a TextView for the cast.
            return (0 until unitsLinearLayout.childCount).map { unitsLinearLayout.getChildAt(it) as TextView } +
                    activity.findViewById<TextView>(R.id.countdownPhraseTextView)
        }

        fun notifyViewToUpdatePreviewFontColor(activity: Activity, fontColor: Int) {
            getPreviewTextViews(activity).forEach { it.setTextColor(fontColor) }
        }

        fun notifyViewToUpdatePreviewFont(activity: Activity, typeface: Typeface) {
            getPreviewTextViews(activity).forEach { it.typeface = typeface }
        }

        fun notifyViewToGetFontTypefaceFromOrdinal(context: Context, fontOrdinal: Int): Typeface {
            // The ordinal indexes FontName.values(), so an out-of-range ordinal throws, and each
            // call loads the typeface from assets again.
            return Typeface.createFromAsset(
                context.assets,
                "fonts/" + CommonConstants.FontName.values()[fontOrdinal].fileName
            )
        }

        fun notifyViewToGetFontNameAndTypeface(context: Context): Pair<Array<CommonConstants.FontName>, ArrayList<Typeface>> {
            val fontNames = CommonConstants.FontName.values()
            // Typefaces keep the order of the names, so index i of both belongs to the same font.
            return Pair(fontNames, ArrayList(fontNames.map { notifyViewToGetFontTypefaceFromOrdinal(context, it.ordinal) }))
        }

        fun notifyViewToUpdateCountdownLocationDisplayFollowersAndLocationTextView(
            activity: Activity,
            followersAndLocationString: String
        ) {
            activity.findViewById<TextView>(R.id.countdownLocationFollowersAndLocationTextView).text =
                followersAndLocationString
        }

        fun notifyViewToGetIsDeviceInLandscapeMode(activity: Activity): Boolean {
            // Square or undefined orientation counts as not landscape.
            return activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }
    }
}
