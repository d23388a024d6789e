/*
 * Drives the location countdown display screen by reading and writing fields of its
 * CountdownLocationDisplayActivity and calling its notifyViewTo methods. On create it loads the
 * CountdownModel from the intent, styles the view, shows the first values and starts the
 * background image load. While the screen is resumed, a chain of one-minute timers recomputes
 * values each second. Drags store the block position per orientation, and saving writes the model
 * to the database, posts a follower and finishes with the new id.
 */
package com.cg.android.countdownlibrary.presenters

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cg.android.countdownlibrary.activities.CountdownLocationDisplayActivity
import com.cg.android.countdownlibrary.data_source.db.DBDataSource
import com.cg.android.countdownlibrary.data_source.location_countdown.LocationCountdownDataSource
import com.cg.android.countdownlibrary.glide.GlideApp
import com.cg.android.countdownlibrary.models.CountdownModel
import com.cg.android.countdownlibrary.models2.CountdownLocationDisplayModel
import com.cg.android.countdownlibrary.utils.CommonPresenterUtils

class CountdownLocationDisplayPresenter(val countdownLocationDisplayActivity: CountdownLocationDisplayActivity) {

    companion object {
        // Each timer runs this long, then the next one starts
        const val COUNT_DOWN_TIMER_MAX_TIME = 60000L
        const val COUNT_DOWN_TIMER_INTERVAL = 1000L
    }

    fun notifyPresenterOfOnCreate() {
        val activity = countdownLocationDisplayActivity
        // The starting intent must carry a CountdownModel under this key, or the cast throws.
        activity.countdownModel = activity.intent.getSerializableExtra(
            CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_COUNTDOWN_MODEL_KEY) as CountdownModel
        // The display model holds the instance it was built with, so it is rebuilt for the new one
        activity.countdownLocationDisplayModel = CountdownLocationDisplayModel(activity.countdownModel)
        // A missing URL becomes an empty string.
        activity.fullSizeBackgroundUrl = activity.intent.getStringExtra(
            CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_FULL_SIZE_BACKGROUND_URL_KEY) ?: ""
        val countdownModel = activity.countdownModel
        activity.notifyViewToUpdateBackgroundColor(countdownModel.backgroundColor)
        activity.notifyViewToUpdateFontColor(countdownModel.fontColor)
        activity.notifyViewToUpdateFont(activity.notifyViewToGetFontTypefaceFromOrdinal(countdownModel.font))
        activity.notifyViewToUpdateFollowersAndLocationTextView(
            CommonPresenterUtils.generateFollowersAndLocationString(countdownModel.followersCount, countdownModel.customLocation))
        // Shows values at once instead of waiting for the first tick.
        updateCountdownValues()
        // Glide loads the bitmap asynchronously, tied to the activity's lifecycle. Only a
        // successful load changes the view, and clearing does nothing.
        GlideApp.with(activity).asBitmap().load(activity.fullSizeBackgroundUrl).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                activity.notifyViewToUpdateBackgroundImageBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    fun notifyPresenterOfOnResume() {
        // Starts a 60 s timer that ticks every second.
        countdownLocationDisplayActivity.notifyViewToStartNewCountDownTimer(COUNT_DOWN_TIMER_MAX_TIME, COUNT_DOWN_TIMER_INTERVAL)
    }

    fun notifyPresenterOfOnPauseComplete() {
        // Stopping on pause keeps ticks from updating a hidden screen.
        countdownLocationDisplayActivity.notifyViewToStopCountDownTimer()
    }

    fun notifyPresenterOfCountDownTimerOnTick() {
        updateCountdownValues()
    }

    fun notifyPresenterOfCountDownTimerOnFinish() {
        // Restarting through the resume path chains timers, so updates continue past the 60 s
        // limit of one timer.
        notifyPresenterOfOnResume()
    }

    private fun updateCountdownValues() {
        countdownLocationDisplayActivity.countdownLocationDisplayModel.updateUnitValues()
        countdownLocationDisplayActivity.notifyViewToUpdateCountdownValueAndUnitAndPhrase(
            countdownLocationDisplayActivity.countdownLocationDisplayModel)
    }

    fun notifyPresenterOfUnitAndPhraseInitialOnGlobalLayout() {
        val activity = countdownLocationDisplayActivity
        // The listener is removed first, so later layouts do not move the block back to its stored
        // spot.
        activity.notifyViewToRemoveUnitAndPhraseInitialLayoutListener()
        val isLandscape = activity.notifyViewToGetIsDeviceInLandscapeMode()
        // Orientation picks the stored pair, e.g. in landscape with x_Landscape -1 and y_Landscape
        // 200, x keeps the layout's value and y becomes 200f.
        val storedX = if (isLandscape) activity.countdownModel.x_Landscape else activity.countdownModel.x_Portrait
        val storedY = if (isLandscape) activity.countdownModel.y_Landscape else activity.countdownModel.y_Portrait
        // -1: not stored, the block stays where the layout put it
        val (layoutX, layoutY) = activity.notifyViewToGetCountdownLocation()
        activity.notifyViewToSetCountdownLocation(
            if (storedX == -1) layoutX else storedX.toFloat(),
            if (storedY == -1) layoutY else storedY.toFloat())
    }

    fun notifyPresenterOfCountdownItemOnDragHandlerEnded() {
        val activity = countdownLocationDisplayActivity
        val (x, y) = activity.notifyViewToGetCountdownLocation()
        if (activity.notifyViewToGetIsDeviceInLandscapeMode()) {
            // toInt truncates, e.g. 123.7f is stored as 123. The change lives only in the model
            // until the model is saved.
            activity.countdownModel.x_Landscape = x.toInt()
            activity.countdownModel.y_Landscape = y.toInt()
        } else {
            activity.countdownModel.x_Portrait = x.toInt()
            activity.countdownModel.y_Portrait = y.toInt()
        }
    }

    fun notifyPresenterOfPreviousOnClick() {
        countdownLocationDisplayActivity.notifyViewToFinishActivity()
    }

    fun notifyPresenterOfSaveCountdownClick() {
        // The database write comes first and replaces any row with this model's id.
        val newlyAddedCountdownId = DBDataSource.getInstance(countdownLocationDisplayActivity.applicationContext)
            .saveCountdownModel(countdownLocationDisplayActivity.countdownModel)
        // Reads the location id from the activity's companion, so it must be set before saving.
        // The call does not wait for the server.
        LocationCountdownDataSource.getInstance().addFollower(CountdownLocationDisplayActivity.locationCountdownId)
        countdownLocationDisplayActivity.notifyViewToFinishSuccessfulActivity(newlyAddedCountdownId)
    }
}
