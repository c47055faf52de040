/*
 * Checks that ContentDetailExtraParams survives a round trip through Intent extras, a Bundle and a
 * raw Parcel, and that fromIntent gives null when the params are absent. Also checks that the
 * CouponConstants date patterns, read in UTC, turn firstDay into epoch 0 and lastDay into the last
 * day of year 9999.
 */
package com.jalvezo.ui_bindings.content;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.*;

import com.jalvezo.ui_bindings.coupon.CouponConstants;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Flow params through Intent, Bundle and Parcel; CouponConstants' formats. */
@RunWith(RobolectricTestRunner.class)
public class ContentDetailExtraParamsTest {

    /**
     * Writes into a fresh Parcel and rewinds it to position 0, so a CREATOR reads from the start.
     */
    private static Parcel marshalled(Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void paramsComeBackFromIntentBundleAndParcel() {
        Intent sent = new Intent().putExtras(new ContentDetailExtraParams(true).toBundle());
        // Marshalling the whole Intent forces the extras through a Parcel, not just a live object.
        assertTrue(ContentDetailExtraParams.fromIntent(Intent.CREATOR.createFromParcel(marshalled(sent)))
                .isEnableTapOutsideToClose());
        Bundle bundle = Bundle.CREATOR.createFromParcel(marshalled(new ContentDetailExtraParams().toBundle()));
        assertFalse(ContentDetailExtraParams.fromBundle(bundle).isEnableTapOutsideToClose());

        Parcel parcel = Parcel.obtain();
        // A bare int written on its own stands for the flag; a value of 7 reads back as enabled.
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        assertTrue(ContentDetailExtraParams.CREATOR.createFromParcel(parcel).isEnableTapOutsideToClose());
        // An Intent without the params gives null instead of default params.
        assertNull(ContentDetailExtraParams.fromIntent(new Intent()));
    }

    @Test
    public void couponDatesAreUtcFromFirstToLastDay() throws Exception {
        SimpleDateFormat date = new SimpleDateFormat(CouponConstants.date, Locale.US);
        SimpleDateFormat simple = new SimpleDateFormat(CouponConstants.simpleDate, Locale.US);
        // Both formats use UTC, so firstDay parses to 0 and lastDay formats back as 31-12-9999
        // whatever the device zone is.
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        simple.setTimeZone(date.getTimeZone());
        assertEquals(0L, date.parse(CouponConstants.firstDay).getTime());
        assertEquals("31-12-9999", simple.format(date.parse(CouponConstants.lastDay)));
    }
}
