/*
 * Reads and writes the generated UDID under one fixed key in the private preferences file named
 * after the app's package.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the generated UDID in the app's package-named preferences.
 */
public class UserPreferences {

    private static final String GENERATED_UDID = "GeneratedUDID";
    private final SharedPreferences preferences;

    public UserPreferences(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getGeneratedUDID() {
        return preferences.getString(GENERATED_UDID, null);
    }

    public void setGeneratedUDID(String udid) {
        // commit writes to storage before returning, so a read right after sees the saved value.
        preferences.edit().putString(GENERATED_UDID, udid).commit();
    }
}
