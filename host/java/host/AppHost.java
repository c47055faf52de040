package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * The app's host here: starts the server stand-in, then lets Robolectric create the application
 * and launch the launcher activity from the manifest, as a device would, with a device location
 * and location permission. Activities that the app starts for a result run as they would on the
 * device and hand their result back. Prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** A device location in the city the server stand-in's hotspots are in. */
    public static final double LATITUDE = 41.9;
    public static final double LONGITUDE = 12.5;

    public static void main(String[] args) {
        StubServer.start();
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> app = launch();
        Activity activity = app.get();
        int navigation = id("navigation");
        settle(activity, () -> !map(activity).getMarkers().isEmpty());
        System.out.println("== Hotspots page ==");
        print(activity.getWindow().getDecorView(), "");
        for (Marker marker : map(activity).getMarkers()) {
            System.out.println("marker " + marker.getPosition() + " \"" + marker.getTitle() + "\" "
                    + (marker.getSnippet() == null ? "" : marker.getSnippet()));
        }
        List<String> badges = new ArrayList<>();
        badges(activity.findViewById(navigation), badges);
        System.out.println("location snack bar: " + shown(activity, "location_snack")
                + ", Bluetooth snack bar: " + shown(activity, "bluetooth_snack")
                + ", coupons badge: \"" + badges.get(1) + "\"");
        screenshot(activity, new File("target/app-hotspots.png"));

        // The first start logs the user in from the WiFi session; like a user coming back to the
        // app, the next start shows that user's coupons.
        app.pause().stop().restart().start().resume();
        ((com.aurelhubert.ahbottomnavigation.AHBottomNavigation) activity.findViewById(navigation))
                .setCurrentItem(1);
        View list = activity.findViewById(id("coupons_list"));
        settle(activity, () -> list.isShown() && ((ViewGroup) list).getChildCount() > 0);
        // Picasso loads each row's image from the server stand-in, then fades it in over 200 ms.
        settle(activity, () -> imagesShown((ViewGroup) list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        System.out.println("== Coupons page ==");
        print((View) activity.findViewById(id("refresh_layout")).getParent(), "");
        screenshot(activity, new File("target/app-coupons.png"));
    }

    /** Grants location, sets the device location and launches the launcher activity. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /**
     * Runs the main looper, answers the activities started for a result, and lets the app's
     * requests come back, until done holds or ten seconds have passed.
     */
    public static void settle(Activity activity, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            answerStartedActivities(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static void answerStartedActivities(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                continue; // a system screen, such as the Bluetooth request: nobody answers
            }
            Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (screen.isFinishing()) {
                shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                        shadowOf(screen).getResultIntent());
            }
        }
    }

    public static GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(id("map_view"))).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static String shown(Activity activity, String name) {
        return activity.findViewById(id(name)).isShown() ? "shown" : "hidden";
    }

    /** Whether every row of the list shows its image (all coupons of the server stand-in have one). */
    private static boolean imagesShown(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(id("coupon_image"));
            if (image.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /** The notification texts of the tabs, in tab order: index 1 is the coupons badge. */
    private static void badges(View view, List<String> texts) {
        if (view.getId() == id("bottom_navigation_notification")) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                badges(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints each shown view that has an id or a text, indented by depth. */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (view.getId() != View.NO_ID || !text.isEmpty()) {
            String name = view.getId() == View.NO_ID ? "" : "#" + view.getId();
            if (view.getId() >>> 24 != 0) {
                name = "#" + view.getResources().getResourceEntryName(view.getId());
            }
            System.out.println(indent + view.getClass().getSimpleName() + " " + name
                    + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
                    + (view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " (image shown)" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(Activity activity, File file) {
        View root = activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("screenshot: " + file);
        } catch (Throwable e) {
            System.out.println("no screenshot: Robolectric's native graphics can't draw here (" + e + ")");
        }
    }
}
