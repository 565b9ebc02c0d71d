/*
 * Stand-in for the in-app billing helper, which is not rebuilt here: it talks to no store.
 * Every request is answered at once, unpaid (not eligible, response 0). Only a test's own call to
 * setTestAnswer gives another answer.
 */
package com.vallalix.android.common;

import android.content.Context;

public class IabHelper {

    private static IabResult answerResult = new IabResult(0, null);
    private static Boolean answerEligible = false;

    public interface PromoEligibilityListener {
        void onPromoEligibility(IabResult result, Boolean eligible);
    }

    public static class IabResult {
        private final int response;
        private final String message;

        public IabResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    /** For tests only: the answer to later requests; a null eligible stands for a failed request. */
    public static void setTestAnswer(IabResult result, Boolean eligible) {
        answerResult = result;
        answerEligible = eligible;
    }

    public IabHelper(Context context) {
    }

    public void requestEligibility(PromoEligibilityListener listener) {
        listener.onPromoEligibility(answerResult, answerEligible);
    }
}
