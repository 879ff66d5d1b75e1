package com.gallelin.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A server reached over plain HTTP at a base URL. Functions are addressed as paths below the base.
 */
public class HttpEndpoint {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final String _baseUrlString;

    public HttpEndpoint(String baseUrlString) {
        // A trailing slash is dropped so that "base" + "/path" never doubles it.
        _baseUrlString = baseUrlString.endsWith("/")
                ? baseUrlString.substring(0, baseUrlString.length() - 1) : baseUrlString;
    }

    public String getBaseUrl() {
        return _baseUrlString;
    }

    /**
     * Opens a connection to the base URL followed by the given path, e.g. "/wapi/queryUnspentOutputs".
     */
    public HttpURLConnection openConnection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(_baseUrlString + path).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        return connection;
    }

    @Override
    public String toString() {
        return _baseUrlString;
    }
}
