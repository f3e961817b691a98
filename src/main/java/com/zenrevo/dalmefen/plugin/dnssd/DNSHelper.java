/*
 * Contract the plugin uses to set up, browse, resolve, pause and resume DNS service discovery; the
 * plugin calls init once before the rest.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

import android.content.Context;

import org.apache.cordova.CallbackContext;

public interface DNSHelper {
   void init(Context context) throws Exception;
   void pauseDiscovery() throws Exception;
   void resumeDiscovery() throws Exception;
   void browse(ServiceData serviceData, CallbackContext callbackContext);
   void resolveService(ServiceData serviceData, CallbackContext callbackContext);
}
