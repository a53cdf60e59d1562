/*
 * Walks one floating-window round trip through MainActivity. Without the overlay permission the
 * button opens the system permission screen. With it, the button starts FloatingService, whose
 * bubble turns the clipboard text into a share that MainActivity parses and posts to a
 * MockWebServer, and a second tap stops the service. Robolectric records started and stopped
 * services instead of running them, so the test builds the service from the recorded intent and
 * destroys it itself.
 */
package com.lormevio;

import static com.lormevio.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 8: the floating window, through MainActivity as it starts and stops FloatingService. */
@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {

    @Test
    public void floatingWindowSharesTheClipboardLink() throws Exception {
        MockWebServer server = new MockWebServer();
        // The reply has no video_url or images, so only the parse request reaches the server and
        // no download follows.
        server.enqueue(new MockResponse().setBody("{\"detail\":\"x\"}"));
        String serverUrl = server.url("/api/parse").toString();
        AppDriver.setServerUrl(serverUrl);
        ActivityController<MainActivity> controller = AppDriver.start(null);
        MainActivity activity = controller.get();

        // without the overlay permission: the system's permission screen
        find(activity, "🪟").performClick();
        assertTrue(AppDriver.log(activity).contains("⚠️ 请先授予悬浮窗权限"));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.lormevio", asked.getDataString());

        // with it: the service in the foreground with its bubble
        ShadowSettings.setCanDrawOverlays(true);
        find(activity, "🪟").performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(serverUrl, started.getStringExtra("server_url"));
        // Resolving confirms that the manifest declares a service matching the recorded intent.
        assertNotNull(activity.getPackageManager().resolveService(started, 0));
        // create() runs only onCreate, which is where the service does all of its setup.
        ServiceController<FloatingService> service = Robolectric.buildService(FloatingService.class, started).create();
        assertTrue(FloatingService.isRunning);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The shadow keeps every view added through this WindowManager. overlays() keeps only
        // those of overlay type, which leaves out the activity's own window.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE));
        List<View> bubbles = overlays(windows);
        assertEquals(1, bubbles.size());
        assertTrue(find(activity, "🚫 关闭悬浮窗").isShown());

        // a tap on the bubble: the clipboard's link reaches the open app as a share and is parsed
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "看 https://host/v/8"));
        bubbles.get(0).performClick();
        // The service starts the activity from its own context, so the intent is recorded on the
        // application's shadow rather than the activity's.
        Intent share = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                AppDriver.app().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        // Delivers the share to the running instance through onNewIntent, as SINGLE_TOP delivery
        // would.
        controller.newIntent(share);
        AppDriver.awaitIdle(activity);
        assertEquals("https://host/v/8", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("url"));

        // a second tap stops it
        find(activity, "🚫").performClick();
        assertEquals(FloatingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Runs onDestroy, as the system would after the stop request, which clears isRunning and
        // removes the bubble.
        service.destroy();
        assertFalse(FloatingService.isRunning);
        assertTrue(overlays(windows).isEmpty());
        assertTrue(find(activity, "🫧 开启悬浮窗").isShown());
        server.shutdown();
    }

    /**
     * The cast holds because views added through a WindowManager carry WindowManager.LayoutParams.
     */
    private static List<View> overlays(ShadowWindowManagerImpl windows) {
        return windows.getViews().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }
}
