package com.elnezo.cuebiqsdk.models.flush

import com.elnezo.cuebiqsdk.current

/**
 * Ended always allows flushing; the other states allow it only strictly after their stored date.
 */
internal fun FlushState.canFlush(): Boolean = when (this) {
    is FlushState.Ended -> true
    is FlushState.Pending -> current.date().after(this.mustBeEndedAt)
    is FlushState.Retrying -> current.date().after(this.retryAt)
}
