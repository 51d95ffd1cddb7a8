package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/**
 * Checks that the first options item, titled Settings, opens SettingsActivity for a result. It
 * also checks that setting serverIpChoice to "free ip" and serverIp to the local server makes the
 * app load /hb/apps/clientapp50/application.jsp from that address once the screen returns. The
 * seeded preferences hold the server URL in serverIpChoice and no serverIp, so the last page shows
 * that the change came from the settings screen. The result is RESULT_CANCELED, so the test
 * expects the reload without RESULT_OK.
 */
public class SettingsTest extends AppTestSupport {

    @Test
    public void settingsFromTheMenuPointTheAppAtAnotherServer() throws Exception {
        settings().edit().putString("serverIpChoice", serverUrl).remove("serverIp").commit();
        BaseClientActivity activity = launch();
        ShadowActivity main = shadowOf(activity);

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Settings", item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        Intent opened = main.getNextStartedActivityForResult().intent;

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ((EditTextPreference) screen.findPreference("serverIpChoice")).setText("free ip");
        ((EditTextPreference) screen.findPreference("serverIp")).setText("http://localhost:" + server.getPort());
        screen.finish();
        main.receiveResult(opened, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals("http://localhost:" + server.getPort() + "/hb/apps/clientapp50/application.jsp", pages().get(pages().size() - 1));
    }
}
