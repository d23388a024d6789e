/*
 * 3 of 4 gives 75.0; total 0 yields Infinity or NaN.
 */
package com.elnezo.cuebiqsdk.utils

object MathUtils {
    fun calculatePercentage(value: Int, total: Int): Float = value * 100f / total
}
