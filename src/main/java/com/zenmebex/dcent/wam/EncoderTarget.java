package com.zenmebex.dcent.wam;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.General.request;
import com.zenmebex.dcent.wam.proto.General.response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One subclass per coin type turns a JSON command into the ordered request list to send, then
 * turns that command's responses back into JSON. Both subclasses here return {"command": ...,
 * "parameter": {...}}.
 */
abstract class EncoderTarget {
    /**
     * decode the responses of a command
     *
     * @param command command
     * @param list    list of response
     * @return JSONObject
     * @throws JSONException
     * @throws InvalidProtocolBufferException
     */
    public abstract JSONObject decode(String command, List<response> list) throws InvalidProtocolBufferException,
            JSONException;

    /**
     * encode according to the coin type and version
     *
     * @param cointype coin type
     * @param version  protocol version
     * @param obj      JSONObject like below.
     *                 {
     *                 "command"    : "transaction",
     *                 "parameter"  : JSONObject
     *                 }
     * @return List<request>
     * @throws JSONException
     */
    public abstract List<request> encode(int cointype, int version, JSONObject obj) throws JSONException, ExceptionWam;
}
