package it.near.sdk.reactions.couponplugin;

import it.near.sdk.reactions.couponplugin.model.Coupon;

import java.util.List;

/**
 * Answer of {@link it.near.sdk.JalveZoManager#getCoupons(CouponListener)}: exactly one of the two
 * methods is called.
 */
public interface CouponListener {
  void onCouponsDownloaded(List<Coupon> coupons);

  void onCouponDownloadError(String error);
}
