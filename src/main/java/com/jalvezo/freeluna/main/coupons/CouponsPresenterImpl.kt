/*
 * Loads the signed-in user's coupons for the coupons screen and hands them to the view sorted by
 * claim date. reloadCoupons checks the network and login state, and reconcileProfile asks
 * JalveZoManager for the local profile id. setProfileIdFromFreeLunaPlugin then fetches the user
 * from jalveZoAPI and adopts its profile id, and only after that does fetchCoupons ask
 * couponsDataSource for the list. The data source reports back through onCouponsDownloaded or
 * onCouponDownloadError, which hide the loading state and show either the list or the empty state.
 * Every view call goes through the nullable couponsView, so it does nothing when no view is set.
 */
package com.jalvezo.freeluna.main.coupons

import android.util.Log

import com.jalvezo.freeluna.api.JalveZoAPI
import com.jalvezo.freeluna.api.entities.JalveZoResponse
import com.jalvezo.freeluna.data.Coupon
import com.jalvezo.freeluna.data.CouponsDataSource
import com.jalvezo.freeluna.main.MainContract
import com.jalvezo.freeluna.jalvezo.JalveZoPluginUserProfile
import com.jalvezo.freeluna.utils.ConnectionManager
import com.jalvezo.freeluna.utils.UserDataManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.near.sdk.JalveZoManager
import it.near.sdk.operation.JalveZoUserProfile

import java.util.Collections

class CouponsPresenterImpl(private var couponsView: CouponsContract.CouponsView?,
                           private var mainPresenter: MainContract.ContainerPresenter,
                           private var connectionManager: ConnectionManager,
                           private var couponsDataSource: CouponsDataSource,
                           private var jalveZoAPI: JalveZoAPI?,
                           private var userDataManager: UserDataManager) : CouponsContract.CouponsPresenter {

    private val TAG = "CouponsPresenterImpl"

    override fun stop() {
    }

    override fun start() {
        super.start()
        // Coupons are reloaded before the navigation item is selected on the container presenter.
        reloadCoupons()
        mainPresenter.onNavigationItemClicked(2)
    }

    override fun reloadCoupons() {
        // When offline or logged out, only the loading indicator is hidden, and any list already
        // shown is left as it is.
        if (isConnected() && userDataManager.isUserLoggedIn()) {
            couponsView?.showLoadingCoupons()
            userDataManager.getUsername()?.let { username ->
                reconcileProfile(username)
            }
        } else {
            couponsView?.hideLoadingCoupons()
        }
    }

    override fun isConnected(): Boolean {
        return connectionManager.checkNetwork()
    }

    override fun fetchCoupons() {
        // The error lambda ignores its argument and goes to onCouponDownloadError, while success
        // goes straight to onCouponsDownloaded.
        couponsDataSource.loadCoupons({ onCouponDownloadError() }, this::onCouponsDownloaded)
    }

    override fun onCouponDownloadError() {
        couponsView?.hideLoadingCoupons()
        couponsView?.showEmptyList()
    }

    override fun onCouponsDownloaded(couponList: List<Coupon>?) {
        couponsView?.hideLoadingCoupons()
        // A null list hides the loading indicator but otherwise leaves the view unchanged, unlike
        // an empty list, which shows the empty state.
        couponList?.let { list ->
            if (list.isNotEmpty()) {
                // most recently claimed first
                Collections.sort(list) { coupon1, coupon2 ->
                    val date1 = coupon1.claimedAtDate
                    val date2 = coupon2.claimedAtDate
                    // Coupons with claim dates are ordered newest first; one without a claim date
                    // goes after them.
                    if (date1 != null && date2 != null) {
                        date2.compareTo(date1)
                    } else {
                        // compareValues ranks null below any date, and the arguments are reversed
                        // here. So when date1 is null and date2 is set, the result is positive and
                        // coupon1 goes later. Two null dates compare equal and keep their order,
                        // because Collections.sort is stable and sorts the given list in place.
                        compareValues(date2, date1)
                    }
                }
                couponsView?.showCouponsList(list)
            } else {
                couponsView?.showEmptyList()
            }
        }
    }

    private fun reconcileProfile(username: String) {
        // Both outcomes continue to the same step, and an error simply passes a null local id.
        JalveZoManager.getInstance().getProfileId(object : JalveZoUserProfile.ProfileFetchListener {
            override fun onError(error: String?) {
                setProfileIdFromFreeLunaPlugin(username, null)
            }

            override fun onProfileId(profileId: String?) {
                setProfileIdFromFreeLunaPlugin(username, profileId)
            }
        })
    }


    private fun setProfileIdFromFreeLunaPlugin(username: String, profileId: String?) {

        jalveZoAPI?.let { api ->

            api.getUser(username)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ response: JalveZoResponse ->
                        val profileIdFromRemotePlugin = response.data.attributes.profile_id

                        // The remote profile id always ends up in JalveZoPluginUserProfile. It is
                        // written when the local id is null or different, and skipped only when
                        // the two already match.
                        profileId?.let {
                            if (it != profileIdFromRemotePlugin) {
                                JalveZoPluginUserProfile.setProfileId(profileIdFromRemotePlugin)
                            }
                        } ?: run {
                            JalveZoPluginUserProfile.setProfileId(profileIdFromRemotePlugin)
                        }

                        // Coupons are fetched only after getUser succeeds, so they are requested
                        // under the reconciled profile id. On error the empty state is shown.
                        fetchCoupons()
                    }, { throwable ->
                        Log.e(TAG, "Could not get profile: $throwable")
                        onCouponDownloadError()
                    })
        }
    }

}
