package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.calvodex.billing.BillingManager;

/**
 * Stand-in for the game engine's activity: the engine itself is not rebuilt. It only creates the
 * BillingManager that the game's calls reach and destroys it with the activity.
 */
public class AppActivity extends Activity {
    public static BillingManager mBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBillingManager = new BillingManager(this);
    }

    @Override
    protected void onDestroy() {
        mBillingManager.destroy();
        super.onDestroy();
    }
}
