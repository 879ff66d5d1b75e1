/*
 * Runs one JSON request against a device connector and returns the JSON response text.
 * sendAndReceive stores the request in a field, runs _sendAndReceive on a new thread and waits for
 * it, then returns the field that thread set; being synchronized, one WAMI handles one exchange at
 * a time. Failures come back as an error JSON envelope, or as null when no connector is usable or
 * connecting fails.
 */
package com.zenmebex.dcent.wam;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WAMI {
    private ConnectorBunch _connectors = null;
    private String _request;
    private String _response;

    public WAMI(Connector connector) {
        _connectors = new ConnectorBunch();
        _connectors.add(connector);
    }

    /**
     * A null bunch makes sendAndReceive return null without starting a thread.
     */
    public WAMI(ConnectorBunch _connectors){
        this._connectors = _connectors;
    }

    /**
     * Wraps an error in the response envelope with status error; the code text comes from
     * Encoder.json_get_error_code, and a null message becomes "null".
     */
    private String _generate_error_response(int ec, String msg) {
        // the message is quoted so that it cannot break the JSON structure
        String rsp = "{"
                + " \"response\" : {"
                + " \"header\" : { \"version\" : \"1.0\", \"response_from\" : \"wam\", \"status\" : \"error\" },"
                + " \"body\" : { \"command\" : \"error\", \"parameter\" : { \"error\" : { \"code\" : \"" + (new Encoder()).json_get_error_code(ec) + "\", \"message\" : " + JSONObject.quote(String.valueOf(msg)) + " } } }"
                + " }"
                + " }";
        return rsp;
    }

    private Connector getConnector(){
        return _connectors.getConnectable();
    }

    private void _sendAndReceive(){
        Connector connector = getConnector();
        if(connector==null){
            LOG.e("No Connectable Connector");
            _response=null;
            return;
        }

        // Connects only connectors that neither connect themselves nor are already connected.
        if (!connector.isAutoConnected() && !connector.isConnected()) {
            if (!connector.connect()) {
                _response = null;
                return;
            }
        }

        boolean continue_send;

        try {
            Encoder encoder = new Encoder();

            List<byte[]> send_encoded = encoder.encode(_request);
            List<byte[]> receive_encoded = new ArrayList<byte[]>();

            // Each encoded frame is sent, and while the encoder reports more data in the reply the
            // same frame is sent again; every reply is kept in order for decoding. An error reply
            // stops the remaining frames.
            for (byte[] data : send_encoded) {
                continue_send = true;
                byte[] recv_data = null;

                // multi send
                while (continue_send) {
                    connector.send(data);

                    recv_data = connector.receive();
                    receive_encoded.add(recv_data);

                    continue_send = encoder.get_has_more(recv_data);
                }

                // error check
                if (encoder.get_is_error(recv_data))
                    break;
            }

            _response = encoder.decode(receive_encoded);
        }
        catch (ExceptionWam e) {
            // Each catch turns the failure into an error response: ExceptionWam keeps its own code
            // and message, JSON errors get code 4, and any other exception gets 0xFFFF.
            e.printStackTrace();
            LOG.e(e.toString());
            _response = _generate_error_response(e.get_err_code(), e.get_err_msg());
        }
        catch (JSONException e) {
            e.printStackTrace();
            LOG.e(e.toString());
            _response = _generate_error_response(4, "JSON format : " + e.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            _response = _generate_error_response(0xFFFF, e.toString());
        }

        // Socket connectors are closed after every exchange, whether it succeeded or a caught
        // error occurred; others stay connected.
        if (connector instanceof ConnectorSocket)
            connector.disconnect();
    }

    public synchronized String sendAndReceive(String request) {
        if(_connectors == null)
            return null;

        LOG.v("request = " + request);

        _request = request;
        LOG.v("Build.VERSION = " + Build.VERSION.SDK_INT);

        Thread thread = new Thread(){
            public void run(){
                _sendAndReceive();
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (Exception e) {
            // If the join is interrupted, the exchange is still allowed to end and the method
            // returns null.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    // keep waiting so the worker cannot write the next call's response
                }
            }
            _response=null;
            LOG.e(e.toString());
            Thread.currentThread().interrupt();
        }

        LOG.v("_response = " + _response);
        return _response;
    }
}
