package com.zenrevo.dalmefen.plugin.dnssd;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Builds the results sent back to JavaScript. OK results keep the callback, so one browse callback
 * receives every found and lost service.
 */
public final class PluginResultHelper {
    public PluginResult createPluginResult(JSONObject response) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
        pluginResult.setKeepCallback(true);
        return pluginResult;
    }

    public PluginResult createErrorResult(String message) {
        return new PluginResult(PluginResult.Status.ERROR, message);
    }
}
