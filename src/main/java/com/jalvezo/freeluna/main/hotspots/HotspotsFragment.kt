/*
 * Shows hotspots on a Google map with clustered markers, plus a connection panel that can be
 * dragged or animated up and down. onCreateView builds a HotspotsPresenterImpl from the main
 * activity's presenter, two API clients and a UserDataManager; after that the presenter drives the
 * screen through the contract methods. showMap must run before showMarkers, because showMap is
 * what sets the map field that showMarkers reads. The rootView, map, savedInstanceState and isUp
 * fields hold state that the lifecycle callbacks, the map callbacks and the panel's touch handling
 * all share. Each lifecycle callback also forwards to the MapView, which needs those calls to
 * work.
 */
package com.jalvezo.freeluna.main.hotspots

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.jalvezo.freeluna.R
import com.jalvezo.freeluna.api.FreeLunaAPI
import com.jalvezo.freeluna.api.JalveZoAPI
import com.jalvezo.freeluna.main.MainActivity
import com.jalvezo.freeluna.main.MainContract
import com.jalvezo.freeluna.utils.MarkerRenderer
import com.jalvezo.freeluna.utils.UserDataManager

class HotspotsFragment : Fragment(), HotspotsContract.HotspotsView {

    /**
     * Tag used for every Log call made by this fragment.
     */
    private val TAG = "HotspotsFragment"
    private var map: MapView? = null
    private var jalveZoAPI: JalveZoAPI? = null

    /**
     * Built again on each onCreateView and null before that, so every use goes through a safe
     * call.
     */
    private var hotspotsPresenter: HotspotsPresenterImpl? = null
    /**
     * True while the connection panel is in its raised position. The animations set it, the drag
     * handler reads it to choose its limits, and the presenter decides its value after a touch is
     * released.
     */
    private var isUp = true
    /**
     * Kept from onCreateView so that showMap, which is called later, can pass the same bundle to
     * MapView.onCreate.
     */
    private var savedInstanceState: Bundle? = null
    private var rootView: View? = null

    /**
     * Only forwards to the interface's own implementation; the presenter this fragment uses is the
     * one created in onCreateView.
     */
    override fun setPresenter(presenter: HotspotsContract.HotspotsPresenter) {
        super.setPresenter(presenter)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws if the inflater is null, so a null inflater fails here instead of
        // returning a null view.
        rootView = inflater?.inflate(R.layout.frag_hotspots, container, false) as View

        this.savedInstanceState = savedInstanceState

        // If creation fails, the error is only logged. jalveZoAPI stays null and the presenter
        // receives null.
        try {
            jalveZoAPI = JalveZoAPI.create(
                getString(R.string.jalvezo_endpoint),
                getString(R.string.jalvezo_x_freeluna_token)
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }

        hotspotsPresenter = HotspotsPresenterImpl(
            this,
            (activity as MainActivity).mainPresenter as MainContract.ContainerPresenter, // main presenter
            FreeLunaAPI.create(resources.getString(R.string.freeluna_api_v2_endpoint)), // v2 EP
            jalveZoAPI,
            UserDataManager(activity)
        )

        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Asks for location permission through the activity-level presenter as soon as the view
        // exists; showMap reads the outcome later through checkPermissions.
        hotspotsPresenter?.mainPresenter?.askLocationPermissions()
    }

    override fun showServerError() {
        if (isAdded) {
            activity?.let {
                Toast.makeText(
                    it,
                    it.resources.getString(R.string.server_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun showMap() {
        rootView?.let {
            // MapView.onCreate has to run before getMapAsync, and it receives the bundle saved in
            // onCreateView.
            it.findViewById<MapView>(R.id.map_view)?.onCreate(savedInstanceState)
        }

        map = rootView?.findViewById(R.id.map_view)
        map?.getMapAsync { googleMap ->
            if (isAdded) {
                val COORDS_EUROPE = LatLngBounds(
                    LatLng(
                        36.676907,
                        7.838837
                    ), LatLng(47.121161, 13.630265)
                )

                // Starts on the centre of the bounds at zoom 5; for the bounds above that centre
                // is about 41.899034, 10.734551, the midpoint of each coordinate pair.
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        COORDS_EUROPE.center,
                        5f
                    )
                )
                val uiSettings = googleMap.uiSettings
                uiSettings.isMyLocationButtonEnabled = false
                // align the my-location button to the top
                view.findViewById<MapView>(R.id.map_view)?.let {
                    // Looks up a child view inside the MapView by a fixed numeric id; the cast
                    // below throws if that child's layout params are not RelativeLayout params.
                    val locationButton = it.findViewById<View>(4)

                    val rlp = locationButton.layoutParams as RelativeLayout.LayoutParams
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                }

                // Top and side padding keep the map's own controls clear of the views drawn over
                // it; the bottom padding stays 0.
                googleMap.setPadding(
                    resources.getDimensionPixelSize(R.dimen.map_padding_l_r),
                    resources.getDimensionPixelSize(R.dimen.map_padding_top),
                    resources.getDimensionPixelSize(R.dimen.map_padding_l_r),
                    0
                )

                // The cast throws if the presenter or its main presenter is null, because the safe
                // calls then yield null.
                if (hotspotsPresenter?.mainPresenter?.checkPermissions() as Boolean) {
                    googleMap.isMyLocationEnabled = true
                    // Only the first non-null fix is used. It zooms to 17, sends the position to
                    // the presenter, then swaps in an empty listener so later fixes neither move
                    // the camera nor reload.
                    googleMap.setOnMyLocationChangeListener { location ->
                        if (location != null) {
                            googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        location.latitude,
                                        location.longitude
                                    ), 17f
                                )
                            )
                            hotspotsPresenter?.onMapLoaded(location.latitude, location.longitude)
                            googleMap.setOnMyLocationChangeListener { }
                        }
                    }
                }
            }
        }
        // Initialises the Maps SDK with the activity.
        MapsInitializer.initialize(activity)
    }

    @SuppressLint("RestrictedApi")
    override fun showMarkers(coords: List<HotspotsPresenterImpl.Coords>) {

        map?.getMapAsync { googleMap ->
            if (isAdded) {
                // Each call creates a new ClusterManager with only the given items. The
                // camera-idle and marker-click listeners go to it so clusters regroup when the
                // zoom changes.
                val clusterManager =
                    ClusterManager<HotspotsPresenterImpl.Coords>(activity, googleMap)
                googleMap.setOnCameraIdleListener(clusterManager)
                googleMap.setOnMarkerClickListener(clusterManager)

                // The info window adapter gets a layout inflater so it can inflate the custom
                // info_window layout.
                val inflater = getLayoutInflater(savedInstanceState)
                val infoWindowAdapter = GMapsInfoWindow(inflater)

                googleMap.setInfoWindowAdapter(infoWindowAdapter)

                clusterManager.renderer =
                    MarkerRenderer(activity, googleMap, clusterManager)

                for (hotspot in coords) {
                    clusterManager.addItem(hotspot)
                }
                // cluster() has to follow addItem, otherwise the added items are not grouped or
                // drawn.
                clusterManager.cluster()

                clusterManager.setOnClusterClickListener { cluster ->
                    // create an empty builder
                    val builder = LatLngBounds.builder()
                    // loop over all markers
                    for (item in cluster.items) {
                        // pass the LatLng object of the marker to the builder's include method
                        builder.include(item.position)
                    }
                    // get the latlongbounds
                    val bounds = builder.build()
                    // add them to the CameraUpdate
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, 100)
                    // animate the camera to fit the cluster
                    googleMap.animateCamera(cu)

                    // Returning true consumes the click, so the default behaviour for a clicked
                    // cluster marker does not run after the zoom-to-fit.
                    true
                }
            }
        }

    }


    override fun showNotConnected() {
        // Does nothing if conn_message is absent. Otherwise it sets the not-connected panel state:
        // HTML message, hidden speed button, a 46 px bottom margin in raw pixels, both info lines
        // visible and the sad image.
        view.findViewById<TextView>(R.id.conn_message)?.let { message ->
            message.text = Html.fromHtml(resources.getString(R.string.conn_message))

            view.findViewById<Button>(R.id.speed_button).visibility = View.GONE

            val params = message.layoutParams as (LinearLayout.LayoutParams)
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                46
            )

            view.findViewById<TextView>(R.id.conn_info1).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.conn_info2).visibility = View.VISIBLE

            view.findViewById<ImageView>(R.id.smile).setImageResource(R.drawable.sad_smile)
        }

    }

    override fun connectionInfoUp() {

        // Animates the panel back to translationY 0, its laid-out position, over 500 ms.
        val animator = ObjectAnimator.ofFloat(
            view.findViewById<RelativeLayout>(R.id.connection_info),
            "translationY", 0F
        )
        animator.duration = 500
        animator.start()
        isUp = true


    }

    override fun connectionInfoDown() {

        val height = view.findViewById<RelativeLayout>(R.id.connection_info).height
        val smileHeight = view.findViewById<ImageView>(R.id.smile).height

        // Leaves the smile image plus 62 px showing. For example, a 400 px panel with an 80 px
        // smile moves down 400 − (80 + 62) = 258 px.
        val valueDown = height.toFloat() - (smileHeight + 62)

        val animator = ObjectAnimator.ofFloat(
            view.findViewById<RelativeLayout>(R.id.connection_info),
            "translationY", valueDown
        )
        animator.duration = 500
        animator.start()
        isUp = false


    }

    /**
     * Uses a safe call, so nothing happens if the view has no connection_info panel.
     */
    override fun hideConnInfo() {
        view.findViewById<RelativeLayout>(R.id.connection_info)?.visibility = View.GONE
    }

    override fun showConnInfo() {
        view.findViewById<RelativeLayout>(R.id.connection_info)?.let {
            it.visibility = View.VISIBLE

            // Offset between the panel's top and the finger, set on ACTION_DOWN so the panel
            // follows the finger without jumping to it.
            var dY = 0f
            var lastAction: Int? = null
            // Read only for the debug log below.
            val bottom = view.findViewById<RelativeLayout>(
                R.id.connection_info
            ).bottom

            Log.d(TAG, bottom.toString())

            it.setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        dY = v.y - event.rawY
                        lastAction = MotionEvent.ACTION_DOWN
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (isUp) {

                            // While raised, the panel may only move down from where it is and must
                            // stay below drag_min. Moves outside these limits are swallowed
                            // without moving it.
                            if (event.rawY + dY > v.y &&
                                event.rawY + dY > resources.getDimensionPixelSize(R.dimen.drag_min)
                            ) {
                                v.y = event.rawY + dY
                            } else {
                                return@setOnTouchListener true
                            }

                        } else if (!isUp) {
                            // While lowered, the panel may move either way, but only inside the
                            // open range between drag_min and drag_max.
                            if (event.rawY + dY > resources.getDimensionPixelSize(R.dimen.drag_min) &&
                                event.rawY + dY < resources.getDimensionPixelSize(R.dimen.drag_max)
                            ) {
                                v.y = event.rawY + dY
                            } else {
                                return@setOnTouchListener true
                            }
                        }
                        lastAction = MotionEvent.ACTION_MOVE
                    }
                    MotionEvent.ACTION_UP -> {
                        // On release the presenter gets the current state and returns the new one.
                        // The cast needs a presenter; if none is set the cast throws.
                        isUp = hotspotsPresenter?.onSmileClicked(isUp) as Boolean
                    }
                    else -> {
                        // Any other action, such as a cancel, is consumed without changing the
                        // panel or isUp.
                        return@setOnTouchListener true

                    }
                }

                true
            }

        }

    }

    /**
     * Sets the maximum-speed state: plain text message, panel_max_margin bottom margin, both info
     * lines and the speed button hidden, and the happy image.
     */
    override fun showMaxSpeed() {

        view.findViewById<TextView>(R.id.conn_message).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.conn_message).text =
            resources.getText(R.string.conn_message_max_speed)


        view.findViewById<TextView>(R.id.conn_message)?.let { message ->
            val params = message.layoutParams as (LinearLayout.LayoutParams)

            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                resources.getDimensionPixelSize(R.dimen.panel_max_margin)
            )
        }
        view.findViewById<TextView>(R.id.conn_info1).visibility = View.GONE
        view.findViewById<TextView>(R.id.conn_info2).visibility = View.GONE
        view.findViewById<Button>(R.id.speed_button).visibility = View.GONE

        view.findViewById<ImageView>(R.id.smile).setImageResource(R.drawable.happy_smile)


    }

    /**
     * Sets the slow-speed state: HTML message, panel_slow_margin bottom margin, and a visible
     * speed button that triggers the presenter's double-speed action. Each call sets a new click
     * listener in place of the old one.
     */
    override fun showSlowSpeed() {
        view.findViewById<TextView>(R.id.conn_message).let { message ->
            message.text = Html.fromHtml(resources.getString(R.string.conn_message_slow_speed))

            val params = message.layoutParams as (LinearLayout.LayoutParams)
            params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                resources.getDimensionPixelSize(R.dimen.panel_slow_margin)
            )

            view.findViewById<TextView>(R.id.conn_info1).visibility = View.GONE
            view.findViewById<TextView>(R.id.conn_info2).visibility = View.GONE
            view.findViewById<Button>(R.id.speed_button).visibility = View.VISIBLE


            view.findViewById<Button>(R.id.speed_button).setOnClickListener {
                hotspotsPresenter?.onDoubleSpeedClicked()
            }

            view.findViewById<ImageView>(R.id.smile).setImageResource(R.drawable.same_smile)
        }


    }

    /**
     * INVISIBLE rather than GONE keeps the message's space in the layout, so the panel does not
     * change size while the progress bar shows.
     */
    override fun showProgress() {
        view.findViewById<TextView>(R.id.conn_message).visibility = View.INVISIBLE
        view.findViewById<Button>(R.id.speed_button).visibility = View.GONE

        view.findViewById<ProgressBar>(R.id.double_speed_progress)?.visibility =
            View.VISIBLE
    }

    /**
     * Restores the message but leaves the speed button hidden; showing it again is left to
     * showSlowSpeed.
     */
    override fun hideProgress() {
        view.findViewById<ProgressBar>(R.id.double_speed_progress)?.visibility =
            View.GONE
        view.findViewById<TextView>(R.id.conn_message).visibility = View.VISIBLE
    }


//    <-- MAPS ----------------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The MapView keeps its own state in the fragment's bundle, and that bundle reaches it
        // again through onCreate in showMap.
        view.findViewById<MapView>(R.id.map_view)?.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        view.findViewById<MapView>(R.id.map_view)?.onPause()
    }

    override fun onResume() {

        super.onResume()
        // A translucent status bar is set only on API 21 and above; the !! throws if the fragment
        // has no activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        }



        // The presenter starts before the map resumes; the non-null findViewById result is needed
        // or the call throws.
        hotspotsPresenter?.start()
        view.findViewById<MapView>(R.id.map_view).onResume()
    }

    override fun onDestroy() {
        hotspotsPresenter?.stop()
        // the fragment's view is already gone after onDestroyView, so the map shown last is used
        map?.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        // Passes the low-memory signal to the MapView before the fragment's own handler runs.
        view.findViewById<MapView>(R.id.map_view).onLowMemory()
        super.onLowMemory()
    }


//--/MAPS ---------------------------------------------------------------------------------->


    class GMapsInfoWindow(var inflater: LayoutInflater?) :
        GoogleMap.InfoWindowAdapter {

        var view: View? = null

        /**
         * Returns null for a null marker or a marker without a title, so the map shows its default
         * contents. The layout is inflated with no parent because the map draws the returned view
         * itself.
         */
        override fun getInfoContents(marker: Marker?): View? {
            var view: View? = null
            if (marker != null && marker.title != null) {
                view = inflater?.inflate(R.layout.info_window, null) as View

                view.findViewById<TextView>(R.id.info_window_title).text = marker.title

                view.findViewById<TextView>(R.id.info_window_snippet).let {
                    // The snippet is read as HTML. With a null snippet the TextView keeps whatever
                    // text its layout gives it.
                    marker.snippet?.let { str ->
                        it.text = Html.fromHtml(str)
                    }
                }
            }

            return view
        }

        /**
         * Null here makes the map use its default window frame, and getInfoContents fills the
         * inside.
         */
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

    }

    companion object {

        /**
         * Stores the index in the arguments bundle under "index", so the value survives when the
         * system recreates the fragment.
         */
        fun newInstance(index: Int): HotspotsFragment {
            val f = HotspotsFragment()

            val args = Bundle()
            args.putInt("index", index)
            f.arguments = args


            return f
        }
    }
}
