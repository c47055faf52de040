/*
 * Hosts the coupon list screen and acts as the view for a coupons presenter. onCreateView builds
 * the adapter, a ConnectionManager, the JalveZoAPI client and the presenter. onViewCreated wires
 * the swipe-to-refresh action and the RecyclerView. Every onResume starts the presenter, which
 * then drives the screen through the show and hide callbacks. showCouponsList passes new data to
 * the adapter, resets the coupon badge counter and sends a broadcast about it. A tap on a coupon
 * row opens the detail activity.
 */
package com.jalvezo.freeluna.main.coupons

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvezo.freeluna.R
import com.jalvezo.freeluna.api.JalveZoAPI
import com.jalvezo.freeluna.data.Coupon
import com.jalvezo.freeluna.data.CouponsDataSource
import com.jalvezo.freeluna.main.MainActivity
import com.jalvezo.freeluna.main.MainContract
import com.jalvezo.freeluna.main.coupons.detail.CouponDetailActivity
import com.jalvezo.freeluna.utils.ConnectionManager
import com.jalvezo.freeluna.utils.CouponCounter
import com.jalvezo.freeluna.utils.RecyclerViewDivider
import com.jalvezo.freeluna.utils.UserDataManager

class CouponsFragment
    : Fragment(),
        CouponsAdapter.Item.CouponListener,
        CouponsContract.CouponsView {
    private val TAG = "CouponsFragment"

    // Both this and the presenter are null until onCreateView runs, which is why later calls use
    // ?. on them.
    private var couponsAdapter: CouponsAdapter? = null
    private var couponsPresenter: CouponsContract.CouponsPresenter? = null

    private var connectionManager: ConnectionManager? = null

    private var jalveZoAPI: JalveZoAPI? = null

    var layoutManager: LinearLayoutManager? = null

    // support-fragment 28 has no requireView()
    private fun requireView(): View = view!!

    // The helper requireView, and every method that uses it, throws until this method has returned
    // a view.
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.frag_coupons, container, false) as View

        // Throws if the fragment is not attached to an activity.
        connectionManager = ConnectionManager(activity!!)

        couponsAdapter = CouponsAdapter(requireContext(), this)

        // A failure is only logged, and the presenter then receives a null jalveZoAPI.
        try {
            jalveZoAPI = JalveZoAPI.create(getString(R.string.jalvezo_endpoint), getString(R.string.jalvezo_x_freeluna_token))
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }

        // The host must be a MainActivity; any other host makes this cast throw. connectionManager
        // was set just above, so the cast on it succeeds.
        couponsPresenter = CouponsPresenterImpl(this,
                (activity as MainActivity).mainPresenter as MainContract.ContainerPresenter,
                connectionManager as ConnectionManager, CouponsDataSource(), jalveZoAPI, UserDataManager(context))

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {

                // When offline, the presenter is not asked to reload. The spinner is stopped here
                // and the empty-list texts are shown instead.
                if (couponsPresenter?.isConnected() as Boolean) {
                    couponsPresenter?.reloadCoupons()
                } else {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                    showEmptyList()
                    couponsAdapter?.notifyDataSetChanged()
                }
            }
        })

        layoutManager = LinearLayoutManager(context)
        // The same RecyclerView is looked up again for each of the next three settings. The
        // adapter is attached last.
        requireView().findViewById<RecyclerView>(R.id.coupons_list).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.coupons_list).addItemDecoration(RecyclerViewDivider(activity!!))
        requireView().findViewById<RecyclerView>(R.id.coupons_list).adapter = couponsAdapter
    }

    override fun showLoadingCoupons() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = true
    }

    override fun hideLoadingCoupons() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
    }

    override fun showEmptyList() {
        requireView().findViewById<RecyclerView>(R.id.coupons_list)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_coupons_text1)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.no_coupons_text2)?.visibility = View.VISIBLE
    }

    // With a null list, the adapter keeps its previous data and the badge is left alone. The list
    // is still made visible and the empty texts are still hidden.
    override fun showCouponsList(couponList: List<Coupon>?) {
        requireView().findViewById<RecyclerView>(R.id.coupons_list)?.visibility = View.VISIBLE

        if (couponList != null) {
            couponsAdapter?.addData(couponList)
            //reset badge through broadcast
            CouponCounter.reset()
            // The broadcast has only an action and no extras. Receivers learn that the badge
            // changed, not its new value.
            val intent = Intent()
            intent.action = UPDATE_BADGE_ACTION
            activity?.sendBroadcast(intent)
        }

        requireView().findViewById<TextView>(R.id.no_coupons_text1)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_coupons_text2)?.visibility = View.GONE
    }

    override fun onCouponClicked(coupon: Coupon) {
        startActivity(CouponDetailActivity.createIntent(activity!!, coupon))
    }

    override fun onResume() {
        super.onResume()

        // Adjust layout on Android Lollipop
        val apiVersion = Build.VERSION.SDK_INT
        // On Lollipop and later, the spacer in the activity's layout is made as tall as the system
        // status bar and the status bar is coloured sea_blue. Older versions skip both steps.
        if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {

            val spacer = activity!!.findViewById<LinearLayout>(R.id.coupon_spacer)
            spacer.layoutParams.height = getStatusBarHeight()

            val window = activity!!.window
            window.statusBarColor = ContextCompat.getColor(activity!!, R.color.sea_blue)
        }

        // Runs on every resume, after the layout adjustments above.
        couponsPresenter?.start()
    }

    // Looks up the platform dimension by name. Identifier 0 means it was not found, and the method
    // then returns 0, which collapses the spacer.
    private fun getStatusBarHeight(): Int {
        var statusBarHeight = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        return statusBarHeight
    }

    companion object {
        val UPDATE_BADGE_ACTION = "com.jalvezo.freeluna.UPDATE_BADGE_ACTION"

        /**
         * Stores index in the arguments bundle under the key "index".
         */
        fun newInstance(index: Int): CouponsFragment {
            val frag = CouponsFragment()

            val bundle = Bundle()
            bundle.putInt("index", index)
            frag.arguments = bundle

            return frag
        }
    }
}
