/*
 * Drives the hotspot map screen. On start it shows the map, selects navigation item 2 and asks the
 * FreeLuna API who the user is; the reply sets the speed display, saves the account data and
 * checks the stored profile id against JalveZo. Loading the map fetches nearby hotspots and turns
 * them into clustered markers. Doubling the speed needs permissions first: if they are missing,
 * the presenter registers itself as a permission receiver and sends the request after either
 * answer. Every network call subscribes on the io scheduler and observes on the main thread, so
 * view updates run on the UI thread.
 */
package com.jalvezo.freeluna.main.hotspots

import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.jalvezo.freeluna.FreeLuna
import com.jalvezo.freeluna.R
import com.jalvezo.freeluna.api.FreeLunaAPI
import com.jalvezo.freeluna.api.JalveZoAPI
import com.jalvezo.freeluna.api.entities.FreeLunaDoubleSpeedRequest
import com.jalvezo.freeluna.api.entities.FreeLunaHotspotData
import com.jalvezo.freeluna.api.entities.JalveZoResponse
import com.jalvezo.freeluna.main.MainContract
import com.jalvezo.freeluna.utils.UserDataManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import it.near.sdk.JalveZoManager
import it.near.sdk.operation.JalveZoUserProfile

class HotspotsPresenterImpl(
    private var hotspotView: HotspotsContract.HotspotsView?,
    var mainPresenter: MainContract.ContainerPresenter,
    private var freeLunaAPI: FreeLunaAPI,
    private var jalveZoAPI: JalveZoAPI?,
    private var userDataManager: UserDataManager
) : MainContract.PermissionReceiver, HotspotsContract.HotspotsPresenter {

    private val TAG = "HotspotsPresenter"

    /**
     * whoAmI hides the connection info until its reply arrives, then shows it again on success or
     * failure.
     */
    override fun start() {
        super.start()
        hotspotView?.showMap()
        hotspotView?.hideConnInfo()
        mainPresenter.onNavigationItemClicked(2)
        whoAmI()
    }

    override fun stop() {
        mainPresenter.removePermissionsReceiver(this)
    }

    /**
     * Granting and denying both send the request. Removing the receiver afterwards stops a later
     * permission result from sending it again.
     */
    override fun onPermissionsGranted() {
        doubleTheSpeed()
        mainPresenter.removePermissionsReceiver(this)
    }

    override fun onPermissionsDenied() {
        doubleTheSpeed()
        mainPresenter.removePermissionsReceiver(this)
    }

    override fun onMapLoaded(lat: Double, lng: Double) {
        getMarkers(lat, lng)
    }

    /**
     * Returns the new panel state. For example, true moves the panel down and returns false.
     */
    override fun onSmileClicked(panelIsUp: Boolean): Boolean {
        if (panelIsUp) {
            hotspotView?.connectionInfoDown()
        } else {
            hotspotView?.connectionInfoUp()
        }
        return !panelIsUp
    }

    /**
     * If permissions are missing, the request is delayed until onPermissionsGranted or
     * onPermissionsDenied calls back.
     */
    override fun onDoubleSpeedClicked() {
        if (!mainPresenter.checkPermissions()) {
            mainPresenter.addPermissionsReceiver(this)
            mainPresenter.askPermissions()
        } else {
            doubleTheSpeed()
        }
    }

    private fun doubleTheSpeed() {
        hotspotView?.showProgress()
        // The application context supplies the partner hash string. Without a FreeLuna instance,
        // this throws before any request is sent.
        val context = FreeLuna.getInstance()?.applicationContext
            ?: throw TypeCastException("null cannot be cast to non-null type android.content.Context")

        freeLunaAPI.doubleSpeed(FreeLunaDoubleSpeedRequest(context.resources.getString(R.string.freeluna_partner_hash)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    hotspotView?.hideProgress()
                    hotspotView?.showMaxSpeed()
                },
                {
                    // After a failure, whoAmI asks the server for the real connection state so the
                    // speed display is correct again.
                    it.printStackTrace()
                    hotspotView?.showServerError()
                    whoAmI()
                }
            )
    }

    private fun whoAmI() {
        val context = FreeLuna.getInstance()?.applicationContext
            ?: throw TypeCastException("null cannot be cast to non-null type android.content.Context")

        hotspotView?.hideConnInfo()
        freeLunaAPI.whoAmI()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    hotspotView?.hideProgress()
                    hotspotView?.showConnInfo()
                    // The double_speed flag picks the slow-speed or max-speed view.
                    val doubleSpeed = it.entry.connection.double_speed
                    if (!doubleSpeed) {
                        hotspotView?.showSlowSpeed()
                    } else {
                        hotspotView?.showMaxSpeed()
                    }
                    val account = it.entry.account
                    userDataManager.setUserLang()
                    userDataManager.saveUserData(
                        account._id,
                        account.profile.name,
                        account.profile.gender,
                        account.profile.birth_date,
                        account.profile.country_name,
                        account.profile.regione_name,
                        account.profile.picture
                    )
                    // The account _id is used as the JalveZo username when reconciling the profile
                    // id.
                    reconcileProfile(account._id)
                },
                {
                    // Any error here is treated as having no FreeLuna WiFi connection.
                    hotspotView?.hideProgress()
                    hotspotView?.showConnInfo()
                    hotspotView?.showNotConnected()
                    Log.e(TAG, "Not connected to a FreeLuna WiFi")
                }
            )
    }

    private fun reconcileProfile(username: String) {
        // Gets this installation's current profile id. On error it passes null, which makes the
        // listener always store the id returned by the server.
        JalveZoManager.getInstance().getProfileId(object : JalveZoUserProfile.ProfileFetchListener {
            override fun onProfileId(profileId: String?) {
                setProfileIdFromFreeLunaPlugin(username, profileId)
            }

            override fun onError(error: String?) {
                // something went wrong, will use the profile_id returned by FL
                setProfileIdFromFreeLunaPlugin(username, null)
            }
        })
    }

    /**
     * SetProfileIdListener compares the fetched user's profile_id with profileId. Errors are only
     * logged.
     */
    private fun setProfileIdFromFreeLunaPlugin(username: String, profileId: String?) {
        // With no JalveZo API, the profile id is left unchanged.
        jalveZoAPI?.getUser(username)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribeOn(Schedulers.io())
            ?.subscribe(object : SetProfileIdListener<JalveZoResponse>(username, profileId) {},
                { Log.e(TAG, "Could not get profile: $it") })
    }

    private fun getMarkers(lat: Double, lng: Double) {
        val context = FreeLuna.getInstance()?.applicationContext
            ?: throw TypeCastException("null cannot be cast to non-null type android.content.Context")

        // Fetches the hotspots around the map's loaded position.
        freeLunaAPI.getHotspots(lat, lng)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    // Hotspots without coordinates are dropped, because toCoords reads coords[0] as
                    // latitude and coords[1] as longitude.
                    hotspotView?.showMarkers(it.data.filter { it.location?.coords != null }.map { it.toCoords() })
                },
                {
                    // Failures are only logged, and the view is not notified.
                    Log.e(TAG, "Error downloading markers")
                }
            )
    }

    /**
     * For example, coords [45.1, 9.2] becomes lat 45.1 and lng 9.2. The description is used as the
     * marker title.
     */
    private fun FreeLunaHotspotData.toCoords(): Coords = Coords(
        location.coords[0],
        location.coords[1],
        description,
        location.address,
        commercial.category,
        net.ssid
    )

    /**
     * Map cluster item holding a marker's position, title and snippet, all fixed when it is built.
     */
    class Coords(
        lat: Double,
        lng: Double,
        markerTitle: String?,
        address: String?,
        category: String?,
        ssid: String?
    ) : ClusterItem {

        private val position: LatLng = LatLng(lat, lng)
        // A null description gives an empty title.
        private val title: String = markerTitle ?: ""
        private val snippet: String

        init {
            val context = FreeLuna.getInstance()
            // The snippet is the R.string.snippet format filled with address, category and ssid in
            // that order. With no FreeLuna instance the format is empty, so the snippet is "".
            val format = context?.resources?.getString(R.string.snippet)
            snippet = String.format(format ?: "", address, category, ssid) ?: ""
        }

        override fun getPosition(): LatLng {
            return position
        }

        override fun getTitle(): String = title
        override fun getSnippet(): String {
            return snippet
        }
    }

}
