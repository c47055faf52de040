package it.near.sdk.geopolis.beacons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.altbeacon.beacon.Region;

/**
 * Keeps track of registered regions in a persisted way.
 */
public class RegionStore {

  private final SharedPreferences prefs;

  public RegionStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public static RegionStore open(Context context) {
    return new RegionStore(context.getSharedPreferences("near_alt_state", Context.MODE_PRIVATE));
  }


  /**
   *
   * @return regions stored, or null if none can be read
   */
  public List<Region> loadRegions() {
    try {
      // With nothing saved, str is null and Gson returns null. Callers get null both when nothing
      // was saved and when the JSON cannot be parsed.
      String str = prefs.getString("regions",null);
      Type listType = new TypeToken<List<Region>>() {}.getType();
      Gson gson = new Gson();

      return gson.fromJson(str, listType);
    }
    catch (JsonParseException e) {
      return null;
    }
  }

  /**
   * Stores the regions as JSON in SharedPreferences.
   *
   * @param list regions to store
   */
  public void saveRegions(List<Region> list) {
    Gson gson = new Gson();
    String s = gson.toJson(list);
    // commit() writes synchronously, so the list is on disk when this returns. A null list is
    // stored as the JSON text "null".
    prefs.edit().putString("regions", s).commit();
  }
}
