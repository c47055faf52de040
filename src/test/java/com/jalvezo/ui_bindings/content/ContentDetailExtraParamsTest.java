package com.jalvezo.ui_bindings.content;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.jalvezo.ui_bindings.ExtraConstants;
import com.jalvezo.ui_bindings.coupon.CouponConstants;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: flow params through Intent, Bundle and Parcel; CouponConstants' formats. */
@RunWith(RobolectricTestRunner.class)
public class ContentDetailExtraParamsTest {

    private static Parcel marshalled(android.os.Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void paramsComeBackFromIntentBundleAndParcel() {
        Intent sent = new Intent().putExtras(new ContentDetailExtraParams(true).toBundle());
        Intent received = Intent.CREATOR.createFromParcel(marshalled(sent));
        assertTrue(ContentDetailExtraParams.fromIntent(received).isEnableTapOutsideToClose());

        Bundle bundle = Bundle.CREATOR.createFromParcel(marshalled(new ContentDetailExtraParams().toBundle()));
        assertFalse(ContentDetailExtraParams.fromBundle(bundle).isEnableTapOutsideToClose());
    }

    @Test
    public void anyNonZeroReadsTrueAndAMissingExtraIsNull() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        assertTrue(ContentDetailExtraParams.CREATOR.createFromParcel(parcel).isEnableTapOutsideToClose());
        assertNull(ContentDetailExtraParams.fromIntent(new Intent().putExtra(ExtraConstants.COUPON_EXTRA, 1)));
    }

    @Test
    public void couponDatesParseInUtcBetweenFirstAndLastDay() throws Exception {
        SimpleDateFormat date = new SimpleDateFormat(CouponConstants.date, Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(0L, date.parse(CouponConstants.firstDay).getTime());
        long last = date.parse(CouponConstants.lastDay).getTime();
        assertEquals(253402300799999L, last);
        SimpleDateFormat simple = new SimpleDateFormat(CouponConstants.simpleDate, Locale.US);
        simple.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("31-12-9999", simple.format(last));
    }
}
