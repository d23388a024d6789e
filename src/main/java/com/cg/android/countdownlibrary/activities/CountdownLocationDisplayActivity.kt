/*
 * Shows a countdown preview over a background image and lets the user drag it into place, acting
 * as a passive view for CountdownLocationDisplayPresenter. Lifecycle callbacks, clicks, drag
 * release, layout passes and timer ticks are forwarded to the presenter. The presenter drives the
 * screen back through the notifyViewTo methods: reading or moving the unitAndPhrase layout,
 * restyling it, loading the image and text, and finishing with or without a result. The presenter
 * must exist before any listener fires, so onCreate builds it before wiring views.
 */
package com.cg.android.countdownlibrary.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.DragAndDropConstraintLayout
import com.cg.android.countdownlibrary.R
import com.cg.android.countdownlibrary.models.CountdownModel
import com.cg.android.countdownlibrary.models2.CountdownLocationDisplayModel
import com.cg.android.countdownlibrary.presenters.CountdownLocationDisplayPresenter
import com.cg.android.countdownlibrary.utils.CommonViewUtils

import java.util.ArrayList

import kotlin.Pair

class CountdownLocationDisplayActivity : AppCompatActivity() {

    lateinit var countdownLocationDisplayPresenter: CountdownLocationDisplayPresenter
    /**
     * Null until the first start; each start hands the previous timer to CommonViewUtils and
     * stores whatever it returns.
     */
    var countDownTimer: CountDownTimer? = null

    /**
     * The display model below is built once from this instance, so assigning a new countdownModel
     * later does not update countdownLocationDisplayModel.
     */
    var countdownModel = CountdownModel()
    var countdownLocationDisplayModel = CountdownLocationDisplayModel(
        countdownModel
    )

    var fullSizeBackgroundUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countdown_location_display)
        // Assigned first because every listener set up next calls this lateinit property, and
        // reading it earlier throws UninitializedPropertyAccessException.
        countdownLocationDisplayPresenter =
            CountdownLocationDisplayPresenter(
                this
            )
        initListeners()
        initDragView()
        // Runs after listeners and the draggable view are wired, so the presenter can already
        // receive their callbacks when it starts working.
        countdownLocationDisplayPresenter.notifyPresenterOfOnCreate()
    }

    override fun onResume() {
        super.onResume()
        countdownLocationDisplayPresenter.notifyPresenterOfOnResume()
    }

    override fun onPause() {
        super.onPause()
        // Called after super.onPause, so the presenter hears of the pause only once the framework
        // has handled it.
        countdownLocationDisplayPresenter.notifyPresenterOfOnPauseComplete()
    }

    /**
     * Makes the unitAndPhrase layout draggable inside the outer layout and reports the end of a
     * drag whether the touch lifted or was cancelled.
     */
    private fun initDragView() {
        val dragAndDropListener =
            object :
                DragAndDropConstraintLayout.DragAndDropListener {
                override fun onUpEvent() {
                    countdownLocationDisplayPresenter.notifyPresenterOfCountdownItemOnDragHandlerEnded()
                }

                override fun onCancelEvent() {
                    countdownLocationDisplayPresenter.notifyPresenterOfCountdownItemOnDragHandlerEnded()
                }
            }
        findViewById<DragAndDropConstraintLayout>(R.id.countdownLocationConstraintLayout)
            .setDraggableConstraintLayout(findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout))
        findViewById<DragAndDropConstraintLayout>(R.id.countdownLocationConstraintLayout)
            .setDragAndDropListener(
                dragAndDropListener
            )
    }

    /**
     * Kept as one stored instance because removeOnGlobalLayoutListener only removes the exact
     * object that was added.
     */
    private val unitAndPhraseGlobalInitialLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                countdownLocationDisplayPresenter.notifyPresenterOfUnitAndPhraseInitialOnGlobalLayout()
            }
        }

    private fun initListeners() {
        // A global layout listener fires on every layout pass until removed, so the presenter is
        // told about each pass and decides when to remove it.
        findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout)
            .viewTreeObserver
            .addOnGlobalLayoutListener(
                unitAndPhraseGlobalInitialLayoutListener
            )
        findViewById<ImageView>(R.id.countdownLocationDisplayPreviousImageView)
            .setOnClickListener {
                countdownLocationDisplayPresenter.notifyPresenterOfPreviousOnClick()
            }
        findViewById<View>(R.id.countdownLocationSaveButtonView)
            .setOnClickListener {
                countdownLocationDisplayPresenter.notifyPresenterOfSaveCountdownClick()
            }
    }

    companion object {
        // intent key value pairs
        val COUNTDOWN_LOCATION_COUNTDOWN_MODEL_KEY =
            "COUNTDOWN_LOCATION_COUNTDOWN_MODEL_KEY"
        /**
         * Intent extra keys read by this screen's caller and presenter; they are plain strings
         * matched exactly.
         */
        val COUNTDOWN_LOCATION_FULL_SIZE_BACKGROUND_URL_KEY =
            "COUNTDOWN_LOCATION_FULL_SIZE_BACKGROUND_URL_KEY"

        // activity result values
        val COUNTDOWN_LOCATION_DISPLAY_ACTIVITY_RESULT = 0

        /**
         * Companion vars are shared by all instances and keep their values after the activity
         * finishes, for as long as the process lives.
         */
        var locationCountdownId = ""
        var locationProximityId = ""
    }

    // ===========================================================
    // Interaction methods with presenter layer
    // ===========================================================

    fun notifyViewToRemoveUnitAndPhraseInitialLayoutListener() {
        // Must receive the same listener object registered in initListeners, otherwise the
        // listener keeps firing on later layouts.
        findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout)
            .viewTreeObserver
            .removeOnGlobalLayoutListener(
                unitAndPhraseGlobalInitialLayoutListener
            )
    }

    fun notifyViewToStartNewCountDownTimer(
        maxCountDownTime: Long,
        interval: Long
    ) {
        // The helper receives the current timer and returns the one to keep, so countDownTimer
        // always refers to the latest timer.
        countDownTimer = CommonViewUtils.notifyViewToStartNewCountDownTimer(
            countDownTimer,
            maxCountDownTime,
            interval,
            object : CommonViewUtils.Companion.CountDownTimerInterface {
                override fun onFinish() {
                    countdownLocationDisplayPresenter.notifyPresenterOfCountDownTimerOnFinish()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // The remaining time is not passed on; the presenter only learns that a tick
                    // happened.
                    countdownLocationDisplayPresenter.notifyPresenterOfCountDownTimerOnTick()
                }
            }
        )
    }

    fun notifyViewToStopCountDownTimer() {
        // Safe call, so stopping before any timer was started does nothing.
        countDownTimer?.cancel()
    }

    fun notifyViewToUpdateCountdownValueAndUnitAndPhrase(
        countdownLocationDisplayModel: CountdownLocationDisplayModel
    ) {
        CommonViewUtils
            .notifyViewToUpdateAllCountdowns(
                this,
                countdownLocationDisplayModel,
                false
            )
    }

    /**
     * Returns the font names together with their typefaces as one pair, built from the application
     * context rather than the activity.
     */
    fun notifyViewToGetFontNameAndTypeface(): Pair<Array<CommonConstants.FontName>, ArrayList<Typeface>> {
        return CommonViewUtils.notifyViewToGetFontNameAndTypeface(applicationContext)
    }

    /**
     * View.x and y are the left and top positions plus translation, relative to the parent, so
     * they reflect where the user dragged the view.
     */
    fun notifyViewToGetCountdownLocation(): Pair<Float, Float> {
        val finalXLocation =
            findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout).x
        val finalYLocation =
            findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout).y

        return Pair(
            finalXLocation,
            finalYLocation
        )
    }

    /**
     * Both values are 0 until the view has been measured and laid out.
     */
    fun notifyViewToGetCountdownWidthAndHeight(): Pair<Int, Int> {
        val countdownWidth =
            findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout).width
        val countdownHeight =
            findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout).height

        return Pair(
            countdownWidth,
            countdownHeight
        )
    }

    /**
     * Setting x and y changes translation, so the view ends at these coordinates whatever its
     * layout position.
     */
    fun notifyViewToSetCountdownLocation(
        finalXLocation: Float,
        finalYLocation: Float
    ) {
        findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout).x = finalXLocation
        findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout).y = finalYLocation
    }

    /**
     * Returns RESULT_OK to the caller with the new countdown id under
     * NEWLY_ADDED_LOCATION_COUNTDOWN_ID_KEY, then closes.
     */
    fun notifyViewToFinishSuccessfulActivity(
        newlyAddedCountdownId: String
    ) {
        val returnIntent =
            Intent()
        returnIntent.putExtra(
            CommonConstants.NEWLY_ADDED_LOCATION_COUNTDOWN_ID_KEY,
            newlyAddedCountdownId
        )
        setResult(
            Activity.RESULT_OK,
            returnIntent
        )
        finish()
    }

    fun notifyViewToUpdateBackgroundColor(backgroundColor: Int) {
        // Tints the layout's existing background drawable instead of replacing it, so its shape
        // stays the same and only its color changes.
        val backgroundTint = ColorStateList.valueOf(backgroundColor)
        findViewById<ConstraintLayout>(R.id.unitAndPhraseConstraintLayout).backgroundTintList =
            backgroundTint
    }

    fun notifyViewToUpdateFontColor(fontColor: Int) {
        CommonViewUtils.notifyViewToUpdatePreviewFontColor(
            this,
            fontColor
        )
    }

    fun notifyViewToUpdateFont(typeface: Typeface) {
        CommonViewUtils.notifyViewToUpdatePreviewFont(
            this,
            typeface
        )
    }

    fun notifyViewToGetFontTypefaceFromOrdinal(fontOrdinal: Int): Typeface {
        return CommonViewUtils.notifyViewToGetFontTypefaceFromOrdinal(
            applicationContext,
            fontOrdinal
        )
    }

    fun notifyViewToUpdateBackgroundImageBitmap(bitmap: Bitmap) {
        findViewById<ImageView>(R.id.countdownLocationImageView)
            .setImageBitmap(bitmap)
    }

    fun notifyViewToUpdateFollowersAndLocationTextView(
        followersAndLocationString: String
    ) {
        CommonViewUtils.notifyViewToUpdateCountdownLocationDisplayFollowersAndLocationTextView(
            this,
            followersAndLocationString
        )
    }

    /**
     * No result is set here, so the caller receives Activity.RESULT_CANCELED with no data.
     */
    fun notifyViewToFinishActivity() {
        finish()
    }

    fun notifyViewToGetIsDeviceInLandscapeMode(): Boolean {
        // The helper receives this activity as the context for its orientation check.
        return CommonViewUtils.notifyViewToGetIsDeviceInLandscapeMode(this)
    }
}
