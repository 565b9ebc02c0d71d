/*
 * Tests FullScreenWebDialog on a Robolectric activity: what its web view is given to load, when
 * its close button appears, and that clicking the button dismisses the dialog. The tests pass the
 * close image either as an asset path or as a drawable resource, with a delay of 2.0 or 0.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenWebDialogTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void htmlWithDelayedAssetCloseButtonThatDismisses() {
        // Asset close image with a 2.0 delay: after one second the button is still gone, and after
        // two seconds it shows.
        FullScreenWebDialog dialog = new FullScreenWebDialog(activity, null, "<p>Promo</p>", "webkit/android-weberror.png", 2.0);
        dialog.show();
        assertEquals("<p>Promo</p>", shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL().data);

        ImageView close = dialog.getImageView();
        assertNotNull(close.getDrawable());
        // idleFor advances the main looper's clock, which runs the delayed step that reveals the
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());

        assertTrue(dialog.isShowing());
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void urlWinsOverHtmlAndResourceCloseButtonShowsAtOnce() {
        // Both a URL and HTML are given: only the URL is loaded, and a 0 delay shows the button at
        // once.
        FullScreenWebDialog dialog = new FullScreenWebDialog(activity, 0, "file:///android_asset/promo.html", "<p>Promo</p>", null, android.R.drawable.ic_delete, 0);
        dialog.show();
        assertEquals("file:///android_asset/promo.html", shadowOf(dialog.getWebView()).getLastLoadedUrl());
        assertNull(shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL());
        assertEquals(View.VISIBLE, dialog.getImageView().getVisibility());
    }

    @Test
    public void noDataWithoutUrlOrHtml() {
        // With no URL, HTML or close image, the dialog loads a No Data page and builds no close
        // button, so getImageView is null.
        FullScreenWebDialog dialog = new FullScreenWebDialog(activity, null, null, null, 0);
        dialog.show();
        assertTrue(shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL().data.contains("<body>No Data</body>"));
        assertNull(dialog.getImageView());
    }
}
