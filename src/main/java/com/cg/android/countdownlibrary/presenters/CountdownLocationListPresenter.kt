/*
 * Acts as the presenter for the countdown location list screen, sitting between the list activity,
 * the GPS source and the location countdown data source. Resume, permission, allow-button and
 * retry events all go through processUserLocation, which either requests location permission or
 * asks GpsSource for the device address with addressInterface as the callback. A successful
 * address is stored on the activity and used to fetch nearby countdowns through
 * locationMainInterface, whose rows are sorted, put under an address header row and pushed to the
 * view. Failures at either stage end in the same error view state. The permissionAlreadyRequested,
 * firstTimeLoad and currentLocation fields on the activity hold state across these callbacks.
 */
package com.cg.android.countdownlibrary.presenters

import android.graphics.Color
import android.os.Build
import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.activities.CountdownLocationDisplayActivity
import com.cg.android.countdownlibrary.activities.CountdownLocationListActivity
import com.cg.android.countdownlibrary.data_source.db.DBDataSource
import com.cg.android.countdownlibrary.data_source.location_countdown.LocationCountdownDataSource
import com.cg.android.countdownlibrary.gps.GpsSource
import com.cg.android.countdownlibrary.models.CountdownModel
import com.cg.android.countdownlibrary.models2.CountdownLocationAddressModel
import com.cg.android.countdownlibrary.models2.CountdownLocationListDataInterface
import com.cg.android.countdownlibrary.models2.CountdownLocationModel
import com.cg.android.countdownlibrary.models3.LocationMainModel
import com.cg.android.countdownlibrary.utils.CommonPresenterUtils
import com.cg.android.countdownlibrary.utils.CommonTimeUtils
import com.cg.android.countdownlibrary.utils.CommonViewUtils
import com.sevenlogics.familyorganizer.Managers.PermissionManager
import java.text.SimpleDateFormat
import java.util.Calendar

class CountdownLocationListPresenter(val countdownLocationListActivity : CountdownLocationListActivity) {

    /**
     * Each of the three sources comes from a getInstance call, and the two that need a context are
     * given the application context rather than the activity itself.
     */
    val gpsSource = GpsSource.getInstance(countdownLocationListActivity.applicationContext)
    val locationCountdownDataSource = LocationCountdownDataSource.getInstance()
    val dbDataSource = DBDataSource.getInstance(countdownLocationListActivity.applicationContext)

    fun notifyPresenterOfBackPressed() {
        countdownLocationListActivity.notifyViewToFinishActivity()
    }

    fun notifyPresenterOfOnResume() {
        processUserLocation()
    }

    fun notifyPresenterOfLocationPermissionGranted() {
        // Permission is already granted here, so the flag only records that the prompt was
        // answered; the call below then takes the granted branch and shows the loading dim.
        countdownLocationListActivity.permissionAlreadyRequested = true
        countdownLocationListActivity.notifyViewToEnableLoadingDim()
        processUserLocation()
    }

    fun notifyPresenterOfLocationPermissionDenied() {
        // processUserLocation is not called here. With the flag set and permission missing, the
        // next resume takes its final branch and shows the allow-location prompt instead of asking
        // the system again.
        countdownLocationListActivity.permissionAlreadyRequested = true
    }

    fun notifyPresenterOfCountdownLocationOnClick(adapterPosition : Int) {
        val countdownLocationModel = countdownLocationListActivity.notifyViewToGetCountdownLocationModel(adapterPosition)
        // Only countdown rows open the display screen. Any other row returned for the position,
        // such as the address header, is ignored.
        if (countdownLocationModel is CountdownLocationModel) {
            val locationMainModel = countdownLocationModel.locationMainModel
            val locationProximityModel = countdownLocationModel.locationMainModel.locationProximity
            val locationCountdownModel = countdownLocationModel.locationMainModel.locationCountdown
            // A location that has no countdown attached opens nothing.
            if (locationCountdownModel == null) {
                return
            }
            else {
                val countdownModel : CountdownModel = dbDataSource.createNewCountdownModel()
                // Alpha is stored as seek bar progress and converted to a 0–255 channel value. Any
                // missing channel falls back to 0, so a countdown with no colour data gives fully
                // transparent black.
                countdownModel.fontColor = Color.argb(CommonViewUtils.getColorValueFromSeekBarProgress(locationCountdownModel.textAlpha?.toFloat() ?: 0f), locationCountdownModel.textRed ?: 0, locationCountdownModel.textGreen ?: 0, locationCountdownModel.textBlue?: 0)
                countdownModel.backgroundColor = Color.argb(CommonViewUtils.getColorValueFromSeekBarProgress(locationCountdownModel.bgAlpha?.toFloat() ?: 0f), locationCountdownModel.bgRed ?: 0, locationCountdownModel.bgGreen ?: 0, locationCountdownModel.bgBlue?: 0)
                countdownModel.countdownDate = CommonPresenterUtils.convertCountdownLocationModelDateString(locationCountdownModel.countdownDate)
                countdownModel.phrase = locationCountdownModel.countdownName ?: ""
                // A position of -1 is used when the countdown stores none.
                countdownModel.x_Portrait = locationCountdownModel.portraitX ?: -1
                countdownModel.y_Portrait = locationCountdownModel.portraitY ?: -1
                countdownModel.x_Landscape = locationCountdownModel.landscapeX ?: -1
                countdownModel.y_Landscape = locationCountdownModel.landscapeY ?: -1
                // Each unit is passed with its display flag, and a null flag counts as not
                // displayed.
                CommonPresenterUtils.addToUnitsSelectedArray(countdownModel, CommonConstants.UNIT.YEAR, locationCountdownModel.displayYear ?: false)
                CommonPresenterUtils.addToUnitsSelectedArray(countdownModel, CommonConstants.UNIT.MONTH, locationCountdownModel.displayMonth ?: false)
                CommonPresenterUtils.addToUnitsSelectedArray(countdownModel, CommonConstants.UNIT.WEEK, locationCountdownModel.displayWeek ?: false)
                CommonPresenterUtils.addToUnitsSelectedArray(countdownModel, CommonConstants.UNIT.DAY, locationCountdownModel.displayDay ?: false)
                CommonPresenterUtils.addToUnitsSelectedArray(countdownModel, CommonConstants.UNIT.HOUR, locationCountdownModel.displayHour ?: false)
                CommonPresenterUtils.addToUnitsSelectedArray(countdownModel, CommonConstants.UNIT.MINUTE, locationCountdownModel.displayMinute ?: false)
                CommonPresenterUtils.addToUnitsSelectedArray(countdownModel, CommonConstants.UNIT.SECOND, locationCountdownModel.displaySecond ?: false)
                // A null repeatYearly counts as non-repeating, so typeCountdown becomes true.
                countdownModel.typeCountdown = !(locationCountdownModel.repeatYearly ?: false)
                // The full-size image URL keeps the whole image id, while the list thumbnail
                // strips everything from the first dot onward.
                val imageUrl = CommonConstants.COUNTDOWN_LOCATION_IMAGE_PREFIX + (locationCountdownModel.countdownImageId ?: "")


                // These ids are static fields on the display activity and must be set before it
                // starts. A missing id is stored as an empty string.
                CountdownLocationDisplayActivity.locationCountdownId = locationCountdownModel.locationId?.`$oid` ?: ""
                CountdownLocationDisplayActivity.locationProximityId = locationProximityModel?.locationId?.`$oid` ?: ""


                // Location name, follower count and proximity id are copied only when a proximity
                // record exists, so otherwise the model keeps its defaults.
                if (locationProximityModel != null) {
                    countdownModel.customLocation = locationMainModel.customLocation ?: ""
                    countdownModel.followersCount = locationMainModel.count ?: 0
                    countdownModel.locationProximityId = locationProximityModel.locationId?.`$oid` ?: ""
                }
                countdownLocationListActivity.notifyViewToStartCountdownLocationDisplayActivity(countdownModel, imageUrl)
            }
        }
    }

    fun notifyPresenterOfDisplayActivityResultOk(newlyAddedCountdownId : String) {
        countdownLocationListActivity.notifyViewToFinishWithNewlyAddedCountdownId(newlyAddedCountdownId)
    }

    fun notifyPresenterOfAllowLocationButtonOnClick() {
        // Clearing the flag lets processUserLocation show the system permission request again
        // instead of the error state.
        countdownLocationListActivity.permissionAlreadyRequested = false
        processUserLocation()
    }

    fun notifyPresenterOfRetryOnClick() {
        processUserLocation()
    }

    /**
     * Has three outcomes: request permission, fetch the address, or show the permission error UI.
     * Which one runs depends on the fine-location check and the activity's
     * permissionAlreadyRequested flag.
     */
    private fun processUserLocation() {
        val context = countdownLocationListActivity.applicationContext
        val fineLocationPermissionGranted = PermissionManager.checkFineLocationPermission(context)
        if (!fineLocationPermissionGranted && !countdownLocationListActivity.permissionAlreadyRequested) {
            // On SDK 29 and later, the request covers both fine and background location. Both
            // request paths use the same request code.
            if (Build.VERSION.SDK_INT >= 29) {
                PermissionManager.requestFineAndBackgroundLocationPermission(countdownLocationListActivity, PermissionManager.REQUEST_CODE_FOR_FINE_PERMISSION)
            }
            else {
                PermissionManager.requestFineLocationPermission(countdownLocationListActivity, PermissionManager.REQUEST_CODE_FOR_FINE_PERMISSION)
            }
        }
        else if (fineLocationPermissionGranted) {
            //Proceed normally
            if (countdownLocationListActivity.firstTimeLoad) {
                countdownLocationListActivity.firstTimeLoad = false
                countdownLocationListActivity.notifyViewToEnableLoadingDim()
            }
            gpsSource.getAddressFromDeviceLocation(addressInterface)
        }
        else {
            // This branch runs when permission is missing and was already asked for. The list is
            // hidden and the allow button is shown so the user can start a new request.
            countdownLocationListActivity.notifyViewToHideCountdownLocationRecyclerView()
            countdownLocationListActivity.notifyViewToDisplayCountdownLocationAccessImageView()
            countdownLocationListActivity.notifyViewToDisplayGpsErrorMessage()
            countdownLocationListActivity.notifyViewToDisplayAllowLocationButton()
        }
    }

    /**
     * Builds the adapter data: one address header row first, followed by one row per location with
     * its display strings worked out ahead of time.
     */
    private fun processLocationDataList(locationMainModelList : List<LocationMainModel>) : List<CountdownLocationListDataInterface> {
        val countdownLocationModelList = ArrayList<CountdownLocationModel>()
        for (locationMainModel in locationMainModelList) {
            val countdownLocationModel = CountdownLocationModel(locationMainModel)
            countdownLocationModel.daysLeftAndDateString = generateDaysLeftAndDateString(locationMainModel)
            countdownLocationModel.followersAndLocationString = generateFollowersAndLocationString(locationMainModel)
            countdownLocationModel.thumbnailBackgroundImageUrl = generateThumbnailBackgroundImageUrl(locationMainModel)
            countdownLocationModelList.add(countdownLocationModel)
        }
        // The sort compares the raw countdown date strings, not parsed dates. Rows with no
        // countdown or no date have a null key and sort first, and equal keys keep their input
        // order.
        countdownLocationModelList.sortBy({it.locationMainModel.locationCountdown?.countdownDate})
        val addressModel = CountdownLocationAddressModel()
        // The header shows the "city state zip" text stored by addressInterface.onSuccess.
        addressModel.address = countdownLocationListActivity.currentLocation
        val returnList : ArrayList<CountdownLocationListDataInterface> = ArrayList()
        returnList.add(addressModel)
        returnList.addAll(countdownLocationModelList)
        return returnList
    }

    /**
     * Produces text such as "in 3 days (formatted date)". A value of 1 or less uses "day". Any
     * failure, including a null date passed to parse or a string that does not match the pattern,
     * is caught and gives an empty string.
     */
    private fun generateDaysLeftAndDateString(locationMainModel: LocationMainModel) : String {
        try {
            val today = Calendar.getInstance()
            // A new SimpleDateFormat is created on each call with the default locale, so no
            // formatter instance is shared between calls.
            val dateFormat = SimpleDateFormat(CommonConstants.COUNTDOWN_LOCATION_MODEL_DATE_PATTERN)
            val date = dateFormat.parse(locationMainModel.locationCountdown?.countdownDate)
            val countdownDate = Calendar.getInstance()
            countdownDate.time = date
            val daysBetween = CommonTimeUtils.daysBetween(today, countdownDate)
            val adjustedDaysBetween = CommonPresenterUtils.rationalizeUnitValue(daysBetween)
            val unitText = if (adjustedDaysBetween > 1) "days" else "day"
            val outputDateFormat = SimpleDateFormat(CommonConstants.COUNTDOWN_LOCATION_DISPLAY_DATE_PATTERN)
            val outputDateString = outputDateFormat.format(date)
            return "in " + adjustedDaysBetween + " " + unitText + " (" + outputDateString + ")"
        }
        catch (ex : java.lang.Exception) {
            return ""
        }
    }

    private fun generateFollowersAndLocationString(locationMainModel: LocationMainModel) : String {
        val location = locationMainModel.customLocation ?: ""
        val followersCount =  locationMainModel.count ?: 0
        return CommonPresenterUtils.generateFollowersAndLocationString(followersCount, location)
    }

    private fun generateThumbnailBackgroundImageUrl(locationMainModel: LocationMainModel) : String {
        val imageId = locationMainModel.locationCountdown?.countdownImageId ?: ""
        // For example, an id of "abc.jpg" gives "abc", which is then wrapped with the image prefix
        // and thumbnail postfix. An id with no dot is used whole, and a missing id gives just
        // prefix plus postfix.
        val originalImageIdComponent = imageId.substringBefore(".")
        return CommonConstants.COUNTDOWN_LOCATION_IMAGE_PREFIX + originalImageIdComponent + CommonConstants.COUNTDOWN_LOCATION_THUMBNAIL_IMAGE_POSTFIX
    }

    /**
     * Called by the data source once the list request finishes. The finishing check keeps the
     * presenter from updating views of an activity that is closing.
     */
    val locationMainInterface: LocationCountdownDataSource.LocationMainInterface = object : LocationCountdownDataSource.LocationMainInterface {
        override fun onSuccess(locationMainModelList: List<LocationMainModel>) {
            if (!countdownLocationListActivity.notifyViewToGetIsActivityFinishing()) {
                val countdownLocationListDataList = processLocationDataList(locationMainModelList)
                // Clears every error-state view set by addressInterface.onFailure or the
                // permission branch, then shows the list.
                countdownLocationListActivity.notifyViewToDisableLoadingDim()
                countdownLocationListActivity.notifyViewToHideCountdownLocationAccessImageView()
                countdownLocationListActivity.notifyViewToHideGpsErrorMessage()
                countdownLocationListActivity.notifyViewToHideAllowLocationButton()
                countdownLocationListActivity.notifyViewToDisplayCountdownLocationRecyclerView()
                countdownLocationListActivity.notifyViewOfCountdownLoacationDataList(countdownLocationListDataList)
            }
        }

        override fun onFailure() {
            // A failed list request reuses the address failure UI and passes a null exception,
            // since it has none to report.
            addressInterface.onFailure(null)
        }
    }

    /**
     * The GPS callback that drives the second stage. Success chains into the list request, and
     * failure leaves the error image and message on screen.
     */
    val addressInterface = object : GpsSource.AddressInterface {
        override fun onSuccess(city: String, state: String, zipCode: String, latitude: Double, longitude: Double) {
            //Get countdown location list for the current location
            countdownLocationListActivity.currentLocation = city + " " + state + " " + zipCode
            locationCountdownDataSource.getLocationMainModelList(latitude, longitude, locationMainInterface)
        }

        // Unlike the permission-missing branch, this does not show the allow-location button. Only
        // the error image and message appear, and a retry goes back through processUserLocation.
        override fun onFailure(exception: Exception?) {
            countdownLocationListActivity.notifyViewToDisableLoadingDim()
            countdownLocationListActivity.notifyViewToDisplayCountdownLocationAccessImageView()
            countdownLocationListActivity.notifyViewToHideCountdownLocationRecyclerView()
            countdownLocationListActivity.notifyViewToDisplayGpsErrorMessage()
        }
    }

}
