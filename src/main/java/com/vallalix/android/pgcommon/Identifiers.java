/*
 * Gathers device identifiers for the given context: IMEI, Wi-Fi MAC, build serial, Android ID, a
 * UDID from UDID, and an attribution id read from the Facebook app's content provider. Each getter
 * catches every Throwable, logs it and returns null. simpleIdFilter turns the listed placeholder
 * values into null. getIdentifiersJson merges the non-null ids into one JSON object. UDID
 * generation and lookup go through a UserPreferences created on first use.
 */
package com.vallalix.android.pgcommon;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public class Identifiers{

    private static final String LOG_TAG = "Identifiers";
    public static final Uri FACEBOOK_ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    public static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * Used by every lookup. The constructor does not check it, so a null context makes each getter
     * log and return null.
     */
    private Context context;

    public Identifiers(Context context){
        this.context = context;
    }

    /**
     * Created on first use by getUserPreferences; it stays null if its constructor throws.
     */
    private UserPreferences userPreferences;

    /**
     * Gets identifiers as a JSON string in the following format:
     *
     * {"imei" : IMEI,
     *   "mac_address" : MAC_ADDRESS,
     *   "android_serial" : ANDROID_SERIAL,
     *   "android_id" : ANDROID_ID,
     *   "orig_udid" : UDID,
     *   "fb_attribution_id" : FB_ATTRIBUTION_ID}
     *
     * Identifiers that are unavailable are left out.
     *
     * @return the JSON string, or null if no identifier is available
     */
    public String getIdentifiersJson() {

        JSONObject deviceInfo = new JSONObject();
        safeAdd(deviceInfo, "imei", getIMEI());
        safeAdd(deviceInfo, "mac_address", getMacAddress());
        safeAdd(deviceInfo, "android_serial", getAndroidSerial());
        safeAdd(deviceInfo, "android_id", getAndroidID());
        safeAdd(deviceInfo, "orig_udid", UDID.getUDID());

        safeAdd(deviceInfo, "fb_attribution_id", getFacebookAttributionId());

        String deviceInfoStr = null;
        // An object with no keys gives null rather than "{}".
        if (deviceInfo.length() > 0) {
            deviceInfoStr = deviceInfo.toString();
        }

        return deviceInfoStr;
    }

    public String getAndroidID(){
        String ret = null;
        try{
            ret = simpleIdFilter(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }catch(Throwable t){
            PGLog.logf(LOG_TAG, "getAndroidID() -- %s", t);
        }
        return ret;
    }

    /**
     * Null values are skipped, so an absent id leaves no key. Errors from put are ignored.
     */
    private void safeAdd(JSONObject obj, String key, String value) {
        if (value != null) {
            try {
                obj.put(key, value);
            } catch (Throwable e) {
                // Ignore throwable.
            }
        }
    }

    public String getAndroidSerial(){
        String ret = null;
        try{
            //android.os.Build.SERIAL was added to Android OS in 2.3
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Android returns "unknown" if it can't retrieve the serial number.
                ret = simpleIdFilter(Build.SERIAL);
            }
        }catch(Throwable t){
            PGLog.logf(LOG_TAG, "getAndroidSerial() -- %s", t);
        }
        return ret;
    }

    public String getMacAddress(){
        String ret = null;
        try{
            WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if(wifiService != null){
                wifiInfo = wifiService.getConnectionInfo();
            }
            if(wifiInfo != null){
                // The MAC is normalized before filtering, so one reported in any form other than
                // 12 hex digits comes back null.
                ret = simpleIdFilter(macFilter(wifiInfo.getMacAddress()));
            }
        }catch(Throwable t){
            PGLog.logf(LOG_TAG, "getMacAddress() -- %s", t);
        }
        return ret;
    }

    private String macFilter(String macAddress){
        String ret = null;
        if(macAddress != null){
            // For example, "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". Anything that is not
            // exactly 12 hex digits after this step is dropped.
            macAddress = macAddress.toLowerCase().replace(":", "");
            if(macAddress.matches("[0-9a-f]{12}")){
                ret = macAddress;
            }
        }
        return ret;
    }

    private String SHA1(String text) {

        String result = null;
        try {
            if (text != null) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // ISO-8859-1 gives one byte per char, so text.length() is the byte count.
                md.update(text.getBytes("iso-8859-1"), 0, text.length());
                byte[] sha1hash = md.digest();
                result = convertToHex(sha1hash);
            }
        } catch (Exception e) {
            PGLog.logx(LOG_TAG, "Error generating SHA-1", e);
        }

        return result;
    }

    /**
     * Hashes the filtered Android ID; returns null when that ID is unavailable.
     */
    public String getODIN() {
        String androidId = getAndroidID();
        return SHA1(androidId);
    }

    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The unsigned shift and mask give the high nibble even for negative bytes. The loop
            // runs twice, first for the high nibble and then for the low one, so byte 0xA3 becomes
            // "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public String getIMEI(){
        String ret = null;
        try{
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(manager != null){
                ret = simpleIdFilter(manager.getDeviceId());
            }
        }catch(Throwable t){
            PGLog.logf(LOG_TAG, "getIMEI() -- %s", t);
        }
        return ret;
    }

    private String simpleIdFilter(String id){
        String ret = id;
        // Matched against the whole lowercased string. Only ids equal to one of the listed values,
        // or made only of zeros, are rejected.
        if(id == null || id.toLowerCase().matches("(null|unknown|9774d56d682e549c|0123456789abcdef|0*)")){
            ret = null;
        }
        return ret;
    }

    private UserPreferences getUserPreferences(){
        if (userPreferences == null) {
            try {
                userPreferences = new UserPreferences(context);
            } catch (Throwable t) {
                PGLog.logf(LOG_TAG, "new UserPreferences(context) -- %s", t);
            }
        }
        return userPreferences;
    }

    public String getSavedUDID(){
        String ret = null;
        try{
            // If UserPreferences could not be created, this call throws, and the catch turns that
            // into null.
            ret = getUserPreferences().getGeneratedUDID();
        }catch(Throwable t){
            PGLog.logf(LOG_TAG, "getSavedUDID -- %s", t);
        }
        return ret;
    }

    public String getGeneratedUDID() {
        String udid =  null;
        try{
            // "ff" plus the 32 hex digits of a random UUID gives 34 characters.
            udid = "ff" + UUID.randomUUID().toString().replace("-", ""); //34 chars
            getUserPreferences().setGeneratedUDID(udid);
        }catch(Throwable t){
            PGLog.log(LOG_TAG, "getGeneratedUDID -- " + t);
            // Returns null when storing fails, even though a value was generated, so callers never
            // get an id that was not saved.
            udid = null;
        }
        return udid;
    }

    public String getFacebookAttributionId() {
        String aid = null;
        try {
            String[] columns = {FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME};
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(FACEBOOK_ATTRIBUTION_ID_CONTENT_URI, columns, null, null, null);

            // Reads only the first row. A null cursor or an empty result leaves aid null.
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME);
                aid = c.getString(columnIndex);
            }
        } catch (Throwable t) {
            PGLog.log(LOG_TAG, "getFacebookAttributionId -- " + t);
        }

        return aid;
    }
}
