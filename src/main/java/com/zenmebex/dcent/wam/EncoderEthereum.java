/*
 * Turns a JSON command into the protobuf requests for an Ethereum device exchange, and turns the
 * device's responses back into JSON. encode dispatches on "command". A transaction becomes a begin
 * request carrying the fields plus the first slice of the call data, then one update request per
 * further slice, then a bare finish request. get_address becomes a single request. Slice sizes and
 * the key-path limit are read at run time from the nanopb max_size options on the protobuf fields,
 * so they follow the message definitions. decode takes the responses for the same command and
 * extracts the signature parts or the address.
 */
package com.zenmebex.dcent.wam;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.Ethereum;
import com.zenmebex.dcent.wam.proto.Ethereum.get_address_req_parameter_t;
import com.zenmebex.dcent.wam.proto.Ethereum.get_address_res_parameter_t;
import com.zenmebex.dcent.wam.proto.Ethereum.transaction_begin_req_parameter_t;
import com.zenmebex.dcent.wam.proto.Ethereum.transaction_finish_res_parameter_t;
import com.zenmebex.dcent.wam.proto.Ethereum.transaction_update_data_req_parameter_t;
import com.zenmebex.dcent.wam.proto.General.cointype_t;
import com.zenmebex.dcent.wam.proto.General.command_t;
import com.zenmebex.dcent.wam.proto.General.req_body_t;
import com.zenmebex.dcent.wam.proto.General.req_header_t;
import com.zenmebex.dcent.wam.proto.General.request;
import com.zenmebex.dcent.wam.proto.General.response;

import fi.kapsi.koti.jpa.nanopb.Nanopb;
import fi.kapsi.koti.jpa.nanopb.Nanopb.NanoPBOptions;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EncoderEthereum extends EncoderTarget {
    /**
     * Maximum byte count of the begin request's init_data_blk field, taken from its nanopb
     * max_size option; _encode_transaction caps the first data slice at this value.
     */
    private int get_transaction_init_data_blk_size() {
        FieldDescriptor fd = Ethereum.transaction_begin_req_parameter_t.getDescriptor()
                .findFieldByName("init_data_blk");
        NanoPBOptions opts = fd.getOptions().getExtension(Nanopb.nanopb);
        return opts.getMaxSize();
    }

    /**
     * Same lookup for the update request's data_blk field, which bounds every slice sent after
     * init_data_blk.
     */
    private int get_transaction_data_blk_size() {
        FieldDescriptor fd = Ethereum.transaction_update_data_req_parameter_t.getDescriptor()
                .findFieldByName("data_blk");
        NanoPBOptions opts = fd.getOptions().getExtension(Nanopb.nanopb);
        return opts.getMaxSize();
    }

    /**
     * Builds the serialized begin parameter. nonce, gas_price and gas_limit are read as longs,
     * while value is parsed from a string into a BigInteger and so may exceed the long range; all
     * four go through UTIL.intToByteArray. total_data_len covers the whole data field, not just
     * init_data_blk, so it also counts the bytes the update requests carry.
     */
    private ByteString _pb_get_parameter_transaction_begin(JSONObject obj, byte[] init_data_blk) throws JSONException,
            ExceptionWam {
        LOG.v("ENTER");
        transaction_begin_req_parameter_t.Builder pb = transaction_begin_req_parameter_t.newBuilder();
        BigInteger bnnonce = BigInteger.valueOf((obj.getLong("nonce")));
        BigInteger bngas_price = BigInteger.valueOf((obj.getLong("gas_price")));
        BigInteger bngas_limit = BigInteger.valueOf((obj.getLong("gas_limit")));
        pb.setNonce(ByteString.copyFrom(UTIL.intToByteArray(bnnonce)));
        pb.setGasPrice(ByteString.copyFrom(UTIL.intToByteArray(bngas_price)));
        pb.setGasLimit(ByteString.copyFrom(UTIL.intToByteArray(bngas_limit)));

        LOG.d("nonce = " + bnnonce);
        LOG.d("gas_price = " + bngas_price);
        LOG.d("gas_limit = " + bngas_limit);

        String to = obj.getString("to");
        // A missing 0x prefix is added so the same string is stored in to_address_str and handed
        // to the hex conversion.
        if (!UTIL.isStartWith0x(to)) to = "0x" + to;

        pb.setToAddressStr(to);
        pb.setToAddress(ByteString.copyFrom(UTIL.hexStringToByteArray(to)));
        // new BigInteger(String) parses base 10, so "value" must be decimal digits; a hex string
        // here throws NumberFormatException.
        BigInteger bnvalue = new BigInteger(obj.getString("value"));
        pb.setValue(ByteString.copyFrom(UTIL.intToByteArray(bnvalue)));
        pb.setTotalDataLen(obj.has("data") ? UTIL.getLengthHexString(obj.getString("data")) : 0);
        pb.setInitDataBlk(ByteString.copyFrom(init_data_blk));

        if (obj.has("chain_id")) {
            pb.setChainId(obj.getInt("chain_id"));
        } else {
            pb.setChainId(CHAIN_ID_ETHEREUM);    //default
        }

        // The key path is read from "key" here, whereas get_address reads it from "path".
        pb.setKeyPath(obj.getString("key"));

        LOG.v("LEAVE");
        return pb.build().toByteString();
    }

    /**
     * Serializes one update slice; data_blk_idx is the zero-based position of the slice among the
     * blocks that follow init_data_blk.
     */
    private ByteString _pb_get_parameter_transaction_update_data(int data_blk_idx, byte[] data) {
        LOG.v("ENTER");
        transaction_update_data_req_parameter_t.Builder pb = transaction_update_data_req_parameter_t.newBuilder();
        pb.setDataBlkIdx(data_blk_idx);
        pb.setDataBlk(ByteString.copyFrom(data));
        LOG.v("LEAVE");
        return pb.build().toByteString();
    }

    /**
     * Produces the ordered request list for a transaction: begin (0xa0), zero or more updates
     * (0xa1), then finish (0xa3), and the list order is the send order. Example: if the init limit
     * were 256 and the data limit 128, 600 data bytes would give a 256-byte init block and updates
     * of 128, 128 and 88 bytes with indices 0, 1, 2. A 100-byte data field would go entirely into
     * the init block, with no updates.
     */
    private List<request> _encode_transaction(int cointype, int version, Object parameter) throws JSONException,
            ExceptionWam {
        LOG.v("ENTER");
        List<request> ret = new ArrayList<request>();

        // The cast throws ClassCastException if "parameter" is not a JSON object; encode logs and
        // rethrows it.
        JSONObject obj = (JSONObject) parameter;

        byte[] init_data_blk, data_blk;
        int init_data_blk_size = get_transaction_init_data_blk_size();

        {    //init_data_blk
            // Without a "data" field, both blocks keep the conversion of a bare prefix, and
            // total_data_len is set to 0 in the begin parameter.
            init_data_blk = UTIL.hexStringToByteArray("0x");
            data_blk = UTIL.hexStringToByteArray("0x");

            if (obj.has("data")) {
                byte[] data = UTIL.hexStringToByteArray(obj.getString("data"));
                // Shrinking the size to the data length stops Arrays.copyOf from padding the init
                // block with zeros. copyOfRange then takes the rest, which is empty when
                // everything fits.
                if (data.length < init_data_blk_size) {
                    init_data_blk_size = data.length;    //update init_data_blk_size
                }
                init_data_blk = Arrays.copyOf(data, init_data_blk_size);
                data_blk = Arrays.copyOfRange(data, init_data_blk_size, data.length);
            }
        }

        {    //EthTransactionInit
            request.Builder req = request.newBuilder();
            req_header_t.Builder header = req_header_t.newBuilder();

            header.setVersion(version);
            // cointype_t.valueOf(int) returns null for a number the enum does not define, and the
            // generated setter rejects null with a NullPointerException.
            header.setRequestTo(cointype_t.valueOf(cointype));

            req_body_t.Builder body = req_body_t.newBuilder();

            command_t.Builder command = command_t.newBuilder();
            command.setValue(0xa0);
            body.setCommand(command.build());
            body.setParameter(_pb_get_parameter_transaction_begin(obj, init_data_blk));

            req.setHeader(header.build());
            req.setBody(body.build());

            ret.add(req.build());
        }

        {
            // cnt numbers the update slices from 0. Each pass takes at most data_blk_size bytes
            // from the front of data_blk and replaces data_blk with what remains, so the loop ends
            // once the remainder is empty.
            int cnt = 0;
            int n;
            int data_blk_size = get_transaction_data_blk_size();
            while (data_blk.length > 0) {
                n = (data_blk.length < data_blk_size) ? data_blk.length : data_blk_size;
                byte[] blk = Arrays.copyOf(data_blk, n);
                request.Builder req = request.newBuilder();

                req_header_t.Builder header = req_header_t.newBuilder();

                header.setVersion(version);
                header.setRequestTo(cointype_t.valueOf(cointype));

                req_body_t.Builder body = req_body_t.newBuilder();

                command_t.Builder command = command_t.newBuilder();
                command.setValue(0xa1);
                body.setCommand(command.build());
                body.setParameter(_pb_get_parameter_transaction_update_data(cnt, blk));

                req.setHeader(header.build());
                req.setBody(body.build());

                ret.add(req.build());

                data_blk = Arrays.copyOfRange(data_blk, n, data_blk.length);
                cnt += 1;
            }
        }

        {
            // The finish request carries no parameter; its response is the one _decode_transaction
            // reads the signature from.
            request.Builder req = request.newBuilder();

            req_header_t.Builder header = req_header_t.newBuilder();

            header.setVersion(version);
            header.setRequestTo(cointype_t.valueOf(cointype));

            req_body_t.Builder body = req_body_t.newBuilder();

            command_t.Builder command = command_t.newBuilder();
            command.setValue(0xa3);
            body.setCommand(command.build());

            req.setHeader(header.build());
            req.setBody(body.build());

            ret.add(req.build());
        }

        LOG.v("LEAVE");
        return ret;
    }

    /**
     * The nanopb max_size of get_address's key_path; _pb_get_parameter_get_address accepts only
     * paths shorter than this.
     */
    private int get_keypath_max_size() {
        FieldDescriptor fd = get_address_req_parameter_t.getDescriptor().findFieldByName("key_path");
        NanoPBOptions opts = fd.getOptions().getExtension(Nanopb.nanopb);

        return opts.getMaxSize();
    }

    private ByteString _pb_get_parameter_get_address(JSONObject obj) throws JSONException, ExceptionWam {
        String str = obj.getString("path");

        // The check uses >=, so with a max of 64 the longest accepted path has 63 characters; code
        // 4 is the one both encoders use for length errors.
        if (str.length() >= get_keypath_max_size()) {
            throw new ExceptionWam(4, "key path too long. max = " + Integer.toString
                    (get_keypath_max_size()));
        }

        get_address_req_parameter_t.Builder pb = get_address_req_parameter_t.newBuilder();

        pb.setKeyPath(str);

        return pb.build().toByteString();
    }

    /**
     * Wraps the path in one 0xb0 request; _decode_get_address later requires exactly one matching
     * response.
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
     * Scans all responses: any one carrying an error aborts with InvalidParameterException, and
     * only the 0xa3 finish response is parsed. Each signature part becomes a 0x-prefixed hex
     * string. With no finish response the three fields keep their initial values; with several,
     * the last one wins.
     */
    private JSONObject _decode_transaction(String command, List<response> list) throws JSONException,
            InvalidProtocolBufferException {
        String sign_v = "", sign_r = "", sign_s = "";

        for (response res : list) {
            if (res.getBody().hasError()) throw new InvalidParameterException();

            if (res.getBody().getCommand().getValue() == 0xa3) {
                transaction_finish_res_parameter_t pb =
                        transaction_finish_res_parameter_t.parseFrom(res.getBody().getParameter());

                sign_v = "0x" + UTIL.byteArrayToHex(pb.getSignV().toByteArray());
                sign_r = "0x" + UTIL.byteArrayToHex(pb.getSignR().toByteArray());
                sign_s = "0x" + UTIL.byteArrayToHex(pb.getSignS().toByteArray());
            }
        }

        JSONObject json_parameter = new JSONObject();
        json_parameter.put("sign_v", sign_v);
        json_parameter.put("sign_r", sign_r);
        json_parameter.put("sign_s", sign_s);

        JSONObject json_response = new JSONObject();
        json_response.put("command", command);
        json_response.put("parameter", json_parameter);

        return json_response;
    }

    /**
     * Requires exactly one response, free of errors and carrying command 0xb0; anything else
     * throws InvalidParameterException. The address string is returned as parsed from the
     * response.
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

    /**
     * Chain id used when the transaction parameter has no chain_id.
     */
    private static final int CHAIN_ID_ETHEREUM = 1;
}
