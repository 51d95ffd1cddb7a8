package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.Display;
import android.view.KeyEvent;

import com.ixderex.hybrid.client.core.manager.SplashManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's bridge calls, made as its JavaScript makes them, through the running main screen. */
public class BridgeTest extends AppTestSupport {

    private static final String BRIDGE = "__AppBridgeManager__";

    @Test
    public void lifecyclePushesActivationToThePageAndPausesLocation() throws Exception {
        BaseClientActivity activity = launch();
        ShadowLocationManager location = gps(activity, true);
        callBridge("APPMAIN", BRIDGE + "turnOnOffLocationService__", "[{\"isOn\":\"true\",\"listenerName\":\"pushLocation\"}]");

        controller.pause();
        assertEquals("javascript:appbridgemanager__wrapperondeactivated__()", lastLoaded());
        assertTrue(location.getRequestLocationUpdateListeners().isEmpty());

        controller.resume();
        idle();
        assertEquals("javascript:appbridgemanager__wrapperonactivated__()", lastLoaded());
        assertEquals(1, location.getRequestLocationUpdateListeners().size());
    }

    @Test
    public void rotationResizesAndIsPushedOnlyAfterThePageUnlocksIt() throws Exception {
        BaseClientActivity activity = launch();
        rotate("+land");
        assertEquals(0, pushes("appbridgemanager__onorientationchange__"));

        callBridge("APPMAIN", BRIDGE + "lockOrientation__", "[{\"isLocked\":\"false\"}]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        rotate("+port");
        assertEquals("javascript:appbridgemanager__onorientationchange__(\"0\")", lastLoaded());
        rotate("+land");
        assertEquals("javascript:appbridgemanager__onorientationchange__(\"90\")", lastLoaded());
        Display display = activity.getWindowManager().getDefaultDisplay();
        int statusBar = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(display.getWidth() - statusBar, mainWebView().getLayoutParams().height);
    }

    @Test
    public void reservedBackKeyGoesToThePageOnceThenLeaves() throws Exception {
        BaseClientActivity activity = launch();
        callBridge("APPMAIN", BRIDGE + "reserveBackButtonKeyPress__", "[{\"isReserved\":\"true\"}]");
        assertEquals(callback("Ok"), lastLoaded());

        pressBack(activity);
        assertEquals("javascript:appbridgemanager__onbuttonback__()", lastLoaded());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1, pushes("appbridgemanager__onbuttonback__"));
    }

    @Test
    public void wrapperInfoAnswersThePageCallbacks() throws Exception {
        launch();
        waitFor(() -> settings().getString("pnstoken", null) != null);

        callBridge("APPMAIN", BRIDGE + "getDeviceUID__", "[]");
        assertEquals(callback(DEVICE_ID), lastLoaded());
        callBridge("APPMAIN", BRIDGE + "getWrapperVersion__", "[]");
        assertEquals(callback("1.2"), lastLoaded());
        callBridge("APPMAIN", BRIDGE + "isRegisteredForPush__", "[]");
        assertEquals(callback("1"), lastLoaded());
        callBridge("APPMAIN", BRIDGE + "getWrapperInfo__", "[]");
        assertTrue(lastLoaded().contains("\\\"installID\\\":\\\"" + settings().getString("inastallid", null) + "\\\""));
        assertTrue(lastLoaded().contains("\\\"pnsToken\\\":\\\"" + settings().getString("pnstoken", null) + "\\\""));
    }

    @Test
    public void userDataIsStoredAndReturned() throws Exception {
        launch();
        callBridge("APPMAIN", BRIDGE + "getUserData__", "[]");
        assertEquals(callback("{}"), lastLoaded());

        callBridge("APPMAIN", BRIDGE + "setUserData__", "userData:{\"name\":\"Anna\"}");
        assertEquals(callback("true"), lastLoaded());
        callBridge("APPMAIN", BRIDGE + "getUserData__", "[]");
        assertEquals(callback("{\\\"name\\\":\\\"Anna\\\"}"), lastLoaded());
    }

    @Test
    public void nativeLoadersAreShownAndHidden() throws Exception {
        launch();
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());

        callBridge("APPMAIN", BRIDGE + "closeNativeLoader__", "[]");
        waitFor(() -> !loader.isShowing());
        callBridge("APPMAIN", BRIDGE + "showCustomNativeLoader__", "[]");
        Dialog custom = ShadowDialog.getLatestDialog();
        assertNotSame(loader, custom);
        assertTrue(custom.isShowing());

        callBridge("APPMAIN", BRIDGE + "closeCustomNativeLoader__", "[]");
        waitFor(() -> !custom.isShowing());
        callBridge("APPMAIN", BRIDGE + "showNativeLoader__", "[]");
        assertNotSame(custom, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a second delayed close is no crash, and a loader shown while a close waits stays
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            SplashManager.getInstance().hideLoadingView(50);
            SplashManager.getInstance().hideLoadingView(150);
            Thread.sleep(300);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.emptyList(), crashes);

        callBridge("APPMAIN", BRIDGE + "showNativeLoader__", "[]");
        Dialog shown = ShadowDialog.getLatestDialog();
        SplashManager.getInstance().hideLoadingView(100);
        callBridge("APPMAIN", BRIDGE + "showNativeLoader__", "[]");
        waitFor(() -> !shown.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fullScreenDropsTheFooterAndResetBringsItBack() throws Exception {
        BaseClientActivity activity = launch();
        // the navigation bar shows: the app keeps a 125 px footer below the main view
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        int framed = mainWebView().getLayoutParams().height;

        callBridge("APPMAIN", BRIDGE + "resizeFrameFullScreen__", "[]");
        assertEquals(framed + 125, mainWebView().getLayoutParams().height);
        callBridge("APPMAIN", BRIDGE + "resetFramesHeight__", "[]");
        assertEquals(framed, mainWebView().getLayoutParams().height);
    }

    @Test
    public void softNavBarHeightIsAnswered() throws Exception {
        BaseClientActivity activity = launch();
        Display display = activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealHeight(display.getHeight() + 48);

        callBridge("APPMAIN", BRIDGE + "getSoftNavBar__", "[]");
        assertEquals(callback("48"), lastLoaded());
    }

    @Test
    public void extraUrlOpensInAViewIntent() throws Exception {
        BaseClientActivity activity = launch();
        callBridge("APPMAIN", BRIDGE + "openExtraURL__", "[{\"extraURL\":\"https://www.example.org/news?id=4\"}]");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.org/news?id=4", intent.getDataString());
    }

    @Test
    public void locationFixesReachTheNamedListenerUntilTurnedOff() throws Exception {
        BaseClientActivity activity = launch();
        ShadowLocationManager location = gps(activity, true);
        callBridge("APPMAIN", BRIDGE + "turnOnOffLocationService__", "[{\"isOn\":\"true\",\"listenerName\":\"pushLocation\"}]");
        location.simulateLocation(fix(18.07, 59.33));
        idle();
        assertEquals("javascript:pushLocation(18.07,59.33)", lastLoaded());

        callBridge("APPMAIN", BRIDGE + "turnOnOffLocationService__", "[{\"isOn\":\"false\"}]");
        assertTrue(location.getRequestLocationUpdateListeners().isEmpty());

        gps(activity, false).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        callBridge("APPMAIN", BRIDGE + "turnOnOffLocationService__", "[{\"isOn\":\"true\",\"listenerName\":\"pushLocation\"}]");
        controller.pause().resume();
        idle();
        assertEquals(1, Collections.frequency(loaded(), "javascript:pushLocation(-1.0,-1.0)"));
    }

    @Test
    public void ratingIsAskedFromTheTwentiethLaunchUntilRated() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("use_count", 18).commit();
        launch();
        askForRating();
        assertNull(ratingDialog());

        launch();
        askForRating();
        AlertDialog dialog = ratingDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        askForRating();
        assertSame(dialog, ratingDialog());

        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("event_count", 39).commit();
        BaseClientActivity activity = launch();
        askForRating();
        AlertDialog again = ratingDialog();
        assertNotSame(dialog, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android&hl=sv",
                shadowOf(activity).getNextStartedActivity().getDataString());
        askForRating();
        launch();
        askForRating();
        assertSame(again, ratingDialog());
    }

    @Test
    public void otherFunctionsAreCalledInTheTargetViewAndAnswerOk() throws Exception {
        launch();
        callBridge("APPMAIN", "MITALOR.news.show", "'latest',3");

        int size = loaded().size();
        assertEquals(Arrays.asList("javascript:MITALOR.news.show('latest',3);", callback("Ok")), loaded().subList(size - 2, size));
    }

    @Test
    public void argumentsAreReadByNameWhateverTheirOrderQuotesAndCase() throws Exception {
        BaseClientActivity activity = launch();
        ShadowLocationManager location = gps(activity, true);
        callBridge("APPMAIN", BRIDGE + "turnOnOffLocationService__", "[{\"isOn\":\"true\"}]");
        assertTrue(location.getRequestLocationUpdateListeners().isEmpty());
        callBridge("APPMAIN", BRIDGE + "turnOnOffLocationService__", "[{'listenerName':'whereAmI','isOn':'TRUE'}]");
        assertEquals(1, location.getRequestLocationUpdateListeners().size());

        callBridge("APPMAIN", BRIDGE + "lockOrientation__", "[{\"isLocked\":\"false\"}]");
        callBridge("APPMAIN", BRIDGE + "lockOrientation__", "[{'isLocked':'true'}]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        rotate("+land");
        assertEquals(0, pushes("appbridgemanager__onorientationchange__"));
    }

    @Test
    public void callbackResultsAreEscapedForThePageString() throws Exception {
        launch();
        callBridge("APPMAIN", BRIDGE + "setUserData__", "userData:{\"note\":\"one\\ntwo\\tthree\"}");
        callBridge("APPMAIN", BRIDGE + "getUserData__", "[]");
        assertEquals(callback("{\\\"note\\\":\\\"one\\\\ntwo\\\\tthree\\\"}"), lastLoaded());
    }

    private static ShadowLocationManager gps(Context context, boolean enabled) {
        ShadowLocationManager location = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return location;
    }

    private static Location fix(double longitude, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        idle();
    }

    private static void pressBack(BaseClientActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void askForRating() throws Exception {
        callBridge("APPMAIN", BRIDGE + "setJSGlobalVariable__", "[{\"varName\":\"RATE_DO_CALL\"}]");
    }

    private static AlertDialog ratingDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog ? null : dialog;
    }
}
