/*
 * Maps JSON commands for a Ripple device to protobuf requests and maps its responses back to JSON.
 * Each command is a single request. A transaction sends the unsigned transaction bytes and the key
 * path under command 0xa0, and get_address sends a key path under 0xb0. Length limits are read
 * from the nanopb max_size options of the protobuf fields and checked before building, and a
 * breach raises ExceptionWam with code 4. decode reads the signed transaction or the address from
 * the responses for the same command.
 */
package com.zenmebex.dcent.wam;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.General.cointype_t;
import com.zenmebex.dcent.wam.proto.General.command_t;
import com.zenmebex.dcent.wam.proto.General.req_body_t;
import com.zenmebex.dcent.wam.proto.General.req_header_t;
import com.zenmebex.dcent.wam.proto.General.request;
import com.zenmebex.dcent.wam.proto.General.response;
import com.zenmebex.dcent.wam.proto.Ripple.get_address_req_parameter_t;
import com.zenmebex.dcent.wam.proto.Ripple.get_address_res_parameter_t;
import com.zenmebex.dcent.wam.proto.Ripple.transaction_req_parameter_t;
import com.zenmebex.dcent.wam.proto.Ripple.transaction_res_parameter_t;

import fi.kapsi.koti.jpa.nanopb.Nanopb;
import fi.kapsi.koti.jpa.nanopb.Nanopb.NanoPBOptions;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EncoderRipple extends EncoderTarget {
    /**
     * The nanopb max_size of the transaction request's unsigned_tx field, which bounds the
     * unsigned transaction.
     */
    private int get_unsigned_max_size() {
        FieldDescriptor fd = transaction_req_parameter_t.getDescriptor().findFieldByName("unsigned_tx");
        NanoPBOptions opts = fd.getOptions().getExtension(Nanopb.nanopb);

        return opts.getMaxSize();
    }

    /**
     * The nanopb max_size of the transaction request's key_path field, read separately from the
     * get_address limit because it belongs to a different message.
     */
    private int get_tx_keypath_max_size() {
        FieldDescriptor fd = transaction_req_parameter_t.getDescriptor().findFieldByName("key_path");
        NanoPBOptions opts = fd.getOptions().getExtension(Nanopb.nanopb);

        return opts.getMaxSize();
    }

    /**
     * Reads "key" and "unsigned" from the parameter, checks both against their field limits, then
     * serializes the request. The key path must be strictly shorter than its limit, while the
     * unsigned length may equal its limit, since that check uses >.
     */
    private ByteString _pb_get_parameter_transaction(JSONObject obj) throws JSONException, ExceptionWam {
        LOG.v("ENTER");
        String key_path = obj.getString("key");
        String str = obj.getString("unsigned");

        if (key_path.length() >= get_tx_keypath_max_size()) {
            throw new ExceptionWam(4, "key path too long. max = " + Integer.toString
                    (get_tx_keypath_max_size()));
        }

        // Compares the value UTIL.getLengthHexString reports for the hex string against the field
        // limit.
        if (UTIL.getLengthHexString(str) > get_unsigned_max_size()) {
            throw new ExceptionWam(4, "key path too long. max = " + Integer.toString
                    (get_unsigned_max_size()));
        }

        transaction_req_parameter_t.Builder pb = transaction_req_parameter_t.newBuilder();
        pb.setUnsignedTx(ByteString.copyFrom(UTIL.hexStringToByteArray(str)));
        pb.setKeyPath(key_path);

        LOG.v("LEAVE");
        return pb.build().toByteString();
    }

    /**
     * There is no data splitting here, unlike the Ethereum encoder: the whole unsigned transaction
     * goes in one 0xa0 request, within the limit checked in _pb_get_parameter_transaction.
     */
    private List<request> _encode_transaction(int cointype, int version, Object parameter) throws JSONException,
            ExceptionWam {
        LOG.v("ENTER");
        List<request> ret = new ArrayList<request>();

        JSONObject obj = (JSONObject) parameter;

        // The builder is created outside the block but built and added once, so a returned list
        // has a single element.
        request.Builder req = request.newBuilder();

        {
            req_header_t.Builder header = req_header_t.newBuilder();

            header.setVersion(version);
            header.setRequestTo(cointype_t.valueOf(cointype));

            req_body_t.Builder body = req_body_t.newBuilder();

            command_t.Builder command = command_t.newBuilder();
            command.setValue(0xa0);
            body.setCommand(command.build());
            body.setParameter(_pb_get_parameter_transaction(obj));

            req.setHeader(header.build());
            req.setBody(body.build());

            ret.add(req.build());
        }

        LOG.v("LEAVE");
        return ret;
    }

    private int get_addr_keypath_max_size() {
        FieldDescriptor fd = get_address_req_parameter_t.getDescriptor().findFieldByName("key_path");
        NanoPBOptions opts = fd.getOptions().getExtension(Nanopb.nanopb);

        return opts.getMaxSize();
    }

    /**
     * Same rule as the transaction key path: a path of max_size characters or more throws
     * ExceptionWam code 4 before any request is built.
     */
    private ByteString _pb_get_parameter_get_address(JSONObject obj) throws JSONException, ExceptionWam {
        LOG.v("ENTER");
        String str = obj.getString("path");

        if (str.length() >= get_addr_keypath_max_size()) {
            throw new ExceptionWam(4, "key path too long. max = " + Integer.toString
                    (get_addr_keypath_max_size()));
        }

        get_address_req_parameter_t.Builder pb = get_address_req_parameter_t.newBuilder();

        pb.setKeyPath(str);

        LOG.v("LEAVE");
        return pb.build().toByteString();
    }

    /**
     * One 0xb0 request; _decode_get_address later requires exactly one response.
     */
    private List<request> _encode_get_address(int cointype, int version, Object parameter) throws JSONException,
            ExceptionWam {
        List<request> ret = new ArrayList<request>();

        JSONObject obj = (JSONObject) parameter;

        {
            request.Builder req = request.newBuilder();

            req_header_t.Builder header = req_header_t.newBuilder();

            header.setVersion(version);
            header.setRequestTo(cointype_t.valueOf(cointype));

            req_body_t.Builder body = req_body_t.newBuilder();

            command_t.Builder command = command_t.newBuilder();
            command.setValue(0xb0);
            body.setCommand(command.build());

            body.setParameter(_pb_get_parameter_get_address(obj));

            req.setHeader(header.build());
            req.setBody(body.build());

            ret.add(req.build());
        }

        return ret;
    }

    @Override
    public List<request> encode(int cointype, int version, JSONObject obj) throws JSONException, ExceptionWam {
        try {
            String command = obj.getString("command");
            switch (command) {
                case "transaction":
                    return _encode_transaction(cointype, version, obj.get("parameter"));
                case "get_address":
                    return _encode_get_address(cointype, version, obj.get("parameter"));
            }

            throw new UnsupportedOperationException();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }
    }

    /**
     * Any error response aborts with InvalidParameterException. Only the 0xa0 response is parsed,
     * and its signed transaction is returned as hex without a 0x prefix, unlike the Ethereum
     * signature fields. With no 0xa0 response the result keeps its initial value; with several,
     * the last one wins.
     */
    private JSONObject _decode_transaction(String command, List<response> list) throws JSONException,
            InvalidProtocolBufferException {
        String str = "";

        for (response res : list) {
            if (res.getBody().hasError()) throw new InvalidParameterException();

            if (res.getBody().getCommand().getValue() == 0xa0) {
                transaction_res_parameter_t pb = transaction_res_parameter_t.parseFrom(res.getBody().getParameter());

                str = UTIL.byteArrayToHex(pb.getSignedTx().toByteArray());
            }
        }

        JSONObject json_parameter = new JSONObject();
        json_parameter.put("signed", str);

        JSONObject json_response = new JSONObject();
        json_response.put("command", command);
        json_response.put("parameter", json_parameter);

        return json_response;
    }

    /**
     * Exactly one response is accepted, and it must be free of errors and carry command 0xb0;
     * anything else throws InvalidParameterException.
     */
    private JSONObject _decode_get_address(String command, List<response> list) throws JSONException,
            InvalidProtocolBufferException {
        String str = null;

        if (list.size() != 1) throw new InvalidParameterException();

        for (response res : list) {
            if (res.getBody().hasError()) throw new InvalidParameterException();

            if (res.getBody().getCommand().getValue() != 0xb0) throw new InvalidParameterException();

            get_address_res_parameter_t pb = get_address_res_parameter_t.parseFrom(res.getBody().getParameter());

            str = pb.getAddress();
        }

        JSONObject json_parameter = new JSONObject();
        json_parameter.put("address", str);

        JSONObject json_response = new JSONObject();
        json_response.put("command", command);
        json_response.put("parameter", json_parameter);

        return json_response;
    }

    @Override
    public JSONObject decode(String command, List<response> list) throws InvalidProtocolBufferException, JSONException {
        try {
            switch (command) {
                case "transaction":
                    return _decode_transaction(command, list);

                case "get_address":
                    return _decode_get_address(command, list);
            }

            throw new UnsupportedOperationException();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }
    }
}
