/*
 * Robolectric tests of the main screen. They check the services set up at launch and the tab
 * history behind the back button. Location and Bluetooth prompts for a logged-in user are checked,
 * and so is the unread-coupon badge, which follows a broadcast. Each test starts from reset(), and
 * SDK internals are read by reflection through AppSteps.field.
 */
package com.jalvezo.freeluna.main;

import static android.bluetooth.BluetoothAdapter.*;
import static android.location.LocationManager.*;
import static com.jalvezo.freeluna.AppSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import com.crashlytics.android.Crashlytics;
import com.jalvezo.freeluna.R;
import com.jalvezo.freeluna.main.coupons.CouponsFragment;
import com.jalvezo.freeluna.utils.*;
import host.AppHost;
import io.fabric.sdk.android.Fabric;
import it.near.sdk.JalveZoManager;
import it.near.sdk.logging.NearLog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/** App start, tabs, prompts, badge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void appStartSetsUpServicesAndOpensTheMainScreen() throws Exception {
        // Launching alone must install Crashlytics and the font attribute, set both notification
        // icons in the SDK config, and install the app's NearLog logger.
        Activity main = AppHost.launch().get();
        assertNotNull(Fabric.getKit(Crashlytics.class));
        assertEquals(R.attr.fontPath, CalligraphyConfig.get().getAttrId());
        Object config = field(JalveZoManager.getInstance(), "globalConfig");
        assertEquals(R.drawable.ic_notification_icon, field(config, "proximityNotificationIcon"));
        assertEquals(R.drawable.ic_notification_icon, field(config, "pushNotificationIcon"));
        assertTrue(field(NearLog.class, "logger") instanceof FreeLunaLogger);
        assertTrue(main instanceof MainActivity);
        assertEquals(2, nav(main).getItemsCount());
    }

    @Test
    public void tabsAndBackThroughTheTabStack() throws Exception {
        Activity main = AppHost.launch().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Start on tab 0. Selecting 1, 1, 0, 1 leaves the history 0, 1, 0, 1 because reselecting
        // tab 1 adds nothing. Three back presses then land on 0, 1, 0, and a fourth finishes the
        // activity.
        for (int tab : new int[] {1, 1, 0, 1}) { // reselecting a tab keeps the stack
            nav(main).setCurrentItem(tab);
            assertEquals(tab, pager.getCurrentItem());
        }
        for (int tab : new int[] {0, 1, 0}) {
            main.onBackPressed();
            // The page change is posted, so the looper must run before pager and navigation are
            // compared.
            idle();
            assertEquals(tab, pager.getCurrentItem());
            assertEquals(tab, nav(main).getCurrentItem());
        }
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void promptsByPermissionAndBluetoothForALoggedInUser() throws Exception {
        // With no session the user is logged out. The screen settles on the connection info view,
        // and neither prompt may appear even though Bluetooth is off.
        reset().setSession(null);
        var controller = AppHost.launch();
        Activity main = controller.get();
        BluetoothAdapter bluetooth = getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        AppHost.settle(main, () -> shown(main, R.id.conn_info1));
        assertFalse("logged out", shown(main, R.id.location_snack) || shown(main, R.id.bluetooth_snack));
        // Resets the server again so that, after the lifecycle round trip, the SDK gets a profile
        // id; both location providers are off.
        reset();
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(NETWORK_PROVIDER, false);
        AppHost.settle(comeBack(controller).get(), () -> profileId() != null);

        // A second round trip lets resume decide the prompts with the profile present. Only the
        // location prompt shows, and the radar is not yet started.
        comeBack(controller);
        assertTrue(shown(main, R.id.location_snack));
        assertFalse("one prompt at a time", shown(main, R.id.bluetooth_snack));
        assertNull(radar());
        shadowOf(bluetooth).setEnabled(true);
        // With Bluetooth on, pressing activate must start the radar.
        main.findViewById(R.id.location_activate_button).performClick();
        AppHost.settle(main, () -> radar() != null);
        assertNotNull("granted: radar on", radar());

        // Location now on, Bluetooth off, so the Bluetooth prompt replaces the location one.
        shadowOf(location).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(bluetooth).setEnabled(false);
        comeBack(controller);
        assertFalse(shown(main, R.id.location_snack));
        assertTrue(shown(main, R.id.bluetooth_snack));
        main.findViewById(R.id.bt_activate_button).performClick();
        assertEquals(ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // ON and TURNING_OFF leave the prompt hidden; only STATE_OFF (i == 2) shows it.
        int[] states = {STATE_ON, STATE_TURNING_OFF, STATE_OFF};
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, states[i]));
            idle();
            assertEquals("state " + states[i], i == 2, shown(main, R.id.bluetooth_snack));
        }
    }

    private static Object radar() {
        // Null until the SDK starts the radar.
        return field(JalveZoManager.getInstance(), "radar");
    }

    @Test
    public void badgeShowsTheUnreadCountAndFollowsTheBroadcast() throws Exception {
        // The count is read from the app's default shared preferences at launch. Each broadcast
        // makes the badge reread it: 2, then 1 after minusOne, then empty after reset.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("coupon_count", 2).commit();
        Activity main = AppHost.launch().get();
        assertEquals("2", badge(main));
        CouponCounter.INSTANCE.minusOne();
        app.sendBroadcast(new Intent(CouponsFragment.Companion.getUPDATE_BADGE_ACTION()));
        idle();
        assertEquals("1", badge(main));
        CouponCounter.INSTANCE.reset();
        app.sendBroadcast(new Intent(CouponsFragment.Companion.getUPDATE_BADGE_ACTION()));
        idle();
        assertEquals("", badge(main));
    }
}
