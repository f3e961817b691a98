/*
 * Receives NsdManager discovery callbacks for one browse request and forwards each found or lost
 * service as a JSON result on its callback context. Found services are recorded in a list and lost
 * ones are removed from it by name, so the list tracks what the caller has been told is present.
 * pause() reports every recorded service as lost and empties the list, so discovery can be stopped
 * without leaving the caller with stale entries. Start failures send an error result and stop
 * discovery; stop failures are only logged before stop is called again.
 */
package com.zenrevo.dalmefen.plugin.dnssd.nsdmanager;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.zenrevo.dalmefen.plugin.dnssd.BrowseResponseHelper;
import com.zenrevo.dalmefen.plugin.dnssd.Pausable;
import com.zenrevo.dalmefen.plugin.dnssd.PluginResultHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class PluginDiscoveryListener implements NsdManager.DiscoveryListener, Pausable {
    private static final String TAG = PluginDiscoveryListener.class.getName();

    private final CallbackContext callbackContext;
    private final NsdManager mNsdManager;
    private final BrowseResponseHelper browseResponseHelper;
    private final PluginResultHelper pluginResultHelper;
    /**
     * Services reported as found and not yet lost. If the same service is found twice, it is added
     * twice, and one lost callback removes both copies by name.
     */
    private final List<NsdServiceInfo> discoveredServices;

    public PluginDiscoveryListener(CallbackContext callbackContext, NsdManager mNsdManager) {
        this.callbackContext = callbackContext;
        this.mNsdManager = mNsdManager;
        browseResponseHelper = new BrowseResponseHelper();
        pluginResultHelper = new PluginResultHelper();
        discoveredServices = new ArrayList<NsdServiceInfo>();
    }

    // Called as soon as service discovery begins.
    @Override
    public void onDiscoveryStarted(String regType) {
        Log.i(TAG, "onDiscoveryStarted "+regType);
    }

    @Override
    public void onDiscoveryStopped(String regType) {
        Log.i(TAG, "onDiscoveryStopped "+regType);
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
		Log.i(TAG, "onServiceFound "+service);
		discoveredServices.add(service);
		// The NsdServiceInfo is wrapped so that the response helper sees only its name and type.
		final JSONObject serviceFoundResponse = browseResponseHelper.createServiceFoundResponse(new NsdServiceInfoToServiceInfo(service));
		callbackContext.sendPluginResult(pluginResultHelper.createPluginResult(serviceFoundResponse));
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
        Log.i(TAG, "onServiceLost "+service);
        // The lost info is a new instance, so the recorded one is matched by name. A service that
        // was never recorded still produces a lost result.
        for (Iterator<NsdServiceInfo> iterator = discoveredServices.iterator(); iterator.hasNext(); ) {
            if (iterator.next().getServiceName().equals(service.getServiceName())) {
                iterator.remove();
            }
        }
		final JSONObject serviceLostResponse = browseResponseHelper.createServiceLostResponse(new NsdServiceInfoToServiceInfo(service));
		callbackContext.sendPluginResult(pluginResultHelper.createPluginResult(serviceLostResponse));
    }

    @Override
    public void onStartDiscoveryFailed(String regType, int errorCode) {
        Log.e(TAG, "onStartDiscoveryFailed "+regType+", err: "+errorCode);
        // The message embeds the code and the type. For example, code 3 for "_http._tcp." gives
        // "Error: 3. Failed to start discovery for type: _http._tcp.".
        callbackContext.sendPluginResult(pluginResultHelper.createErrorResult("Error: "+errorCode+". Failed to start discovery for type: "+regType));
        mNsdManager.stopServiceDiscovery(this);
    }

    @Override
    public void onStopDiscoveryFailed(String regType, int errorCode) {
        Log.e(TAG, "onStopDiscoveryFailed "+regType+", err: "+errorCode);
        mNsdManager.stopServiceDiscovery(this);
    }

	@Override
	public void pause() {
		// Iterates over a copy because onServiceLost removes entries from discoveredServices,
		// which would break a for-each loop over the live list.
		for (NsdServiceInfo nsdServiceInfo : new ArrayList<NsdServiceInfo>(discoveredServices)) {
			onServiceLost(nsdServiceInfo);
		}
		discoveredServices.clear();
	}

    private static class NsdServiceInfoToServiceInfo implements BrowseResponseHelper.ServiceInfo {

        private final NsdServiceInfo serviceInfo;

        public NsdServiceInfoToServiceInfo(NsdServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
        }

        @Override
        public String getName() {
            return serviceInfo.getServiceName();
        }

        @Override
        public String getType() {
            return serviceInfo.getServiceType();
        }

    }

}
