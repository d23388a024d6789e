/*
 * Shows a mixed list of address headers and countdown location rows in a RecyclerView for
 * CountdownLocationListActivity. The runtime type of each item picks a view type in
 * getItemViewType. onCreateViewHolder inflates the matching layout, and onBindViewHolder routes
 * the holder to a bind method that fills its views. Row thumbnails load through Glide as
 * circle-cropped images, and tapping a row hands its adapter position to the activity's presenter.
 * Every callback reads the list directly, so the list must match what the RecyclerView was last
 * told.
 */
package com.cg.android.countdownlibrary.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.cg.android.countdownlibrary.R
import com.cg.android.countdownlibrary.inflate
import com.cg.android.countdownlibrary.activities.CountdownLocationListActivity
import com.cg.android.countdownlibrary.glide.GlideApp
import com.cg.android.countdownlibrary.models2.CountdownLocationAddressModel
import com.cg.android.countdownlibrary.models2.CountdownLocationListDataInterface
import com.cg.android.countdownlibrary.models2.CountdownLocationModel
import com.cg.android.countdownlibrary.utils.CommonViewUtils

class CountdownLocationRecyclerAdapter(private val countdownLocationListActivity: CountdownLocationListActivity) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every adapter callback reads this list. Assigning a new list does not notify the
     * RecyclerView, so a notify call must follow, or positions can point past the end of the list.
     */
    var countdownLocationDataList: List<CountdownLocationListDataInterface> = ArrayList()
    var imageViewSize: IntArray = intArrayOf(-1, -1)

    companion object {
        // getItemViewType and onCreateViewHolder must agree on these values, or a holder is
        // created for the wrong layout.
        val VIEW_TYPE_COUNTDOWN_LOCATION_ADDRESS: Int = 0
        val VIEW_TYPE_COUNTDOWN_LOCATION_MODEL: Int = 1
    }

    /**
     * An unknown view type falls back to the countdown row layout, which matches the default in
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when(viewType) {
            VIEW_TYPE_COUNTDOWN_LOCATION_ADDRESS -> {
                val view = parent.inflate(R.layout.recycler_view_countdown_location_list_address, false)
                return CountdownLocationAddressViewHolder(view)
            }
            VIEW_TYPE_COUNTDOWN_LOCATION_MODEL -> {
                val view = parent.inflate(R.layout.recycler_view_countdown_location_list_items, false)
                return CountdownLocationViewHolder(view)
            }
            else -> {
                val view = parent.inflate(R.layout.recycler_view_countdown_location_list_items, false)
                return CountdownLocationViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return countdownLocationDataList.size
    }

    /**
     * Only address models get type 0. Every other item gets type 1 and the row layout, including
     * any other implementation of the interface.
     */
    override fun getItemViewType(position: Int): Int {
        return if (countdownLocationDataList[position] is CountdownLocationAddressModel) {
            VIEW_TYPE_COUNTDOWN_LOCATION_ADDRESS
        } else if (countdownLocationDataList[position] is CountdownLocationModel) {
            VIEW_TYPE_COUNTDOWN_LOCATION_MODEL
        } else {
            VIEW_TYPE_COUNTDOWN_LOCATION_MODEL
        }
    }

    /**
     * The holder's view type came from getItemViewType for this item, so the holder class normally
     * matches the item's class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_COUNTDOWN_LOCATION_ADDRESS -> {
                bindCountdownLocationAddressViewHolder(holder, position)
            }
            VIEW_TYPE_COUNTDOWN_LOCATION_MODEL -> {
                bindCountdownLocationViewHolder(holder, position)
            }
        }
    }

    private fun bindCountdownLocationViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val clldi: CountdownLocationListDataInterface = countdownLocationDataList[position]
        // Both checks must pass. If the holder and item types disagree, nothing is set, and a
        // recycled holder keeps whatever it showed before.
        if (holder is CountdownLocationViewHolder && clldi is CountdownLocationModel) {
            loadImageUrl(clldi.thumbnailBackgroundImageUrl, holder.countdownLocationImageView)
            // A missing countdown gives an empty title rather than leaving the text from the
            // previous binding.
            holder.countdownLocationTitleTextView.text = clldi.locationMainModel.locationCountdown?.countdownName ?: ""
            holder.countdownLocationRemainingTimeTextView.text = clldi.daysLeftAndDateString
            holder.countdownLocationFollowersTextView.text = clldi.followersAndLocationString
        }
    }

    private fun bindCountdownLocationAddressViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val clldi: CountdownLocationListDataInterface = countdownLocationDataList[position]
        if (holder is CountdownLocationAddressViewHolder && clldi is CountdownLocationAddressModel) {
            holder.countdownLocationAddressTextView.text = clldi.address
        }
    }

    /**
     * Using the application context ties the Glide request to the app rather than to the activity.
     * Circle cropping comes from the shared request options in CommonViewUtils.
     */
    fun loadImageUrl(url: String, imageView: ImageView) {
        GlideApp.with(countdownLocationListActivity.applicationContext)
                .load(url)
                .apply(CommonViewUtils.circleCropRequestOptions)
                .into(imageView)
    }

    inner class CountdownLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val countdownLocationConstraintLayout: ConstraintLayout = itemView.findViewById(R.id.countdownLocationConstraintLayout)
        val countdownLocationImageView: ImageView = itemView.findViewById(R.id.countdownLocationImageView)
        val countdownLocationTitleTextView: TextView = itemView.findViewById(R.id.countdownLocationTitleTextView)
        val countdownLocationRemainingTimeTextView: TextView = itemView.findViewById(R.id.countdownLocationRemainingTimeTextView)
        val countdownLocationFollowersTextView: TextView = itemView.findViewById(R.id.countdownLocationFollowersTextView)

        init {
            countdownLocationConstraintLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // adapterPosition is read at click time, so it reflects the row's current
                    // place after inserts or removals. It can be RecyclerView.NO_POSITION while
                    // the row is being removed.
                    countdownLocationListActivity.countdownLocationListPresenter.notifyPresenterOfCountdownLocationOnClick(adapterPosition)
                }
            })
        }
    }

    inner class CountdownLocationAddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val countdownLocationAddressTextView: TextView = itemView.findViewById<TextView>(R.id.countdownLocationAddressTextView)
    }
}
