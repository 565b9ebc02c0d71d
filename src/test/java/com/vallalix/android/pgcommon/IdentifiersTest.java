/*
 * Tests Identifiers against Robolectric's device shadows. The first test fakes each source and
 * reads it back from the JSON: the secure android id, Build.SERIAL, the Wi-Fi MAC, the phone's
 * device id with READ_PHONE_STATE granted, and a provider under the authority of
 * FACEBOOK_ATTRIBUTION_ID_CONTENT_URI. The second checks that placeholder values are left out and
 * that ODIN is null without a usable android id. The third checks that a generated UDID is saved
 * and is what UDID.getUDID returns.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IdentifiersTest {

    /** Stands in for the Facebook app's attribution id provider. */
    public static class AttributionProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with a single row holding one fixed value, under whatever projection
         * was asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"fb-aid-1"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private Application app;
    private Identifiers identifiers;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // UDID.getUDID takes its context from ContextHolder, which the last test relies on.
        ContextHolder.setContext(app);
        identifiers = new Identifiers(app);
    }

    private void setAndroidId(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void identifiersJsonHoldsEachIdentifier() throws Exception {
        setAndroidId("a1b2c3d4e5f60718");
        // Build.SERIAL is a static final field, so it is overwritten through reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER123");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("00:1A:2B:3C:4D:5E");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // READ_PHONE_STATE is granted before the device id is faked, and with it the JSON is
        // expected to carry the imei.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = Identifiers.FACEBOOK_ATTRIBUTION_ID_CONTENT_URI.getAuthority();
        // Registers the provider under the attribution URI's authority, so queries to that URI
        // reach AttributionProvider.
        Robolectric.buildContentProvider(AttributionProvider.class).create(providerInfo);

        JSONObject json = new JSONObject(identifiers.getIdentifiersJson());
        assertEquals("356938035643809", json.getString("imei"));
        // The MAC is expected in lowercase with the colons removed: 00:1A:2B:3C:4D:5E becomes
        // 001a2b3c4d5e.
        assertEquals("001a2b3c4d5e", json.getString("mac_address"));
        assertEquals("SER123", json.getString("android_serial"));
        assertEquals("a1b2c3d4e5f60718", json.getString("android_id"));
        assertEquals("fb-aid-1", json.getString("fb_attribution_id"));
        // orig_udid is ff followed by 32 lowercase hex digits, and a second JSON built afterwards
        // carries the same value.
        assertTrue(json.getString("orig_udid").matches("ff[0-9a-f]{32}"));
        assertEquals(json.getString("orig_udid"), new JSONObject(identifiers.getIdentifiersJson()).getString("orig_udid"));
    }

    @Test
    public void placeholdersAreLeftOutAndOdinHashesTheAndroidId() throws Exception {
        // This test treats this android id and the serial unknown as placeholders: neither key
        // appears, and ODIN is null.
        setAndroidId("9774d56d682e549c");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        JSONObject json = new JSONObject(identifiers.getIdentifiersJson());
        assertFalse(json.has("android_id"));
        assertFalse(json.has("android_serial"));
        assertNull(identifiers.getODIN());

        setAndroidId("a1b2c3d4e5f60718");
        // With a real android id, ODIN is this fixed 40-hex-digit hash of it.
        assertEquals("63b642923568a42f9247afc1768ea95c72a4d588", identifiers.getODIN());
    }

    @Test
    public void generatedUdidIsSavedAndKept() {
        // A fresh application has no saved UDID.
        assertNull(identifiers.getSavedUDID());
        String udid = identifiers.getGeneratedUDID();
        assertTrue(udid.matches("ff[0-9a-f]{32}"));
        // getGeneratedUDID saves what it makes, so getSavedUDID and UDID.getUDID both return it
        // afterwards.
        assertEquals(udid, identifiers.getSavedUDID());
        assertEquals(udid, UDID.getUDID());
    }
}
