package it.near.sdk.reactions.couponplugin.model;

import com.google.gson.annotations.SerializedName;
import com.jalvezo.ui_bindings.coupon.CouponConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A coupon of the user's profile, as the backend sends it. Dates come as text and are read on
 * demand.
 */
public class Coupon {

  private String title;
  public String description;
  public String value;
  @SerializedName("expires_at")
  private String expiresAt;
  @SerializedName("redeemable_from")
  private String redeemableFrom;
  @SerializedName("claimed_at")
  private String claimedAt;
  @SerializedName("redeemed_at")
  private String redeemedAt;
  private String serial;
  @SerializedName("recipe_id")
  private String recipeId;
  @SerializedName("icon")
  private ImageSet iconSet;

  public String getTitle() {
    return title;
  }

  public Date getExpiresAtDate() {
    return toDate(expiresAt);
  }

  public Date getRedeemableFromDate() {
    return toDate(redeemableFrom);
  }

  public Date getClaimedAtDate() {
    return toDate(claimedAt);
  }

  /**
   * @return the redemption time as sent, null while the coupon is not redeemed.
   */
  public String getRedeemedAt() {
    return redeemedAt;
  }

  public Date getRedeemedAtDate() {
    return toDate(redeemedAt);
  }

  public String getSerial() {
    return serial;
  }

  public String getRecipeId() {
    return recipeId;
  }

  public ImageSet getIconSet() {
    return iconSet;
  }

  /**
   * @return the date of the text, read in UTC ({@link CouponConstants#date}'s 'Z' is a literal);
   * null when the text is null or not in that format.
   */
  private static Date toDate(String text) {
    if (text == null) return null;
    SimpleDateFormat format = new SimpleDateFormat(CouponConstants.date, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(text);
    } catch (ParseException e) {
      return null;
    }
  }
}
