/*
 * Shows the privacy-consent screen and reacts to the answer to the fine-location permission
 * request. onCreate reads the launchNearbyAfter extra, inflates the layout and creates the
 * presenter. It then wires the confirm button and turns annotated passages of the permission text
 * into coloured links. A granted result stores the switch as on, tells the presenter, reports
 * consent to ElnezoSDK and may open the nearby list, while a denial only tells the presenter.
 */
package com.cg.android.countdownlibrary.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.R
import com.cg.android.countdownlibrary.data_source.LocalDataSource
import com.cg.android.countdownlibrary.presenters.PrivacyPresenter
import com.cg.android.countdownlibrary.utils.CommonViewUtils
import com.elnezo.cuebiqsdk.ElnezoSDK
import com.sevenlogics.familyorganizer.Managers.PermissionManager

/**
 * Takes an optional boolean extra under the key launchNearbyAfter; with no extras both flags stay
 * false.
 */
class PrivacyActivity : AppCompatActivity() {

    lateinit var privacyPresenter: PrivacyPresenter
    /**
     * Only ever set to true, in the granted branch of onRequestPermissionsResult; nothing in this
     * class resets it.
     */
    var isLocalConsentGranted = false

    //Yes for Location Nearby CountdownLocationList
    var launchNearbyAfter = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older devices keep the default
        // bar. The dark icons it gives are what keep a white bar readable.
        if (Build.VERSION.SDK_INT >= 23) {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            this.window.statusBarColor = Color.WHITE
        }

        // receive the values if they are passed to us on launch of Activity
        val bundle = intent.extras
        if (bundle != null) {
            // getBoolean yields false when the key is missing.
            launchNearbyAfter = bundle.getBoolean("launchNearbyAfter")
        }

        // Must come before initListeners and setupClickableSpanLinks, which both look up views in
        // this layout.
        setContentView(R.layout.activity_privacy)

        privacyPresenter = PrivacyPresenter(this)

        initListeners()

        setupClickableSpanLinks()
    }

    private fun setupClickableSpanLinks() {
        // Each of the four spans opens a fixed URL with ACTION_VIEW. updateDrawState skips the
        // super call, so neither an underline nor the default link colour is applied; the colour
        // comes from the ForegroundColorSpan set on the same range.
        val privacyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val cIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-maker.example/privacy/"))
                startActivity(cIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        val cuePrivacyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val cIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.elnezo.com/privacypolicy/"))
                startActivity(cIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        val trustedPartnersClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val cIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.elnezo.com/trusted-partners/"))
                startActivity(cIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        val ourTrustedPartnersClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val cIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-maker.example/partners/"))
                startActivity(cIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        // Only the COUNTDOWN app type gets the location text; every other type gets the
        // non-location text.
        val locationPermissionDetail = if (CommonConstants.appType != CommonConstants.AppType.COUNTDOWN) {
            this.getText(R.string.non_location_permission_detail)
        } else {
            this.getText(R.string.location_permission_detail)
        }


        // setup spannable strings
        val origText = (locationPermissionDetail as SpannedString)
        // Collects every annotation span. Below, each link is matched on the annotation's value
        // only, whatever its key.
        val spans = origText.getSpans(0, origText.length,
            Annotation::class.java
        )
        // A mutable copy of the same characters, so start and end offsets read from origText are
        // valid for it.
        val spannedString = SpannableString(origText)

        // Only the first annotation with this value becomes a link, and the step is skipped if
        // there is none. For example, a text with no privacy_policy_link annotation shows that
        // passage uncoloured and untappable.
        val privacyPolicyLinkSpan = spans.firstOrNull { it.value == "privacy_policy_link" }
        if (privacyPolicyLinkSpan != null) {
            // The colour span and the click span cover the same range; the colour uses flag 0
            // while the click uses SPAN_EXCLUSIVE_EXCLUSIVE.
            spannedString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPremiumButton)),
                origText.getSpanStart(privacyPolicyLinkSpan),
                origText.getSpanEnd(privacyPolicyLinkSpan),
                0
            )
            spannedString.setSpan(
                privacyClick,
                origText.getSpanStart(privacyPolicyLinkSpan),
                origText.getSpanEnd(privacyPolicyLinkSpan),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Same pattern as above, wiring the elnezo_policy_link passage to cuePrivacyClick.
        val elnezoPolicyLinkSpan = spans.firstOrNull { it.value == "elnezo_policy_link" }
        if (elnezoPolicyLinkSpan != null) {
            spannedString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPremiumButton)),
                origText.getSpanStart(elnezoPolicyLinkSpan),
                origText.getSpanEnd(elnezoPolicyLinkSpan),
                0
            )
            spannedString.setSpan(
                cuePrivacyClick,
                origText.getSpanStart(elnezoPolicyLinkSpan),
                origText.getSpanEnd(elnezoPolicyLinkSpan),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Wires partners_link to trustedPartnersClick.
        val partnersLinkSpan = spans.firstOrNull { it.value == "partners_link" }
        if (partnersLinkSpan != null) {
            spannedString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPremiumButton)),
                origText.getSpanStart(partnersLinkSpan),
                origText.getSpanEnd(partnersLinkSpan),
                0
            )
            spannedString.setSpan(
                trustedPartnersClick,
                origText.getSpanStart(partnersLinkSpan),
                origText.getSpanEnd(partnersLinkSpan),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Wires our_partners_link to ourTrustedPartnersClick.
        val ourPartnersLinkSpan = spans.firstOrNull { it.value == "our_partners_link" }
        if (ourPartnersLinkSpan != null) {
            spannedString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPremiumButton)),
                origText.getSpanStart(ourPartnersLinkSpan),
                origText.getSpanEnd(ourPartnersLinkSpan),
                0
            )
            spannedString.setSpan(
                ourTrustedPartnersClick,
                origText.getSpanStart(ourPartnersLinkSpan),
                origText.getSpanEnd(ourPartnersLinkSpan),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        findViewById<TextView>(R.id.locationPermissionDetailTextView).text = spannedString
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        findViewById<TextView>(R.id.locationPermissionDetailTextView).movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun initListeners() {
        findViewById<Button>(R.id.privacyConfirmButton).setOnClickListener {
            // The presenter handles the confirm tap entirely.
            privacyPresenter.notifyPresenterOfPrivacyConfirmClick()
        }
    }

    /**
     * Handle Location Permission call result
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for any other request code are ignored.
        if (requestCode == PermissionManager.REQUEST_CODE_FOR_FINE_PERMISSION) {

            // An empty grantResults, as from a cancelled request, counts as a denial, and only the
            // first entry is checked. For example, [PERMISSION_GRANTED] takes this branch, while
            // [] goes to the else.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Stores the switch as on, the same value LocationPrivacyActivity reads for its
                // switch.
                LocalDataSource.getInstance(this)
                    .setElnezoLocationPrivacySwitch(true)
                privacyPresenter.notifyPresenterOfLocationPermissionGranted()
                // Must be set before notifyElnezoConsent, which reports nothing while this flag is
                // false.
                isLocalConsentGranted = true
                notifyElnezoConsent()
                //Launch the CountdownListLocationActivity if `launchNearbyAfter` is true
                if (this.launchNearbyAfter) {
                    // Started through CommonViewUtils with
                    // COUNTDOWN_LOCATION_LIST_ACTIVITY_RESULT; this method does not finish the
                    // current screen.
                    val countdownLocationListActivityIntent = Intent(this, CountdownLocationListActivity::class.java)
                    CommonViewUtils
                        .processStartActivity(this,
                            countdownLocationListActivityIntent,
                            CountdownLocationListActivity.COUNTDOWN_LOCATION_LIST_ACTIVITY_RESULT)
                }
            } else {
                // A denial neither changes the stored switch nor reports anything to ElnezoSDK
                // from this class.
                privacyPresenter.notifyPresenterOfLocationPermissionDenied()
            }
        }
    }

    /**
     * Finishes PrivacyActivity.
     */
    fun notifyViewToFinishActivity() {
        finish()
    }


    /*
    Reports granted consent to Elnezo
     */
    private fun notifyElnezoConsent() {
        // Uses the CONSENT_NOTICE flow, unlike the SETTINGS flow on the location privacy screen.
        // It always sends the location_permission_detail text, even when the non-location text was
        // the one shown.
        if (isLocalConsentGranted) {
            ElnezoSDK.userUpdatedConsentGranting(
                isLocalConsentGranted, ElnezoSDK.RegulationConsentFlow.CONSENT_NOTICE,
                getString(R.string.location_permission_detail)
            )
        }
    }
}
