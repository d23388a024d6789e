/*
 * Checks and requests the fine location permission, alone or together with background location,
 * through the AndroidX compat helpers. The answer to a request reaches the activity's
 * onRequestPermissionsResult under the request code passed in. The countdown list tests expect
 * that screen to use REQUEST_CODE_FOR_FINE_PERMISSION.
 */
package com.sevenlogics.familyorganizer.Managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionManager {

    const val REQUEST_CODE_FOR_FINE_PERMISSION = 100

    fun checkFineLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun requestFineLocationPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
    }

    fun requestFineAndBackgroundLocationPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), requestCode)
    }
}
