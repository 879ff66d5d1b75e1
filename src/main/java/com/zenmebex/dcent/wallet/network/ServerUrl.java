package com.zenmebex.dcent.wallet.network;

import com.gallelin.net.HttpEndpoint;
import com.gallelin.net.HttpsEndpoint;

/**
 * The base URL of each server the app calls. The Java system property "dcent.url." + key, when
 * set, replaces the built-in URL (the host stand-in points them at a local server this way).
 */
public final class ServerUrl {
    private static final String PREFIX = "dcent.url.";

    private ServerUrl() {
    }

    public static String of(String key, String url) {
        return System.getProperty(PREFIX + key, url);
    }

    /**
     * The pinned HTTPS endpoint, or a plain HTTP one at the URL of the property when that is set.
     */
    public static HttpEndpoint endpoint(String key, String url, String certificateThumbprint) {
        String replaced = System.getProperty(PREFIX + key);
        return replaced == null ? new HttpsEndpoint(url, certificateThumbprint) : new HttpEndpoint(replaced);
    }
}
