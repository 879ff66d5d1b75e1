/*
 * Turns JSON commands for a Bitcoin target into lists of protobuf General.request messages, and
 * turns the matching General.response lists back into JSON. encode dispatches on "command".
 * "transaction" yields a begin request (160), one 162 request per chunk of each input's prev_tx,
 * then parameterless 163 and 164 requests. "get_address" yields a single 176 request. Size and
 * count limits are read at runtime from the nanopb options on the generated descriptors, so the
 * checks follow the proto schema; decode rebuilds either a hex "signed" string or an "address".
 */
package com.zenmebex.dcent.wam;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.Bitcoin;
import com.zenmebex.dcent.wam.proto.General;

import fi.kapsi.koti.jpa.nanopb.Nanopb;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EncoderBitcoin extends EncoderTarget {
    /**
     * Maps the JSON "type" names used for inputs and outputs to transaction_type_t numbers;
     * "change" maps to 0xff, which is 255.
     */
    HashMap _pb_tx_type_dicts = new HashMap();
    /**
     * Lookup tables by name for _pb_get; the constructor registers only "transaction_type".
     */
    HashMap _pb_json_map_dicts = new HashMap();

    EncoderBitcoin() {
        _pb_tx_type_dicts.put("p2pkh", 0);
        _pb_tx_type_dicts.put("p2pk", 1);
        _pb_tx_type_dicts.put("p2sh", 2);
        _pb_tx_type_dicts.put("multisig", 3);
        _pb_tx_type_dicts.put("change", 0xff);

        _pb_json_map_dicts.put("transaction_type", _pb_tx_type_dicts);
    }

    /**
     * Looks up a key in the named table, e.g. ("transaction_type", "p2sh") returns 2. An unknown
     * table name or key yields null, and using or unboxing that null throws NullPointerException
     * instead of a JSON or Wam error.
     */
    int _pb_get(String map_name, String key) {
        return (Integer) ((HashMap)_pb_json_map_dicts.get(map_name)).get(key);
    }

    /**
     * Reads the nanopb max_size of prev_tx_blk. The same value is sent as tx_blk_size in the begin
     * request and used as the chunk size when prev_tx is split, so the two always agree.
     */
    private int get_transaction_blk_size() {
        Nanopb.NanoPBOptions options = Bitcoin.transaction_update_prevtx_req_parameter_t.getDescriptor().findFieldByName("prev_tx_blk").getOptions().getExtension(Nanopb.nanopb);
        return options.getMaxSize();    
    }

    /**
     * The nanopb max_count of the repeated input field, used to reject oversized JSON input arrays
     * before building.
     */
    private int get_input_max_count() {
        Nanopb.NanoPBOptions options = Bitcoin.transaction_begin_req_parameter_t.getDescriptor().findFieldByName("input").getOptions().getExtension(Nanopb.nanopb);
        return options.getMaxCount();    
    }

    /**
     * The nanopb max_count of the repeated output field.
     */
    private int get_output_max_count() {
        Nanopb.NanoPBOptions options = Bitcoin.transaction_begin_req_parameter_t.getDescriptor().findFieldByName("output").getOptions().getExtension(Nanopb.nanopb);
        return options.getMaxCount();    
    }

    /**
     * Requires version, input, output and locktime, and per input prev_tx, utxo_idx, type and key,
     * and per output type, value and to; a missing key makes org.json throw JSONException.
     */
    private ByteString _pb_get_parameter_transaction_begin(JSONObject json) throws JSONException, ExceptionWam  {
        LOG.v("ENTER");
        String type;
        int type_t;
        int tx_blk_size = get_transaction_blk_size();

        Bitcoin.transaction_begin_req_parameter_t.Builder builder = Bitcoin.transaction_begin_req_parameter_t.newBuilder();
        builder.setVersion(json.getInt("version"));
        builder.setTxBlkSize(tx_blk_size);

        {
            JSONArray param_input = json.getJSONArray("input");
            // A count equal to the maximum is accepted; only a larger one throws code 4 before any
            // input is built.
            if(param_input.length() > get_input_max_count())
                throw new ExceptionWam(4, "max input num is" + Integer.toString(get_input_max_count()));
            for(int i = 0; i < param_input.length(); i++) {
                JSONObject param_input_each = param_input.getJSONObject(i); 
                LOG.d("param_input = " + param_input_each);
                Bitcoin.transaction_input_t.Builder b_input_builder = Bitcoin.transaction_input_t.newBuilder();
                // The begin request carries only a size derived from the prev_tx hex string; the
                // bytes themselves are sent later by the 162 update requests.
                b_input_builder.setPrevTxSize(UTIL.getLengthHexString(param_input_each.getString("prev_tx")));
                b_input_builder.setUtxoIdx(param_input_each.getInt("utxo_idx"));
                type = param_input_each.getString("type");
                type_t = _pb_get("transaction_type", type);
                b_input_builder.setType(Bitcoin.transaction_type_t.valueOf(type_t));
                b_input_builder.setKeyPath(param_input_each.getString("key"));
                builder.addInput(b_input_builder);
            }
        }

        {
            JSONArray param_output = json.getJSONArray("output");
            if(param_output.length() > get_output_max_count())
                throw new ExceptionWam(4, "max output num is" + Integer.toString(get_output_max_count()));
            for(int i = 0; i < param_output.length(); i++) {
                JSONObject param_output_each = param_output.getJSONObject(i); 
                LOG.d("param_output = " + param_output_each);
                Bitcoin.transaction_output_t.Builder b_output_builder = Bitcoin.transaction_output_t.newBuilder();
                type = param_output_each.getString("type");
                type_t = _pb_get("transaction_type", type);
                b_output_builder.setType(Bitcoin.transaction_type_t.valueOf(type_t));
                b_output_builder.setValue(param_output_each.getLong("value"));

                // Each "to" string becomes one address entry; an empty array adds none.
                JSONArray param_output_to = param_output_each.getJSONArray("to");
                for(int j = 0; j < param_output_to.length(); j++) {
                    b_output_builder.addToAddress(param_output_to.getString(j));
                }
                builder.addOutput(b_output_builder);
            }
        }
        builder.setLocktime(json.getInt("locktime"));
        LOG.v("LEAVE");
        // The serialized bytes become the parameter of the 160 request body.
        return builder.build().toByteString();
    }


    /**
     * Builds the parameter for one chunk: input_idx is the input's position in the JSON array and
     * prev_tx_blk_idx is the chunk's position within that input's prev_tx, counting from 0.
     */
    private ByteString _pb_get_parameter_transaction_update_prevtx(int input_idx, int prev_tx_blk_idx, byte[] blk) {
        LOG.v("ENTER");
        Bitcoin.transaction_update_prevtx_req_parameter_t.Builder builder = Bitcoin.transaction_update_prevtx_req_parameter_t.newBuilder();
        builder.setInputIdx(input_idx);
        builder.setPrevTxBlkIdx(prev_tx_blk_idx);
        builder.setPrevTxBlk(ByteString.copyFrom(blk));
        
        LOG.v("LEAVE");
        return builder.build().toByteString();
    }

    /**
     * Requests are appended to r in build order: begin, every prev_tx chunk input by input, then
     * 163 and 164. The json argument must be a JSONObject, or the cast throws ClassCastException.
     */
    private List<General.request> _encode_transaction(int nid, int version, Object json) throws JSONException, ExceptionWam {
        LOG.v("ENTER");
        List<General.request> r = new ArrayList<General.request>();
        {
            //step 1. init transaction
            General.request.Builder builder = General.request.newBuilder();
            General.req_header_t.Builder b_header_builder = General.req_header_t.newBuilder();
            b_header_builder.setVersion(version);
            b_header_builder.setRequestTo(General.cointype_t.valueOf(nid));
            builder.setHeader(b_header_builder.build());

            General.req_body_t.Builder b_body_builder = General.req_body_t.newBuilder();
            General.command_t.Builder b_command_builder = General.command_t.newBuilder();
            // Command 160 is the only request in this sequence that carries the begin parameter.
            b_command_builder.setValue(160);
            b_body_builder.setCommand(b_command_builder.build());

            JSONObject j = (JSONObject) json; 
            b_body_builder.setParameter(_pb_get_parameter_transaction_begin(j));
            builder.setBody(b_body_builder.build());
            r.add(builder.build());

            // Inputs with a "script" key throw code 5. The begin request is already in r at that
            // point, but the exception means r is never returned.
            JSONArray param_input = j.getJSONArray("input");
            for(int i = 0; i < param_input.length(); i++) {
                JSONObject param_input_each = param_input.getJSONObject(i); 
                if(param_input_each.has("script")) {
                    LOG.e("NOT_IMPLEMENTED");
                    throw new ExceptionWam(5, "NOT IMPLEMENTED");
                }
            }
        }

        // Read once and shared by every input's chunking loop.
        int tx_blk_size = get_transaction_blk_size();
        {//step 2. update prev transacitons
            JSONArray param_input = ((JSONObject) json).getJSONArray("input");
            for(int i = 0; i < param_input.length(); i++) { 
                byte[] prev_tx = UTIL.hexStringToByteArray(param_input.getJSONObject(i).getString("prev_tx"));
                int idx = 0;
                // Splits prev_tx into tx_blk_size pieces, e.g. a size of 100 and 250 bytes give
                // chunks of 100, 100 and 50 with indices 0, 1 and 2. An empty prev_tx produces no
                // update request for that input.
                while(prev_tx.length > 0) {
                    byte[] prev_tx_blk;
                    // A remainder shorter than a full block is sent as is, with no padding.
                    if(prev_tx.length < tx_blk_size) {
                        prev_tx_blk = Arrays.copyOf(prev_tx, prev_tx.length);
                    }
                    else {
                        prev_tx_blk = Arrays.copyOf(prev_tx, tx_blk_size);
                    }
                    General.request.Builder b_prev_tx_builder = General.request.newBuilder();
                    General.req_header_t.Builder b_prev_tx_header_builder = General.req_header_t.newBuilder();
                    b_prev_tx_header_builder.setVersion(version);
                    b_prev_tx_header_builder.setRequestTo(General.cointype_t.valueOf(nid));
                    b_prev_tx_builder.setHeader(b_prev_tx_header_builder.build());

                    General.req_body_t.Builder b_prev_tx_body_builder = General.req_body_t.newBuilder();
                    General.command_t.Builder b_prev_tx_command_builder = General.command_t.newBuilder();
                    b_prev_tx_command_builder.setValue(162);

                    b_prev_tx_body_builder.setCommand(b_prev_tx_command_builder.build());
                    // Post-increment gives the first chunk index 0 and the next chunk 1.
                    b_prev_tx_body_builder.setParameter(_pb_get_parameter_transaction_update_prevtx(i, idx++, prev_tx_blk));
                    b_prev_tx_builder.setBody(b_prev_tx_body_builder.build());
                    r.add(b_prev_tx_builder.build()); 

                    // Drops the bytes just sent; the loop ends when nothing remains.
                    prev_tx = Arrays.copyOfRange(prev_tx, prev_tx_blk.length, prev_tx.length);
                }
            }
        }

        {//step 3. request without parameter
            General.request.Builder builder = General.request.newBuilder();
            General.req_header_t.Builder b_header_builder = General.req_header_t.newBuilder();
            b_header_builder.setVersion(version);
            b_header_builder.setRequestTo(General.cointype_t.valueOf(nid));
            builder.setHeader(b_header_builder.build());

            General.req_body_t.Builder b_body_builder = General.req_body_t.newBuilder();
            General.command_t.Builder b_command_builder = General.command_t.newBuilder();
            // Command 163 is sent with a header and command only, with no parameter set.
            b_command_builder.setValue(163);
            b_body_builder.setCommand(b_command_builder.build());

            builder.setBody(b_body_builder.build());
            r.add(builder.build());
        }

        {//step 4. retrieve transaction
            General.request.Builder builder = General.request.newBuilder();
            General.req_header_t.Builder b_header_builder = General.req_header_t.newBuilder();
            b_header_builder.setVersion(version);
            b_header_builder.setRequestTo(General.cointype_t.valueOf(nid));
            builder.setHeader(b_header_builder.build());

            General.req_body_t.Builder b_body_builder = General.req_body_t.newBuilder();
            General.command_t.Builder b_command_builder = General.command_t.newBuilder();
            // Command 164 also has no parameter; decode reads the signed transaction only from
            // responses carrying this command value.
            b_command_builder.setValue(164);
            b_body_builder.setCommand(b_command_builder.build());

            builder.setBody(b_body_builder.build());
            r.add(builder.build());
        }

        LOG.v("LEAVE");
        return r;
    }

    /**
     * The nanopb max_size of key_path in the get-address request.
     */
    private int get_keypath_max_size() {
        Nanopb.NanoPBOptions options = Bitcoin.get_address_req_parameter_t.getDescriptor().findFieldByName("key_path").getOptions().getExtension(Nanopb.nanopb);
        return options.getMaxSize();    
    }

    private ByteString _pb_get_parameter_get_address(JSONObject param) throws JSONException, ExceptionWam {
        Bitcoin.get_address_req_parameter_t.Builder builder = Bitcoin.get_address_req_parameter_t.newBuilder();
        String path = param.getString("path");
        // Uses >=, so the longest accepted path is max_size minus 1, e.g. with 100 a 99-character
        // path passes and a 100-character one throws code 4.
        if(path.length() >= get_keypath_max_size())
            throw new ExceptionWam(4, "key path too long. max = " + Integer.toString(get_keypath_max_size()));
        builder.setKeyPath(path);
        return builder.build().toByteString();
    }

    /**
     * Produces a one-element list: a 176 request whose parameter holds the "path" value as
     * key_path.
     */
    private List<General.request> _encode_get_address(int nid, int version, Object _json) throws JSONException, ExceptionWam {
        List<General.request> r = new ArrayList<General.request>();
        General.request.Builder builder = General.request.newBuilder();
        General.req_header_t.Builder b_header_builder = General.req_header_t.newBuilder();
        b_header_builder.setVersion(version);
        b_header_builder.setRequestTo(General.cointype_t.valueOf(nid));

        General.req_body_t.Builder b_body_builder = General.req_body_t.newBuilder();
        General.command_t.Builder b_command_builder = General.command_t.newBuilder();
        b_command_builder.setValue(176);
        b_body_builder.setCommand(b_command_builder.build());

        JSONObject json = (JSONObject) _json; 

        b_body_builder.setParameter(_pb_get_parameter_get_address(json));

        builder.setHeader(b_header_builder.build());
        builder.setBody(b_body_builder.build());
        r.add(builder.build());
        return r;
    }

    /**
     * An unknown command falls through to UnsupportedOperationException. The catch logs and
     * rethrows the same exception object; the Java rethrow rule lets "throw e" compile because the
     * try block can only throw the declared checked exceptions or unchecked ones.
     */
    @Override
    public List<General.request> encode(int nid, int version, JSONObject json) throws JSONException, ExceptionWam {
        try {
            String command = json.getString("command");
            switch(command) {
                case "transaction":
                    return _encode_transaction(nid, version, json.get("parameter"));
                case "get_address":
                    return _encode_get_address(nid, version, json.get("parameter"));
            }
            throw new UnsupportedOperationException();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }
    }

    /**
     * Any response with an error body throws InvalidParameterException. Responses with commands
     * other than 164 are skipped, and 164 blocks must arrive with tx_blk_idx 0, 1, 2… in list
     * order, e.g. 0 then 2 throws. With no 164 response, "signed" is an empty string.
     */
    private JSONObject _decode_transaction(String command, List<General.response> wr) throws JSONException, InvalidProtocolBufferException {
        int idx_order = 0;
        String raw = "";
        for(General.response wr_each:wr) {
            if(wr_each.getBody().hasError())
                throw new InvalidParameterException();
            if(wr_each.getBody().getCommand().getValue() == 164) {
                Bitcoin.transaction_retrieve_res_parameter_t j = Bitcoin.transaction_retrieve_res_parameter_t.parseFrom(wr_each.getBody().getParameter());
                if(idx_order != j.getTxBlkIdx())
                    throw new InvalidParameterException();
                idx_order++;
                // Appends the block's hex, so "signed" is the blocks' bytes as one hex string in
                // index order.
                raw += UTIL.byteArrayToHex(j.getTxBlk().toByteArray());
            }
        }
        JSONObject json = new JSONObject();
        json.put("signed", raw);

        JSONObject r = new JSONObject();
        r.put("command", command);
        r.put("parameter", json);
        return r;
    }

    private JSONObject _decode_get_address(String command, List<General.response> wr) throws JSONException, InvalidProtocolBufferException {
        String address = null;

        // Exactly one response is expected; an empty or longer list is rejected before parsing.
        if(wr.size() != 1)
            throw new InvalidParameterException();

        for(General.response wr_each:wr) {
            if(wr_each.getBody().hasError())
            throw new InvalidParameterException();
            // Any command other than 176 is rejected, so address is set whenever the method
            // returns.
            if(wr_each.getBody().getCommand().getValue() == 176) {
                Bitcoin.get_address_res_parameter_t j = Bitcoin.get_address_res_parameter_t.parseFrom(wr_each.getBody().getParameter());
                address = j.getAddress(); 
            }   
            else
                throw new InvalidParameterException();
        }

        // The result mirrors the request shape: the command name plus a "parameter" object.
        JSONObject json = new JSONObject();
        json.put("address", address);

        JSONObject r = new JSONObject();
        r.put("command", command);
        r.put("parameter", json);
        return r; 
    }
    
    /**
     * Dispatches on the command string passed in rather than on the responses. An unsupported
     * command throws UnsupportedOperationException, and every exception is printed, logged and
     * rethrown unchanged.
     */
    @Override
    public JSONObject decode(String command, List<General.response> wr) throws InvalidProtocolBufferException, JSONException {
        try {
            switch(command) {
                case "transaction":
                    return _decode_transaction(command, wr);
                case "get_address":
                    return _decode_get_address(command, wr);
            }
            throw new UnsupportedOperationException();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }
    }
}
