/*
 * Exposes device, locale and timezone values as zero-argument functions, so each call reads the
 * current value from Locale, TimeZone or Build instead of one captured at startup. The type
 * aliases only name what each Int or String holds.
 */
package com.elnezo.cuebiqsdk

import android.os.Build
import java.net.URL
import java.util.Locale
import java.util.TimeZone

typealias OsVersion = Int
typealias ElnezoSDKVersion = String
typealias ElnezoSDKURLNameVersion = String
typealias Timezone = String
typealias TimezoneOffsetSeconds = Int
typealias PhoneManufacturer = String
typealias PhoneBrand = String
typealias PhoneModel = String
typealias PhoneProductName = String

val StandardLocale: () -> Locale = { Locale.getDefault() }
val StandardOsVersion: () -> OsVersion = { Build.VERSION.SDK_INT }
/**
 * This is the zone id, such as Europe/Rome, not an offset.
 */
val StandardTimezone: () -> Timezone = { TimeZone.getDefault().id }
val StandardPhoneManufacturer: () -> PhoneManufacturer = { Build.MANUFACTURER }
val StandardPhoneBrand: () -> PhoneBrand = { Build.BRAND }
val StandardPhoneModel: () -> PhoneModel = { Build.MODEL }
val StandardPhoneProductName: () -> PhoneProductName = { Build.PRODUCT }

/**
 * The SDK server; the one place its address is set (the stub, stubs/SdkStubServer.kt).
 */
val StandardApiBaseUrl: () -> URL = { URL("http://localhost:8089/") }
