package com.jalvezo.freeluna.utils;

import static org.junit.Assert.*;

import android.app.Application;

import it.near.sdk.JalveZoManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Job 12: the profile is stored, and language and data points reach the SDK backend. */
@RunWith(RobolectricTestRunner.class)
public class UserDataManagerTest {

    private static final String PROFILE = "profile-udm";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        JalveZoManager.getInstance().setProfileId(PROFILE);
    }

    /** What the backend holds for the profile once it has count values (5 s at most). */
    private Map<String, String> sent(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.getUserData(PROFILE).size() < count; i++) {
            Thread.sleep(50);
        }
        return server.getUserData(PROFILE);
    }

    @Test
    public void profileIsStoredAndLanguageAndDataPointsAreSent() throws Exception {
        UserDataManager manager = new UserDataManager(app);
        assertFalse(manager.isUserLoggedIn());

        manager.setUserLang();
        manager.saveUserData("acc-1", "Giulia", "F", "1990-04-12", "Italia", null, "pic.png");

        assertTrue(manager.isUserLoggedIn());
        assertEquals("acc-1", manager.getUsername());
        Map<String, String> expected = new HashMap<>();
        expected.put("lang", "it");
        expected.put("gender", "F");
        expected.put("birth_date", "1990-04-12");
        expected.put("country_name", "Italia");
        assertEquals(expected, sent(4));
    }

    @Test
    public void storedPointsAreResentAndTheMatchingLanguageIsNot() throws Exception {
        UserDataManager manager = new UserDataManager(app);
        manager.saveUserData("acc-2", null, null, null, null, "Lazio", null);
        sent(1);
        server.reset();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("locale", "it").commit();

        manager.setUserLang();
        manager.setPreviouslySavedUserDataPoints();

        assertEquals(java.util.Collections.singletonMap("regione_name", "Lazio"), sent(1));
    }

    @Test
    public void withoutContextNothingIsReadOrStored() {
        UserDataManager manager = new UserDataManager(null);
        manager.saveUserData("acc-3", "n", "M", null, null, null, null);
        assertFalse(manager.isUserLoggedIn());
        assertNull(manager.getUsername());
    }
}
