/*
 * Turns a CountdownModel into a value for each selected unit between now and its target date.
 * updateUnitValues moves a Calendar cursor from now toward the target, largest selected unit
 * first. For each unit it takes the most whole units that still fit and advances the cursor by
 * them, so each later unit counts only what is left.
 */
package com.cg.android.countdownlibrary.models2

import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.models.CountdownModel
import java.util.Calendar

class CountdownLocationDisplayModel(val countdownModel: CountdownModel) {

    // The selected units, largest first, with their values; time of the units not selected rolls into the next smaller one
    val unitValueList = ArrayList<Pair<CommonConstants.UNIT, Int>>()

    fun updateUnitValues(now: Long = System.currentTimeMillis()) {
        val cursor = Calendar.getInstance()
        cursor.timeInMillis = now
        val target = Calendar.getInstance()
        target.timeInMillis = countdownModel.countdownDate
        // A yearly repeating countdown counts to the next anniversary of its date
        if (!countdownModel.typeCountdown) {
            target.set(Calendar.YEAR, cursor.get(Calendar.YEAR))
            if (target.before(cursor)) target.add(Calendar.YEAR, 1)
        }
        unitValueList.clear()
        // Sorting by ordinal puts YEAR first, and the UNIT order must stay aligned with both
        // arrays below.
        for (unit in countdownModel.unitsSelectedArray.sorted()) {
            val field = UNIT_CALENDAR_FIELDS[unit.ordinal]
            // A gap that is already negative, such as a past countdown date, starts at 0 and stays
            // 0.
            var value = ((target.timeInMillis - cursor.timeInMillis) / 1000 / UNIT_AVERAGE_SECONDS[unit.ordinal]).toInt().coerceAtLeast(0)
            // The average-length estimate is corrected by real Calendar steps. Example: with DAY
            // and HOUR selected and a target 1 day 5 h 30 min away, DAY gives 1 because 2 days
            // would pass the target, then HOUR gives 5, and the 30 minutes are not shown.
            while (value > 0 && shiftedMillis(cursor, field, value) > target.timeInMillis) value--
            while (shiftedMillis(cursor, field, value + 1) <= target.timeInMillis) value++
            cursor.add(field, value)
            unitValueList.add(Pair(unit, value))
        }
    }

    /**
     * Works on a clone, so probing a value never moves the cursor itself.
     */
    private fun shiftedMillis(calendar: Calendar, field: Int, amount: Int): Long {
        val shifted = calendar.clone() as Calendar
        shifted.add(field, amount)
        return shifted.timeInMillis
    }

    companion object {
        // by CommonConstants.UNIT ordinal
        private val UNIT_CALENDAR_FIELDS = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR,
            Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
        private val UNIT_AVERAGE_SECONDS = longArrayOf(31556952, 2629746, 604800, 86400, 3600, 60, 1)
    }
}
