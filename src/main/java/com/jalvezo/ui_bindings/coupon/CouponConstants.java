/*
 * Date patterns and numeric status codes for coupons.
 */
package com.jalvezo.ui_bindings.coupon;

public class CouponConstants {

    /**
     * Quotes T and Z as literals, so the pattern matches them as plain text.
     */
    public static final String date = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    final static String dateOnly = "MM-dd-yyyy 'at' HH:mm";
    public final static String simpleDate = "dd-MM-yyyy";

    /**
     * Status codes: REDEEMED is 9 rather than 2, so code must compare against these names, not a
     * range.
     */
    public static final int EXPIRED = -1;
    public static final int NOT_YET_VALID = 0;
    public static final int VALID = 1;
    public static final int REDEEMED = 9;

    /**
     * Both bounds follow the date pattern above and can be parsed with it.
     */
    public static final String firstDay = "1970-01-01T00:00:00.000Z";
    public static final String lastDay = "9999-12-31T23:59:59.999Z";

}
