package com.jalvezo.freeluna.main.hotspots;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.jalvezo.freeluna.AppSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvezo.freeluna.R;
import com.jalvezo.freeluna.permissions.PermissionsActivity;
import com.jalvezo.freeluna.utils.UserDataManager;

import host.AppHost;

import java.time.Duration;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 5 to 8: connection panel, double speed, hotspot map, sliding panel. */
@RunWith(RobolectricTestRunner.class)
public class HotspotsTest {

    private static final String SLOW = "You are connected. Want to surf twice as fast?";
    private static final String MAX = "You are surfing at max speed!";
    private static final String NOT_CONNECTED = "You are not connected to a FreeLuna hotspot.";

    private StubServer server;

    @Before
    public void setUp() {
        server = reset();
    }

    @Test
    public void panelFromWhoAmISavesTheProfileAndReconcilesIt() throws Exception {
        ActivityController<? extends Activity> app = AppHost.launch();
        Activity main = app.get();
        AppHost.settle(main, () -> profileId() != null);
        assertTrue(shown(main, R.id.connection_info));
        assertEquals(SLOW, text(main, R.id.conn_message));
        assertTrue(shown(main, R.id.speed_button));
        assertEquals(GIULIA_PROFILE, profileId());
        assertEquals(GIULIA, new UserDataManager(main).getUsername());

        // back in the app the profile is known: the data points and the language reach it
        AppHost.settle(comeBack(app).get(), () -> server.getUserData(GIULIA_PROFILE).size() == 5);
        assertEquals(Map.of("gender", "F", "birth_date", "1990-04-12", "country_name", "Italia",
                "regione_name", "Lazio", "lang", "it"), server.getUserData(GIULIA_PROFILE));

        // another account on the WiFi: max speed, and its profile id replaces the stored one
        server.setSession("5b8e3f1a9c2d4e0011a7f302");
        AppHost.settle(comeBack(app).get(), () -> !GIULIA_PROFILE.equals(profileId()));
        assertEquals("1d5e3f70-9b2c-4d4e-af60-8b7c6d5e4f32", profileId());
        assertEquals(MAX, text(main, R.id.conn_message));
        assertFalse(shown(main, R.id.speed_button));
    }

    @Test
    public void withoutSessionThePanelSaysNotConnected() throws Exception {
        server.setSession(null);
        Activity main = AppHost.launch().get();
        AppHost.settle(main, () -> shown(main, R.id.connection_info));
        assertEquals(NOT_CONNECTED, text(main, R.id.conn_message));
        assertTrue(shown(main, R.id.conn_info1) && shown(main, R.id.conn_info2));
        assertFalse(shown(main, R.id.speed_button));
        assertFalse(new UserDataManager(main).isUserLoggedIn());
    }

    @Test
    public void doubleSpeedAfterThePermissionFlow() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, () -> shown(main, R.id.speed_button));
        LocationManager location = main.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(NETWORK_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main.findViewById(R.id.speed_button).performClick();
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(server.isDoubleSpeed(GIULIA));
        AppHost.settle(main, () -> MAX.equals(text(main, R.id.conn_message)));
        assertTrue(server.isDoubleSpeed(GIULIA));
        assertTrue(shown(main, R.id.conn_message));
        assertFalse(shown(main, R.id.speed_button) || shown(main, R.id.double_speed_progress));
    }

    @Test
    public void failedDoubleSpeedToastsAndAsksWhoAmIAgain() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, () -> shown(main, R.id.speed_button));
        server.setSession(null); // the WiFi session ends
        main.findViewById(R.id.speed_button).performClick();
        AppHost.settle(main, () -> shown(main, R.id.conn_info1));
        assertEquals("Server error, please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(NOT_CONNECTED, text(main, R.id.conn_message));
        assertTrue(shown(main, R.id.conn_message));
        assertFalse(shown(main, R.id.double_speed_progress));
    }

    @Test
    public void mapCentresOnTheFixAndClustersTheHotspotsNearIt() throws Exception {
        ActivityController<? extends Activity> app = AppHost.launch();
        Activity main = app.get();
        GoogleMap map = AppHost.map(main);
        AppHost.settle(main, () -> map.getMarkers().size() == 4);
        assertCamera(map, AppHost.LATITUDE, AppHost.LONGITUDE, 17);
        TreeSet<String> titles = new TreeSet<>();
        Marker navona = null;
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
            navona = marker.getTitle().equals("Bar Navona") ? marker : navona;
        }
        assertEquals("[Bar Navona, Biblioteca Nazionale Centrale, Colosseo Info Point, Piazza della Repubblica]",
                titles.toString());
        map.clickMarker(navona);
        assertEquals("Bar Navona", text(map.getInfoWindow(), R.id.info_window_title));
        assertEquals("Piazza Navona 67, Roma\nBar\nWiFi: FreeLuna_Navona",
                text(map.getInfoWindow(), R.id.info_window_snippet));

        // zoomed out the four make one cluster; a tap on it zooms in to them
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.9, 12.5), 10));
        AppHost.settle(main, () -> map.getMarkers().size() == 1);
        map.clickMarker(map.getMarkers().get(0));
        CameraPosition camera = map.getCameraPosition();
        assertTrue(camera.zoom > 12);
        assertEquals(41.897, camera.target.latitude, 0.01);
        assertEquals(12.485, camera.target.longitude, 0.01);

        // brought back, the map starts again from Europe until the next fix
        comeBack(app);
        idle();
        assertCamera(map, 41.899034, 10.734551, 5);
    }

    @Test
    public void smileSlidesThePanelDownAndUp() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, () -> shown(main, R.id.connection_info));
        View panel = main.findViewById(R.id.connection_info);
        float down = panel.getHeight() - main.findViewById(R.id.smile).getHeight() - 62;
        System.out.println("DBG down " + down + " h " + panel.getHeight());
        for (float translation : new float[] {down, 0}) {
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(translation, panel.getTranslationY(), 0.01);
        }
    }

    private static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-5);
        assertEquals(lng, camera.target.longitude, 1e-5);
        assertEquals(zoom, camera.zoom, 0);
    }
}
