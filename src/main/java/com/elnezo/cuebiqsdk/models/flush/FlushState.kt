/*
 * Models a flush lifecycle: Pending until a deadline, Retrying after a delay, or Ended. The
 * factories stamp dates from the shared current clock, and canFlush compares that clock to the
 * stored date.
 */
package com.elnezo.cuebiqsdk.models.flush

import android.os.Build
import com.elnezo.cuebiqsdk.current
import com.elnezo.cuebiqsdk.kotlinfeat.extension.addHours
import com.elnezo.cuebiqsdk.kotlinfeat.extension.addSeconds
import java.util.Date

sealed class FlushState {
    data class Pending(val mustBeEndedAt: Date) : FlushState()
    data class Retrying(val retryAt: Date) : FlushState()
    object Ended : FlushState()

    companion object {

        private fun getDefaultPendingSeconds(): Long {
            // Before Lollipop, the pending window is a fixed 10 seconds rather than current's
            // flush job deadline.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                current.flushJobDeadlineInSeconds()
            else
                10L
        }

        fun pending(): FlushState = Pending(current.date().addSeconds(getDefaultPendingSeconds()))
        fun retrying(): FlushState = Retrying(current.date().addHours(current.randomNumberBetween(1, 7)))
        fun ended(): FlushState = Ended
    }
}

/**
 * Ended always allows a flush; the other states allow it only strictly after their stored date.
 */
internal fun FlushState.canFlush(): Boolean = when (this) {
    is FlushState.Ended -> true
    is FlushState.Pending -> current.date().after(this.mustBeEndedAt)
    is FlushState.Retrying -> current.date().after(this.retryAt)
}
