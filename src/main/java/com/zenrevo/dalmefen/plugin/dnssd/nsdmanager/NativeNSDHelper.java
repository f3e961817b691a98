/*
 * Adapts the plugin's DNS-SD browse and resolve operations to Android's NsdManager. init must run
 * first, because every other method uses the manager it fetches and the field starts null.
 * Browsing uses a PluginDiscoveryListener per callback context, which streams found and lost
 * results. Resolving builds a bare NsdServiceInfo and hands the outcome to a new
 * PluginResolveListener. Pausing stops discovery outright, and resuming restarts it with the same
 * listener object.
 */
package com.zenrevo.dalmefen.plugin.dnssd.nsdmanager;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.zenrevo.dalmefen.plugin.dnssd.AbstractDNSHelper;
import com.zenrevo.dalmefen.plugin.dnssd.DNSHelper;
import com.zenrevo.dalmefen.plugin.dnssd.ServiceData;

import java.io.IOException;

import org.apache.cordova.CallbackContext;

public class NativeNSDHelper extends AbstractDNSHelper<PluginDiscoveryListener> implements DNSHelper {
	
	private NsdManager mNsdManager = null;
	
	@Override
	public void init(Context context) throws IOException {
		mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	@Override
	protected void registerDiscoveryListener(ServiceData serviceData, PluginDiscoveryListener pluginDiscoveryListener){
		mNsdManager.discoverServices(
				serviceData.getType(), 
				NsdManager.PROTOCOL_DNS_SD, 
				pluginDiscoveryListener);
	}

	@Override
	protected void registerResolveListener(ServiceData serviceData, CallbackContext callbackContext) {
		// The domain is not passed to NsdManager; it goes to the resolve listener so the response
		// can still report it.
		mNsdManager.resolveService(createNsdServiceInfo(serviceData), new PluginResolveListener(callbackContext, serviceData.getDomain()));
	}

	@Override
	protected void removeDiscoveryListener(ServiceData serviceData, PluginDiscoveryListener pluginDiscoveryListener) {
		mNsdManager.stopServiceDiscovery(pluginDiscoveryListener);
	}

	@Override
	protected void pauseDiscoveryListener(ServiceData serviceData, PluginDiscoveryListener listener) {
		removeDiscoveryListener(serviceData, listener);		
	}

	@Override
	protected void resumeDiscoveryListener(ServiceData serviceData, PluginDiscoveryListener listener) {
		mNsdManager.discoverServices(
				serviceData.getType(), 
				NsdManager.PROTOCOL_DNS_SD, 
				listener);
	}

	/**
	 * Only name and type are copied from the service data.
	 */
	private NsdServiceInfo createNsdServiceInfo(ServiceData serviceData) {
		NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
		nsdServiceInfo.setServiceName(serviceData.getName());
		nsdServiceInfo.setServiceType(serviceData.getType());
		return nsdServiceInfo;
	}

	@Override
	protected PluginDiscoveryListener newDiscoveryListener(CallbackContext callbackContext) {
		// Each listener receives the manager so it can stop its own discovery after a start or
		// stop failure.
		return new PluginDiscoveryListener(callbackContext, mNsdManager);
	}
	

}
