/*
 * Mirrors the countdown server's location JSON for Gson. Each property name is its JSON key, and
 * every property is nullable with a null default.
 */
package com.cg.android.countdownlibrary.models3

// The countdown server's JSON, read by Gson; any field may be missing
class LocationMainModel(
    val locationCountdown: LocationCountdownModel? = null,
    val locationProximity: LocationProximityModel? = null,
    val customLocation: String? = null,
    val count: Int? = null
)

/**
 * countdownDate is text in COUNTDOWN_LOCATION_MODEL_DATE_PATTERN and is turned into millis by
 * convertCountdownLocationModelDateString. Each display flag belongs to one unit.
 */
class LocationCountdownModel(
    val countdownName: String? = null,
    val countdownDate: String? = null,
    val countdownImageId: String? = null,
    val textAlpha: Int? = null, val textRed: Int? = null, val textGreen: Int? = null, val textBlue: Int? = null,
    val bgAlpha: Int? = null, val bgRed: Int? = null, val bgGreen: Int? = null, val bgBlue: Int? = null,
    val portraitX: Int? = null, val portraitY: Int? = null, val landscapeX: Int? = null, val landscapeY: Int? = null,
    val displayYear: Boolean? = null, val displayMonth: Boolean? = null, val displayWeek: Boolean? = null, val displayDay: Boolean? = null,
    val displayHour: Boolean? = null, val displayMinute: Boolean? = null, val displaySecond: Boolean? = null,
    val repeatYearly: Boolean? = null,
    val locationId: LocationIdModel? = null
)

class LocationProximityModel(val locationId: LocationIdModel? = null)

/**
 * The backticked name lets the property match the JSON key $oid exactly.
 */
class LocationIdModel(val `$oid`: String? = null)
