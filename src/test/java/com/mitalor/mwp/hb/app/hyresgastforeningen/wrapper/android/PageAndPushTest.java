package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.ApplicationContext;
import com.ixderex.hybrid.client.core.gui.MainWebView;
import com.ixderex.hybrid.client.core.util.StorageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** The page's links and loads, the network, push messages and the payment return. */
public class PageAndPushTest extends AppTestSupport {

    @Test
    public void linksOpenMailOrDialIntentsAndOtherUrlsLoadInTheView() throws Exception {
        BaseClientActivity activity = launch();
        WebViewClient client = shadowOf(mainWebView()).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(mainWebView(), "mailto:info@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(client.shouldOverrideUrlLoading(mainWebView(), "tel:0812345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0812345678", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(mainWebView(), serverUrl + "/hb/apps/clientapp50/news.jsp"));
        assertEquals(serverUrl + "/hb/apps/clientapp50/news.jsp", lastLoaded());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(mainWebView(), "https://www.example.com/kontakt"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/kontakt", outside.getDataString());
        assertEquals(serverUrl + "/hb/apps/clientapp50/news.jsp", lastLoaded());
    }

    @Test
    public void loadErrorsShowTheOverlayAndFinishedTitlesHideOverlayOrLoader() throws Exception {
        launch();
        WebViewClient client = shadowOf(mainWebView()).getWebViewClient();
        View overlay = ((ViewGroup) mainWebView().getParent()).getChildAt(0);
        assertEquals(View.GONE, overlay.getVisibility());

        client.onReceivedError(mainWebView(), WebViewClient.ERROR_HOST_LOOKUP, "no host", appUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) overlay).getChildAt(0).getVisibility());
        finishPage("www.ab.example/hb/apps/clientapp50/application.jsp");
        assertEquals(View.GONE, overlay.getVisibility());

        client.onReceivedError(mainWebView(), WebViewClient.ERROR_CONNECT, "refused", appUrl());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        finishPage("192.168.1.20:8080/hb/apps/clientapp50/application.jsp");
        assertEquals(View.GONE, overlay.getVisibility());

        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        finishPage("Error 404 (Not Found)");
        waitFor(() -> !loader.isShowing());
        assertFalse(loader.isShowing());
    }

    @Test
    public void pageWithoutItsSettingsObjectIsReloadedAndTheSixthTryInARowClearsTheCache() throws Exception {
        settings().edit().putString("mymanifest", "# version 1\n").commit();
        launch();
        finishPage(appUrl());
        answerContentCheck("null", 5);
        answerContentCheck("{\"version\":\"1\"}", 1);
        finishPage(appUrl());
        answerContentCheck("null", 5);
        assertEquals(13, pages().size());
        assertFalse(shadowOf(mainWebView()).wasClearCacheCalled());

        answerContentCheck("null", 1);
        assertTrue(shadowOf(mainWebView()).wasClearCacheCalled());
        assertEquals(Collections.nCopies(14, appUrl()), pages());
    }

    @Test
    public void connectivityBroadcastsRecordTheNetworkThenLoadOrCheckTheApp() throws Exception {
        settings().edit().putString("mymanifest", "# version 1\n").commit();
        BaseClientActivity activity = launch();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        NetworkInfo network = manager.getActiveNetworkInfo();
        broadcast(activity);
        assertEquals(1, pages().size());

        connectivity.setActiveNetworkInfo(null);
        broadcast(activity);
        Field networkOn = AppConfig.class.getDeclaredField("ISNETWORKON");
        networkOn.setAccessible(true);
        assertFalse(networkOn.getBoolean(AppConfig.getInstance()));

        connectivity.setActiveNetworkInfo(network);
        broadcast(activity);
        assertTrue(networkOn.getBoolean(AppConfig.getInstance()));
        assertEquals(2, pages().size());

        callBridge("APPMAIN", "__AppBridgeManager__getWrapperVersion__", "[]");
        broadcast(activity);
        assertEquals(2, pages().size());
        serveManifest("# version 2\n");
        broadcast(activity);
        assertEquals(3, pages().size());
        assertEquals("# version 2\n", settings().getString("mymanifest", null));
    }

    @Test
    public void firstNetworkOnAfterAnOfflineStartLoadsTheApp() throws Exception {
        BaseClientActivity activity = launch();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        broadcast(activity);

        shadowOf(manager).setActiveNetworkInfo(network);
        broadcast(activity);
        assertEquals(2, pages().size());
    }

    @Test
    public void pushMessageAwayFromTheAppIsNotifiedAndItsItemReachesThePageOnce() throws Exception {
        BaseClientActivity activity = launch();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        receivePush("Nytt möte i föreningen", "42");

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nytt möte i föreningen", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BaseClientActivity.class.getName(), open.getComponent().getClassName());

        controller.newIntent(open);
        callBridge("APPMAIN", "__AppBridgeManager__getWrapperInfo__", "[]");
        assertTrue(lastLoaded().contains("\\\"pnsItemId\\\":\\\"42\\\""));
        callBridge("APPMAIN", "__AppBridgeManager__getWrapperInfo__", "[]");
        assertTrue(lastLoaded().contains("\\\"pnsItemId\\\":\\\"\\\""));

        receivePush("Årsmöte", "43");
        launch();
        Robolectric.buildActivity(BaseClientActivity.class, shadowOf(shadowOf(notifications).getAllNotifications().get(1).contentIntent).getSavedIntent()).setup();
        idle();
        callBridge("APPMAIN", "__AppBridgeManager__getWrapperInfo__", "[]");
        assertTrue(lastLoaded().contains("\\\"pnsItemId\\\":\\\"43\\\""));

        ActivityManager.RunningTaskInfo inFront = new ActivityManager.RunningTaskInfo();
        inFront.topActivity = new ComponentName(activity, BaseClientActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(inFront));
        receivePush("Inte nu", "44");
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void paymentReturnRebuildsTheMainScreenAndLoadsTheAppAgain() throws Exception {
        launch();
        MainWebView before = mainWebView();

        ApplicationContext.getInstance().doInitOnCreatedFromPaymentManager();
        idle();

        assertNotSame(before, mainWebView());
        assertEquals(Arrays.asList(appUrl()), pages());
    }

    @Test
    public void namedStorageFileKeepsItsOwnValues() throws Exception {
        launch();
        StorageUtil storage = StorageUtil.getInstance();

        assertTrue(storage.saveStringByFileNameAndKey("payment", "receipt", "R-1"));
        assertEquals("R-1", storage.loadStringByFileNameAndKey("payment", "receipt"));
        assertNull(storage.loadStringByKey("receipt"));
        assertNull(storage.loadStringByFileNameAndKey("other", "receipt"));
    }

    /** A page with that title (Robolectric's title is the loaded address) finishes loading. */
    private static void finishPage(String title) {
        shadowOf(mainWebView()).performSuccessfulPageLoadClientCallbacks();
        mainWebView().loadUrl(title);
        idle();
    }

    /** The page finishes and answers the content check with that value, so many times. */
    private static void answerContentCheck(String answer, int times) {
        for (int i = 0; i < times; i++) {
            ShadowWebView view = shadowOf(mainWebView());
            assertTrue(view.getLastEvaluatedJavascript().contains("MITALOR.HYRESGASTFORENINGEN.globalSettingsObject"));
            view.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            idle();
        }
    }

    private static void broadcast(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static void receivePush(String message, String itemId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message).putExtra("item_id", itemId);
        Robolectric.buildService(FcmMessagingService.class, event).create().startCommand(0, 1);
        idle();
    }
}
