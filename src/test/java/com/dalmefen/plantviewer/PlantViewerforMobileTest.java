/*
 * Checks that the launched activity loads the start page in portrait with the DNS-SD plugin
 * registered, that the web engine pauses only once an activity pause has lasted 100 ms, and that
 * the plugin refuses an action it does not know. Every test starts from a fresh activity built by
 * PlantViewerStart.launch, which sets up a connected Wi-Fi network before the activity is created.
 */
package com.dalmefen.plantviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.zenrevo.dalmefen.ActivityPauseResumeListener;
import com.zenrevo.dalmefen.plugin.dnssd.DnsSDPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlantViewerforMobileTest {
    private ActivityController<PlantViewerforMobile> controller;
    private SystemWebView webView;

    @Before
    public void launch() throws Exception {
        // Runs before each test, so no activity, web view or listener state carries over between
        // tests.
        controller = PlantViewerStart.launch();
        webView = PlantViewerStart.webView(controller.get());
    }

    @Test
    public void startLoadsTheStartPagePortraitWithThePluginRegistered() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        CordovaPlugin plugin = webView.getCordovaWebView().getPluginManager().getPlugin("DnsSDPlugin");
        assertTrue(plugin instanceof DnsSDPlugin);
    }

    @Test
    public void webEngineIsPausedOnlyWhenThePauseLastsPast100ms() {
        final List<String> events = new ArrayList<String>();
        controller.get().setActivityPauseResumeListener(new ActivityPauseResumeListener() {
            @Override
            public void onResume() {
                events.add("resume");
            }

            @Override
            public void onPause() {
                events.add("pause");
            }
        });

        // A pause resumed after only 50 ms, followed by 200 ms of idling the main looper so any
        // delayed work has run; the assertion requires that such a short pause never reaches the
        // web view.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shadowOf(webView).wasOnPauseCalled());

        // Idling exactly 100 ms after this pause must be enough for the web view to pause, so the
        // delay is at most 100 ms.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // The listener sees each activity pause and resume, including the short one, so it records
        // three events although the web view paused once.
        assertEquals(List.of("pause", "resume", "pause"), events);
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        CordovaPlugin plugin = webView.getCordovaWebView().getPluginManager().getPlugin("DnsSDPlugin");
        CallbackContext callbackContext = new CallbackContext("DnsSDPlugin1", webView.getCordovaWebView());
        // Cordova reports an execute that returns false to the page as an invalid action.
        assertFalse(plugin.execute("register", new JSONArray(), callbackContext));
    }
}
