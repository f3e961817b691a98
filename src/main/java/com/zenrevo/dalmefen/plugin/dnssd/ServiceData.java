/*
 * Identifies a DNS-SD service by type, domain and optional name, and derives a normalized key from
 * type and domain that alone drives equals and hashCode, so the name plays no part in map lookups.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

public class ServiceData {
    private final String name, type, domain, key;

    public ServiceData(String type, String domain) {
        this(type, domain, null);
    }

    public ServiceData(String type, String domain, String name) {
        this.name = name;
        this.domain = domain;
        // Strips a trailing domain, e.g. type "_http._tcp.local." with domain "local" becomes
        // "_http._tcp"; a null type or domain throws NullPointerException.
        if (type.endsWith(domain + ".")) {
            this.type = type.substring(0, type.lastIndexOf(domain) - 1);
        } else {
            this.type = type;
        }
        this.key = generateKey();
    }

    private String generateKey() {
        // Continuing the example, "_http._tcp" lacks "local", so the key is "_http._tcp.local"
        // plus a final dot, "_http._tcp.local.".
        String key = type.contains(domain) ? type : (type + "." + domain).replace("..", ".");
        if (!key.endsWith(".")) {
            key = key + ".";
        }
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "{name: " + name + ", type: " + type + ", domain: " + domain + "}";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServiceData other = (ServiceData) obj;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        return true;
    }
}
