/*
 * Tests PGDBilling.requestPromoEligible with a NativeSide subclass installed as the singleton,
 * which records each onPromoEligibleKnown call. IabHelper.setTestAnswer picks the billing answer.
 * request checks that the callback comes only once the main looper runs, and exactly once.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallalix.android.common.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PGDBillingTest {

    /** Plays the game's native code, which implements onPromoEligibleKnown. */
    static class NativeSide extends PGDBilling {
        final List<String> answers = new ArrayList<>();

        @Override
        public void onPromoEligibleKnown(boolean eligible, int result, String message) {
            // Joins the three arguments so each answer compares as one string, with a null message
            // written as null.
            answers.add(eligible + "," + result + "," + message);
        }
    }

    private final NativeSide nativeSide = new NativeSide();

    @Before
    public void setUp() {
        PGDBilling.setContext(RuntimeEnvironment.getApplication());
        PGDBilling.setSingleton(nativeSide);
    }

    @After
    public void unpaid() {
        // The test answer is static, so the default unpaid answer is restored to keep one test's
        // setTestAnswer from reaching the next.
        IabHelper.setTestAnswer(new IabHelper.IabResult(0, null), false);
    }

    private String request() {
        nativeSide.answers.clear();
        PGDBilling.requestPromoEligible();
        // Nothing arrives during the call itself; the answer is delivered through the main looper.
        assertTrue(nativeSide.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, nativeSide.answers.size());
        return nativeSide.answers.get(0);
    }

    @Test
    public void unpaidPlayerIsNotEligible() {
        assertEquals("false,0,null", request());
    }

    @Test
    public void eligibleAndFailedAnswers() {
        IabHelper.setTestAnswer(new IabHelper.IabResult(0, "OK"), true);
        // An eligible answer reports a null message even though the result carried OK.
        assertEquals("true,0,null", request());
        // A null eligible marks a failed request: it is reported as not eligible, with the
        // response code and message passed through.
        IabHelper.setTestAnswer(new IabHelper.IabResult(3, "Billing service unavailable on device"), null);
        assertEquals("false,3,Billing service unavailable on device", request());
    }
}
