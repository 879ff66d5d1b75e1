/*
 * Turns an ERC-20 "transaction" JSON command into a single signing request, and turns the device's
 * reply into hex signature JSON. encode reads the nonce, gas values, chain id, key path and token
 * contract details. It packs them into transaction_req_parameter_t under command 0xA0 inside one
 * General.request that carries the caller's version and coin type. decode scans the responses for
 * command 0xA0 and reports the signed transaction and its v, r and s parts as 0x-prefixed hex
 * strings.
 */
package com.zenmebex.dcent.wam;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.ERC20;
import com.zenmebex.dcent.wam.proto.General;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
class EncoderErc20 extends EncoderTarget {

    /**
     * Chain id stored when the parameter omits "chain_id".
     */
    private static final int CHAIN_ID_ETHEREUM = 0x01;

    // TRANSACTION

    private ByteString _pb_get_parameter_transaction(JSONObject param) throws JSONException, ExceptionWam {
        LOG.v("ENTER");

        ERC20.transaction_req_parameter_t.Builder transaction_req = ERC20.transaction_req_parameter_t.newBuilder();

        // nonce, gas_price and gas_limit must fit in a signed long, because they are read with
        // getLong before being widened to BigInteger; UTIL.intToByteArray then turns each one into
        // the bytes stored in the request.
        BigInteger nonce = BigInteger.valueOf(param.getLong("nonce"));
        BigInteger gas_price = BigInteger.valueOf(param.getLong("gas_price"));
        BigInteger gas_limit = BigInteger.valueOf(param.getLong("gas_limit"));
        transaction_req.setNonce(ByteString.copyFrom(UTIL.intToByteArray(nonce)));
        transaction_req.setGasPrice(ByteString.copyFrom(UTIL.intToByteArray(gas_price)));
        transaction_req.setGasLimit(ByteString.copyFrom(UTIL.intToByteArray(gas_limit)));

        // For example, {"chain_id": 3} stores 3, while leaving the key out stores 1.
        if(param.has("chain_id")) {
            transaction_req.setChainId(param.getInt("chain_id"));
        } else {
            transaction_req.setChainId(CHAIN_ID_ETHEREUM);
        }
        transaction_req.setKeyPath(param.getString("key"));

        JSONObject contract = param.getJSONObject("contract");

        ERC20.contract_info_t.Builder contractPb = ERC20.contract_info_t.newBuilder();
        contractPb.setName(contract.getString("name"));
        contractPb.setSymbol(contract.getString("symbol"));

        String contract_address_src = contract.getString("address");
        // Accepts the address with or without the 0x prefix; a bare "ab12.." becomes "0xab12..",
        // and that prefixed text feeds both hexStringToByteArray and the string field.
        if(!UTIL.isStartWith0x(contract_address_src)) contract_address_src = "0x"+contract_address_src;
        contractPb.setContractAddress(ByteString.copyFrom(UTIL.hexStringToByteArray(contract_address_src)));
        contractPb.setContractAddressStr(contract_address_src);

        String to_address_src = contract.getString("to"); // ERC-20 받는
        if(!UTIL.isStartWith0x(to_address_src)) to_address_src = "0x"+to_address_src;
        contractPb.setToAddressStr(to_address_src);
        contractPb.setToAddress(ByteString.copyFrom(UTIL.hexStringToByteArray(to_address_src)));

        contractPb.setDecimals(contract.getInt("decimals"));
        // The token amount is read as a decimal string and parsed with new BigInteger, so it can
        // exceed the long range used for the gas fields; a non-numeric string throws
        // NumberFormatException.
        contractPb.setValue(ByteString.copyFrom(UTIL.intToByteArray( new BigInteger(contract.getString("value")))));
        transaction_req.setContract(contractPb);

        LOG.v("LEAVE");
        return transaction_req.build().toByteString();
    }

    // TRANSACTION
    private List<General.request> _encode_transaction(final int coinType, final int version, final Object param) throws JSONException, ExceptionWam {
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

        bodyPb.setParameter(_pb_get_parameter_transaction((JSONObject)param));

        basePb.setHeader(headerPb.build());
        basePb.setBody(bodyPb.build());
        basePbList.add(basePb.build());

        LOG.v("LEAVE");
        return basePbList;
    }

    @Override
    public List<General.request> encode(int coinType, int version, JSONObject jsonCmd) throws JSONException, ExceptionWam {
        try {
            String cmdString = jsonCmd.getString("command");
            switch (cmdString) {

                case "transaction": {
                    return _encode_transaction(coinType, version, jsonCmd.get("parameter"));
                }

                default:
                    throw new UnsupportedOperationException();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }
    }

    /**
     * Unlike the device decoders, this one does not check the response count. Any response with an
     * error fails, responses with other ids are skipped, and if several carry 0xA0 the last one
     * wins. With none, all four outputs stay empty strings.
     */
    private JSONObject _decode_transaction(String input_command, List<General.response> resPbList) throws JSONException, InvalidProtocolBufferException {
        String signed = "";
        String sign_v = "";
        String sign_r = "";
        String sign_s = "";

        for (General.response basePb : resPbList) {

            if (basePb.getBody().hasError()) throw new InvalidParameterException();
            if (basePb.getBody().getCommand().getValue() == 0xA0) {

                ERC20.transaction_res_parameter_t transaction_res = ERC20.transaction_res_parameter_t.parseFrom(basePb.getBody().getParameter());
                // Each byte field is hex-encoded by UTIL.byteArrayToHex and given a 0x prefix.
                signed = "0x"+ UTIL.byteArrayToHex(transaction_res.getSignedTx().toByteArray());
                sign_v = "0x"+UTIL.byteArrayToHex(transaction_res.getSignV().toByteArray());
                sign_r = "0x"+UTIL.byteArrayToHex(transaction_res.getSignR().toByteArray());
                sign_s = "0x"+UTIL.byteArrayToHex(transaction_res.getSignS().toByteArray());
            }
        }

        JSONObject sign = new JSONObject();
        sign.put("sign_v", sign_v);
        sign.put("sign_r", sign_r);
        sign.put("sign_s", sign_s);
        JSONObject parameter = new JSONObject();
        parameter.put("signed", signed);
        parameter.put("sign", sign);
        JSONObject out_json = new JSONObject();
        out_json.put("command", input_command);
        out_json.put("parameter", parameter);

        return out_json;
    }

    @Override
    public JSONObject decode(String command, List<General.response> resPbList) throws InvalidProtocolBufferException, JSONException {
        try {
            switch (command) {
                case "transaction": {
                    return _decode_transaction(command, resPbList);
                }
                default:
                    throw new UnsupportedOperationException();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e.toString());
            throw e;
        }
    }
}
