/*
 * Shows the splash layout in portrait without a title bar, then a background thread sleeps for
 * TIMEOUT milliseconds before starting BaseClientActivity and finishing the splash.
 */
package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;

public class SplashActivity extends Activity {

    /**
     * Splash duration in milliseconds.
     */
    private static final long TIMEOUT = 1500;

    @Override
    public void onCreate(Bundle paramBundle) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before setContentView, which otherwise makes the window feature request throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_splash);
        System.out.println("#################### [hybridClient] #####################");


        Thread splashThread = new Thread() {
            public void run() {

                try {

                    sleep(TIMEOUT);

                } catch (Exception ex) {

                    System.out.println(getClass().getName() + " error:" + ex.toString());

                } finally {
                    // Placed in finally so the handoff happens even if the sleep is interrupted;
                    // it runs on the background thread.
                    startActivity(new Intent(SplashActivity.this, BaseClientActivity.class));
                    finish();
                }
            }
        };
        splashThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
