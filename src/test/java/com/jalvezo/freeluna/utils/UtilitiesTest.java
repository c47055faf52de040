/*
 * Unit tests for the utility helpers under Robolectric shadows, with no server involved. They
 * cover PermissionsManager and the app's LocationManager wrapper against shadow providers and
 * granted permissions, ConnectionManager against shadow connectivity and Bluetooth, where
 * RecyclerViewDivider draws, and MarkerRenderer's choice between a pin and a cluster icon. Each
 * test sets shadow state, calls the helper and asserts the result.
 */
package com.jalvezo.freeluna.utils;

import static android.location.LocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.*;
import android.view.View;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.jalvezo.freeluna.R;
import com.jalvezo.freeluna.main.hotspots.HotspotsPresenterImpl.Coords;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLocationManager;

/** The utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lastLocationAndLocationPermission() {
        PermissionsManager permissions = new PermissionsManager(app);
        // The platform LocationManager is written fully qualified because the unqualified name
        // refers to the utils class used below.
        ShadowLocationManager shadow = shadowOf(app.getSystemService(android.location.LocationManager.class));
        shadow.setProviderEnabled(NETWORK_PROVIDER, false);
        // With the network provider off and no permission granted, the permission check is false
        // and there is no last location.
        assertFalse(permissions.locationPermissionGranted());
        assertNull(new LocationManager(app).getLastLocation());

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(41.9);
        // Every provider gets the same fix, so getLastLocation returns it whichever provider it
        // reads.
        for (String provider : new String[] {GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER}) {
            shadow.setLastKnownLocation(provider, fix);
        }
        assertTrue(permissions.locationPermissionGranted());
        assertEquals(41.9, new LocationManager(app).getLastLocation().getLatitude(), 0);
        shadow.setProviderEnabled(GPS_PROVIDER, false);
        // With GPS now off as well as the network, the check is false again even though the
        // permission stays granted, so it depends on provider state too.
        assertFalse(permissions.locationPermissionGranted());
    }

    @Test
    public void networkAndBluetoothState() {
        ConnectionManager connection = new ConnectionManager(app);
        // Robolectric starts with an active network and Bluetooth off; removing the network info
        // makes checkNetwork false.
        assertTrue(connection.checkNetwork());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(connection.checkNetwork());
        assertFalse(connection.checkBluetooth());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(connection.checkBluetooth());
    }

    @Test
    public void dividerUnderEveryChildAcrossThePaddedWidth() throws Exception {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // Padding of 10 on the left and 20 on the right in a 400-wide list makes each line span x
        // from 10 to 380.
        list.setPadding(10, 0, 20, 0);
        list.layout(0, 0, 400, 1000);
        // Two rows 50 high with a 5 bottom margin are laid out at y 0 and y 55.
        for (int i = 0; i < 2; i++) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, 50);
            params.bottomMargin = 5;
            View row = new View(app);
            list.addView(row, params);
            row.layout(0, 55 * i, 400, 55 * i + 50);
        }
        // The dotted line is swapped for one that records where it is drawn.
        List<Rect> drawn = new ArrayList<>();
        RecyclerViewDivider divider = new RecyclerViewDivider(app);
        // Reflection replaces the private divider drawable with one that records its bounds and
        // reports a height of 2.
        Field line = RecyclerViewDivider.class.getDeclaredField("divider");
        line.setAccessible(true);
        line.set(divider, new ColorDrawable() {
            public void draw(Canvas canvas) {
                drawn.add(new Rect(getBounds()));
            }

            public int getIntrinsicHeight() {
                return 2;
            }
        });
        divider.onDraw(new Canvas(), list, new RecyclerView.State());
        // Row 0 ends at 50 and its margin adds 5, so its line runs from 55 to 57. Row 1 ends at
        // 105, giving 110 to 112. Both lines run from the left padding, 10, to 400 - 20 = 380.
        assertEquals(Arrays.asList(new Rect(10, 55, 380, 57), new Rect(10, 110, 380, 112)), drawn);
    }

    @Test
    public void markerRendererPinsItemsAndBadgesClusters() {
        GoogleMap[] map = new GoogleMap[1];
        // The getMapAsync callback runs on the main looper, so idling it is needed before map[0]
        // is set.
        new MapView(app, null).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        MarkerRenderer renderer = new MarkerRenderer(app, map[0], new ClusterManager<Coords>(app, map[0]));
        Coords item = new Coords(41.9, 12.5, "a", null, null, null);
        StaticCluster<Coords> cluster = new StaticCluster<>(item.getPosition());
        cluster.add(item);
        // A cluster holding one item renders as a pin from R.drawable.pin.
        assertFalse(renderer.shouldRenderAsCluster(cluster));
        MarkerOptions options = new MarkerOptions();
        renderer.onBeforeClusterItemRendered(item, options);
        assertEquals(R.drawable.pin, options.getIcon().getResourceId());

        // Adding the same item a second time makes the cluster size 2, enough to render it as a
        // cluster with a generated bitmap icon.
        cluster.add(item);
        assertTrue(renderer.shouldRenderAsCluster(cluster));
        renderer.onBeforeClusterRendered(cluster, options);
        assertNotNull(options.getIcon().getBitmap());
    }
}
