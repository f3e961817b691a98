package com.zenrevo.dalmefen.plugin.dnssd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalmefen.plantviewer.PlantViewerStart;
import com.dalmefen.plantviewer.PlantViewerforMobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * JmDNS discovery through the plugin that Cordova created for the activity, against a stand-in
 * device on 127.0.0.1. Each wrapper's first pass comes 10 s after it is made.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsSDPluginTest {
    private static final String TYPE = "_http._tcp";
    /**
     * Matched as raw text within the JSON message, so these are written in the compact form
     * JSONObject.toString produces, with no spaces.
     */
    private static final String FOUND = "\"serviceFound\":true";
    private static final String LOST = "\"serviceLost\":true";

    private ActivityController<PlantViewerforMobile> controller;
    private CordovaWebView webView;
    private CordovaPlugin plugin;
    private LocalNetworkDevice device;

    @Before
    public void launch() throws Exception {
        controller = PlantViewerStart.launch();
        webView = PlantViewerStart.webView(controller.get()).getCordovaWebView();
        plugin = webView.getPluginManager().getPlugin("DnsSDPlugin");
        // A new responder for each test, closed in stopDevice after each one.
        device = new LocalNetworkDevice();
        device.register(TYPE, "alpha", 8080);
        device.register(TYPE, "beta", 8081);
    }

    @After
    public void stopDevice() throws Exception {
        device.close();
    }

    @Test
    public void browseFindsAndLosesServicesAndResolveAnswersForTheNamedOne() throws Exception {
        Results browse = exec("browse", new JSONArray().put(TYPE).put("local"));
        // A resolve of a type not yet browsed ends in error (see the next test), so the browse is
        // given time to take effect before resolve is called.
        Thread.sleep(200);
        Results resolve = exec("resolve", new JSONArray().put("alpha").put(TYPE).put("local"));

        // With exactly two services advertised, the names must come out as alpha and beta; a Set
        // also hides any duplicate found responses.
        List<JSONObject> found = browse.await(FOUND, 2);
        assertEquals(Set.of("alpha", "beta"), names(found));
        for (JSONObject response : found) {
            assertEquals("_http._tcp.local.", response.getString("regType"));
            assertEquals("local", response.getString("domain"));
            assertEquals(false, response.getBoolean("serviceLost"));
            assertEquals(false, response.getBoolean("moreComing"));
        }
        // The serviceName text picks out alpha's response from the resolve callback's results.
        JSONObject resolved = resolve.await("\"serviceName\":\"alpha\"", 1).get(0);
        assertTrue(resolved.getBoolean("serviceResolved"));
        // The host name comes from the name "device" that LocalNetworkDevice gives JmDNS.create.
        assertEquals("device.local.", resolved.getString("hostName"));
        assertEquals(8080, resolved.getInt("port"));
        assertEquals("127.0.0.1", resolved.getString("address"));
        assertEquals("local", resolved.getString("domain"));

        // Withdrawing beta must produce one lost response for beta on the same browse callback.
        device.unregister("beta");
        assertEquals(Set.of("beta"), names(browse.await(LOST, 1)));
        // Every result, found and lost alike, must keep the callback, or later events could no
        // longer reach the page.
        assertTrue(browse.allKept());
    }

    @Test
    public void resolveOfATypeNeverBrowsedAndAMissingArgumentEndInError() throws Exception {
        // Three error cases: resolve of a type never browsed, browse with no domain, and resolve
        // with no type.
        Results neverBrowsed = exec("resolve", new JSONArray().put("alpha").put("_ipp._tcp").put("local"));
        Results noDomain = exec("browse", new JSONArray().put(TYPE));
        Results noType = exec("resolve", new JSONArray().put("alpha"));
        for (Results results : List.of(neverBrowsed, noDomain, noType)) {
            // getStatus returns an int, so the expected status is compared by its ordinal; only
            // the first result of each callback is checked.
            assertEquals(PluginResult.Status.ERROR.ordinal(), results.awaitOne().getStatus());
        }
    }

    @Test
    public void pauseReportsEveryServiceLostAndResumeFindsThemAgain() throws Exception {
        Results browse = exec("browse", new JSONArray().put(TYPE).put("local"));
        browse.await(FOUND, 2);
        // Sleeping 11 s goes past the 10 s at which a wrapper's first pass comes, so the scheduler
        // thread count taken next includes the wrapper's threads.
        Thread.sleep(11000); // the wrapper's second pass
        // Baseline count; after the pause the count must drop below it.
        int schedulers = schedulerThreads();

        controller.pause();
        assertEquals(Set.of("alpha", "beta"), names(browse.await(LOST, 2)));
        ShadowWifiManager wifi = shadowOf((WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE));
        // Loops until the multicast lock is released and fewer scheduler threads run than before
        // the pause; if that takes more than 5 s the assertion fails.
        for (long end = System.currentTimeMillis() + 5000; wifi.getActiveLockCount() > 0 || schedulerThreads() >= schedulers; Thread.sleep(100)) {
            assertTrue("multicast lock held or the closed wrapper's scheduler running", System.currentTimeMillis() < end);
        }
        controller.resume();
        // Four found responses: the two from before the pause plus the two after resume, since
        // await counts all results since the browse.
        assertEquals(Set.of("alpha", "beta"), names(browse.await(FOUND, 4)));
    }

    /**
     * execute must return true, which means the action was accepted; its responses arrive later in
     * the Results list.
     */
    private Results exec(String action, JSONArray args) throws Exception {
        Results results = new Results(webView);
        assertTrue(plugin.execute(action, args, results));
        return results;
    }

    /**
     * Threads of scheduled executors, such as each JmDNS wrapper's.
     */
    private static int schedulerThreads() {
        // Counts each thread whose stack has any frame in ScheduledThreadPoolExecutor or its
        // nested classes, once per thread thanks to the break. Any scheduled executor in the JVM
        // is counted, so only a comparison against a baseline is meaningful.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ScheduledThreadPoolExecutor.class.getName())) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static Set<String> names(List<JSONObject> responses) throws Exception {
        // Duplicate names collapse, so two names can come from more than two responses.
        Set<String> names = new HashSet<String>();
        for (JSONObject response : responses) {
            names.add(response.getString("serviceName"));
        }
        return names;
    }

    /**
     * A callback that records what the plugin sends, as PluginManager's would hand it to the page.
     */
    private static final class Results extends CallbackContext {
        /**
         * Copy-on-write because the plugin sends results from other threads while the test thread
         * iterates over the list.
         */
        private final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

        Results(CordovaWebView webView) {
            // sendPluginResult is overridden, so results are only recorded and never reach the web
            // view.
            super("DnsSDPlugin", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        PluginResult awaitOne() throws Exception {
            for (long end = System.currentTimeMillis() + 30000; results.isEmpty(); Thread.sleep(100)) {
                assertTrue("no result within 30 s", System.currentTimeMillis() < end);
            }
            return results.get(0);
        }

        /**
         * Waits until count responses contain the text, and returns them.
         */
        List<JSONObject> await(String text, int count) throws Exception {
            // The matches are rebuilt from scratch each round, so every result received so far
            // counts; only matching messages are parsed as JSON. Example: await(FOUND, 4) after a
            // pause and resume is met by two found responses from before the pause and two from
            // after.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
                List<JSONObject> matching = new ArrayList<JSONObject>();
                for (PluginResult result : results) {
                    if (result.getMessage().contains(text)) {
                        matching.add(new JSONObject(result.getMessage()));
                    }
                }
                if (matching.size() >= count) {
                    return matching;
                }
                assertTrue("no " + count + " x " + text + " within 30 s", System.currentTimeMillis() < end);
            }
        }

        /**
         * Also true when no result has arrived yet.
         */
        boolean allKept() {
            for (PluginResult result : results) {
                if (!result.getKeepCallback()) {
                    return false;
                }
            }
            return true;
        }
    }
}
