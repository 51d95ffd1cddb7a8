/*
 * Runs the app once by hand and asserts nothing. It starts a local server over stubs/server/www
 * and points both the app server and push server preferences at it through the "free ip" choice.
 * It then starts the splash screen, waits for the activity the splash launches, and starts
 * BaseClientActivity with that intent. Finally it prints the main WebView's last URL and every
 * stored preference to standard output.
 */
package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixderex.hybrid.client.core.manager.WebViewsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Map;

import server.WebAppServer;

/**
 * Starts the app as Android does, with Robolectric as the host, against the stand-in web-app
 * server serving stubs/server/www, and prints what the app did. Not part of the test run:
 *   mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getPort.
        WebAppServer server = new WebAppServer(0, Paths.get("stubs/server/www"));
        String serverUrl = "http://127.0.0.1:" + server.getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverIpChoice", "free ip").putString("serverIp", serverUrl)
                .putString("pushServerIpChoice", "free ip").putString("pushServerIp", serverUrl).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Splash shown; waiting for its 1.5 s");
        Intent next = null;
        // Polls up to 300 times at 10 ms each, about 3 s, well over the splash's 1.5 s. Each pass
        // runs due main-looper tasks so the splash's delayed start can fire. If nothing starts in
        // that time, next stays null and the print below throws a NullPointerException.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash started " + next.getComponent().getShortClassName() + ", finishing: " + splash.isFinishing());

        // The splash's intent is passed on, so the main activity sees whatever the splash put in
        // it.
        Robolectric.buildActivity(BaseClientActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Main WebView loaded: " + shadowOf(WebViewsManager.getInstance().getMainWebView()).getLastLoadedUrl());
        System.out.println("Stored settings:");
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().entrySet()) {
            // Values are trimmed and their newlines escaped, so a multi-line value such as a
            // stored manifest prints on one line.
            System.out.println("  " + entry.getKey() + " = " + String.valueOf(entry.getValue()).trim().replace("\n", "\\n"));
        }
        server.stop();
    }
}
