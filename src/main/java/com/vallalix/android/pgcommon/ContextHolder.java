package com.vallalix.android.pgcommon;

import android.content.Context;

/**
 * The one place where the library's static code finds the app's context. The host app sets it
 * first, through PGDBilling.setContext or setContext here.
 */
public class ContextHolder {

    private static Context context = null;

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
