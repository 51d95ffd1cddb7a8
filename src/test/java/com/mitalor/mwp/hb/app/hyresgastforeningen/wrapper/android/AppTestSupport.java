package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.ApplicationContext;
import com.ixderex.hybrid.client.core.ApploadHybridClient;
import com.ixderex.hybrid.client.core.gui.MainWebView;
import com.ixderex.hybrid.client.core.manager.JSBridgeManager;
import com.ixderex.hybrid.client.core.manager.NetworkTrackerManager;
import com.ixderex.hybrid.client.core.manager.SplashManager;
import com.ixderex.hybrid.client.core.manager.WebViewsManager;
import com.ixderex.hybrid.client.core.manager.ext.LocationManager;
import com.ixderex.hybrid.client.core.manager.ext.PNSManager;
import com.ixderex.hybrid.client.core.manager.ext.RateManager;
import com.ixderex.hybrid.client.core.manager.ext.UserManager;
import com.ixderex.hybrid.client.core.util.StorageUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import server.WebAppServer;

/**
 * Runs the app in Robolectric against the stand-in web-app server on a free loopback port, with
 * the app's singletons made fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected WebAppServer server;
    protected Path webRoot;
    protected String serverUrl;
    protected ActivityController<BaseClientActivity> controller;

    @Before
    public void startServer() throws Exception {
        for (Class<?> type : new Class<?>[] {ApploadHybridClient.class, ApplicationContext.class, AppConfig.class,
                WebViewsManager.class, JSBridgeManager.class, SplashManager.class, NetworkTrackerManager.class,
                LocationManager.class, PNSManager.class, RateManager.class, UserManager.class, StorageUtil.class,
                FirebaseInstanceId.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(FcmMessagingService.class, "TOKEN", "");
        setStatic(MainWebView.class, "reloadingCount", 0);
        webRoot = Files.createTempDirectory("www");
        serveManifest("# version 1\n");
        server = new WebAppServer(0, webRoot);
        serverUrl = "http://127.0.0.1:" + server.getPort();
        settings().edit().putString("serverIpChoice", "free ip").putString("serverIp", serverUrl)
                .putString("pushServerIpChoice", "free ip").putString("pushServerIp", serverUrl).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void serveManifest(String text) throws Exception {
        Path manifest = webRoot.resolve("hb/apps/clientapp50/mymanifest.txt");
        Files.createDirectories(manifest.getParent());
        Files.write(manifest, text.getBytes(StandardCharsets.UTF_8));
    }

    protected static android.content.SharedPreferences settings() {
        Context context = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected BaseClientActivity launch() {
        controller = Robolectric.buildActivity(BaseClientActivity.class).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on background threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static MainWebView mainWebView() {
        return WebViewsManager.getInstance().getMainWebView();
    }

    /** What the app last loaded into the main web view: a page or a javascript: push. */
    protected static String lastLoaded() {
        return shadowOf(mainWebView()).getLastLoadedUrl();
    }

    /** Calls the bridge as the page's JavaScript does, with ARGS URL-encoded. */
    protected static void callBridge(String target, String function, String args) throws Exception {
        mainWebView().getJSNotification("js-call:" + target + ":" + function + ":7:" + URLEncoder.encode(args, "UTF-8"));
        idle();
    }

    protected static String callback(String result) {
        return "javascript:MITALOR.AppBridgeManager.resultForCallback(7,[{\"callbackid\":\"7\"},{\"iserror\":\"false\"},{\"resulttext\":\"" + result + "\"}]);";
    }
}
