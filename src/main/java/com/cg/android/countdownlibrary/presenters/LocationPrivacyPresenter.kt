/*
 * Forwards the location privacy screen's click straight back to its activity, which then finishes
 * itself.
 */
package com.cg.android.countdownlibrary.presenters

import com.cg.android.countdownlibrary.activities.LocationPrivacyActivity

class LocationPrivacyPresenter(private val locationPrivacyActivity: LocationPrivacyActivity) {
    fun notifyViewOfFinishActivityOnClick() {
        locationPrivacyActivity.notifyViewOfFinishActivity()
    }
}
