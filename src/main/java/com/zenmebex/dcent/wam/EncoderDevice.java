/*
 * Translates device-level JSON commands (get_info, set_label, init_wallet) into protobuf request
 * lists and turns the device's protobuf responses back into JSON. encode reads the "command"
 * string and hands off to a per-command builder. Each builder wraps a command id (0xA0, 0xA2 or
 * 0xD0), the caller's coin type and version, and an optional serialized parameter message into one
 * General.request. decode takes the same command name plus the response list and checks for
 * exactly one error-free response with the expected command id. It then builds {"command",
 * "parameter"} JSON. The state tables filled in the constructor are read only by the get_info
 * decoder.
 */
package com.zenmebex.dcent.wam;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.Device;
import com.zenmebex.dcent.wam.proto.General;

import fi.kapsi.koti.jpa.nanopb.Nanopb;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
class EncoderDevice extends EncoderTarget {
    /**
     * Maps each device state name to its protobuf enum number; _json_get searches it in reverse,
     * so the numbers must stay distinct for a number to map back to a single name.
     */
    HashMap _pb_state_dicts = new HashMap();
    /**
     * Maps a JSON field name to its name-to-number table; only "state" is registered, so _json_get
     * has no table for any other field name.
     */
    HashMap _pb_json_map_dicts = new HashMap();

    EncoderDevice() {
        super();
        _pb_state_dicts.put("init", 0);
        _pb_state_dicts.put("ready", 1);
        _pb_state_dicts.put("secure", 2);
        _pb_state_dicts.put("locked_fp", 3);
        _pb_state_dicts.put("locked_pin", 4);
        _pb_state_dicts.put("invalid", 255);

        _pb_json_map_dicts.put("state", _pb_state_dicts);
    }

    /**
     * Reverse lookup that scans the named table for the entry whose number equals value and
     * returns its name, e.g. ("state", 3) returns "locked_fp"; a number with no entry, such as 7,
     * returns null.
     */
    String _json_get(String complexString, int value) {
        HashMap dic = (HashMap)_pb_json_map_dicts.get(complexString);
        for(Object key: dic.keySet()) {
            int v = (int)dic.get(key);
            if(v == value)
                return (String)key;
        }

        return null;
    }

    // GET_INFO : id 0xA0
    private List<General.request> _encode_getinfo(final int coinType, final int version, final Object param) {
        LOG.v("ENTER");
        List<General.request> basePbList = new ArrayList<General.request>();

        General.request.Builder basePb = General.request.newBuilder();
        General.req_header_t.Builder headerPb = General.req_header_t.newBuilder();

        headerPb.setVersion(version);
        headerPb.setRequestTo(General.cointype_t.valueOf(coinType));

        General.req_body_t.Builder bodyPb = General.req_body_t.newBuilder();
        General.command_t.Builder cmdPb = General.command_t.newBuilder();
        cmdPb.setValue(0xA0);
        bodyPb.setCommand(cmdPb.build());

        basePb.setHeader(headerPb.build());
        basePb.setBody(bodyPb.build());
        basePbList.add(basePb.build());

        LOG.v("LEAVE");
        return basePbList;
    }

    // SET LABEL

    private int get_label_max_size() {

        // Reads the nanopb max_size option declared on the label field of
        // set_label_req_parameter_t, so the limit comes from the .proto schema rather than a
        // constant in this class.
        Descriptors.FieldDescriptor fdiscriptor = Device.set_label_req_parameter_t.getDescriptor().findFieldByName("label");
        DescriptorProtos.FieldOptions foptions = fdiscriptor.getOptions();
        Nanopb.NanoPBOptions ext = foptions.getExtension(Nanopb.nanopb);

        return ext.getMaxSize();
    }

    private ByteString _pb_get_parameter_set_label(JSONObject param) throws JSONException, ExceptionWam {
        String label = param.getString("label");

        // A label whose length reaches the max size is refused: with a max size of 16, a
        // 15-character label passes and a 16-character one raises ExceptionWam code 4. Length
        // counts Java UTF-16 chars, not encoded bytes.
        if(label.length() >= get_label_max_size()) {
            throw new ExceptionWam(4, "max label len is " + Integer.toString(get_label_max_size()));
        }

        Device.set_label_req_parameter_t.Builder labelPb = Device.set_label_req_parameter_t.newBuilder();
        labelPb.setLabel(label);
        return labelPb.build().toByteString();
    }

    // SET_LABEL : ID 0xA2
    private List<General.request> _encode_setlabel(final int coinType, final int version, final Object param) throws JSONException, ExceptionWam {
        List<General.request> basePbList = new ArrayList<General.request>();

        General.request.Builder basePb = General.request.newBuilder();
        General.req_header_t.Builder headerPb = General.req_header_t.newBuilder();

        headerPb.setVersion(version);
        headerPb.setRequestTo(General.cointype_t.valueOf(coinType));

        General.req_body_t.Builder bodyPb = General.req_body_t.newBuilder();
        General.command_t.Builder cmdPb = General.command_t.newBuilder();
        cmdPb.setValue(0xA2);
        bodyPb.setCommand(cmdPb.build());
        bodyPb.setParameter(_pb_get_parameter_set_label((JSONObject)param));

        basePb.setHeader(headerPb.build());
        basePb.setBody(bodyPb.build());
        basePbList.add(basePb.build());
        return basePbList;
    }

    /**
     * Stores the mnemonic as a repeated field with one entry per space-separated word, in order;
     * e.g. "apple banana cherry" adds three entries. The word count is not checked here.
     */
    private ByteString _pb_get_parameter_init_wallet(JSONObject param) throws JSONException, ExceptionWam  {

        String mnemonic = param.getString("mnemonic");

        Device.init_wallet_req_parameter_t.Builder initWalletPb = Device.init_wallet_req_parameter_t.newBuilder();
        String[] mnemonicArray = mnemonic.split(" ");
        for (int i = 0; i < mnemonicArray.length; i++) {
            initWalletPb.addMnemonic(mnemonicArray[i]);
        }

        return initWalletPb.build().toByteString();
    }
    /* INIT_WALLET : ID 0xD0 */
    private List<General.request> _encode_init_wallet(final int coinType, final int version, final Object param) throws JSONException, ExceptionWam {
        List<General.request> basePbList = new ArrayList<General.request>();

        General.request.Builder basePb = General.request.newBuilder();
        General.req_header_t.Builder headerPb = General.req_header_t.newBuilder();

        headerPb.setVersion(version);
        headerPb.setRequestTo(General.cointype_t.valueOf(coinType));

        General.req_body_t.Builder bodyPb = General.req_body_t.newBuilder();
        General.command_t.Builder cmdPb = General.command_t.newBuilder();
        cmdPb.setValue(0xD0);
        bodyPb.setCommand(cmdPb.build());

        bodyPb.setParameter(_pb_get_parameter_init_wallet((JSONObject)param));

        basePb.setHeader(headerPb.build());
        basePb.setBody(bodyPb.build());
        basePbList.add(basePb.build());
        return basePbList;
    }

    @Override
    public List<General.request> encode(int coinType, int version, JSONObject jsonCmd) throws JSONException, ExceptionWam {
        try {
            String cmdString = jsonCmd.getString("command");
            List<General.request> basePbList = null;
            switch (cmdString) {
                case "get_info": {
                    basePbList = _encode_getinfo(coinType, version, jsonCmd.get("parameter"));
                    break;
                }
                case "set_label": {
                    basePbList = _encode_setlabel(coinType, version, jsonCmd.get("parameter"));
                    break;
                }
                case "init_wallet": {
                    basePbList = _encode_init_wallet(coinType, version, jsonCmd.get("parameter"));
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }

            return basePbList;
        } catch (Exception e) {
            LOG.e(e.toString());
            throw e;
        }

    }

    /**
     * Copies each coin entry's name into a JSON object at the same list position, e.g. two coins
     * give [{"name":..},{"name":..}]; no other coin field is carried over.
     */
    private JSONArray _json_get_coinlist(List<Device.coin_list_t> coinListPb) throws JSONException {
        JSONArray coinlistArray = new JSONArray();
        int index = 0;
        Iterator coinIter = coinListPb.iterator();
        while (coinIter.hasNext()) {
            Device.coin_list_t coinPb = (Device.coin_list_t)coinIter.next();
            JSONObject coinJson = new JSONObject();
            coinJson.put("name", coinPb.getName());
            coinlistArray.put(index, coinJson);
            index++;
        }
        return coinlistArray;
    }

    /**
     * Exposes max_num as "max" and the enrolled count as "enrolled".
     */
    private JSONObject _json_get_fingerprint(Device.fingerprint_t fingerprint_t) throws JSONException {

        int max = fingerprint_t.getMaxNum();
        int enrolled = fingerprint_t.getEnrolled();

        JSONObject fingerprintJson = new JSONObject();
        fingerprintJson.put("max", max);
        fingerprintJson.put("enrolled", enrolled);

        return fingerprintJson;
    }

    /**
     * Expects one response with command 0xA0 and no error, and parses its parameter bytes as
     * get_info_res_parameter_t. It collects the device id, firmware and KSM versions, state name,
     * coin list, fingerprint counts and label into the output parameter object.
     */
    private JSONObject _decode_getinfo(String input_command, List<General.response> resPbList) throws InvalidProtocolBufferException, JSONException {

        // Zero responses, or more than one, are rejected before any parsing, so the loop below
        // runs exactly once.
        if (resPbList.size() != 1) throw new InvalidParameterException();
        Iterator baseResListIter = resPbList.iterator();
        String device_id = null;
        String fw_version = null;
        String ksm_version = null;
        String state_json = null;
        JSONArray coinlis_t_json = null;
        JSONObject fingerprint_json = null;
        String label = null;

        while (baseResListIter.hasNext()) {
            General.response basePb = (General.response) baseResListIter.next();
            // A device error and a mismatched command id both surface as
            // InvalidParameterException; only the id mismatch is logged.
            if (basePb.getBody().hasError()) throw new InvalidParameterException();
            if(basePb.getBody().getCommand().getValue() != 0xA0) {
                LOG.e("Command = " + basePb.getBody().getCommand().getValue());
                throw new InvalidParameterException();
            }

            Device.get_info_res_parameter_t infoPb = null;
            try {
                infoPb = Device.get_info_res_parameter_t.parseFrom(basePb.getBody().getParameter());
                device_id = infoPb.getDevid();
                fw_version = infoPb.getFwVer();
                ksm_version = infoPb.getKsmVer();
                // getNumber gives the enum's wire number, which _json_get turns back into a name
                // string.
                state_json = _json_get("state", infoPb.getState().getNumber());
                coinlis_t_json = _json_get_coinlist(infoPb.getCoinList());
                fingerprint_json = this._json_get_fingerprint(infoPb.getFingerprint());
                label = infoPb.getLabel();

            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                LOG.e(e.toString());
                throw e;
            }
        }

        JSONObject parameter = new JSONObject();
        JSONObject out_json = new JSONObject();
        try {
            parameter.put("device_id", device_id);
            parameter.put("fw_version", fw_version);
            parameter.put("ksm_version", ksm_version);
            // If the state number has no name, state_json is null, and JSONObject.put with null
            // removes the key, so "state" is then missing from the output.
            parameter.put("state", state_json);
            parameter.put("coin_list", coinlis_t_json);
            parameter.put("fingerprint", fingerprint_json);
            parameter.put("label", label);
            out_json.put("command", input_command);
            out_json.put("parameter", parameter);
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }

        return out_json;
    }

    /**
     * Checks only the single response's error flag and command id 0xA2; success is reported as an
     * empty parameter object.
     */
    private JSONObject _decode_setlabel(String input_command, List<General.response> resPbList) throws JSONException {

        if (resPbList.size() != 1) throw new InvalidParameterException();
        Iterator baseResListIter = resPbList.iterator();
        while (baseResListIter.hasNext()) {
            General.response basePb = (General.response) baseResListIter.next();
            if (basePb.getBody().hasError()) throw new InvalidParameterException();
            if(basePb.getBody().getCommand().getValue() != 0xA2) throw new InvalidParameterException();
        }

        JSONObject parameter = new JSONObject();
        JSONObject out_json = new JSONObject();
        out_json.put("command", input_command);
        out_json.put("parameter", parameter);

        return out_json;

    }

    /**
     * Validates like set_label but against 0xD0, and also returns an empty parameter object.
     */
    private JSONObject _decode_init_wallet(String input_command, List<General.response> resPbList) throws JSONException {

        if (resPbList.size() != 1) throw new InvalidParameterException();
        Iterator baseResListIter = resPbList.iterator();
        while (baseResListIter.hasNext()) {
            General.response basePb = (General.response) baseResListIter.next();
            if (basePb.getBody().hasError()) throw new InvalidParameterException();
            if(basePb.getBody().getCommand().getValue() != 0xD0) throw new InvalidParameterException();
        }

        JSONObject parameter = new JSONObject();
        JSONObject out_json = new JSONObject();
        out_json.put("command", input_command);
        out_json.put("parameter", parameter);

        return out_json;
    }

    @Override
    public JSONObject decode(String command, List<General.response> resPbList) throws InvalidProtocolBufferException, JSONException {
        try {
            JSONObject out_json = null;
            switch (command) {


                case "get_info": {
                    out_json = _decode_getinfo(command, resPbList);
                    break;
                }
                case "set_label": {
                    out_json = _decode_setlabel(command, resPbList);
                    break;
                }
                case "init_wallet": {
                    out_json = _decode_init_wallet(command, resPbList);
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }

            return out_json;
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }
    }
}
