package com.gallelin.net;

/**
 * How servers may be reached: over the plain internet, only through Tor, or both.
 */
public class ServerEndpointType {
    public enum Types {
        ONLY_HTTPS,
        ONLY_TOR,
        HTTPS_AND_TOR
    }
}
