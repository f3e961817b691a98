/*
 * A deferred action on a JmDNS instance, run later through execute.
 */
package com.zenrevo.dalmefen.plugin.dnssd.jmdns;

public interface JmDNSCommand {
    void execute();
}
