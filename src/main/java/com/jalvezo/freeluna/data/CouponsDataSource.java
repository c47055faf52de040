package com.jalvezo.freeluna.data;

import it.near.sdk.JalveZoManager;
import it.near.sdk.reactions.couponplugin.CouponListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches coupons from the JalveZo SDK and hands back only unredeemed ones, mapped to the app's own
 * Coupon model.
 */
public final class CouponsDataSource {
  public final void loadCoupons(
      @NotNull final Function0<Unit> couponsDownloadError,
      @NotNull final Function1<? super List<Coupon>, Unit> couponsLoadedCallback
  ) {
    // Exactly one of the two callbacks runs per call. The SDK error message is dropped, so the
    // error callback gets no detail.
    JalveZoManager.getInstance().getCoupons(new CouponListener() {
      @Override
      public void onCouponsDownloaded(@NotNull List<it.near.sdk.reactions.couponplugin.model.Coupon> list) {
        // Keep only the coupons that have not been redeemed yet
        List<it.near.sdk.reactions.couponplugin.model.Coupon> unredeemed = new ArrayList<>();
        for (it.near.sdk.reactions.couponplugin.model.Coupon c : list) {
          // A coupon counts as unredeemed only when its redemption time is null.
          if (c.getRedeemedAt() == null) {
            unredeemed.add(c);
          }
        }
        // An empty result still reaches the loaded callback, as an empty list.
        List<Coupon> coupons = new ArrayList<>(unredeemed.size());
        for (it.near.sdk.reactions.couponplugin.model.Coupon c : unredeemed) {
          coupons.add(new Coupon(
              c.getTitle(),
              c.description,
              c.value,
              c.getExpiresAtDate(),
              c.getRedeemableFromDate(),
              c.getIconSet(),
              c.getSerial(),
              c.getRedeemedAtDate(),
              c.getRecipeId(),
              c.getClaimedAtDate()
          ));
        }
        couponsLoadedCallback.invoke(coupons);
      }

      @Override
      public void onCouponDownloadError(@NotNull String message) {
        couponsDownloadError.invoke();
      }
    });
  }
}
