/*
 * Holds every environment dependency the SDK reads, each as a function, so callers fetch values
 * lazily and tests can swap any of them. standard() builds the production set, creating one
 * OkHttpClient, one single-thread executor and two loggers up front. The returned lambdas capture
 * those objects, so every call gets the same instances. The clock, random numbers and timezone
 * offset are recomputed on each call.
 */
package com.elnezo.cuebiqsdk

import com.elnezo.cuebiqsdk.api.generic.AsyncRestClient
import com.elnezo.cuebiqsdk.api.generic.AsyncRestClientStandard
import com.elnezo.cuebiqsdk.api.generic.HttpHeader
import com.elnezo.cuebiqsdk.api.generic.StandardMediaType
import com.elnezo.cuebiqsdk.api.generic.SyncRestClient
import com.elnezo.cuebiqsdk.api.generic.SyncRestClientStandard
import com.elnezo.cuebiqsdk.parsing.JacksonParser
import com.elnezo.cuebiqsdk.parsing.JsonParser
import com.elnezo.cuebiqsdk.utils.GzipRequestInterceptor
import okhttp3.logging.HttpLoggingInterceptor
import com.elnezo.cuebiqsdk.utils.logger.INTERNAL_LOG_LEVEL
import com.elnezo.cuebiqsdk.utils.logger.LogLevel
import com.elnezo.cuebiqsdk.utils.logger.Logger
import com.elnezo.cuebiqsdk.utils.logger.internalLogger
import com.elnezo.cuebiqsdk.utils.logger.publisherLogger
import com.elnezo.cuebiqsdk.kotlinfeat.extension.millisToSeconds
import com.elnezo.cuebiqsdk.kotlinfeat.extension.toBase64
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.random.Random
import okhttp3.OkHttpClient

// Pure dependency injection: every environment dependency is provided as a function.

data class Global(val locale: () -> Locale,
                  val osVersion: () -> OsVersion,
                  val elnezoSDKVersion: () -> ElnezoSDKVersion,
                  val elnezoSDKURLNameVersion: () -> ElnezoSDKURLNameVersion,
                  val timezone: () -> Timezone,
                  val timezoneOffset: () -> TimezoneOffsetSeconds,
                  val phoneManufacturer: () -> PhoneManufacturer,
                  val phoneBrand: () -> PhoneBrand,
                  val phoneModel: () -> PhoneModel,
                  val phoneProductName: () -> PhoneProductName,
                  val defaultHeaders: () -> Set<HttpHeader>,
                  val apiBaseUrl: () -> URL,
                  val syncRestClient: () -> SyncRestClient,
                  val asyncRestClient: () -> AsyncRestClient,
                  val jsonParser: () -> JsonParser,
                  val toBase64: (String) -> String,
                  val date: () -> Date,
                  val randomNumberBetween: (Int, Int) -> Int,
                  val executeOperation: (() -> Unit) -> Unit,
                  val publisherLogger: () -> Logger,
                  val internalLogger: () -> Logger,
                  val flushJobDeadlineInSeconds: () -> Long) {

    companion object {
        internal fun isInitialized(): Boolean {
            // Both references must be non-null from get(), so having only one of them set still
            // counts as uninitialized.
            return arCurrentContextual.get() != null && arCurrentInjected.get() != null
        }

        /**
         * Each call builds a new executor, HTTP client and loggers, so callers that need shared
         * state should build this once and reuse the result.
         */
        fun standard(): Global {
            // Because there is one worker thread, operations passed to executeOperation run one at
            // a time in submission order.
            val service = Executors.newSingleThreadExecutor()

            // Application interceptors run in the order they are added, so the logging interceptor
            // receives the request after GzipRequestInterceptor has passed it on.
            val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(GzipRequestInterceptor())
                    .addInterceptor(HttpLoggingInterceptor().setLevel(
                            if (INTERNAL_LOG_LEVEL == LogLevel.NONE) {
                                HttpLoggingInterceptor.Level.NONE
                            } else {
                                // Any internal level other than NONE turns on full logging of
                                // headers and bodies.
                                HttpLoggingInterceptor.Level.BODY
                            }
                    ))
                    .build()

            // Both clients wrap the same OkHttpClient, so they share its interceptors and
            // connection pool.
            val syncRestClient = SyncRestClientStandard(okHttpClient)
            val asyncRestClient = AsyncRestClientStandard(okHttpClient)

            // The loggers are created once here, and the lambdas below return these same instances
            // on every call.
            val sdkDebugLogger = internalLogger("SDK-debug")
            val sdkPublisherLogger = publisherLogger("ElnezoSDK")

            // rawOffset is the zone's standard offset and ignores daylight saving.
            // Random.nextInt(f, t) excludes t, so (1, 5) yields 1 to 4, and it throws when f is
            // not below t. submit returns a Future that is discarded, so an exception thrown by an
            // operation stays inside that Future and is never rethrown. Twenty-one thousand six
            // hundred seconds is the six hours noted next to it.
            return Global(
                    locale = StandardLocale,
                    osVersion = StandardOsVersion,
                    elnezoSDKVersion = { "7.0.2" },
                    elnezoSDKURLNameVersion = { "70002" },
                    timezone = StandardTimezone,
                    timezoneOffset = { TimeZone.getDefault().rawOffset.millisToSeconds() },
                    phoneManufacturer = StandardPhoneManufacturer,
                    phoneBrand = StandardPhoneBrand,
                    phoneModel = StandardPhoneModel,
                    phoneProductName = StandardPhoneProductName,
                    defaultHeaders = {
                        setOf(
                                HttpHeader.Accept(StandardMediaType.APPLICATION_JSON),
                                HttpHeader.ContentType(StandardMediaType.APPLICATION_JSON)
                        )
                    },
                    apiBaseUrl = StandardApiBaseUrl,
                    syncRestClient = { syncRestClient },
                    asyncRestClient = { asyncRestClient },
                    jsonParser = { JacksonParser.jsonParser },
                    toBase64 = { s -> s.toBase64() },
                    date = { Date() },
                    randomNumberBetween = { f, t -> Random.nextInt(f, t) },
                    executeOperation = { service.submit(it) },
                    publisherLogger = { sdkPublisherLogger },
                    internalLogger = { sdkDebugLogger },
                    // 6 hours
                    flushJobDeadlineInSeconds = { 21600L }
            )
        }
    }
}
