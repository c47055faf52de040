/*
 * Helpers shared by the app's Robolectric tests. reset() comes before each launch and puts the
 * StubServer and GeofencingClient back in their initial state. loggedIn and comeBack drive the
 * activity lifecycle, and profileId reports the SDK's login state. The remaining methods read
 * views, run the main looper, or read private fields by reflection.
 */
package com.jalvezo.freeluna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.location.GeofencingClient;
import host.AppHost;
import it.near.sdk.JalveZoManager;
import it.near.sdk.operation.JalveZoUserProfile;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;

/** Steps the app tests share: the app run as a user runs it, against the server stand-in. */
public final class AppSteps {

    public static final String GIULIA = "5b8e3f1a9c2d4e0011a7f301";
    public static final String GIULIA_PROFILE = "0c4d2e6f-8a1b-4c3d-9e5f-7a6b5c4d3e21";

    /**
     * Returns the server so a test can adjust it after the reset, for example with setSession.
     */
    public static StubServer reset() {
        StubServer server = StubServer.start();
        server.reset();
        GeofencingClient.reset();
        return server;
    }

    /** A rule: the device in Rome's time zone while the test runs. */
    public static ExternalResource inRome() {
        return new ExternalResource() {
            // Captured when inRome() builds the rule, before before() runs, so after() restores
            // the zone that was in place before the test.
            final TimeZone zone = TimeZone.getDefault();

            protected void before() {
                TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
            }

            protected void after() {
                TimeZone.setDefault(zone);
            }
        };
    }

    /** Launched, logged in by the first whoAmI, then brought back to the front. */
    public static ActivityController<? extends Activity> loggedIn() throws Exception {
        var app = AppHost.launch();
        // Blocks until the SDK holds a profile id. comeBack then resumes the screen with that
        // login in place.
        AppHost.settle(app.get(), () -> profileId() != null);
        return comeBack(app);
    }

    public static ActivityController<? extends Activity> comeBack(ActivityController<? extends Activity> app) {
        // Pause, stop, restart, start, resume: the sequence of an app leaving the foreground and
        // returning.
        return app.pause().stop().restart().start().resume();
    }

    /** The SDK's profile id, or null. */
    public static String profileId() {
        // A one-slot array lets the anonymous listener store its result. The id is seen only if
        // the callback runs before getProfileId returns; otherwise this returns null.
        String[] id = new String[1];
        JalveZoManager.getInstance().getProfileId(new JalveZoUserProfile.ProfileFetchListener() {
            public void onProfileId(String profileId) {
                id[0] = profileId;
            }

            public void onError(String error) {
            }
        });
        return id[0];
    }

    public static AHBottomNavigation nav(Activity activity) {
        return activity.findViewById(R.id.navigation);
    }

    public static String badge(Activity activity) {
        // Reads the navigation's private "views" list; index 1 is the second tab, whose
        // notification label is the badge.
        View tab = (View) ((List<?>) field(nav(activity), "views")).get(1);
        return text(tab, com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification);
    }

    public static String text(Object root, int id) {
        // root is either an activity or a view, and the id is looked up from whichever it is.
        View view = root instanceof Activity a ? a.findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString().trim();
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static void idle() {
        // Runs the main looper's pending tasks, so sent broadcasts and posted work take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** owner: an object, or a class for a static field */
    public static Object field(Object owner, String name) {
        try {
            // For a Class, the field is looked up on that class and read as a static field.
            // getDeclaredField searches only the exact class, not its superclasses. Reflection
            // failures become AssertionError so the test fails.
            Field field = (owner instanceof Class<?> c ? c : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
