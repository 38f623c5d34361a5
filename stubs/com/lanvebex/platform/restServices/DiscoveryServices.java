/*
 * Stand-in for the platform's DiscoveryServices: the public base URL of the service comes from
 * the system property discovery.publicURL, http://localhost:8080 when unset.
 */
package com.lanvebex.platform.restServices;

import matrix.db.Context;

public class DiscoveryServices {

    public static String getPublicURL(final Context context) {
        return System.getProperty("discovery.publicURL", "http://localhost:8080");
    }
}
