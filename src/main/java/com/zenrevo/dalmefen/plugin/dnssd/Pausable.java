/*
 * Lets a discovery listener be told that discovery is pausing.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

public interface Pausable {
    void pause();

}
