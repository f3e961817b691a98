/*
 * Turns a discovered or vanished service into the JSON event object sent back for a browse call,
 * reading name and type through the small ServiceInfo adapter so any discovery code can feed it.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.DOMAIN;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.REG_TYPE;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.SERVICE_NAME;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.BrowseResponse.MORE_COMING;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.BrowseResponse.SERVICE_FOUND;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.BrowseResponse.SERVICE_LOST;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrowseResponseHelper {    
    public JSONObject createServiceFoundResponse(ServiceInfo serviceInfo) {
        return createServiceResponse(serviceInfo, true);
    }

    public JSONObject createServiceLostResponse(ServiceInfo serviceInfo) {
        return createServiceResponse(serviceInfo, false);
    }
    
    /**
     * serviceFound and serviceLost are always opposites, domain is fixed to "local" and moreComing
     * is always false; with Android's org.json a null name or type drops that key.
     */
    private JSONObject createServiceResponse(ServiceInfo serviceInfo, boolean serviceFound) {
        JSONObject response = new JSONObject();
        try {
            response.put(SERVICE_NAME, serviceInfo.getName())
                    .put(REG_TYPE, serviceInfo.getType())
                    .put(DOMAIN, "local")
                    .put(SERVICE_FOUND, serviceFound)
                    .put(SERVICE_LOST, !serviceFound)
                    .put(MORE_COMING, false);
        } catch(JSONException e) {
            new RuntimeException("Error while creating browse response", e);
        }
        return response;
    }

    /**
     * Adapter the discovery code implements to expose a service's name and type.
     */
    public interface ServiceInfo {  
        String getName();
        
        String getType();    
    }
}
