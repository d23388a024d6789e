/*
 * Small conversion helpers for time units, dates and Base64 strings.
 */
package com.elnezo.cuebiqsdk.kotlinfeat.extension

import android.util.Base64
import java.util.Date
import java.util.TimeZone

val UTC: TimeZone = TimeZone.getTimeZone("UTC")

fun <T> nullableCatching(block: () -> T?): T? = try {
    block()
} catch (e: Exception) {
    null
}

/**
 * Integer division truncates toward zero: 1999 gives 1 and -1500 gives -1.
 */
fun Int.millisToSeconds(): Int = this / 1000

fun String.toBase64(): String = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)

/**
 * The Long factor makes the product Long, so a large hours value does not overflow Int.
 */
fun Date.addHours(hours: Int): Date = Date(time + hours * 3_600_000L)

fun Date.addSeconds(seconds: Long): Date = Date(time + seconds * 1000L)
