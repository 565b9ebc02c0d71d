package com.vallalix.android.pgcommon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class AssetUtils {

    private static final String LOG_TAG = "AssetUtils";

    /**
     * Reads an asset, e.g. a close button image, into a Drawable.
     *
     * @return the Drawable, or null if the asset can't be read
     */
    public static Drawable loadDrawableAsset(Context context, String assetPath) {
        Drawable ret = null;
        try (InputStream in = context.getAssets().open(assetPath)) {
            ret = Drawable.createFromStream(in, assetPath);
        } catch (Throwable t) {
            PGLog.logx(LOG_TAG, "Can't load asset " + assetPath, t);
        }
        return ret;
    }
}
