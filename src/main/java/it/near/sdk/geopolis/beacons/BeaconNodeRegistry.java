package it.near.sdk.geopolis.beacons;

import android.content.Context;

import it.near.sdk.geopolis.BeaconNode;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 *
 * This class maintains a node-status list
 */
public class BeaconNodeRegistry {

  private Context context;

  /**
   * List of {@link BeaconEntry}, one for each added node.
   */
  private List<BeaconEntry> entries;

  /**
   * Constructor
   *
   * @param context
   * @param beaconNodes
   */
  public BeaconNodeRegistry(Context context, List<BeaconNode> beaconNodes) {
    this.context = context;
    entries = new ArrayList<>();
    // addNodes iterates its argument directly, so a null list has to be filtered out here. A null
    // list leaves the registry empty.
    if (beaconNodes != null)
      addNodes(beaconNodes);
  }

  /**
   * Reset all list entries.
   */
  private void resetEntries() {
    for (BeaconEntry entry : entries)
      entry.reset();

  }

  /**
   * Find the entry related to a certain beacon.
   *
   * @param beacon
   * @return the matching entry, or null if none matches
   */
  BeaconEntry findEntry(Beacon beacon) {
    for (BeaconEntry entry : entries) {
      // A beacon matches only if major, minor and UUID are all equal. The UUID is compared as
      // text, so it must equal proximityUUID exactly. If several entries match, only the first one
      // found is returned.
      if (beacon.getId2().toInt() == entry.getNode().major
          && beacon.getId3().toInt() == entry.getNode().minor
          && beacon.getId1().toString().equals(entry.getNode().proximityUUID)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Call {@link BeaconEntry#refresh()} on each list entry.
   */
  public void refreshEntries() {
    for (BeaconEntry entry : entries)
      entry.refresh();
  }

  /**
   * Add an entry for each {@link BeaconNode}.
   * @param beaconNodes
   */
  public void addNodes(List<BeaconNode> beaconNodes) {
    // Each node gets its own entry. Adding the same node twice creates two entries, but findEntry
    // only ever returns the first.
    for (BeaconNode node : beaconNodes) {
      // create entry from the node
      BeaconEntry entry = new BeaconEntry(context);
      entry.setNode(node);
      entries.add(entry);
    }
  }

  /**
   * Notifies that some beacons are being ranged.
   *
   * @param beacons
   */
  public void onBeaconsRanged(List<Beacon> beacons) {
    //reset entries
    resetEntries();
    // process beacons
    for (Beacon beacon : beacons) {
      //match beacon with its entry
      BeaconEntry entry = findEntry(beacon);
      // if a matching entry exists, pass it the distance
      if(entry!=null) {
        // Every entry is reset before a batch is processed. Beacons without a matching entry are
        // ignored.
        entry.updateDistance(beacon.getDistance());
      }
    }
  }
}
