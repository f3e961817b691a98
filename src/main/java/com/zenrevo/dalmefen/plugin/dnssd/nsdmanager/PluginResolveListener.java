/*
 * Receives the outcome of one NsdManager resolve request and sends it to the caller as one plugin
 * result: an error message on failure, or a JSON response on success. On success the resolved
 * NsdServiceInfo is wrapped together with the domain given at construction. The domain is not
 * taken from the resolved info. The response helper then reads host, port, name, type, domain and
 * addresses through that adapter.
 */
package com.zenrevo.dalmefen.plugin.dnssd.nsdmanager;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.zenrevo.dalmefen.plugin.dnssd.PluginResultHelper;
import com.zenrevo.dalmefen.plugin.dnssd.ResolveResponseHelper;

import java.net.Inet4Address;
import java.net.Inet6Address;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class PluginResolveListener implements NsdManager.ResolveListener {
    private static final String TAG = PluginResolveListener.class.getName();

    private final CallbackContext callbackContext;
    private final ResolveResponseHelper resolveResponseHelper;
    private final PluginResultHelper pluginResultHelper;
	/**
	 * Passed through unchanged to the response; resolving never alters it.
	 */
	private final String domain;

    public PluginResolveListener(CallbackContext callbackContext, String domain) {
        this.callbackContext = callbackContext;
		this.domain = domain;
        resolveResponseHelper = new ResolveResponseHelper();
        pluginResultHelper = new PluginResultHelper();
    }

    // Called to report failure to resolve.
    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.e(TAG, "onResolveFailed "+serviceInfo+", err: "+errorCode);
        callbackContext.sendPluginResult(pluginResultHelper.createErrorResult("Failed to resolve "+serviceInfo+", err: "+errorCode));
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Log.i(TAG, "onServiceResolved "+serviceInfo);
		final JSONObject resolveResponse = resolveResponseHelper.createResolveResponse(new NsdServiceInfoToResolvedServiceInfo(serviceInfo, domain));
		callbackContext.sendPluginResult(pluginResultHelper.createPluginResult(resolveResponse));
    }

	private static class NsdServiceInfoToResolvedServiceInfo implements ResolveResponseHelper.ResolvedServiceInfo {
		
		private final NsdServiceInfo serviceInfo;
		private final String domain;

		public NsdServiceInfoToResolvedServiceInfo(NsdServiceInfo serviceInfo, String domain) {
			this.serviceInfo = serviceInfo;
			this.domain = domain;
		}

		@Override
		public String getHostName() {
			// InetAddress.getHostName can perform a reverse name lookup when the address was
			// created without a name, so this call may block.
			return serviceInfo.getHost().getHostName();
		}

		@Override
		public int getPort() {
			return serviceInfo.getPort();
		}

		@Override
		public String getName() {
			return serviceInfo.getServiceName();
		}

		@Override
		public String getType() {
			return serviceInfo.getServiceType();
		}

		@Override
		public String getDomain() {
			return domain;
		}

		@Override
		public String getAddressIpv4() {
			return serviceInfo.getHost() instanceof Inet4Address ? serviceInfo.getHost().getHostAddress() : null;
		}

		@Override
		public String getAddressIpv6() {
			return serviceInfo.getHost() instanceof Inet6Address ? serviceInfo.getHost().getHostAddress() : null;
		}

		
	}

}
