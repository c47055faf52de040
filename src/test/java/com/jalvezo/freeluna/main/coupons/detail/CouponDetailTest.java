/*
 * Robolectric tests of the coupon detail screen. The screen is opened from a list row or from a
 * notification intent, and the tests check what it shows for each set of coupon dates. Back and
 * offline paths must return to the main activity on the coupons tab. Started intents are captured
 * with shadowOf and replayed by hand, since Robolectric does not start activities on its own.
 */
package com.jalvezo.freeluna.main.coupons.detail;

import static com.jalvezo.freeluna.AppSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import com.jalvezo.freeluna.R;
import com.jalvezo.freeluna.data.Coupon;
import com.jalvezo.freeluna.main.MainActivity;
import com.jalvezo.freeluna.utils.CouponCounter;
import host.AppHost;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.*;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The coupon detail, from a row or a notification, and back to the coupons tab. */
@RunWith(RobolectricTestRunner.class)
public class CouponDetailTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fixes the zone in which the detail's dates are printed.
     */
    @Rule
    public final ExternalResource rome = inRome();

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void detailFromARowThenFromANotificationAndBackToTheCouponsTab() throws Exception {
        var controller = loggedIn();
        Activity main = controller.get();
        nav(main).setCurrentItem(1);
        RecyclerView list = main.findViewById(R.id.coupons_list);
        AppHost.settle(main, () -> list.getAdapter().getItemCount() > 0);
        list.getChildAt(0).performClick();
        // The click only records the intent; it is replayed to build the detail activity and later
        // supplies the parcelled coupon.
        Intent row = shadowOf(main).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(CouponDetailActivity.class, row).setup().get();
        assertEquals("Caffè omaggio", text(detail, R.id.coupon_name));
        assertEquals(200, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.qr_code)).getDrawable())
                .getBitmap().getWidth());
        assertEquals("FL-CAF-7Q2M", text(detail, R.id.coupon_serial));
        assertEquals("From 01/01/2024 to 31/12/2030", text(detail, R.id.coupon_validity_detail));
        assertEquals("1 caffè", text(detail, R.id.coupon_value_detail));
        assertEquals("Un caffè espresso gratis al Bar Navona.", text(detail, R.id.coupon_description));

        // on the map tab, a notification opens the same coupon: one unread less
        nav(main).setCurrentItem(0);
        // Two unread before the notification. The main activity is stopped as if the app were in
        // the background.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("coupon_count", 2).commit();
        controller.pause().stop();
        detail = Robolectric.buildActivity(CouponDetailActivity.class, CouponDetailActivity.Companion
                .createIntentFromNotification(app, row.getParcelableExtra("coupon"))).setup().get();
        idle();
        // Opening from a notification removes one unread: 2 becomes 1.
        assertEquals(1, CouponCounter.INSTANCE.getCount());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Back from the detail starts an intent that is delivered to the restarted main activity.
        // It must select the coupons tab and show badge "1".
        controller.restart().start().newIntent(shadowOf(detail).getNextStartedActivity()).resume();
        assertEquals(1, nav(main).getCurrentItem());
        assertEquals("1", badge(main));
    }

    @Test
    public void validityByDatesAndOfflineReturn() throws Exception {
        long now = System.currentTimeMillis();
        Date past = new Date(now - 60_000);
        Date soon = new Date(now + 60_000);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        // An expiry already passed shows the expired text, hides the QR code and prints "Until"
        // with that day. A start date still ahead shows the not-yet text instead.
        assertEquals("This coupon has expired|false|Until " + day.format(past), show(past, null));
        assertEquals("This coupon is not valid yet|false|From " + day.format(soon), show(null, soon));
        assertEquals("valid|true|Valid", show(null, null));

        // With no active network, the detail starts MainActivity with upNavigation set and
        // finishes at once.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity offline = detail(null, null);
        Intent back = shadowOf(offline).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("upNavigation", false) && offline.isFinishing());
    }

    private String show(Date expiresAt, Date redeemableFrom) {
        Activity detail = detail(expiresAt, redeemableFrom);
        // "valid" fills in when the validity text is hidden. The last part comes from the detail
        // validity line when shown, otherwise from the plain valid label.
        return (shown(detail, R.id.coupon_validity_text) ? text(detail, R.id.coupon_validity_text) : "valid") + "|"
                + shown(detail, R.id.qr_code) + "|" + text(detail, shown(detail, R.id.coupon_validity_detail)
                ? R.id.coupon_validity_detail : R.id.coupon_valid);
    }

    private Activity detail(Date expiresAt, Date redeemableFrom) {
        // Only the two dates vary between calls; the other arguments stay the same.
        Coupon coupon = new Coupon("c", null, null, expiresAt, redeemableFrom, null, "S", null, null, null);
        return Robolectric.buildActivity(CouponDetailActivity.class,
                CouponDetailActivity.Companion.createIntent(app, coupon, false)).setup().get();
    }
}
