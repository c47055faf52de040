package it.near.sdk.geopolis;

/**
 * A node watched as a beacon region. A null major or minor matches any value.
 */
public class BeaconNode extends Node {
  public String proximityUUID;
  public Integer major;
  public Integer minor;
}
