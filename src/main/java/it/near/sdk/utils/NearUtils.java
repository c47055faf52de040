package it.near.sdk.utils;

import java.util.Collections;
import java.util.List;

public class NearUtils {

  /**
   * @return the list itself, or an empty list for null, so it can be iterated either way.
   */
  public static <T> List<T> safe(List<T> list) {
    return list == null ? Collections.<T>emptyList() : list;
  }
}
