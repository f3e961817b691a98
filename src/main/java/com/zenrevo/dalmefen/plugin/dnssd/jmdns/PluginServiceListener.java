/*
 * Forwards JmDNS browse and resolve events to the JavaScript side through Cordova callbacks. Found
 * and lost services go to the browse callback given at construction, as JSON built by
 * BrowseResponseHelper. Resolved details go to a resolve callback that is set later, and they are
 * only logged until it is. Added events are kept in a list so that pause can report each recorded
 * service as lost. Two small adapters expose JmDNS event and info objects through the helper
 * interfaces.
 */
package com.zenrevo.dalmefen.plugin.dnssd.jmdns;

import android.util.Log;

import com.zenrevo.dalmefen.plugin.dnssd.BrowseResponseHelper;
import com.zenrevo.dalmefen.plugin.dnssd.PluginResultHelper;
import com.zenrevo.dalmefen.plugin.dnssd.ResolveResponseHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

final class PluginServiceListener implements ServiceListenerWithCallback {
    private static final String TAG = PluginServiceListener.class.getName();

    private final CallbackContext browseCallbackContext;
    private final BrowseResponseHelper browseResponseHelper;
    private final ResolveResponseHelper resolveResponseHelper;
    private final PluginResultHelper pluginResultHelper;
    /**
     * Events from serviceAdded not yet matched by a removal. Repeated adds of the same service are
     * all kept.
     */
    private final List<ServiceEvent> discoveredServices;

    /**
     * Null until setResolveCallbackContext is called. Each call replaces it, so only the latest
     * caller receives results.
     */
    private CallbackContext resolveCallbackContext;

    public PluginServiceListener(CallbackContext browseCallbackContext) {
        this.browseCallbackContext = browseCallbackContext;
        this.browseResponseHelper = new BrowseResponseHelper();
        this.resolveResponseHelper = new ResolveResponseHelper();
        this.pluginResultHelper = new PluginResultHelper();
        this.discoveredServices = new ArrayList<ServiceEvent>();
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        Log.i(TAG, "serviceAdded " + event.getInfo().toString());
        discoveredServices.add(event);
        JSONObject response = browseResponseHelper.createServiceFoundResponse(
                new ServiceEventToServiceInfo(event));
        PluginResult pluginResult = pluginResultHelper.createPluginResult(response);
        browseCallbackContext.sendPluginResult(pluginResult);
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        Log.i(TAG, "serviceRemoved " + event.getInfo().toString());
        // The removal is a new event, so the recorded one is matched by name. A service that is
        // not in the list still produces a lost response.
        for (Iterator<ServiceEvent> iterator = discoveredServices.iterator(); iterator.hasNext(); ) {
            // Every entry with the same name is removed, so duplicates from repeated adds go too.
            if (iterator.next().getName().equals(event.getName())) {
                iterator.remove();
            }
        }
        JSONObject response = browseResponseHelper.createServiceLostResponse(
                new ServiceEventToServiceInfo(event));
        PluginResult pluginResult = pluginResultHelper.createPluginResult(response);
        browseCallbackContext.sendPluginResult(pluginResult);
    }

    @Override
    public void setResolveCallbackContext(CallbackContext callbackContext) {
        this.resolveCallbackContext = callbackContext;
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        Log.i(TAG, "serviceResolved " + event.getInfo().toString());
        // With no resolve callback set, a resolved event is only logged.
        if (resolveCallbackContext != null) {
            Log.d(TAG, "sending response to JS");
            JSONObject response = resolveResponseHelper.createResolveResponse(
                    new ServiceInfoToResolvedServiceInfo(event.getInfo()));
            PluginResult pluginResult = pluginResultHelper.createPluginResult(response);
            resolveCallbackContext.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void pause() {
        // Iterates a copy because serviceRemoved removes entries from discoveredServices, and
        // changing the list being iterated would throw ConcurrentModificationException.
        List<ServiceEvent> detected = new ArrayList<ServiceEvent>(discoveredServices);
        for (ServiceEvent event : detected) {
            // Each recorded event is replayed as a removal, so the browse callback gets a lost
            // response for it.
            serviceRemoved(event);
        }
        // Leaves the list empty even if entries were added while the loop ran.
        discoveredServices.clear();
    }

    /**
     * Adapts a resolved JmDNS ServiceInfo to the fields ResolveResponseHelper reads. The host name
     * comes from the server field.
     */
    private static class ServiceInfoToResolvedServiceInfo implements ResolveResponseHelper.ResolvedServiceInfo {
        private final ServiceInfo info;

        public ServiceInfoToResolvedServiceInfo(ServiceInfo info) {
            this.info = info;
        }

        @Override
        public String getHostName() {
            return info.getServer();
        }

        @Override
        public int getPort() {
            return info.getPort();
        }

        @Override
        public String getName() {
            return info.getName();
        }

        @Override
        public String getType() {
            return info.getType();
        }

        @Override
        public String getDomain() {
            return info.getDomain();
        }

        @Override
        public String getAddressIpv4() {
            return getIPvX(info.getInet4Addresses());
        }

        @Override
        public String getAddressIpv6() {
            return getIPvX(info.getInet6Addresses());
        }

        private String getIPvX(InetAddress[] addresses) {
            // Takes the first address in array order as text, or null when the array is empty, so
            // only one IPv4 and one IPv6 address reach the response.
            return addresses.length > 0 ? addresses[0].getHostAddress() : null;
        }
    }

    /**
     * Exposes only type and name for browse responses, read from the event itself rather than from
     * its info.
     */
    private static class ServiceEventToServiceInfo implements BrowseResponseHelper.ServiceInfo {
        private final ServiceEvent event;

        public ServiceEventToServiceInfo(ServiceEvent event) {
            this.event = event;
        }

        @Override
        public String getType() {
            return event.getType();
        }

        @Override
        public String getName() {
            return event.getName();
        }
    }
}
