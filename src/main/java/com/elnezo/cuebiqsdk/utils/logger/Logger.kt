/*
 * Wraps android.util.Log behind per-logger levels. A Logger prints a message only when its own
 * level is at or above the message's level, in enum order NONE < ERROR < WARN < INFO. Internal
 * loggers take INTERNAL_LOG_LEVEL and publisher loggers print all three kinds. TestModeLogger
 * depends on the host app's debuggable flag instead.
 */
package com.elnezo.cuebiqsdk.utils.logger

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

enum class LogLevel { NONE, ERROR, WARN, INFO }

/**
 * Level of the SDK's own debug logs; NONE in release.
 */
val INTERNAL_LOG_LEVEL = LogLevel.NONE

class Logger(private val tag: String, private val level: LogLevel) {
    fun info(message: String) {
        if (level >= LogLevel.INFO) Log.i(tag, message)
    }

    fun warn(message: String) {
        if (level >= LogLevel.WARN) Log.w(tag, message)
    }

    fun error(message: String, throwable: Throwable) {
        if (level >= LogLevel.ERROR) Log.e(tag, message, throwable)
    }
}

/**
 * With INTERNAL_LOG_LEVEL at NONE, these loggers print nothing at any level.
 */
fun internalLogger(name: String) = Logger(name, INTERNAL_LOG_LEVEL)

/**
 * Messages for the developer of the host app.
 */
fun publisherLogger(name: String) = Logger(name, LogLevel.INFO)

interface TestLogger {
    fun logInfo(message: String)
    fun logRelevantError(message: String, throwable: Throwable? = null)
}

/**
 * Logs for beta testers: only in debuggable host apps.
 */
class TestModeLogger(context: Context) : TestLogger {
    /**
     * FLAG_DEBUGGABLE is one bit of flags, so it is masked out rather than compared. It is read
     * once, when the logger is built.
     */
    private val enabled = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    override fun logInfo(message: String) {
        if (enabled) Log.i(TAG, message)
    }

    override fun logRelevantError(message: String, throwable: Throwable?) {
        if (enabled) Log.e(TAG, message, throwable)
    }

    private companion object {
        const val TAG = "ElnezoSDK-test"
    }
}
