package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import server.WebAppServer;

/**
 * Runs the app in Robolectric against the stand-in web-app server on a free loopback port, with
 * the app's singletons made fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public abstract class AppTestSupport {

    protected static final String DEVICE_ID = "5f3a9c0e2b7d4a18";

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
        RecordingWebView.contentsDebugging = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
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

    /**
     * Launches the main screen and waits for the push registration, which answers the page from a
     * background task, so that its push lands before the test drives the page.
     */
    protected BaseClientActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(BaseClientActivity.class).setup();
        idle();
        waitFor(() -> pushes("appbridgemanager__onpushsettingsactivate__") > 0);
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

    /** Every page and javascript: push that the app loaded into the main web view, in order. */
    protected static List<String> loaded() {
        return ((RecordingWebView) Shadow.extract(mainWebView())).loaded;
    }

    protected static String lastLoaded() {
        List<String> loaded = loaded();
        return loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
    }

    /** The pages, not the javascript: pushes, loaded into the main web view. */
    protected static List<String> pages() {
        return loaded().stream().filter(url -> !url.startsWith("javascript:")).collect(Collectors.toList());
    }

    /** How many pushes to the page called that function. */
    protected static long pushes(String function) {
        return loaded().stream().filter(url -> url.startsWith("javascript:" + function + "(")).count();
    }

    protected String appUrl() {
        return serverUrl + "/hb/apps/clientapp50/application.jsp";
    }

    /** Calls the bridge as the page's JavaScript does, with ARGS URL-encoded. */
    protected static void callBridge(String target, String function, String args) throws Exception {
        mainWebView().getJSNotification("js-call:" + target + ":" + function + ":7:" + URLEncoder.encode(args, "UTF-8"));
        idle();
    }

    protected static String callback(String result) {
        return "javascript:MITALOR.AppBridgeManager.resultForCallback(7,[{\"callbackid\":\"7\"},{\"iserror\":\"false\"},{\"resulttext\":\"" + result + "\"}]);";
    }

    /** Keeps every URL loaded into a web view, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> loaded = new CopyOnWriteArrayList<>();
        static Boolean contentsDebugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            contentsDebugging = enabled;
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }
}
