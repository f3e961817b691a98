package com.zenrevo.dalmefen.plugin.dnssd;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the devices on the local network: a JmDNS responder on 127.0.0.1 that advertises
 * the services it is given, until it removes them or is closed.
 */
public final class LocalNetworkDevice implements Closeable {
    private final JmDNS jmDNS;
    private final Map<String, ServiceInfo> services = new HashMap<String, ServiceInfo>();

    public LocalNetworkDevice() throws IOException {
        jmDNS = JmDNS.create(InetAddress.getByName("127.0.0.1"), "device");
    }

    /**
     * Advertises a service, type without domain (for example "_http._tcp"), in the domain "local".
     */
    public void register(String type, String name, int port) throws IOException {
        ServiceInfo info = ServiceInfo.create(type + ".local.", name, port, "");
        jmDNS.registerService(info);
        services.put(name, info);
    }

    public void unregister(String name) {
        jmDNS.unregisterService(services.remove(name));
    }

    @Override
    public void close() throws IOException {
        jmDNS.close();
    }
}
