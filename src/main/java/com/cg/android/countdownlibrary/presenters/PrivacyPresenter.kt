/*
 * Routes the privacy screen's confirm click and the location permission result to the shared ad
 * utilities, then tells the activity to close.
 */
package com.cg.android.countdownlibrary.presenters

import com.cg.android.countdownlibrary.activities.PrivacyActivity
import com.cg.android.countdownlibrary.data_source.LocalDataSource
import com.cg.android.countdownlibrary.utils.CommonAdsPresenterUtils

class PrivacyPresenter(val privacyActivity: PrivacyActivity) {
    /**
     * Fetched with the application context rather than the activity itself.
     */
    val localDataSource = LocalDataSource.getInstance(privacyActivity.applicationContext)

    fun notifyPresenterOfPrivacyConfirmClick() {
        CommonAdsPresenterUtils.notifyPresenterOfPrivacyConfirmClick(privacyActivity)
    }

    /**
     * Both permission outcomes finish the activity, but only a grant first passes through the
     * shared utilities with the data source.
     */
    fun notifyPresenterOfLocationPermissionGranted() {
        CommonAdsPresenterUtils.notifyPresenterOfLocationPermissionGranted(
            privacyActivity.applicationContext, localDataSource)
        privacyActivity.notifyViewToFinishActivity()
    }

    fun notifyPresenterOfLocationPermissionDenied() {
        privacyActivity.notifyViewToFinishActivity()
    }

}
