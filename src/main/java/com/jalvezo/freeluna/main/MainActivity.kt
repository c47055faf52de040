/*
 * Hosts a bottom-navigation screen whose tabs switch a view pager, and passes location, Bluetooth
 * and permission events to a presenter created in onCreate. setActivityUI wires the navigation,
 * the pager and the two snackbar buttons. Those buttons call the presenter, which calls back into
 * the view methods here to open system dialogs or show and hide the snackbars. onResume starts the
 * presenter, refreshes the coupon badge and registers the presenter's two receivers, and onStop
 * undoes this in reverse. A stack of tab positions lets Back walk through the tabs chosen before.
 */
package com.jalvezo.freeluna.main

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager
import com.jalvezo.freeluna.R
import com.jalvezo.freeluna.main.coupons.CouponsFragment
import com.jalvezo.freeluna.permissions.PermissionsActivity
import com.jalvezo.freeluna.utils.ConnectionManager
import com.jalvezo.freeluna.utils.CouponCounter
import com.jalvezo.freeluna.utils.PermissionsManager
import com.jalvezo.freeluna.utils.UserDataManager
import com.jalvezo.ui_bindings.NearITUIBindings

import java.util.Stack

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class MainActivity : AppCompatActivity(), MainContract.ContainerView {

    private lateinit var userDataManager: UserDataManager
    private lateinit var permissionsManager: PermissionsManager
    /**
     * Created in onCreate; every use goes through a safe call, so calls made before then do
     * nothing.
     */
    var mainPresenter: MainPresenterImpl? = null
    private lateinit var connectionManager: ConnectionManager
    /**
     * Request code sent with the Bluetooth enable intent in showBluetoothSystemDialog.
     */
    private val BLUETOOTH_SETTINGS_CODE = 4000
    private var currentFragment: android.support.v4.app.Fragment? = null
    private var adapter: ViewPagerAdapter? = null
    private var viewPager: AHBottomNavigationViewPager? = null
    /**
     * Shared by showPermissionsDialog and askLocationPermission, so onActivityResult treats the
     * results of both screens the same way.
     */
    private val NEAR_PERMISSION_REQUEST = 1000
    /**
     * Set by onNewIntent and cleared in onResume right after it switches to tab 1, so the switch
     * happens only once per intent.
     */
    private var swapToCouponsIntent = false
    private val TAG = "MainActivity"
    private lateinit var navigation: AHBottomNavigation
    /**
     * History of selected tab positions; once any tab has been selected, 0 sits at the bottom.
     */
    private var stack: Stack<Int> = Stack()
    private lateinit var navigationAdapter: AHBottomNavigationAdapter

    override fun setPresenter(presenter: MainContract.ContainerPresenter) {
        super.setPresenter(presenter)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)

        setActivityUI()

        connectionManager = ConnectionManager(this)
        permissionsManager = PermissionsManager(this)

        userDataManager = UserDataManager(this)
        mainPresenter = MainPresenterImpl(this, connectionManager, permissionsManager, userDataManager)

    }

    private fun setActivityUI() {
        navigation = findViewById(R.id.navigation)
        viewPager = findViewById(R.id.view_pager)
        navigationAdapter = AHBottomNavigationAdapter(this, R.menu.nav)
        navigationAdapter.setupWithBottomNavigation(navigation)
        navigation.isForceTint = true
        navigation.titleState = AHBottomNavigation.TitleState.ALWAYS_HIDE
        navigation.setDefaultBackgroundResource(R.color.dark_sky_blue)
        navigation.accentColor = ContextCompat.getColor(this, R.color.white)
        navigation.inactiveColor = ContextCompat.getColor(this, R.color.tr_white)
        navigation.setNotificationBackgroundColorResource(R.color.white)
        navigation.setNotificationTextColorResource(R.color.dark_sky_blue)
        navigation.setNotificationMarginLeft(30, 30)

        navigation.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                // The adapter may not be set yet when the listener first fires, so the fragment is
                // fetched lazily here.
                if (currentFragment == null) {
                    currentFragment = adapter?.getCurrentFrag()
                }
                // A re-tap of the tab already shown reports wasSelected true and pushes nothing.
                // For example, starting on tab 0, selecting tab 2 and then tab 1 leaves the stack
                // as [0, 2, 1].
                if (!wasSelected) {
                    viewPager?.setCurrentItem(position, false)
                    // Keep the first tab at the bottom of the back stack
                    if (stack.empty()) {
                        stack.push(0)
                    }
                    stack.push(position)
                    currentFragment = adapter?.getCurrentFrag()
                }
                return true
            }
        })
        // The adapter is created after the listener is registered; the listener's safe calls cover
        // the time before this line.
        adapter = ViewPagerAdapter(supportFragmentManager)
        viewPager?.adapter = adapter
        currentFragment = adapter?.getCurrentFrag()
        findViewById<TextView>(R.id.location_message)
                .text = Html.fromHtml(resources.getString(R.string.location_message))
        findViewById<Button>(R.id.location_activate_button).setOnClickListener {
            mainPresenter?.turnOnLocation()
        }
        findViewById<TextView>(R.id.bt_message)
                .text = Html.fromHtml(resources.getString(R.string.bt_message))
        findViewById<Button>(R.id.bt_activate_button).setOnClickListener {
            mainPresenter?.turnOnBluetooth()
        }
    }

    override fun showBluetoothSystemDialog() {
        // On a device without Bluetooth the default adapter is null, and this method then does
        // nothing.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        bluetoothAdapter?.let {
            if (!it.isEnabled) {
                val btIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(btIntent, BLUETOOTH_SETTINGS_CODE)
            } else {
                Log.d(TAG, "Bluetooth turned on")
            }
        }
    }

    override fun showPermissionsDialog() {
        startActivityForResult(PermissionsActivity.createIntent(this),
                NEAR_PERMISSION_REQUEST)
    }

    override fun askLocationPermission() {
        val intent: Intent = NearITUIBindings.getInstance(this).createPermissionRequestIntentBuilder()
                .noBeacon()
                .invisibleLayoutMode()
                .build()
        startActivityForResult(intent, NEAR_PERMISSION_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here. Any result code other than
        // RESULT_OK, including a cancel, is reported as denied.
        if (requestCode == NEAR_PERMISSION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                mainPresenter?.propagatePermissionsGranted()
            } else {
                mainPresenter?.propagatePermissionsDenied()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        intent?.let {
            // Only the upNavigation extra is read; if it is missing, the flag resets to false.
            swapToCouponsIntent = intent.getBooleanExtra("upNavigation", false)
        }
    }

    override fun showLocationSnackBar() {
        findViewById<LinearLayout>(R.id.location_snack)?.visibility = View.VISIBLE
    }

    override fun hideLocationSnackBar() {
        findViewById<LinearLayout>(R.id.location_snack)?.visibility = View.GONE
    }

    override fun showBluetoothSnackBar() {
        findViewById<LinearLayout>(R.id.bluetooth_snack)?.visibility = View.VISIBLE
    }

    override fun hideBluetoothSnackBar() {
        findViewById<LinearLayout>(R.id.bluetooth_snack)?.visibility = View.GONE
    }

    override fun setNotificationBadge() {
        val count = CouponCounter.getCount()
        Log.d(TAG, count.toString())
        // A count above zero shows the number on the badge of tab 1. Zero or a negative count
        // clears the badge.
        if ( count > 0) {
            navigation.setNotification(count.toString(), 1)
        } else {
            hideNotificationBadge()
        }
    }

    override fun hideNotificationBadge() {
        // An empty notification title clears the badge on tab 1.
        navigation.setNotification("", 1)
    }

    /**
     * Unregistering mirrors the two registerReceiver calls in onResume.
     */
    override fun onStop() {
        // Receivers may not be registered; failures to unregister are ignored
        mainPresenter?.btReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        mainPresenter?.couponBadgeUpdateReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }

        // The presenter is stopped only after its receivers have been detached.
        mainPresenter?.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The presenter is started before the badge is read and before its receivers are
        // registered.
        mainPresenter?.start()
        setNotificationBadge()
        // onNewIntent runs before onResume, so an intent delivered to this activity with
        // upNavigation set switches to tab 1 here.
        if (swapToCouponsIntent) {
            navigation.setCurrentItem(1)
            swapToCouponsIntent = false
        }
        // These registrations are paired with the unregister calls in onStop, so the receivers are
        // active only while the screen is between resume and stop.
        registerReceiver(
                mainPresenter?.btReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        registerReceiver(
                mainPresenter?.couponBadgeUpdateReceiver,
                IntentFilter(CouponsFragment.UPDATE_BADGE_ACTION))

    }

    override fun onBackPressed() {
        // With the stack [0, 2, 1], Back pops 1 and shows tab 2, then pops 2 and shows tab 0. The
        // stack is then [0], so the next Back falls through to the default behaviour, as it does
        // when the stack is empty.
        if (stack.size > 1) {
            stack.pop()
            // The second argument false turns off the tab callback, so the listener does not push
            // this position back onto the stack.
            navigation.setCurrentItem(stack.lastElement(), false)
            viewPager?.setCurrentItem(stack.lastElement(), true)
            currentFragment = adapter?.getCurrentFrag()
            viewPager?.setCurrentItem(stack.lastElement())
        } else {
            super.onBackPressed()
        }
    }
}
