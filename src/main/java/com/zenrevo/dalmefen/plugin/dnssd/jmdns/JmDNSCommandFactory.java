/*
 * Builds deferred commands that act on whichever JmDNS instance the factory holds when they run,
 * not when they are built, because each command reads the jmDNS field inside execute. The factory
 * also records which listener watches which type and domain. When setJmDNS swaps in a new
 * instance, it unregisters services on the old one, closes it, and re-adds every recorded listener
 * to the new one. Commands must run only after a JmDNS has been set, since they call it directly.
 */
package com.zenrevo.dalmefen.plugin.dnssd.jmdns;

import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

public class JmDNSCommandFactory {
    private static final String TAG = JmDNSCommandFactory.class.getName();

    private JmDNS jmDNS;
    /**
     * Keyed by listener, so re-adding the same listener under another type and domain replaces its
     * entry, and each listener is replayed under one type and domain only.
     */
    private final Map<ServiceListener, String> serviceListeners = new ConcurrentHashMap<ServiceListener, String>();

    /**
     * Closes the previous instance, if any, before taking the new one, and adds the service
     * listeners of the previous one to it.
     */
    public void setJmDNS(JmDNS jmDNS) {
        // The old instance has its services unregistered before it is closed. A close error is
        // logged rather than thrown, so the swap still completes.
        if (this.jmDNS != null) {
            unregisterAllServices().execute();
            closeJmdns();
        }

        this.jmDNS = jmDNS;
        // Replays recorded listeners so browsing continues across instance swaps. The map is
        // filled only by executed addServiceListener commands.
        for (Map.Entry<ServiceListener, String> entry : serviceListeners.entrySet()) {
            jmDNS.addServiceListener(entry.getValue(), entry.getKey());
        }
    }

    public JmDNS getJmDNS() {
        return jmDNS;
    }

    public JmDNSCommand addServiceListener(final String typeAndDomain,
                                           final ServiceListener listener) {
        return new JmDNSCommand() {
            @Override
            public void execute() {
                jmDNS.addServiceListener(typeAndDomain, listener);
                // Recorded after the JmDNS call returns, so a listener whose add threw is not
                // replayed on the next swap.
                serviceListeners.put(listener, typeAndDomain);
            }
        };
    }

    public JmDNSCommand removeServiceListener(final String typeAndDomain,
                                              final ServiceListener listener) {
        return new JmDNSCommand() {
            @Override
            public void execute() {
                jmDNS.removeServiceListener(typeAndDomain, listener);
                // Removal from the map goes by listener alone, so the typeAndDomain passed here
                // need not match the recorded one.
                serviceListeners.remove(listener);
            }
        };
    }

    public JmDNSCommand unregisterAllServices() {
        return new JmDNSCommand() {
            @Override
            public void execute() {
                jmDNS.unregisterAllServices();
            }
        };
    }

    public JmDNSCommand close() {
        return new JmDNSCommand() {
            @Override
            public void execute() {
                closeJmdns();
            }
        };
    }

    /**
     * Shared by setJmDNS and the close command. An IOException is logged and swallowed, so callers
     * carry on with their next step.
     */
    private void closeJmdns() {
        try {
            jmDNS.close();
        } catch (IOException e) {
            Log.e(TAG, "Error while closing JmDNS", e);
        }
    }

    public JmDNSCommand requestServiceInfo(final String typeAndDomain,
                                           final String serviceName) {
        return new JmDNSCommand() {
            @Override
            public void execute() {
                jmDNS.requestServiceInfo(typeAndDomain, serviceName);
            }
        };
    }
}
