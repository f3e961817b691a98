package com.dalmefen.plantviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.zenrevo.dalmefen.plugin.dnssd.LocalNetworkDevice;

import java.net.InetAddress;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as Android would, with Robolectric standing in for Android, and prints what it
 * did. Given a service type and services (name:port), a stand-in device advertises them on
 * 127.0.0.1 and the start plays the page's part through Cordova's prompt bridge: browse, resolve
 * of the first service, pause and resume, printing each message the bridge hands to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlantViewerStart {
    private static final long WAIT_MILLIS = 60000;

    public static void main(String[] args) {
        System.setProperty("plantviewer.start", String.join(" ", args));
        Result result = JUnitCore.runClasses(PlantViewerStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Launches the app as Android does, with its network setting first: Wi-Fi connected, with the
     * address 127.0.0.1, on the activity's own system services. Robolectric's web view loads
     * nothing, so the page load is finished through Cordova's own WebViewClient.
     */
    public static ActivityController<PlantViewerforMobile> launch() throws Exception {
        ActivityController<PlantViewerforMobile> controller = Robolectric.buildActivity(PlantViewerforMobile.class);
        Activity activity = controller.get();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.setup();
        shadowOf(webView(activity)).performSuccessfulPageLoadClientCallbacks();
        return controller;
    }

    public static SystemWebView webView(Activity activity) {
        return (SystemWebView) activity.findViewById(100);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("plantviewer.start", "").trim().split("\\s+");
        ActivityController<PlantViewerforMobile> controller = launch();
        SystemWebView webView = webView(controller.get());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("requested orientation: " + controller.get().getRequestedOrientation()
                + " (portrait is 1)");
        for (PluginEntry entry : webView.getCordovaWebView().getPluginManager().getPluginEntries()) {
            System.out.println("plugin: " + entry.service + " = " + entry.pluginClass);
        }
        if (args.length < 2) {
            return;
        }

        String type = args[0];
        String firstName = args[1].split(":")[0];
        int services = args.length - 1;
        try (LocalNetworkDevice device = new LocalNetworkDevice()) {
            for (int i = 1; i < args.length; i++) {
                String[] nameAndPort = args[i].split(":");
                device.register(type, nameAndPort[0], Integer.parseInt(nameAndPort[1]));
            }
            Page page = new Page(webView);
            page.exec("browse", new JSONArray().put(type).put("local"));
            Thread.sleep(200);
            page.exec("resolve", new JSONArray().put(firstName).put(type).put("local"));
            page.pollUntil("\"serviceFound\":true", services);
            page.pollUntil("\"serviceResolved\":true", 1);
            controller.pause();
            page.pollUntil("\"serviceLost\":true", services);
            controller.resume();
            page.pollUntil("\"serviceFound\":true", 2 * services);
            controller.pause().stop().destroy();
        }
    }

    /**
     * Plays cordova.js's part: the prompt bridge through the web view's own chrome client.
     */
    private static final class Page {
        private final SystemWebView webView;
        private final String secret;
        private final StringBuilder received = new StringBuilder();
        private int callbacks;

        Page(SystemWebView webView) {
            this.webView = webView;
            secret = prompt("", "gap_init:0");
        }

        private String prompt(String message, String defaultValue) {
            JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
                @Override
                public void onJsResultComplete(JsResult result) {
                }
            });
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(),
                    message, defaultValue, result);
            return result.getStringResult();
        }

        void exec(String action, JSONArray args) {
            String call = new JSONArray().put(Integer.parseInt(secret)).put("DnsSDPlugin").put(action)
                    .put("DnsSDPlugin" + ++callbacks).toString();
            System.out.println("exec " + action + " " + args);
            print(prompt(args.toString(), "gap:" + call));
        }

        /**
         * Polls as cordova.js does until the text has been seen the given number of times in all
         * the messages so far.
         */
        void pollUntil(String text, int count) throws Exception {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (received.toString().split(text, -1).length - 1 < count) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no " + count + " x " + text + " within " + WAIT_MILLIS + " ms");
                }
                print(prompt("", "gap_poll:" + secret));
                Thread.sleep(100);
            }
        }

        /**
         * Prints each message of the bridge's encoding ("length message", repeated) on a line.
         */
        private void print(String messages) {
            received.append(messages);
            while (!messages.isEmpty()) {
                int space = messages.indexOf(' ');
                int end = space + 1 + Integer.parseInt(messages.substring(0, space));
                System.out.println("to page: " + messages.substring(space + 1, end));
                messages = messages.substring(end);
            }
        }
    }
}
