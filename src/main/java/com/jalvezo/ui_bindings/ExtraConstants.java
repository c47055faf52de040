/*
 * Keys for Intent and Bundle extras shared by the UI screens; EXTRA_FLOW_PARAMS is where
 * ContentDetailExtraParams stores itself.
 */
package com.jalvezo.ui_bindings;

public class ExtraConstants {
    public static final String COUPON_EXTRA = "coupon_extra";
    public static final String FEEDBACK_EXTRA = "feedback_extra";
    public static final String CONTENT_EXTRA = "content_extra";
    public static final String EXTRA_FLOW_PARAMS = "extra_flow_params";
}
