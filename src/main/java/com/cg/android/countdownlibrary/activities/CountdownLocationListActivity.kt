/*
 * Screen that lists location-based countdowns and acts as a passive view for
 * CountdownLocationListPresenter. Lifecycle events, permission results, results from the display
 * screen and button clicks are all forwarded to the presenter. The presenter answers through the
 * public notifyView* methods, which toggle view visibility, feed data to the recycler adapter,
 * open CountdownLocationDisplayActivity for a result, or finish this screen. When the display
 * screen returns a newly added countdown id, the presenter can pass that id back to this screen's
 * caller through notifyViewToFinishWithNewlyAddedCountdownId.
 */
package com.cg.android.countdownlibrary.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cg.android.countdownlibrary.CommonConstants
import com.cg.android.countdownlibrary.R
import com.cg.android.countdownlibrary.adapters.CountdownLocationRecyclerAdapter
import com.cg.android.countdownlibrary.models.CountdownModel
import com.cg.android.countdownlibrary.models2.CountdownLocationListDataInterface
import com.cg.android.countdownlibrary.presenters.CountdownLocationListPresenter
import com.cg.android.countdownlibrary.utils.CommonViewUtils
import com.sevenlogics.familyorganizer.Managers.PermissionManager

class CountdownLocationListActivity: AppCompatActivity() {

	companion object {

		val COUNTDOWN_LOCATION_LIST_ACTIVITY_RESULT = 1

	}

	lateinit var countdownLocationListPresenter: CountdownLocationListPresenter

	//My Vars
	lateinit var countdownLocationRecyclerAdapter: CountdownLocationRecyclerAdapter
	lateinit var countdownLocationLayoutManager: LinearLayoutManager
	/**
	 * These public flags and the location string are mutable from outside; this class only gives
	 * them their starting values (not yet requested, first load, empty location).
	 */
	var permissionAlreadyRequested = false
	var firstTimeLoad = true
	var currentLocation = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_countdown_location_list)
		// The presenter receives this activity as its view and is created before the click
		// listeners that call it are attached, so every lambda below can rely on the lateinit
		// field being set.
		countdownLocationListPresenter = CountdownLocationListPresenter(this)
		initRecyclerView()
		initListeners()
	}

	override fun onResume() {
		super.onResume()
		// Runs on every resume, including the first one right after onCreate, so the presenter
		// gets a chance to refresh state after permission dialogs or returning from another
		// screen.
		countdownLocationListPresenter.notifyPresenterOfOnResume()
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Results for any other request code are left to the superclass and never reach the
		// presenter.
		if(requestCode == PermissionManager.REQUEST_CODE_FOR_FINE_PERMISSION) {
			// An empty grant array counts as a denial, and only the first entry is checked, so a
			// request for several permissions is judged by the first one alone.
			if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				countdownLocationListPresenter.notifyPresenterOfLocationPermissionGranted()
			} else {
				countdownLocationListPresenter.notifyPresenterOfLocationPermissionDenied()
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if(requestCode == CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_DISPLAY_ACTIVITY_RESULT) {
			if(resultCode == Activity.RESULT_OK) {
				// A missing Intent or a missing extra still produces a presenter call, with an
				// empty id; results other than RESULT_OK are ignored entirely.
				var newlyAddedLocationCountdownId = ""
				if(data != null) {
					newlyAddedLocationCountdownId = data.getStringExtra(CommonConstants.NEWLY_ADDED_LOCATION_COUNTDOWN_ID_KEY) ?: ""
				}
				countdownLocationListPresenter.notifyPresenterOfDisplayActivityResultOk(newlyAddedLocationCountdownId)
			}
		}
	}

	/*============================================================================================
	region Init Methods
	============================================================================================*/

	private fun initListeners() {
		val countdownCloseImageView = findViewById<ImageView>(R.id.countdownLocationCloseImageView)
		// The close icon is small, so the helper widens its tap area before the click listener is
		// attached below.
		CommonViewUtils.notifyViewToIncreaseTouchableAreaOfCloseImageView(this, countdownCloseImageView)
		
		findViewById<ImageView>(R.id.countdownLocationCloseImageView).setOnClickListener {
			countdownLocationListPresenter.notifyPresenterOfBackPressed()
		}
		
		findViewById<Button>(R.id.countdownLocationAllowLocationButton).setOnClickListener {
			countdownLocationListPresenter.notifyPresenterOfAllowLocationButtonOnClick()
		}
		
		findViewById<TextView>(R.id.countdownLocationRetryTextView).setOnClickListener {
			countdownLocationListPresenter.notifyPresenterOfRetryOnClick()
		}

	}

	private fun initRecyclerView() {
		countdownLocationRecyclerAdapter = CountdownLocationRecyclerAdapter(this)
		// Vertical and not reversed, so the first item in the data list appears at the top.
		countdownLocationLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
		val countdownLocationRecyclerView = findViewById<RecyclerView>(R.id.countdownLocationRecyclerView)
		countdownLocationRecyclerView.adapter = countdownLocationRecyclerAdapter
		countdownLocationRecyclerView.layoutManager = countdownLocationLayoutManager
	}

	/*============================================================================================
	endregion
	============================================================================================*/

	/*============================================================================================
	region Communication with Presenter Methods
	============================================================================================*/

	/*------------------------------------------------
	region Commands Methods
	------------------------------------------------*/

	fun notifyViewToFinishActivity() {
		finish()
	}

	/*------------------------------------------------
	endregion
	------------------------------------------------*/

	/*------------------------------------------------
	region Data Methods
	------------------------------------------------*/

	fun notifyViewOfCountdownLoacationDataList(countdownLocationDataList: List<CountdownLocationListDataInterface>) {
		// The whole list is replaced and fully rebound with no diffing. The adapter must already
		// exist, which holds only after initRecyclerView has run in onCreate.
		countdownLocationRecyclerAdapter.countdownLocationDataList = countdownLocationDataList
		countdownLocationRecyclerAdapter.notifyDataSetChanged()
	}

	fun notifyViewToStartCountdownLocationDisplayActivity(
		countdownModel: CountdownModel,
		fullSizeBackgroundImageUrl: String
	) {
		val intent = Intent(this, CountdownLocationDisplayActivity::class.java)
		intent.putExtra(CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_COUNTDOWN_MODEL_KEY, countdownModel)
		intent.putExtra(CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_FULL_SIZE_BACKGROUND_URL_KEY, fullSizeBackgroundImageUrl)
		// Started through the shared helper with the display screen's request code, so its result
		// comes back to onActivityResult above and is matched on that same code.
		CommonViewUtils.processStartActivity(this, intent, CountdownLocationDisplayActivity.COUNTDOWN_LOCATION_DISPLAY_ACTIVITY_RESULT)
	}

	fun notifyViewToGetCountdownLocationModel(adapterPosition: Int): CountdownLocationListDataInterface? {
		// Positions outside the current list give null rather than throwing. For example, with 3
		// items, position 3 or RecyclerView.NO_POSITION (-1) both return null, so the caller has
		// to handle a row that vanished or was never bound.
		return if(adapterPosition in countdownLocationRecyclerAdapter.countdownLocationDataList.indices) countdownLocationRecyclerAdapter.countdownLocationDataList[adapterPosition] else null
	}

	fun notifyViewToFinishWithNewlyAddedCountdownId(newlyAddedCountdownId: String) {
		val intent = Intent()
		intent.putExtra(CommonConstants.NEWLY_ADDED_LOCATION_COUNTDOWN_ID_KEY, newlyAddedCountdownId)
		// The result is set before finish so the calling activity receives RESULT_OK together with
		// the id extra in its own onActivityResult.
		setResult(Activity.RESULT_OK, intent)
		finish()
	}

	/*------------------------------------------------
	endregion
	------------------------------------------------*/
	
	/*------------------------------------------------
	region Display Methods
	------------------------------------------------*/

	fun notifyViewToDisplayGpsErrorMessage() {
		val countdownLocationGpsErrorTextView = findViewById<TextView>(R.id.countdownLocationGpsErrorTextView)
		// Each view is looked up again on every call instead of being cached; that is cheap here
		// because these methods only change visibility.
		countdownLocationGpsErrorTextView.visibility = View.VISIBLE
	}

	fun notifyViewToHideGpsErrorMessage() {
		val countdownLocationGpsErrorTextView = findViewById<TextView>(R.id.countdownLocationGpsErrorTextView)
		// GONE rather than INVISIBLE, so the hidden message also gives up its layout space.
		countdownLocationGpsErrorTextView.visibility = View.GONE
	}

	fun notifyViewToDisplayCountdownLocationRecyclerView() {
		val countdownLocationRecyclerView = findViewById<RecyclerView>(R.id.countdownLocationRecyclerView)
		countdownLocationRecyclerView.visibility = View.VISIBLE
	}

	fun notifyViewToHideCountdownLocationRecyclerView() {
		val countdownLocationRecyclerView = findViewById<RecyclerView>(R.id.countdownLocationRecyclerView)
		// Hiding the list leaves the adapter and its data untouched, so showing it again restores
		// the same rows without a reload.
		countdownLocationRecyclerView.visibility = View.GONE
	}

	fun notifyViewToGetIsActivityFinishing(): Boolean {
		// Lets the presenter skip UI updates or stop callbacks once finish has been requested, for
		// example after the close button or the newly added id result.
		return this.isFinishing
	}

	fun notifyViewToDisplayCountdownLocationAccessImageView() {
		val countdownLocationAccessRequestImageView = findViewById<ImageView>(R.id.countdownLocationAccessRequestImageView)
		countdownLocationAccessRequestImageView.visibility = View.VISIBLE
	}

	fun notifyViewToDisplayAllowLocationButton() {
		val countdownLocationAllowLocationButton = findViewById<Button>(R.id.countdownLocationAllowLocationButton)
		countdownLocationAllowLocationButton.visibility = View.VISIBLE
	}

	fun notifyViewToHideCountdownLocationAccessImageView() {
		val countdownLocationAccessRequestImageView = findViewById<ImageView>(R.id.countdownLocationAccessRequestImageView)
		// The access image and the allow button have separate show and hide calls, so the
		// presenter decides whether they appear together.
		countdownLocationAccessRequestImageView.visibility = View.GONE
	}
	
	fun notifyViewToHideAllowLocationButton() {
		val countdownLocationAllowLocationButton = findViewById<Button>(R.id.countdownLocationAllowLocationButton)
		countdownLocationAllowLocationButton.visibility = View.GONE
	}
	
	fun notifyViewToEnableLoadingDim() {
		// The dimming overlay is handled by the shared helper, which receives this activity to
		// reach the screen's views; notifyViewToDisableLoadingDim below undoes it.
		CommonViewUtils.notifyViewToEnableCountdownLocationLoadingDim(this)
	}
	
	fun notifyViewToDisableLoadingDim() {
		CommonViewUtils.notifyViewToDisableCountdownLocationLoadingDim(this)
	}
	
	
	/*------------------------------------------------
	endregion
	------------------------------------------------*/

	/*============================================================================================
	endregion
	============================================================================================*/

}
