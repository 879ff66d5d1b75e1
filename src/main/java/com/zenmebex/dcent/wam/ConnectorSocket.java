/*
 * Connector over a TCP socket to a fixed host and port. connect replaces any previous socket with
 * a new one and caches its input and output streams. send frames each payload with a length
 * prefix. receive returns whatever a single read call delivers, up to 32768 bytes, so one message
 * may arrive split or joined with others. A flag tracks the connection: connect sets it, and
 * disconnect and close clear it.
 */
package com.zenmebex.dcent.wam;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectorSocket extends Connector {


    private String _ip_address = null;
    private int _port_num = 0;

    private Socket _client_socket = null;

    /**
     * One buffer is reused for every receive; the bytes read are copied out, so each returned
     * array is independent of later reads.
     */
    private byte[] _read_buffer = new byte[32768];

    private InputStream _instream = null;
    private OutputStream _outstream = null;

    private boolean _isConnected = false;
    private boolean _isConnectable = false;

    public ConnectorSocket(Context context, String ip_address, int port_num) {
        super(context, false);
        this._ip_address = ip_address;
        this._port_num = port_num;
    }

    @Override
    public boolean isConnected() {
        return _isConnected;
    }

    @Override
    public boolean isConnectable() {
        // Always true, whatever the socket state, so a connection attempt is always allowed.
        return true;
    }

    @Override
    public boolean connect() {
        try {
            // An existing socket has both directions shut down and is closed, so each connect
            // starts from a fresh socket.
            if (_client_socket != null) {
                if (_client_socket.isConnected()) {
                    if (!_client_socket.isInputShutdown()) {
                        _client_socket.shutdownInput();
                    }
                    if (!_client_socket.isOutputShutdown()) {
                        _client_socket.shutdownOutput();
                    }
                }
                _client_socket.close();
            }
            LOG.v("Create Socket to %s:%d", _ip_address, _port_num);
            // The Socket constructor resolves the host and blocks until it connects or throws.
            _client_socket = new Socket(this._ip_address, this._port_num);
            LOG.v("Socket Created");
            _instream = _client_socket.getInputStream();
            _outstream = _client_socket.getOutputStream();
            LOG.v("connection success ");

            _isConnected = true;
            return true;
        } catch (Exception e) {
            LOG.v("connection exception ");
            // Any exception, such as an unknown host or a refused connection, ends here and
            // connect returns false.
            _client_socket = null;
            _isConnected = false;
            LOG.v(e.toString());
            return false;
        }

    }

    @Override
    public void init() {
        return;
    }

    @Override
    public void disconnect() {
        try {
            // Shuts down both directions but leaves the socket open until close. Exceptions,
            // including a null socket before any connect, are logged and ignored.
            this._client_socket.shutdownInput();
            this._client_socket.shutdownOutput();
        } catch (Exception e) {
            LOG.e(e.toString());
        }

        _isConnected = false;
    }

    @Override
    public void close() {
        try {
            if (_client_socket != null) {
                // Closing a java.net.Socket also closes its streams. The reference is kept, and a
                // later connect closes it again before replacing it.
                this._client_socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        _isConnected = false;

    }

    @Override
    public void send(byte[] data) throws IOException {
        // IO errors are logged and then rethrown to the caller.
        try {
            // Length prefix in big-endian, followed by the payload
            this._outstream.write(UTIL.getBigEndianBytes(data.length));
            this._outstream.write(data);
        } catch (IOException e) {
            LOG.e(e.toString());
            throw e;
        }
    }

    @Override
    public byte[] receive() throws IOException {

        try {
            // Blocks until bytes arrive or the stream ends; -1 marks the end and becomes an
            // EOFException.
            int read_size = this._instream.read(this._read_buffer);
            if (read_size < 0) {
                throw new EOFException("End of stream");
            }
            // Copies only the bytes read; for example, a read of 40 bytes gives a 40-byte array.
            byte[] ret = new byte[read_size];
            System.arraycopy(_read_buffer, 0, ret, 0, read_size);
            return ret;
        } catch (IOException e) {
            LOG.e(e.toString());
            throw e;
        }
    }

}
