/*
 * Drives the app against the local server and checks what the page and the default preferences end
 * up with. A pause and resume re-checks the manifest, and only a changed manifest reloads the app
 * page, clears the WebView cache and stores the new text under mymanifest. Push settings set
 * through the bridge are posted, and the server's answer reaches the page as a call to the
 * settings-updated JavaScript function. Push registration stores the token under pnstoken.
 */
package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Arrays;

/** Manifest check, push settings and push registration against the stand-in server. */
public class ServerJobsTest extends AppTestSupport {

    /**
     * The tests wait on pushes(UPDATED) reaching 1, 2, 3 and so on, one step for each settings
     * request they make.
     */
    private static final String UPDATED = "appbridgemanager__onpushsettingsupdated__";

    @Test
    public void manifestCheckReloadsAndStoresOnlyAChangedManifest() throws Exception {
        // The first resume below must leave the page alone, so this seeded manifest has to match
        // what the server serves at first.
        settings().edit().putString("mymanifest", "# version 1\n").commit();
        launch();
        // In these tests a pause and resume cycle is what starts the manifest check.
        controller.pause().resume();
        idle();

        assertEquals(Arrays.asList(appUrl()), pages());
        assertFalse(shadowOf(mainWebView()).wasClearCacheCalled());

        // A different served manifest makes the next resume load the app page a second time and
        // replace the stored text.
        serveManifest("# version 2\n");
        controller.pause().resume();
        idle();

        assertEquals(Arrays.asList(appUrl(), appUrl()), pages());
        assertTrue(shadowOf(mainWebView()).wasClearCacheCalled());
        assertEquals("# version 2\n", settings().getString("mymanifest", null));
    }

    @Test
    public void pushSettingsArePostedAndTheReplyReachesThePage() throws Exception {
        launch();
        // The token is stored some time after launch, so the test polls for it before building the
        // expected reply.
        waitFor(() -> settings().getString("pnstoken", null) != null);
        String token = settings().getString("pnstoken", null);

        // The expected reply is the text of WebAppServer.store: pushState on reads back as "push
        // on", and the channels come back joined with ", ". The first callback argument is 'false'
        // when the post succeeded.
        setPushSettings("{\"pushState\":\"on\",\"pushFilterChannels\":[\"news\",\"events\"]}");
        waitFor(() -> pushes(UPDATED) == 1);
        assertEquals("javascript:" + UPDATED + "('false', 'Stored for " + DEVICE_ID + ": push on, token " + token
                + ", channels news, events')", lastLoaded());
        assertEquals("['news','events']", settings().getString("pnssubscriptions", null));

        setPushSettings("{\"pushState\":\"off\",\"pushFilterChannels\":[]}");
        waitFor(() -> pushes(UPDATED) == 2);
        assertTrue(lastLoaded().startsWith("javascript:" + UPDATED + "('false', 'Stored for " + DEVICE_ID + ": push off"));
        assertEquals("[]", settings().getString("pnssubscriptions", null));

        // With the server stopped, the post fails and the callback gets 'true' and the exception
        // text. pnssubscriptions stays [], so stored channels change only after a successful
        // reply.
        server.stop();
        setPushSettings("{\"pushState\":\"on\",\"pushFilterChannels\":[\"news\"]}");
        waitFor(() -> pushes(UPDATED) == 3);
        assertTrue(lastLoaded().startsWith("javascript:" + UPDATED + "('true', 'java.net.ConnectException"));
        assertEquals("[]", settings().getString("pnssubscriptions", null));
    }

    @Test
    public void pushRegistrationStoresTheTokenAndActivatesStoredSubscriptions() throws Exception {
        launch();
        // The activate callback fires once after launch, and the updated callback not at all.
        waitFor(() -> pushes("appbridgemanager__onpushsettingsactivate__") == 1);
        String token = settings().getString("pnstoken", null);
        assertEquals(FcmMessagingService.getToken(), token);
        assertEquals(0, pushes(UPDATED));

        callBridge("APPMAIN", "__AppBridgeManager__getWrapperInfo__", "[]");
        // The wrapper info reaches the page as JSON inside a JavaScript string, hence the escaped
        // quotes around pnsToken.
        assertTrue(lastLoaded().contains("\\\"pnsToken\\\":\\\"" + token + "\\\""));

        // With a subscription stored, retrieving the token again fires activate a second time and
        // also posts settings. The reply reports "channels none".
        settings().edit().putString("pnssubscriptions", "['news']").commit();
        FcmMessagingService.retrieveToken();
        waitFor(() -> pushes(UPDATED) == 1);

        assertEquals(2, pushes("appbridgemanager__onpushsettingsactivate__"));
        assertEquals("javascript:" + UPDATED + "('false', 'Stored for " + DEVICE_ID + ": push on, token " + token
                + ", channels none')", lastLoaded());
    }

    /**
     * Sets the JavaScript global PNSD_DO_UPDATE through the bridge. The argument array holds two
     * single-key objects, varName first, then varValue wrapping PushSettings.
     */
    private static void setPushSettings(String pushSettings) throws Exception {
        callBridge("APPMAIN", "__AppBridgeManager__setJSGlobalVariable__",
                "[{\"varName\":\"PNSD_DO_UPDATE\"},{\"varValue\":{\"PushSettings\":" + pushSettings + "}}]");
    }
}
