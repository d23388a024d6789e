/*
 * Builds the location-sharing settings screen. onCreate creates the presenter, inflates the layout
 * and finds the switch before calling setupButtons, which uses all three. The switch is loaded
 * from LocalDataSource. Each later flip is saved back there and then reported to ElnezoSDK, and
 * the back image hands its click to the presenter.
 */
package com.cg.android.countdownlibrary.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.cg.android.countdownlibrary.R
import com.cg.android.countdownlibrary.data_source.LocalDataSource
import com.cg.android.countdownlibrary.presenters.LocationPrivacyPresenter
import com.cg.android.countdownlibrary.utils.CommonViewUtils
import com.elnezo.cuebiqsdk.ElnezoSDK

/**
 * Screen where the user turns location sharing on or off; every change is stored locally and
 * reported to ElnezoSDK.
 */
class LocationPrivacyActivity : AppCompatActivity() {

    lateinit var locationPrivacyPresenter: LocationPrivacyPresenter

    lateinit var shareSwitch: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        locationPrivacyPresenter = LocationPrivacyPresenter(this)

        setContentView(R.layout.activity_location_privacy)

        shareSwitch = findViewById<Switch>(R.id.locationPrivacySwitch)

        shareSwitch.toggle()

        setupButtons()
    }

    /**
     * Setup various components on LocationPrivacyActivity
     */
    private fun setupButtons() {
        CommonViewUtils.notifyViewToIncreaseTouchableAreaOfCloseImageView(
            this,
            findViewById<ImageView>(R.id.locationPrivacyTopBarBackImageView)
        )
        findViewById<ImageView>(R.id.locationPrivacyTopBarBackImageView).setOnClickListener {
            locationPrivacyPresenter.notifyViewOfFinishActivityOnClick()
        }

        // This is set before the listener is attached, so loading the stored value neither saves
        // it again nor sends a consent update.
        shareSwitch.isChecked =
            LocalDataSource.getInstance(this).getElnezoLocationPrivacySwitch()
        // Saves first, then reports. Both branches pass the new isChecked value through unchanged;
        // for example, switching off calls notifyElnezoConsent(false).
        shareSwitch.setOnCheckedChangeListener { _, isChecked ->
            LocalDataSource.getInstance(this).setElnezoLocationPrivacySwitch(isChecked)
            if (isChecked) {
                notifyElnezoConsent(true)
            } else {
                notifyElnezoConsent(false)

            }
        }

    }

    /***
     * Finishes LocationPrivacyActivity.
     */
    fun notifyViewOfFinishActivity() {
        finish()
    }

    /***
     * Called when user takes action in settings
     */
    private fun notifyElnezoConsent(isConsentGranted: Boolean) {


        // Uses the SETTINGS flow and sends the location_permission_detail text whether consent is
        // granted or withdrawn.
        ElnezoSDK.userUpdatedConsentGranting(
            isConsentGranted,
            ElnezoSDK.RegulationConsentFlow.SETTINGS, getString(
                R.string
                    .location_permission_detail
            )
        )

    }
}
