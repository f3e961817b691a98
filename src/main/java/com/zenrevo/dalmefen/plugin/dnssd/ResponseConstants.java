/*
 * JSON key names shared by the browse and resolve responses, with the common name, type and domain
 * keys at top level.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

final class ResponseConstants {
    private ResponseConstants() {}
    
    public static final String SERVICE_NAME = "serviceName";
    
    public static final String REG_TYPE = "regType";
    
    public static final String DOMAIN = "domain";
    
    /**
     * Keys used only by the browse event.
     */
    public static final class BrowseResponse {
        private BrowseResponse() {}
        
        public static final String SERVICE_FOUND = "serviceFound";
        
        public static final String SERVICE_LOST = "serviceLost";
        
        public static final String MORE_COMING = "moreComing"; 
    }
    
    /**
     * Keys used only by the resolve result; address holds IPv4 and address6 IPv6.
     */
    public static final class ResolveResponse {
        private ResolveResponse() {}
        
        public static final String PORT = "port";
        
        public static final String HOST_NAME = "hostName";
        
        public static final String SERVICE_RESOLVED = "serviceResolved";
        
        public static final String ADDRESS = "address";
        
        public static final String ADDRESS6 = "address6";
    }
}
