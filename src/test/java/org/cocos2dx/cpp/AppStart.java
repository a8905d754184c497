/*
 * Runs AppActivity under Robolectric as the app's entry point and prints the setup response code
 * the game would poll. When the product system property is set and not empty, it also starts a
 * purchase of that product, idles the main looper so queued work completes, and prints the
 * resulting status and message.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvodex.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AppActivity in Robolectric, its host here, and prints what the game polls.
 * mvn -q test -Dtest=AppStart [-Dproduct=rubies500]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BillingManager billing = AppActivity.mBillingManager;
        System.out.println("Billing setup response code: " + billing.getBillingClientResponseCode());
        String product = System.getProperty("product");
        if (product != null && !product.isEmpty()) {
            billing.initiatePurchaseFlow(product, null);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Purchase of " + product + ": status " + billing.getPurchaseStatus()
                    + ", \"" + billing.getPurchaseStatusError() + "\"");
        }
    }
}
