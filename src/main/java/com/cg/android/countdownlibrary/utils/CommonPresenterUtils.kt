/*
 * Holds small presenter helpers for server dates, unit lists, clamped values and the followers
 * caption.
 */
package com.cg.android.countdownlibrary.utils

import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.models.CountdownModel
import java.text.SimpleDateFormat

object CommonPresenterUtils {

    // Epoch millis of a countdown server date; 0 when it is missing or unreadable
    fun convertCountdownLocationModelDateString(dateString: String?): Long =
        try {
            // SimpleDateFormat uses the default locale and, with no zone in the pattern, the
            // device time zone. A null string makes parse throw, which gives 0.
            SimpleDateFormat(CommonConstants.COUNTDOWN_LOCATION_MODEL_DATE_PATTERN).parse(dateString)!!.time
        } catch (ex: Exception) {
            0L
        }

    fun addToUnitsSelectedArray(countdownModel: CountdownModel, unit: CommonConstants.UNIT, isSelected: Boolean) {
        // Only adds: isSelected false leaves the list unchanged, and a unit already present is not
        // added twice.
        if (isSelected && unit !in countdownModel.unitsSelectedArray) countdownModel.unitsSelectedArray.add(unit)
    }

    // A date already passed counts as 0, never below
    fun rationalizeUnitValue(unitValue: Long): Long = if (unitValue < 0) 0 else unitValue

    fun generateFollowersAndLocationString(followersCount: Int, location: String): String {
        // Example: (1, "") gives "1 follower", and (3, "Park") gives "3 followers • Park".
        val followers = followersCount.toString() + if (followersCount == 1) " follower" else " followers"
        return if (location.isEmpty()) followers else "$followers • $location"
    }
}
