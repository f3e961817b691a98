/*
 * Shared base for DNS-SD helpers that keeps one pausable discovery listener per browsed service
 * and leaves the platform-specific register, remove, pause and resume steps to subclasses. browse,
 * resolveService, pauseDiscovery and resumeDiscovery are synchronized on the helper, which guards
 * the map they share. A browse first removes any listener already held for an equal ServiceData,
 * then stores and registers a fresh one, so the latest callback replaces the earlier one.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;

/**
 * Implements common methods for DNSHelper implementations
 */
public abstract class AbstractDNSHelper<T extends Pausable> implements DNSHelper {
    protected final String TAG = getClass().getName();

    /**
     * Keyed by ServiceData, whose equality uses only type and domain, so browses that differ only
     * in name share one entry.
     */
    protected final Map<ServiceData, T> servicesUnderDiscovery = new HashMap<ServiceData, T>();

    @Override
    public final synchronized void pauseDiscovery() throws IOException {
        Log.i(TAG, "pauseDiscovery");
        pauseAllDiscoveryListeners();
    }

    protected void pauseAllDiscoveryListeners() throws IOException {
        for (Map.Entry<ServiceData, T> entry : servicesUnderDiscovery.entrySet()) {
            // Each listener's own pause() runs before the subclass-specific pauseDiscoveryListener
            // for that entry.
            entry.getValue().pause();
            pauseDiscoveryListener(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final synchronized void resumeDiscovery() throws IOException {
        Log.i(TAG, "resumeDiscovery");
        resumeAllDiscoveryListeners();
    }

    protected void resumeAllDiscoveryListeners() throws IOException {
        for (Map.Entry<ServiceData, T> entry : servicesUnderDiscovery.entrySet()) {
            // Entries stay in the map while paused, so resume walks the same set; nothing is
            // called on the listener itself here.
            resumeDiscoveryListener(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final synchronized void browse(ServiceData serviceData, CallbackContext callbackContext) {
        Log.i(TAG, "discoverServices: " + serviceData);
        registerDiscoveryListener(serviceData, updateServiceListener(serviceData, callbackContext));
    }
    
    private T updateServiceListener(ServiceData serviceData, CallbackContext callbackContext) {
        unregisterIfNeed(serviceData);
        T discoveryListener = newDiscoveryListener(callbackContext);
        servicesUnderDiscovery.put(serviceData, discoveryListener);
        return discoveryListener;
    }

    private void unregisterIfNeed(ServiceData serviceData) {
        // Only the subclass registration is removed here; the map entry is overwritten by the put
        // that follows in updateServiceListener.
        if(servicesUnderDiscovery.get(serviceData) != null) {
            Log.i(TAG, "unregistering " + serviceData);
            removeDiscoveryListener(serviceData, servicesUnderDiscovery.get(serviceData));
        }
    }
    
    
    @Override
    public final synchronized void resolveService(ServiceData serviceData, CallbackContext callbackContext) {
        Log.i(TAG, "resolveService: " + serviceData);
        // Resolution stores no map entry, so pause and resume never touch it.
        registerResolveListener(serviceData, callbackContext);
    }
    
    protected abstract T newDiscoveryListener(CallbackContext callbackContext);   
    
    protected abstract void pauseDiscoveryListener(ServiceData serviceData, T listener);

    protected abstract void registerDiscoveryListener(ServiceData serviceData, T listener);

    protected abstract void registerResolveListener(ServiceData serviceData, CallbackContext callbackContext);

    protected abstract void removeDiscoveryListener(ServiceData serviceData, T listener);

    protected abstract void resumeDiscoveryListener(ServiceData serviceData, T listener);

}
