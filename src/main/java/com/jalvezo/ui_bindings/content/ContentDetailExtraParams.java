/*
 * Carries one flag, whether a tap outside the content detail closes it, as a Parcelable stored
 * under EXTRA_FLOW_PARAMS. toBundle wraps the object in a new Bundle, and fromBundle or fromIntent
 * read it back from that key. The flag travels through the parcel as a single int.
 */
package com.jalvezo.ui_bindings.content;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvezo.ui_bindings.ExtraConstants;

class ContentDetailExtraParams implements Parcelable {

    private final boolean enableTapOutsideToClose;

    ContentDetailExtraParams(boolean enableTapOutsideToClose) {
        this.enableTapOutsideToClose = enableTapOutsideToClose;
    }

    ContentDetailExtraParams() {
        // The flag defaults to closed-by-tap disabled.
        this.enableTapOutsideToClose = false;
    }

    static ContentDetailExtraParams fromIntent(Intent intent) {
        // Android returns null when the extra is absent, so callers must handle a null result.
        return intent.getParcelableExtra(ExtraConstants.EXTRA_FLOW_PARAMS);
    }

    public static ContentDetailExtraParams fromBundle(Bundle b) {
        return b.getParcelable(ExtraConstants.EXTRA_FLOW_PARAMS);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putParcelable(ExtraConstants.EXTRA_FLOW_PARAMS, this);
        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false; createFromParcel must read exactly this one int.
        dest.writeInt(this.enableTapOutsideToClose ? 1 : 0);
    }

    public static final Creator<ContentDetailExtraParams> CREATOR = new Creator<ContentDetailExtraParams>() {
        @Override
        public ContentDetailExtraParams createFromParcel(Parcel in) {
            // Any nonzero value reads as true, matching the 1 written above.
            boolean enableTapOutsideToClose = in.readInt() != 0;
            return new ContentDetailExtraParams(enableTapOutsideToClose);
        }

        @Override
        public ContentDetailExtraParams[] newArray(int size) {
            return new ContentDetailExtraParams[size];
        }
    };


    boolean isEnableTapOutsideToClose() {
        return enableTapOutsideToClose;
    }
}
