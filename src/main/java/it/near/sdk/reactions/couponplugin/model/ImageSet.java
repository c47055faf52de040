/*
 * Two image addresses, filled by Gson under the JSON names given by the annotations, that can also
 * travel between Android components as a Parcelable.
 */
package it.near.sdk.reactions.couponplugin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Addresses of one image in two sizes.
 */
public class ImageSet implements Parcelable {

  @SerializedName("full_size")
  public String fullSize;

  @SerializedName("small_size")
  public String smallSize;

  public ImageSet() {
  }

  /**
   * Reads in the order writeToParcel writes, full size then small; changing one order without the
   * other swaps the two fields.
   */
  protected ImageSet(Parcel in) {
    fullSize = in.readString();
    smallSize = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(fullSize);
    dest.writeString(smallSize);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Android rebuilds instances through this creator, which calls the Parcel constructor above.
   */
  public static final Creator<ImageSet> CREATOR = new Creator<ImageSet>() {
    @Override
    public ImageSet createFromParcel(Parcel in) {
      return new ImageSet(in);
    }

    @Override
    public ImageSet[] newArray(int size) {
      return new ImageSet[size];
    }
  };
}
