/*
 * Bridges a promo eligibility check between native code and IabHelper. requestPromoEligible runs
 * the check on the main thread. It reports the answer through the native onPromoEligibleKnown on
 * the object passed to setSingleton. Call setContext before the first request, because the helper
 * is created once with whatever context ContextHolder holds at that moment.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallalix.android.common.IabHelper;

public class PGDBilling {
	private final static String TAG = "PGDBilling";

    private static PGDBilling singleton = null;
    private static IabHelper iabHelper = null;

    public static void setContext(Context context) {
		ContextHolder.setContext(context);
	}

	public static void setSingleton(PGDBilling singleton) {
		PGDBilling.singleton = singleton;
	}

	/**
	 * Double-checked creation under the class lock, so only one helper is built.
	 */
	private static IabHelper getIabHelper() {
		if (iabHelper == null) {
			synchronized(PGDBilling.class) {
				if (iabHelper == null) {
					Context context = ContextHolder.getContext();
					iabHelper = new IabHelper(context);
				}
			}
		}
		return iabHelper;
	}

    public static void requestPromoEligible() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				PGLog.log(TAG, "Running requestPromoEligible()");
				try {
					getIabHelper().requestEligibility(new IabHelper.PromoEligibilityListener() {
						public void onPromoEligibility(IabHelper.IabResult result, Boolean eligible) {
							// A null eligible marks a failure, reported as false with the result's
							// response code and message. Otherwise the answer is reported with
							// response 0 and a null message.
							if (eligible == null) {
								sendPromoEligibility(false, result.getResponse(), result.getMessage());
							} else {
								sendPromoEligibility(eligible, 0, null);
							}
						}
					});
				} catch (Throwable t) {
					PGLog.logx(TAG, "Exception calling requestPromoEligible", t);
				}
			}
		});
    }
    
    private static void sendPromoEligibility(boolean eligible, int response, String message) {
   		try {
   			// If setSingleton was never called, the resulting exception is caught and logged, and
   			// the answer is dropped.
   			singleton.onPromoEligibleKnown(eligible, response, message);
   		} catch (Throwable t) {
   			PGLog.logx(TAG, "Can't call onPromoEligibleKnown", t);
   		}
   }
    
    public native void onPromoEligibleKnown(boolean eligible, int result, String message);
}
