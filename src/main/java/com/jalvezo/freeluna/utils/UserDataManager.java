/*
 * Keeps the user's profile in a private SharedPreferences file named after the app package and
 * forwards gender, birth date, country and region to JalveZoManager as one batch. saveUserData
 * writes only the non-null arguments, commits them, logs, and then forwards those same arguments.
 * setPreviouslySavedUserDataPoints reads the stored values back and forwards them through the same
 * batch path. Login state comes only from whether a non-empty username is stored. The static key
 * strings serve as both preference keys and user data keys, and the Companion exposes them to
 * other code.
 */
package com.jalvezo.freeluna.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvezo.freeluna.R;

import it.near.sdk.JalveZoManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores the user's profile in the app's private preferences and sends some fields to
 * JalveZoManager as user data. With a null context nothing is read, written or sent.
 */
public final class UserDataManager {

    /**
     * Single shared instance through which callers read the key names; its constructor is private.
     */
    public static final Companion Companion = new Companion();

    /**
     * May be null; each method checks it before touching preferences or sending data.
     */
    @Nullable
    private final Context context;
    private final String TAG;

    /**
     * Nothing in this class reassigns these keys, so stored entries and sent entries always use
     * the same names.
     */
    @NotNull
    private static String KEY_USERNAME = "user";
    @NotNull
    private static String KEY_NAME = "name";
    @NotNull
    private static String KEY_PICTURE = "picture";
    @NotNull
    private static String KEY_GENDER = "gender";
    @NotNull
    private static String KEY_BIRTH_DATE = "birth_date";
    @NotNull
    private static String KEY_COUNTRY_NAME = "country_name";
    @NotNull
    private static String KEY_REGIONE_NAME = "regione_name";
    @NotNull
    private static String KEY_LOCALE = "locale";

    public UserDataManager(@Nullable Context context) {
        this.context = context;
        this.TAG = "UserDataManager";
    }

    @Nullable
    public final Context getContext() {
        return this.context;
    }

    /**
     * A missing username falls back to "", so an absent entry and an empty stored string both
     * count as logged out; a null context gives false.
     */
    public final boolean isUserLoggedIn() {
        return context != null ? !Objects.equals(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(KEY_USERNAME, ""), "") : false;
    }

    @Nullable
    public final String getUsername() {
        // Returns "" when no username is stored and null only when the context is null, so callers
        // must handle both.
        return context != null ? context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(KEY_USERNAME, "") : null;
    }

    public final void setUserLang() {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String lang = this.context.getResources().getString(R.string.near_mapping_value);
            // Nothing in this class writes the locale key, so the "xx" default is usually
            // compared; the language is then sent unless the resource value itself is "xx".
            String locale = sharedPreferences.getString(KEY_LOCALE, "xx");
            if (!Objects.equals(locale, lang)) {
                JalveZoManager.getInstance().setUserData("lang", lang);
            }
        }
    }

    /**
     * A null argument leaves the stored value unchanged rather than clearing it. Username, name
     * and picture are stored but never forwarded.
     */
    public final void saveUserData(@Nullable String username, @Nullable String name, @Nullable String gender, @Nullable String birth_date, @Nullable String country_name, @Nullable String regione_name, @Nullable String picture) {
        if (context != null) {
            SharedPreferences sPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            if (username != null) {
                ed.putString(KEY_USERNAME, username);
            }

            if (name != null) {
                ed.putString(KEY_NAME, name);
            }

            if (picture != null) {
                ed.putString(KEY_PICTURE, picture);
            }

            if (gender != null) {
                ed.putString(KEY_GENDER, gender);
            }

            if (birth_date != null) {
                ed.putString(KEY_BIRTH_DATE, birth_date);
            }

            if (country_name != null) {
                ed.putString(KEY_COUNTRY_NAME, country_name);
            }

            if (regione_name != null) {
                ed.putString(KEY_REGIONE_NAME, regione_name);
            }

            // commit persists synchronously before the data is forwarded below.
            ed.commit();
        }

        // Runs even when the context is null; the username is not logged.
        Log.d(this.TAG,
                "saving userdata: " + name + ", " + picture + ", " + gender + ", " + birth_date + ", " + country_name + ", " + regione_name);

        // Only the arguments of this call are forwarded, not the values already stored; with a
        // null context nothing is sent.
        this.setUserDataPoints(gender, birth_date, country_name, regione_name);
    }

    /**
     * Re-sends whatever is stored; a missing key reads as null and is dropped from the batch.
     */
    public final void setPreviouslySavedUserDataPoints() {
        if (context != null) {
            SharedPreferences sPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            this.setUserDataPoints(sPref.getString(KEY_GENDER, null), sPref.getString(KEY_BIRTH_DATE, null), sPref.getString(KEY_COUNTRY_NAME, null), sPref.getString(KEY_REGIONE_NAME, null));
        }
    }

    /**
     * Example: gender "f" and country "IT" with the others null give a two-entry map. If all four
     * are null, no call is made.
     */
    private final void setUserDataPoints(String gender, String birth_date, String country_name, String regione_name) {
        if(this.context != null) {
            Map<String, String> dataMap = new HashMap<>();
            if (gender != null) {
                dataMap.put(KEY_GENDER, gender);
            }

            if (birth_date != null) {
                dataMap.put(KEY_BIRTH_DATE, birth_date);
            }

            if (country_name != null) {
                dataMap.put(KEY_COUNTRY_NAME, country_name);
            }

            if (regione_name != null) {
                dataMap.put(KEY_REGIONE_NAME, regione_name);
            }

            if (!dataMap.isEmpty()) {
                JalveZoManager.getInstance().setBatchUserData(dataMap);
            }
        }

    }


    public static final class Companion {
        @NotNull
        public final String getKEY_USERNAME() {
            return UserDataManager.KEY_USERNAME;
        }

        @NotNull
        public final String getKEY_NAME() {
            return UserDataManager.KEY_NAME;
        }

        @NotNull
        public final String getKEY_PICTURE() {
            return UserDataManager.KEY_PICTURE;
        }

        @NotNull
        public final String getKEY_GENDER() {
            return UserDataManager.KEY_GENDER;
        }

        @NotNull
        public final String getKEY_BIRTH_DATE() {
            return UserDataManager.KEY_BIRTH_DATE;
        }

        @NotNull
        public final String getKEY_COUNTRY_NAME() {
            return UserDataManager.KEY_COUNTRY_NAME;
        }

        @NotNull
        public final String getKEY_REGIONE_NAME() {
            return UserDataManager.KEY_REGIONE_NAME;
        }

        @NotNull
        public final String getKEY_LOCALE() {
            return UserDataManager.KEY_LOCALE;
        }

        /**
         * Private, so the static Companion field is the only instance.
         */
        private Companion() {
        }
    }
}
