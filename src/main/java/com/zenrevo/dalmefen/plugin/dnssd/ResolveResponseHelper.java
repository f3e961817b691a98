/*
 * Builds the JSON object returned for a resolved service from the ResolvedServiceInfo adapter,
 * with host, port, name, type, domain and both IPv4 and IPv6 addresses.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.DOMAIN;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.REG_TYPE;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.SERVICE_NAME;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.ResolveResponse.ADDRESS;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.ResolveResponse.ADDRESS6;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.ResolveResponse.HOST_NAME;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.ResolveResponse.PORT;
import static com.zenrevo.dalmefen.plugin.dnssd.ResponseConstants.ResolveResponse.SERVICE_RESOLVED;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResolveResponseHelper {
    public JSONObject createResolveResponse(ResolvedServiceInfo serviceInfo) {
        JSONObject response = new JSONObject();
        try {
            // serviceResolved is always true; with Android's org.json a null value, such as an
            // absent address, removes that key rather than storing null.
            response.put(HOST_NAME, serviceInfo.getHostName()).put(PORT, serviceInfo.getPort())
                    .put(SERVICE_NAME, serviceInfo.getName()).put(REG_TYPE, serviceInfo.getType())
                    .put(DOMAIN, serviceInfo.getDomain()).put(ADDRESS, serviceInfo.getAddressIpv4())
                    .put(ADDRESS6, serviceInfo.getAddressIpv6()).put(SERVICE_RESOLVED, true);
        } catch (JSONException e) {
            new RuntimeException("Error while creating resolve response", e);
        }
        return response;
    }

    /**
     * Adapter a discovery library implements; each address family comes as its own string.
     */
    public interface ResolvedServiceInfo {
        String getHostName();

        int getPort();

        String getName();

        String getType();

        String getDomain();

        String getAddressIpv4();

        String getAddressIpv6();
    }
}
