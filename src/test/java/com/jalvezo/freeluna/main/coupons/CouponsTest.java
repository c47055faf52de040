/*
 * Robolectric tests of the coupons tab. They cover the row list fetched for a logged-in profile
 * and the row image cut to a circle. They also cover the validity label and background chosen from
 * each coupon's dates, the sort order, and the empty state offline or with no coupons. Rows are
 * read as "title|validity|background" strings by rows().
 */
package com.jalvezo.freeluna.main.coupons;

import static com.jalvezo.freeluna.AppSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import com.jalvezo.freeluna.R;
import com.jalvezo.freeluna.data.Coupon;
import com.jalvezo.freeluna.main.ViewPagerAdapter;
import host.AppHost;
import java.text.SimpleDateFormat;
import java.util.*;
import org.junit.*;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The coupons list, its images, validity rules, sort and empty state. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    /**
     * Dates in rows are formatted in the default zone, so a fixed zone makes the expected day text
     * stable.
     */
    @Rule
    public final ExternalResource rome = inRome();

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void couponsOfTheProfileNewestClaimedFirstWithoutRedeemedOnes() throws Exception {
        Activity main = loggedIn().get();
        nav(main).setCurrentItem(1);
        RecyclerView list = main.findViewById(R.id.coupons_list);
        // Rows load asynchronously after login; four are expected, in the order the test name
        // describes.
        AppHost.settle(main, () -> list.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("Caffè omaggio|Valid until 31-12-2030|active",
                "Museo: sconto 20%|Active from 01-06-2029|inactive", "Pizza 2x1|Expired|expired",
                "Biglietto bus|Valid|active"), rows(list));
        // the row's image, loaded from the server stand-in (caffe.png) and cut to a circle
        ImageView image = list.getChildAt(0).findViewById(R.id.coupon_image);
        // The image also loads asynchronously. An opaque colour at the centre with a transparent
        // corner pixel shows the circular cut.
        AppHost.settle(main, () -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(0xFF6D4C41, bitmap.getPixel(32, 32));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));

        // offline, a pull to refresh shows the empty state
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        // The refresh must end at once, hide the list and show both empty-state texts.
        assertFalse(refresh.isRefreshing() || shown(main, R.id.coupons_list));
        assertTrue(shown(main, R.id.no_coupons_text1) && shown(main, R.id.no_coupons_text2));
    }

    @Test
    public void validityBySingleDatesAndSortWithUnclaimedCoupons() throws Exception {
        Activity main = AppHost.launch().get();
        nav(main).setCurrentItem(1);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The fragment at page 1 holds the presenter; feeding it coupons directly bypasses the
        // network.
        var presenter = (CouponsContract.CouponsPresenter) field(((ViewPagerAdapter) pager.getAdapter()).getItem(1), "couponsPresenter");
        long now = System.currentTimeMillis();
        Date soon = new Date(now + 60_000);
        Date past = new Date(now - 60_000);
        // Claims 1, 0 and 2 sort as "from" (2), "until" (1), then "valid" (unclaimed). An expiry a
        // minute ahead reads "Valid until". A start a minute ahead reads "Active from" and
        // inactive. A start already passed with no expiry reads "Valid" and active.
        presenter.onCouponsDownloaded(new ArrayList<>(Arrays.asList(coupon("until", soon, null, 1),
                coupon("valid", null, past, 0), coupon("from", null, soon, 2))));
        RecyclerView list = main.findViewById(R.id.coupons_list);
        AppHost.settle(main, () -> list.getAdapter().getItemCount() == 3);
        String day = new SimpleDateFormat("dd-MM-yyyy").format(soon);
        assertEquals(Arrays.asList("from|Active from " + day + "|inactive", "until|Valid until " + day + "|active",
                "valid|Valid|active"), rows(list));

        // An empty download swaps the list for the empty state.
        presenter.onCouponsDownloaded(new ArrayList<>());
        assertTrue(shown(main, R.id.no_coupons_text1));
        assertFalse(shown(main, R.id.coupons_list));
    }

    @Test
    public void anAccountThatIsNoJalveZoUserGetsTheEmptyStateWithoutACrash() throws Exception {
        // A session for an account that is no user on the SDK side. After the round trip the
        // coupons refresh must still finish, show the empty state and log nothing under the
        // "Crashlytics" tag.
        reset().setSession("5b8e3f1a9c2d4e0011a7f303");
        var app = AppHost.launch();
        AppHost.settle(app.get(), () -> shown(app.get(), R.id.speed_button));
        Activity main = comeBack(app).get();
        nav(main).setCurrentItem(1);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        AppHost.settle(main, () -> !refresh.isRefreshing());
        assertFalse(refresh.isRefreshing());
        assertTrue(shown(main, R.id.no_coupons_text1));
        assertEquals(List.of(), ShadowLog.getLogsForTag("Crashlytics"));
    }

    /** claimed: days after 2024-01-01, 0 for never. */
    private static Coupon coupon(String name, Date expiresAt, Date redeemableFrom, int claimed) {
        // 0 means never claimed. Otherwise the claim time moves forward 86,400,000 ms per unit, so
        // a coupon with 2 counts as claimed a day after one with 1.
        Date claimedAt = claimed == 0 ? null : new Date(1704067200000L + claimed * 86_400_000L);
        return new Coupon(name, null, null, expiresAt, redeemableFrom, null, null, null, null, claimedAt);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // A height of 5000 px makes the RecyclerView bind every row as a child; at a normal height
        // getChildCount would count only the visible rows.
        list.layout(0, 0, list.getWidth(), 5000); // a screen tall enough for every row
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The background is identified by the resource it was inflated from. Stripping the
            // common suffix leaves "active", "inactive" or "expired".
            String background = row.getResources().getResourceEntryName(shadowOf(row.getBackground()).getCreatedFromResId());
            rows.add(text(row, R.id.coupon_title) + "|" + text(row, R.id.coupon_validita) + "|"
                    + background.replace("_coupon_background_selector", ""));
        }
        return rows;
    }
}
