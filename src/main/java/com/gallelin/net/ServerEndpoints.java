package com.gallelin.net;

/**
 * A list of equivalent servers. Callers use the current one and switch to the next when it fails,
 * going round the list.
 */
public class ServerEndpoints {
    private final HttpEndpoint[] _endpoints;
    private int _currentIndex;

    public ServerEndpoints(HttpEndpoint[] endpoints, int initialIndex) {
        if (endpoints.length == 0) {
            throw new IllegalArgumentException("At least one endpoint is needed");
        }
        _endpoints = endpoints.clone();
        _currentIndex = ((initialIndex % _endpoints.length) + _endpoints.length) % _endpoints.length;
    }

    public synchronized HttpEndpoint getCurrentEndpoint() {
        return _endpoints[_currentIndex];
    }

    public synchronized void switchToNextEndpoint() {
        _currentIndex = (_currentIndex + 1) % _endpoints.length;
    }

    public int getSize() {
        return _endpoints.length;
    }
}
