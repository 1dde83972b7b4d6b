/*
 * Sample screen used by the tests. Each create first hands a possible tap intent to
 * RevMobNotification, then schedules and loads a notification ad and logs the outcome.
 */
package com.revmob.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.revmob.RevMobAdsListener;
import com.revmob.ads.notification.RevMobNotification;

/**
 * An app's activity that schedules a local-notification ad, and opens the ad when a tap on the
 * notification starts it.
 */
public class ExampleActivity extends Activity {

    private static final String TAG = "ExampleActivity";
    public RevMobNotification notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the new ad is set up. A launch from a notification tap opens the store
        // address, and a launch without a click URL opens nothing.
        RevMobNotification.openNotification(this);

        // The listener logs under TAG, where the tests read its messages.
        notification = new RevMobNotification(this, android.R.drawable.star_on, new RevMobAdsListener() {
            @Override
            public void onRevMobAdReceived() {
                Log.i(TAG, "Ad received");
            }

            @Override
            public void onRevMobAdNotReceived(String message) {
                Log.i(TAG, "Ad not received: " + message);
            }
        }, null);
        notification.schedule();
        notification.load();
    }
}
