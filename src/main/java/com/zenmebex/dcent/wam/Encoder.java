/*
 * Converts a JSON request string into serialized protobuf request messages, and the device's
 * protobuf responses back into a JSON response string. Lookup tables map JSON strings to protobuf
 * enum numbers. encode() and decode() both pick a coin-specific EncoderTarget from the header's
 * request_to. encode() stores the version, target and command, and decode() reuses them, so each
 * decode() must follow the encode() of the same request. get_has_more() and get_is_error() each
 * parse a single response to steer the exchange.
 */
package com.zenmebex.dcent.wam;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Encoder
{
	/**
	 * Set by encode() and read by decode() to build the response header and the error body.
	 */
	private String _version = null;
	private String _request_to = null;
	private String _command = null;

	/**
	 * Each table maps a JSON string value to its protobuf enum number; for example, "bitcoin" maps
	 * to 4096.
	 */
	HashMap _pb_version_dicts = new HashMap();
	HashMap _pb_cointype_dicts = new HashMap();
	HashMap _pb_status_dicts = new HashMap();
	HashMap _pb_error_code_dicts = new HashMap();
	HashMap _pb_json_map_dicts = new HashMap();

	Encoder()
	{
		_pb_version_dicts.put("1.0", 1);

		_pb_cointype_dicts.put("device", 0);
		_pb_cointype_dicts.put("coin", 1);
		_pb_cointype_dicts.put("bitcoin", 4096);
		_pb_cointype_dicts.put("bitcoin-testnet", 4097);
		_pb_cointype_dicts.put("ethereum", 8192);
		_pb_cointype_dicts.put("erc20", 8224);
		_pb_cointype_dicts.put("rsk", 8448);
		_pb_cointype_dicts.put("rsk-testnet", 8449);
		_pb_cointype_dicts.put("rrc20", 8480);
		_pb_cointype_dicts.put("rrc20-testnet", 8481);
		_pb_cointype_dicts.put("monacoin", 4352);
		_pb_cointype_dicts.put("monacoin-testnet", 4353);
		_pb_cointype_dicts.put("ripple", 12288);

		_pb_status_dicts.put("success", 0);
		_pb_status_dicts.put("error", 1);

		_pb_error_code_dicts.put("none", 0);
		_pb_error_code_dicts.put("invalid_access", 1);
		_pb_error_code_dicts.put("internal_process", 2);
		_pb_error_code_dicts.put("memory_access", 3);
		_pb_error_code_dicts.put("invalid_format", 4);
		_pb_error_code_dicts.put("not_support", 5);
		_pb_error_code_dicts.put("invalid_command", 6);
		_pb_error_code_dicts.put("wrong_length", 7);

		_pb_error_code_dicts.put("lowlevel_protocol", 65532);
		_pb_error_code_dicts.put("user_cancel", 65533);
		_pb_error_code_dicts.put("device_busy", 65534);
		_pb_error_code_dicts.put("unknown", 65535);

		// Indexes the tables by JSON field path. request_to and response_from share the coin type
		// table.
		_pb_json_map_dicts.put("version", _pb_version_dicts);
		_pb_json_map_dicts.put("request_to", _pb_cointype_dicts);
		_pb_json_map_dicts.put("response_from", _pb_cointype_dicts);
		_pb_json_map_dicts.put("status", _pb_status_dicts);
		_pb_json_map_dicts.put("error.code", _pb_error_code_dicts);
	}

	/**
	 * Looks up pkg_item in the table for type. An unknown type throws NullPointerException, and so
	 * does an unknown key, when the missing Integer is unboxed.
	 */
	int _pb_get(String type, Object pkg_item)
	{
		LOG.v("ENTER");

		HashMap items = (HashMap)_pb_json_map_dicts.get(type);
		int result = (Integer)items.get(pkg_item);

		LOG.v("LEAVE");
		return result;
	}

	/**
	 * Reverse lookup by linear scan: _json_get("error.code", 65533) returns "user_cancel". Returns
	 * null when no entry has the value v.
	 */
	String _json_get(String type, int v)
	{
		HashMap items = (HashMap)_pb_json_map_dicts.get(type);
		Iterator keyItems = items.keySet().iterator();
		while (keyItems.hasNext()) {
			String key= keyItems.next().toString();
			int value = (Integer)items.get(key);
			if (value == v) {
				return key;
			}
		}
		return null;
	}

	String json_get_error_code(int v)
	{
		return _json_get("error.code", v);
	}

	
	/**
	 * Builds the {code, message} object that decode() puts under "error".
	 */
	JSONObject _json_get_error(General.error_t error) throws JSONException
	{
		String error_code = json_get_error_code(error.getCode().getNumber());
		JSONObject json_error_info = new JSONObject();
		try
		{
			json_error_info.put("code", error_code);
			json_error_info.put("message", error.getMessage());
		}
		catch (JSONException e)
		{ 
			e.printStackTrace();
			LOG.e(e.toString());
			throw e;
		}

		return json_error_info;
	}

	/**
	 * Reads request.header and request.body from the JSON and hands the body to the coin's
	 * EncoderTarget. Returns each resulting protobuf request serialized in order, one byte array
	 * per message.
	 */
	List<byte[]> encode(String request) throws JSONException, ExceptionWam
	{
		JSONObject jobj;
		JSONObject header;
		JSONObject body;
		try
		{
			jobj = new JSONObject(request);
			LOG.v("json = " + jobj);
			
			header = jobj.getJSONObject("request").getJSONObject("header");
			body = jobj.getJSONObject("request").getJSONObject("body");
		}
		catch (Exception e)
		{
			LOG.e(e.toString());
            throw e;
		}

		// Stored for decode(), which has no access to the request.
		_version = header.getString("version");
        _request_to = header.getString("request_to");
        _command = body.getString("command");

		// version receives the version number (1 for "1.0") and coin_type the request_to number;
		// encode takes the coin type first. An unknown value fails here, before the switch below.
		int version = _pb_get("version", header.get("version"));
		int coin_type = _pb_get("request_to", header.getString("request_to"));

        String request_to = header.getString("request_to");
		int process_coin = -1;
        // Several request_to values share one encoder: the bitcoin and monacoin networks use
        // EncoderBitcoin, ethereum and rsk use EncoderEthereum, and erc20 and rrc20 use
        // EncoderErc20.
        switch(request_to)
        {
            case "device":
                process_coin = 0;
                break;
            case "coin":
                process_coin = 1;
                break;
            case "bitcoin":
                process_coin = 2;
                break;
            case "bitcoin-testnet":
                process_coin = 3;
                break;
            case "monacoin":
                process_coin = 4;
                break;
            case "monacoin-testnet":
                process_coin = 5;
                break;
            case "ethereum":
                process_coin = 6;
                break;
            case "rsk":
                process_coin = 7;
                break;
            case "rsk-testnet":
                process_coin = 8;
                break;
            case "erc20":
                process_coin = 9;
                break;
            case "rrc20":
                process_coin = 10;
                break;
            case "rrc20-testnet":
                process_coin = 11;
                break;
            case "ripple":
                process_coin = 12;
                break;
        }

        EncoderTarget encoder;
        switch(process_coin)
        {
            case 0:
                encoder = new EncoderDevice();
                break;
            case 1:
                encoder = new EncoderCoin();
                break;
            case 2:
            case  3:
            case  4:
            case  5:
                encoder = new EncoderBitcoin();
                break;
            case  6:
            case  7:
            case  8:
                encoder = new EncoderEthereum();
                break;
            case 9:
            case 10:
            case 11:
                encoder = new EncoderErc20();
                break;
            case 12:
                encoder = new EncoderRipple();
                break;
            default:
                throw new UnsupportedOperationException();
        }

		List<General.request> reqs = encoder.encode(coin_type, version, body);

		List<byte[]> encoded_list = new ArrayList<>();
		for (General.request req: reqs) {
			encoded_list.add(req.toByteArray());
		}
		return encoded_list;
	}

	/**
	 * Parses one response and reports whether the device has more response messages to send.
	 */
	public boolean get_has_more(byte[] encoded_response) throws InvalidProtocolBufferException
	{
		try
		{
			LOG.v("encoded_response = " + UTIL.byteArrayToHex(encoded_response));
			General.response response = General.response.parseFrom(encoded_response);
			return response.getBody().getHasMore();
		}
		catch (InvalidProtocolBufferException e)
		{
			e.printStackTrace();
			LOG.e(e.toString());
			throw e;
		}
	}

	/**
	 * Parses one response and returns the is_error flag from its header.
	 */
	public boolean get_is_error(byte[] encoded_response) throws InvalidProtocolBufferException
	{
		try
		{
			General.response response = General.response.parseFrom(encoded_response);
			return response.getHeader().getIsError();
		}
		catch (InvalidProtocolBufferException e)
		{
			e.printStackTrace();
			LOG.e(e.toString());
			throw e;
		}
	}

	/**
	 * Parses every response and builds the JSON reply. If any response carries an error, the body
	 * is just the command and that error; otherwise the target's decoder builds the body from all
	 * the responses.
	 */
	public String decode(List<byte[]> encoded_response_list) throws InvalidProtocolBufferException, JSONException
	{
		List<General.response> responses = new ArrayList<>();
		JSONObject body = null;
		boolean b_error = false;

		for (byte[] encoded_response: encoded_response_list)
		{
			try
			{
				General.response response = General.response.parseFrom(encoded_response);
	
				// When several responses carry an error, the last one wins. Responses without an
				// error are not used once any error is seen.
				if (response.getBody().hasError())
				{
					JSONObject json_error_info = _json_get_error(response.getBody().getError());
					body = new JSONObject();
					body.put("command", _command);
					body.put("error", json_error_info);
					b_error = true;
				}
				else
				{
					responses.add(response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LOG.e(e.toString());
				throw e;
			}
		}

		if (!b_error)
		{
			// Picks the same encoder as encode() did, using the stored _request_to.
			int process_coin = -1;
			switch(_request_to)
			{
				case "device":
					process_coin = 0;
					break;
				case "coin":
					process_coin = 1;
					break;
				case "bitcoin":
					process_coin = 2;
					break;
				case "bitcoin-testnet":
					process_coin = 3;
					break;
				case "monacoin":
					process_coin = 4;
					break;
				case "monacoin-testnet":
					process_coin = 5;
					break;
				case "ethereum":
					process_coin = 6;
					break;
				case "rsk":
					process_coin = 7;
					break;
				case "rsk-testnet":
					process_coin = 8;
					break;
				case "erc20":
					process_coin = 9;
					break;
				case "rrc20":
					process_coin = 10;
					break;
				case "rrc20-testnet":
					process_coin = 11;
					break;
				case "ripple":
					process_coin = 12;
					break;
			}

			EncoderTarget encoder;
			switch(process_coin)
			{
				case 0:
					encoder = new EncoderDevice();
					break;
				case 1:
					encoder = new EncoderCoin();
					break;
				case 2:
				case  3:
				case  4:
				case  5:
					encoder = new EncoderBitcoin();
					break;
				case  6:
				case  7:
				case  8:
					encoder = new EncoderEthereum();
					break;
				case 9:
				case 10:
				case 11:
					encoder = new EncoderErc20();
					break;
				case 12:
					encoder = new EncoderRipple();
					break;
				default:
					throw new UnsupportedOperationException();
			}

			body = encoder.decode(_command, responses);
		}

		// The status is "error" whenever the body has an "error" key, whether it came from a
		// device error or from the target's decoder.
		String response_status = body.has("error") ? "error" : "success";

		JSONObject json_header = new JSONObject();
		json_header.put("version", _version);
		json_header.put("response_from", _request_to);
		json_header.put("status", response_status);

		JSONObject json_response = new JSONObject();
		JSONObject json_response_root = new JSONObject();

		json_response.put("header", json_header);
		json_response.put("body", body);
		json_response_root.put("response", json_response);

		String decoded = json_response_root.toString();
		// Removes every backslash from the serialized JSON, so an escaped slash "\/" appears as
		// "/".
		decoded = decoded.replaceAll("\\\\","");

		return decoded;
	}
}
