/*
 * Carries one countdown's settings as mutable Serializable fields, so it can travel in an Intent
 * extra and be saved by DBDataSource. A position of -1 means not placed yet, font is a FontName
 * ordinal, and typeCountdown false marks a yearly repeat.
 */
package com.cg.android.countdownlibrary.models

import android.graphics.Color
import com.cg.android.countdownlibrary.CommonConstants
import java.io.Serializable

class CountdownModel(
    var id: String = "",
    var fontColor: Int = Color.WHITE,
    var backgroundColor: Int = Color.TRANSPARENT,
    var countdownDate: Long = 0L,
    var phrase: String = "",
    var x_Portrait: Int = -1,
    var y_Portrait: Int = -1,
    var x_Landscape: Int = -1,
    var y_Landscape: Int = -1,
    var unitsSelectedArray: ArrayList<CommonConstants.UNIT> = ArrayList(),
    var typeCountdown: Boolean = true,
    var font: Int = 0,
    var customLocation: String = "",
    var followersCount: Int = 0,
    var locationProximityId: String = ""
) : Serializable
