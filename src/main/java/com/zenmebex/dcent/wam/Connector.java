/*
 * Base for transports that move byte messages to and from a device; subclasses implement the
 * connection, send and receive operations. It holds the application context, an auto-connect flag
 * and an optional listener. Subclasses call OnConnected and OnDisconnected to notify that
 * listener. Any exception the listener throws is swallowed, so a callback cannot disturb the
 * transport's own flow.
 */
package com.zenmebex.dcent.wam;

import android.content.Context;

import java.io.IOException;

public abstract class Connector {


    protected boolean _isAutoConnected = false;
    protected Context _app_context = null;
    /**
     * Only the protected three-argument constructor sets this. In every other case it stays null
     * and notifications are skipped.
     */
    private ConnectionStateChangedListener _listener;

    Connector(Context context) {
        this._app_context = context;
    }

    protected Connector(Context context, ConnectionStateChangedListener connectionStateChangedListener, boolean isAutoConnected) {
        this._app_context = context;
        this._listener = connectionStateChangedListener;
        this._isAutoConnected = isAutoConnected;
    }

    Connector(Context context, boolean isAutoConnected) {
        this._app_context = context;
        this._isAutoConnected = isAutoConnected;
    }

    protected boolean isAutoConnected() {
        return _isAutoConnected;
    }

    abstract public boolean isConnected();

    abstract public boolean isConnectable();

    abstract public boolean connect();

    abstract public void disconnect();

    abstract public void init();

    abstract public void close();

    abstract public void send(byte[] msg) throws IOException, ExceptionWam;

    abstract public byte[] receive() throws IOException;

    protected void OnConnected() {

        try {
            if (null != _listener) {
                _listener.OnConnected();
            }
        } catch (Exception e) {

        }
    }

    protected void OnDisconnected() {
        try {
            if (null != _listener) {
                _listener.OnDisconnected();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Both callbacks run on whatever thread calls OnConnected or OnDisconnected.
     */
    public interface ConnectionStateChangedListener {
        public void OnConnected();

        public void OnDisconnected();
    }
}
