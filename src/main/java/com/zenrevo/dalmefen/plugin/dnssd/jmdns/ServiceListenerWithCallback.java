/*
 * Combines a JmDNS listener with pausing and a settable resolve callback, so one object can
 * browse, report resolves and be paused.
 */
package com.zenrevo.dalmefen.plugin.dnssd.jmdns;

import com.zenrevo.dalmefen.plugin.dnssd.Pausable;

import javax.jmdns.ServiceListener;

import org.apache.cordova.CallbackContext;

public interface ServiceListenerWithCallback extends ServiceListener, Pausable {

    void setResolveCallbackContext(CallbackContext callbackContext);
}
