/*
 * Checks UserDataManager against the StubServer. Saving a profile marks the user as logged in, and
 * the language and data points reach the backend under the profile id set on JalveZoManager. With
 * a null context nothing is stored. The sends happen in the background, so sent polls the server
 * before comparing.
 */
package com.jalvezo.freeluna.utils;

import static org.junit.Assert.*;

import android.app.Application;

import it.near.sdk.JalveZoManager;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The profile is stored; language and data points reach the SDK backend. */
@RunWith(RobolectricTestRunner.class)
public class UserDataManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * StubServer.start returns the shared stub; each test calls reset itself before relying on its
     * data.
     */
    private final StubServer server = StubServer.start();

    /** The backend's data for the profile, sorted, once it holds count values (5 s at most). */
    private String sent(int count) throws InterruptedException {
        // Polls at most 100 times at 50 ms. It returns whatever the server holds even when fewer
        // than count values arrived, so a failing assertion shows the actual content.
        for (int i = 0; i < 100 && server.getUserData("p-udm").size() < count; i++) {
            Thread.sleep(50);
        }
        // A TreeMap sorts the keys, so the string compares the same whatever order the values were
        // stored in.
        return new TreeMap<>(server.getUserData("p-udm")).toString();
    }

    @Test
    public void profileIsStoredAndLanguageAndDataPointsAreSent() throws Exception {
        server.reset();
        JalveZoManager.getInstance().setProfileId("p-udm");
        UserDataManager manager = new UserDataManager(app);
        assertFalse(manager.isUserLoggedIn());

        manager.setUserLang();
        // The region is null, and only four values are expected: gender, birth date, country and
        // lang.
        manager.saveUserData("acc-1", "Giulia", "F", "1990-04-12", "Italia", null, "pic.png");

        assertTrue(manager.isUserLoggedIn());
        assertEquals("acc-1", manager.getUsername());
        assertEquals("{birth_date=1990-04-12, country_name=Italia, gender=F, lang=it}", sent(4));

        // Stored points are sent again; a stored locale equal to the language stops "lang".
        server.reset();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("locale", "it").commit();
        manager.setUserLang();
        manager.setPreviouslySavedUserDataPoints();
        assertEquals("{birth_date=1990-04-12, country_name=Italia, gender=F}", sent(3));
    }

    @Test
    public void withoutContextNothingIsStored() {
        UserDataManager manager = new UserDataManager(null);
        // Even a complete call to saveUserData leaves nothing behind without a context, and
        // getUsername is null.
        manager.saveUserData("acc-2", "n", "M", null, null, null, null);
        assertFalse(manager.isUserLoggedIn());
        assertNull(manager.getUsername());
    }
}
