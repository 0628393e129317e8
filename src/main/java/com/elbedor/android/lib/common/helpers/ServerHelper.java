/*
 * Reads the property on every call, so a change takes effect at once. When the property is set, a
 * null url throws NullPointerException.
 */
package com.elbedor.android.lib.common.helpers;

/**
 * The one setting that points the servers the code names at another machine: the system property
 * "elbedor.servers" (a base URL such as http://127.0.0.1:8080). Unset, every URL stays as given; set,
 * "scheme://host/path" becomes "<servers>/host/path".
 */
public final class ServerHelper {

    public static final String PROPERTY = "elbedor.servers";

    private ServerHelper() {
    }

    public static String url(String url) {
        String servers = System.getProperty(PROPERTY);
        if (servers == null || servers.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://");
        return servers + "/" + (hostStart < 0 ? url : url.substring(hostStart + 3));
    }
}
