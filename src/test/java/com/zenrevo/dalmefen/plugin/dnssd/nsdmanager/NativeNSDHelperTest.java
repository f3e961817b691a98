/*
 * Drives NativeNSDHelper against Robolectric's ShadowNsdManager: the test fetches the discovery or
 * resolve listener the helper registered and calls its callbacks as the network would, then reads
 * the PluginResults the helper sent to a recording callback. One test follows a browse through
 * found and lost services, a resolve, a pause that reports remaining services lost and removes the
 * listener, a resume that registers it again, and a failed start. The other checks that browsing a
 * type again leaves a single, new listener.
 */
package com.zenrevo.dalmefen.plugin.dnssd.nsdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.zenrevo.dalmefen.plugin.dnssd.ServiceData;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The NsdManager backend. Robolectric's NsdManager records the listeners and does no networking, so
 * the test plays the network through them.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeNSDHelperTest {
    private static final String TYPE = "_http._tcp";

    private ShadowNsdManager nsdManager;
    private NativeNSDHelper helper;

    @Before
    public void init() throws Exception {
        // The shadow wraps the NSD service of the same application context that init is given, so
        // listeners the helper registers show up in it.
        Context context = RuntimeEnvironment.getApplication();
        nsdManager = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        helper = new NativeNSDHelper();
        helper.init(context);
    }

    @Test
    public void browseResolvePauseResumeAndAFailedStart() throws Exception {
        Results browse = new Results();
        helper.browse(new ServiceData(TYPE, "local"), browse);
        // The listener is looked up under the type without a trailing dot, as it was passed to
        // browse.
        NsdManager.DiscoveryListener network = nsdManager.getDiscoveryListeners(TYPE).get(0);
        network.onServiceFound(service("alpha"));
        network.onServiceFound(service("beta"));
        // Found and lost arrive on the one browse callback in the order the network reports them.
        network.onServiceLost(service("beta"));
        assertEquals(List.of("alpha:found", "beta:found", "beta:lost"), browse.events());
        JSONObject found = new JSONObject(browse.results.get(0).getMessage());
        // The regType has a trailing dot, unlike the type passed to browse.
        assertEquals(TYPE + ".", found.getString("regType"));
        assertEquals("local", found.getString("domain"));
        assertEquals(false, found.getBoolean("moreComing"));

        Results resolve = new Results();
        helper.resolveService(new ServiceData(TYPE, "local", "alpha"), resolve);
        NsdServiceInfo resolved = service("alpha");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(8080);
        // The resolve listener is looked up by an NsdServiceInfo holding the name and the undotted
        // type the resolve asked for.
        NsdServiceInfo asked = new NsdServiceInfo();
        asked.setServiceName("alpha");
        asked.setServiceType(TYPE);
        nsdManager.getResolveListeners(asked).get(0).onServiceResolved(resolved);
        JSONObject response = new JSONObject(resolve.results.get(0).getMessage());
        assertEquals("alpha", response.getString("serviceName"));
        assertEquals(8080, response.getInt("port"));
        assertEquals("127.0.0.1", response.getString("address"));
        // Only an IPv4 host was given, so the response carries no address6 key.
        assertFalse(response.has("address6"));
        assertEquals("local", response.getString("domain"));
        assertTrue(response.getBoolean("serviceResolved"));

        // Pausing reports alpha lost as the fourth event (beta was already lost) and removes the
        // discovery listener for the type.
        helper.pauseDiscovery();
        assertEquals("alpha:lost", browse.events().get(3));
        assertNull(nsdManager.getDiscoveryListeners(TYPE));
        helper.resumeDiscovery();
        // Resume registers the same listener object again, not a new one.
        assertEquals(List.of(network), nsdManager.getDiscoveryListeners(TYPE));
        for (PluginResult result : browse.results) {
            assertTrue(result.getKeepCallback());
        }

        // A start that fails must send an error and leave no listener registered for that type.
        Results failing = new Results();
        helper.browse(new ServiceData("_ipp._tcp", "local"), failing);
        nsdManager.getDiscoveryListeners("_ipp._tcp").get(0)
                .onStartDiscoveryFailed("_ipp._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(PluginResult.Status.ERROR.ordinal(), failing.results.get(0).getStatus());
        assertNull(nsdManager.getDiscoveryListeners("_ipp._tcp"));
    }

    @Test
    public void browsingTheSameTypeAgainReplacesTheListener() throws Exception {
        helper.browse(new ServiceData(TYPE, "local"), new Results());
        NsdManager.DiscoveryListener first = nsdManager.getDiscoveryListeners(TYPE).get(0);
        // A type with ".local." appended is registered under the same key as the bare type, and
        // replaces the first listener rather than adding a second.
        helper.browse(new ServiceData(TYPE + ".local.", "local"), new Results());
        List<NsdManager.DiscoveryListener> listeners = nsdManager.getDiscoveryListeners(TYPE);
        assertEquals(1, listeners.size());
        assertTrue(listeners.get(0) != first);
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        // The type gets a trailing dot, unlike the TYPE passed to browse.
        info.setServiceType(TYPE + ".");
        return info;
    }

    /**
     * A callback that records what the helper sends.
     */
    private static final class Results extends CallbackContext {
        private final List<PluginResult> results = new ArrayList<PluginResult>();

        Results() {
            // No web view is needed because sendPluginResult is overridden and only records.
            super("DnsSDPlugin", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        List<String> events() throws Exception {
            List<String> events = new ArrayList<String>();
            for (PluginResult result : results) {
                JSONObject response = new JSONObject(result.getMessage());
                // Any result without serviceFound true counts as lost; a message lacking
                // serviceName or serviceFound throws, so this only suits browse results.
                events.add(response.getString("serviceName") + (response.getBoolean("serviceFound") ? ":found" : ":lost"));
            }
            return events;
        }
    }
}
