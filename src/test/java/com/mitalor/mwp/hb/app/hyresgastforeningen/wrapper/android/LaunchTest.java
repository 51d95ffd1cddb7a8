package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.ixderex.hybrid.client.core.util.StorageUtil;

public class LaunchTest extends AppTestSupport {

    @Test
    public void splashShowsThenStartsMainScreenAfterItsTimeoutAndFinishes() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ImageView image = (ImageView) ((ViewGroup) splash.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.appload_splash, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        waitFor(() -> splash.get().isFinishing());

        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(BaseClientActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void mainScreenReadsItsSettingsAndLoadsTheWebApp() throws Exception {
        settings().edit().putString("prefix", "index").commit();
        serveManifest("# other\n");

        launch();

        assertEquals(serverUrl + "/hb/apps/clientapp50/index.jsp", shadowOf(mainWebView()).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("# other\n", StorageUtil.getInstance().loadStringByKey("mymanifest"));
        assertEquals(Boolean.FALSE, RecordingWebView.contentsDebugging);

        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        assertEquals(Boolean.TRUE, RecordingWebView.contentsDebugging);
    }
}
