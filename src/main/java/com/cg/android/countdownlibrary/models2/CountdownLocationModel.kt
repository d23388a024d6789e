/*
 * A location-countdown row of the nearby list: the server model plus three display strings, which
 * stay empty until set.
 */
package com.cg.android.countdownlibrary.models2

import com.cg.android.countdownlibrary.models3.LocationMainModel

class CountdownLocationModel(val locationMainModel: LocationMainModel) : CountdownLocationListDataInterface {
    var daysLeftAndDateString = ""
    var followersAndLocationString = ""
    var thumbnailBackgroundImageUrl = ""
}
