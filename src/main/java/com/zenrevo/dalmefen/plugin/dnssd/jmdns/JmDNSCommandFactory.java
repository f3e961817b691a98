package com.zenrevo.dalmefen.plugin.dnssd.jmdns;

import android.util.Log;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

/**
 * Builds commands that read the jmDNS field when executed, not when built, so queued commands act
 * on whichever instance is current when they run.
 */
public class JmDNSCommandFactory {
    private static final String TAG = JmDNSCommandFactory.class.getName();

    private JmDNS jmDNS;

    /**
     * Closes the previous instance, if any, before taking the new one.
     */
    public void setJmDNS(JmDNS jmDNS) {
        if (this.jmDNS != null) {
            unregisterAllServices();
            closeJmdns();
        }

        this.jmDNS = jmDNS;
    }

    public Object getJmDNS() {
        return jmDNS;
    }

    public JmDNSCommand addServiceListener(final String typeAndDomain,
                                           final ServiceListener listener) {
        return new JmDNSCommand() {
            @Override
            public void execute() {
                jmDNS.addServiceListener(typeAndDomain, listener);
            }
        };
    }

    public JmDNSCommand removeServiceListener(final String typeAndDomain,
                                              final ServiceListener listener) {
        return new JmDNSCommand() {
            @Override
            public void execute() {
                jmDNS.removeServiceListener(typeAndDomain, listener);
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
     * An IOException from close is logged, not rethrown, so a close command never throws it to the
     * caller.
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
