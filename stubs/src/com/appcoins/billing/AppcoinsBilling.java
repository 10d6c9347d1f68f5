// Stand-in for the AppCoins billing service, not the real SDK. There is no payment service here:
// a purchase is never paid, unless a test itself asked for a paid answer.
package com.appcoins.billing;

import android.content.Context;

public class AppcoinsBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_PAID = 1;

    private static AppcoinsBilling instance;
    private static volatile boolean answerPaidForTest = false;

    private AppcoinsBilling() {
    }

    public static synchronized AppcoinsBilling getInstance(Context context) {
        if (instance == null) {
            instance = new AppcoinsBilling();
        }
        return instance;
    }

    /** Buys one SKU: RESULT_OK when paid, RESULT_NOT_PAID otherwise. */
    public int buy(String sku) {
        return answerPaidForTest ? RESULT_OK : RESULT_NOT_PAID;
    }

    /** For tests only: makes buy() answer paid (true) or unpaid (false). */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaidForTest = paid;
    }
}
