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
import java.util.List;

import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Steps the app tests share: the app run as a user runs it, against the server stand-in. */
public final class AppSteps {

    public static final String GIULIA = "5b8e3f1a9c2d4e0011a7f301";
    public static final String GIULIA_PROFILE = "0c4d2e6f-8a1b-4c3d-9e5f-7a6b5c4d3e21";

    public static StubServer reset() {
        StubServer server = StubServer.start();
        server.reset();
        GeofencingClient.reset();
        return server;
    }

    /** Launched, logged in by the first whoAmI, then brought back to the front. */
    public static ActivityController<? extends Activity> loggedIn() throws Exception {
        ActivityController<? extends Activity> app = AppHost.launch();
        AppHost.settle(app.get(), () -> profileId() != null);
        return comeBack(app);
    }

    public static ActivityController<? extends Activity> comeBack(ActivityController<? extends Activity> app) {
        return app.pause().stop().restart().start().resume();
    }

    /** The SDK's profile id, or null. */
    public static String profileId() {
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

    /** The text of the coupons tab's badge. */
    @SuppressWarnings("unchecked")
    public static String badge(Activity activity) throws Exception {
        View item = ((List<View>) field(nav(activity), "views")).get(1);
        return text(item, com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification);
    }

    public static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString().trim();
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field's value; of the class itself for a static one. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
