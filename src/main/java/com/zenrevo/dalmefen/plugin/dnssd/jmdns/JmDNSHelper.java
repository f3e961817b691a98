/*
 * Plugs JmDNS into the shared discovery logic of AbstractDNSHelper by turning each ServiceData
 * into a type-and-domain string and passing listener and lookup requests to a JmDNSWifiWrapper.
 * The wrapper runs them at once or queues them until Wi-Fi and JmDNS are ready. Pausing all
 * listeners lets the base class act first, then unregisters services and closes the wrapper.
 * Resuming builds a fresh wrapper through init before the base class resumes each listener. init
 * must run before the listener and lookup calls, since they go through the wrapper it creates.
 */
package com.zenrevo.dalmefen.plugin.dnssd.jmdns;

import android.content.Context;

import com.zenrevo.dalmefen.plugin.dnssd.AbstractDNSHelper;
import com.zenrevo.dalmefen.plugin.dnssd.DNSHelper;
import com.zenrevo.dalmefen.plugin.dnssd.ServiceData;

import java.io.IOException;

import org.apache.cordova.CallbackContext;

public class JmDNSHelper
        extends AbstractDNSHelper<ServiceListenerWithCallback>
        implements DNSHelper {
    private JmDNSWifiWrapper jmdns;

    private Context context;

    @Override
    public void init(Context context) throws IOException {
        // Kept so resumeAllDiscoveryListeners can build a new wrapper after a pause closed the old
        // one.
        this.context = context;
        jmdns = JmDNSWifiWrapper.create(context);
    }

    @Override
    protected void registerDiscoveryListener(
            ServiceData discovery,
            ServiceListenerWithCallback listener
    ) {
        jmdns.addServiceListener(getTypeAndDomain(discovery), listener);
    }

    @Override
    protected void registerResolveListener(ServiceData discovery,
                                           CallbackContext callbackContext) {
        // Looks up the listener held for this discovery in servicesUnderDiscovery and hands it the
        // callback, so the reply from that listener's serviceResolved reaches this caller. The
        // lookup expects an entry for this discovery.
        servicesUnderDiscovery
                .get(discovery)
                .setResolveCallbackContext(callbackContext);
        // The answer arrives later through the registered listener's serviceResolved, not as a
        // return value here.
        jmdns.requestServiceInfo(getTypeAndDomain(discovery), discovery.getName());
    }

    @Override
    protected ServiceListenerWithCallback newDiscoveryListener(
            CallbackContext callbackContext
    ) {
        return new PluginServiceListener(callbackContext);
    }

    @Override
    protected void removeDiscoveryListener(
            ServiceData discovery,
            ServiceListenerWithCallback listener
    ) {
        String typeAndDomain = getTypeAndDomain(discovery);
        jmdns.removeServiceListener(typeAndDomain, listener);
    }

    /**
     * Nothing is done per listener here. Stopping happens in pauseAllDiscoveryListeners by closing
     * the whole wrapper.
     */
    @Override
    protected void pauseDiscoveryListener(
            ServiceData discovery,
            ServiceListenerWithCallback listener
    ) {
    }

    @Override
    protected void pauseAllDiscoveryListeners() throws IOException {
        // The base class step runs before the wrapper's services are unregistered and the wrapper
        // is closed.
        super.pauseAllDiscoveryListeners();
        jmdns.unregisterAllServices();
        jmdns.close();
    }

    @Override
    public void resumeAllDiscoveryListeners() throws IOException {
        // A new wrapper with its own scheduler replaces the closed one before the base class
        // re-adds listeners to it.
        init(context);
        super.resumeAllDiscoveryListeners();
    }

    @Override
    protected void resumeDiscoveryListener(
            ServiceData discovery,
            ServiceListenerWithCallback listener
    ) {
        String typeAndDomain = getTypeAndDomain(discovery);
        jmdns.addServiceListener(typeAndDomain, listener);
    }

    private String getTypeAndDomain(ServiceData serviceData) {
        // For type "_http._tcp" and domain "local" this gives "_http._tcp.local.", with the
        // trailing dot that JmDNS uses in fully qualified names.
        return String.format("%s.%s.", serviceData.getType(), serviceData.getDomain());
    }
}
