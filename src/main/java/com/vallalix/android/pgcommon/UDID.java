package com.vallalix.android.pgcommon;

/**
 * The app's UDID: the saved one, else a newly generated one, which is saved.
 */
public class UDID {

    public static String getUDID() {
        Identifiers identifiers = new Identifiers(ContextHolder.getContext());
        String udid = identifiers.getSavedUDID();
        if (udid == null) {
            udid = identifiers.getGeneratedUDID();
        }
        return udid;
    }
}
