/*
 * Drives the launched main screen under Robolectric against a StubServer that is reset before each
 * test. The tests cover the connection panel text, the double-speed button and its permission
 * screen, the hotspot map's camera, markers and clustering, the sliding connection panel, and the
 * logon call. Each test launches through AppHost and then waits in AppHost.settle until a
 * condition on the screen or the server holds, so assertions run only after the background calls
 * have come back. The helpers reset, text, shown, profileId, comeBack, idle and field come from
 * the statically imported AppSteps.
 */
package com.jalvezo.freeluna.main.hotspots;

import static android.location.LocationManager.*;
import static com.jalvezo.freeluna.AppSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.*;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.jalvezo.freeluna.R;
import com.jalvezo.freeluna.api.FreeLunaLoginAPI;
import com.jalvezo.freeluna.api.entities.*;
import com.jalvezo.freeluna.permissions.PermissionsActivity;
import com.jalvezo.freeluna.utils.UserDataManager;
import host.AppHost;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import retrofit2.HttpException;
import stubserver.StubServer;

/** Connection panel, double speed, hotspot map, sliding panel, logon. */
@RunWith(RobolectricTestRunner.class)
public class HotspotsTest {

    /**
     * Message shown once the session runs at double speed; two tests compare the panel text
     * against it.
     */
    private static final String MAX = "You are surfing at max speed!";
    private static final String NOT_CONNECTED = "You are not connected to a FreeLuna hotspot.";

    /**
     * The stub returned by reset, kept so a test can change the session or read the user data the
     * server received.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Resetting before every test keeps a session changed by one test, through setSession,
        // from leaking into the next.
        server = reset();
    }

    @Test
    public void panelFromWhoAmISavesTheProfileAndReconcilesIt() throws Exception {
        var app = AppHost.launch();
        Activity main = app.get();
        // Waits until the whoami answer has stored a profile id, because the panel text and stored
        // username are only set by then.
        AppHost.settle(main, () -> profileId() != null);
        assertEquals("You are connected. Want to surf twice as fast?", text(main, R.id.conn_message));
        assertTrue(shown(main, R.id.speed_button));
        assertEquals(GIULIA_PROFILE, profileId());
        assertEquals(GIULIA, new UserDataManager(main).getUsername());

        // back in the app the profile is known: the data points and the language reach it
        AppHost.settle(comeBack(app).get(), () -> server.getUserData(GIULIA_PROFILE).size() == 5);
        assertEquals(Map.of("gender", "F", "birth_date", "1990-04-12", "country_name", "Italia",
                "regione_name", "Lazio", "lang", "it"), server.getUserData(GIULIA_PROFILE));

        // another account on the WiFi: max speed, and its profile id replaces the stored one
        server.setSession("5b8e3f1a9c2d4e0011a7f302");
        // The wait is on the stored id no longer being the first one, not on a particular value,
        // so the assertion that follows checks which id replaced it.
        AppHost.settle(comeBack(app).get(), () -> !GIULIA_PROFILE.equals(profileId()));
        assertEquals("1d5e3f70-9b2c-4d4e-af60-8b7c6d5e4f32", profileId());
        assertEquals(MAX, text(main, R.id.conn_message));
        assertFalse(shown(main, R.id.speed_button));
    }

    @Test
    public void doubleSpeedAfterThePermissionFlow() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, () -> shown(main, R.id.speed_button));
        LocationManager location = main.getSystemService(LocationManager.class);
        // Both location providers off and Bluetooth on is the device state in which the click is
        // expected to start PermissionsActivity for a result, asserted just below.
        shadowOf(location).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(NETWORK_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main.findViewById(R.id.speed_button).performClick();
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Right after the click the server has not switched the account yet; settle runs until the
        // panel shows the max-speed message, and by then the server must record double speed.
        assertFalse(server.isDoubleSpeed(GIULIA));
        AppHost.settle(main, () -> MAX.equals(text(main, R.id.conn_message)));
        assertTrue(server.isDoubleSpeed(GIULIA));
        // After the switch both the button and its progress indicator must be gone, so neither can
        // be left visible.
        assertFalse(shown(main, R.id.speed_button) || shown(main, R.id.double_speed_progress));
    }

    @Test
    public void withoutSessionDoubleSpeedToastsAndWhoAmISaysNotConnected() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, () -> shown(main, R.id.speed_button));
        server.setSession(null); // the WiFi session ends
        // With no session the request fails at the server, which produces the error toast; settle
        // waits for conn_info1, which appears with the not-connected state.
        main.findViewById(R.id.speed_button).performClick();
        AppHost.settle(main, () -> shown(main, R.id.conn_info1));
        assertEquals("Server error, please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(NOT_CONNECTED, text(main, R.id.conn_message));
        assertTrue(shown(main, R.id.conn_message) && shown(main, R.id.conn_info2));
        assertFalse(shown(main, R.id.speed_button) || shown(main, R.id.double_speed_progress));
    }

    @Test
    public void mapCentresOnTheFixAndClustersTheHotspotsNearIt() throws Exception {
        var app = AppHost.launch();
        Activity main = app.get();
        GoogleMap map = AppHost.map(main);
        // The four hotspots near the fix show as four separate markers at the starting zoom.
        AppHost.settle(main, () -> map.getMarkers().size() == 4);
        // camera formats latitude, longitude and zoom, so this is the fix at 41.900, 12.500 with
        // zoom 17.
        assertEquals("41.900 12.500 17", camera(map));
        // A TreeMap orders the markers by title, so the key list compares the same on every run
        // whatever order the map returns.
        Map<String, Marker> markers = new TreeMap<>();
        map.getMarkers().forEach(marker -> markers.put(marker.getTitle(), marker));
        assertEquals("[Bar Navona, Biblioteca Nazionale Centrale, Colosseo Info Point, Piazza della Repubblica]",
                markers.keySet().toString());
        // Clicking a marker opens the custom info window, whose snippet joins address, category
        // and WiFi name with newlines.
        map.clickMarker(markers.get("Bar Navona"));
        assertEquals("Bar Navona", text(map.getInfoWindow(), R.id.info_window_title));
        assertEquals("Piazza Navona 67, Roma\nBar\nWiFi: FreeLuna_Navona",
                text(map.getInfoWindow(), R.id.info_window_snippet));

        // zoomed out the four make one cluster; a tap on it zooms in to them
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.9, 12.5), 10));
        // After zooming out to level 10, the four markers are replaced by one cluster marker.
        AppHost.settle(main, () -> map.getMarkers().size() == 1);
        map.clickMarker(map.getMarkers().get(0));
        // Tapping the cluster zooms past level 12 and centres near the four hotspots. Only the
        // first 13 characters, "41.897 12.485", are compared, so the zoom part of the string is
        // not checked.
        assertTrue(map.getCameraPosition().zoom > 12);
        assertEquals("41.897 12.485", camera(map).substring(0, 13));

        // brought back while a second main screen is open, its own map starts again from Europe
        Activity second = AppHost.launch().get();
        // The second activity has its own map, which loads its four markers independently of the
        // first.
        AppHost.settle(second, () -> AppHost.map(second).getMarkers().size() == 4);
        comeBack(app);
        idle();
        // After the first activity comes back, its camera must be at its starting view at zoom 5
        // and no longer at the fix it had before.
        assertEquals("41.899 10.735 5", camera(map));

        // destroyed, the map takes no more location updates
        app.pause().stop().destroy();
        // field reads the map's private locationListener by reflection. The listener must no
        // longer be registered with the shadow LocationManager once the activity is destroyed.
        assertFalse(shadowOf(main.getSystemService(LocationManager.class)).getLocationUpdateListeners()
                .contains(field(map, "locationListener")));
    }

    @Test
    public void smileSlidesThePanelDownAndUp() throws Exception {
        Activity main = AppHost.launch().get();
        AppHost.settle(main, () -> shown(main, R.id.connection_info));
        View panel = main.findViewById(R.id.connection_info);
        // The panel slides down until only the smile and 62 more pixels show. For example, a panel
        // 400 high with a smile 80 high gives 400 - 80 - 62 = 258.
        float down = panel.getHeight() - main.findViewById(R.id.smile).getHeight() - 62;
        // The first tap slides the panel down and the second brings it back to 0, so the loop
        // checks both directions in order.
        for (float translation : new float[] {down, 0}) {
            // A down and an up at the same point and time count as a tap on the panel.
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // Idling the main looper for a second lets the slide animation finish before the
            // translation is read, within a 0.01 tolerance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(translation, panel.getTranslationY(), 0.01);
        }
    }

    @Test
    public void logonAnswersTheSessionAccountOnlyForThePartnerHash() {
        var app = RuntimeEnvironment.getApplication();
        // The endpoint and the partner hash come from string resources, so this calls the same
        // client the app builds.
        FreeLunaLoginAPI api = FreeLunaLoginAPI.Factory.create(app.getString(R.string.freeluna_api_v2_endpoint));
        // blockingFirst waits for the first emission, so the call completes before the assertions.
        FreeLunaResponse me = api.logon(new FreeLunaDoubleSpeedRequest(app.getString(R.string.freeluna_partner_hash)))
                .blockingFirst();
        assertEquals(GIULIA, me.getEntry().getAccount().get_id());
        assertEquals("Giulia Rossi", me.getData().getProfile().getName());
        try {
            // A wrong hash must end in an HttpException with status 403; fail catches the case
            // where the logon succeeds.
            api.logon(new FreeLunaDoubleSpeedRequest("ph-wrong")).blockingFirst();
            fail("logged on with a wrong hash");
        } catch (HttpException e) {
            assertEquals(403, e.code());
        }
    }

    /**
     * Locale.US keeps the decimal separator a dot. %.0f rounds the zoom to a whole number, so 16.6
     * prints as 17.
     */
    private static String camera(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        return String.format(Locale.US, "%.3f %.3f %.0f", camera.target.latitude, camera.target.longitude, camera.zoom);
    }
}
