/*
 * Turns JSON command objects into protobuf requests for coin-account operations and turns the
 * protobuf responses back into JSON. encode picks an encoder from the "command" string. Each
 * encoder builds requests whose header carries the version and target coin type, and whose body
 * carries a numeric command value and, where needed, serialized parameter bytes. sync_account
 * sends one request per account, each tagged with total_num and account_idx. decode uses the same
 * command names: every decoder rejects responses that carry an error or a different command value,
 * and get_account_info rebuilds the account list in index order. Field length limits are read from
 * the nanopb max_size options on the proto descriptors.
 */
package com.zenmebex.dcent.wam;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenmebex.dcent.wam.proto.Coin;
import com.zenmebex.dcent.wam.proto.General;

import fi.kapsi.koti.jpa.nanopb.Nanopb;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EncoderCoin extends EncoderTarget {
	/**
	 * Each limit is looked up from the field descriptor's nanopb option on every call rather than
	 * cached, so the limits in the .proto definition are the only source of truth.
	 */
	private int get_date_max_size(){
		return Coin.sync_account_info_req_parameter_t.getDescriptor().findFieldByName("date").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	private int get_coin_group_max_size(){
		return Coin.sync_account_info_req_parameter_t.getDescriptor().findFieldByName("coin_group").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	private int get_coin_name_max_size(){
		return Coin.sync_account_info_req_parameter_t.getDescriptor().findFieldByName("coin_name").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	private int get_label_max_size(){
		return Coin.sync_account_info_req_parameter_t.getDescriptor().findFieldByName("label").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	private int get_balance_max_size(){
		return Coin.sync_account_info_req_parameter_t.getDescriptor().findFieldByName("balance").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	private int get_address_path_max_size(){
		return Coin.sync_account_info_req_parameter_t.getDescriptor().findFieldByName("address_path").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	
	/**
	 * Checks the shared date and every account entry, then builds one serialized parameter per
	 * account. For example, three accounts give three parameters with total_num 3 and account_idx
	 * 0, 1 and 2, each repeating the same date. An empty account array returns an empty list. Any
	 * over-long field aborts the whole call with error code 4, so no partial list is returned.
	 */
	private List<ByteString> _pb_get_parameter_sync_account(JSONObject parameter) throws JSONException, ExceptionWam {
		final String date = parameter.getString("date");
	    // The length must be strictly below max_size, so a limit of 20 allows at most 19
	    // characters; the same rule holds for every string field below.
	    if( (date.length()) >= get_date_max_size() ) throw new ExceptionWam(4, "max date len is " + Integer.toString(get_date_max_size()));
	    
		final JSONArray jarr = parameter.getJSONArray("account");
		final int total_num = jarr.length();
		LOG.v("total_num = " + total_num);
		
		List<ByteString> parameter_list = new ArrayList<ByteString>();;
	    for (int account_idx = 0; account_idx < total_num; account_idx++) {
    		final JSONObject jobj = jarr.getJSONObject(account_idx);
    		final String coin_group = jobj.getString("coin_group");
    		final String coin_name = jobj.getString("coin_name");
    		final String label = jobj.getString("label");
    		String balance = jobj.getString("balance");
    		final String address_path = jobj.getString("address_path");
    	    
    	    if( (coin_group.length()) >= get_coin_group_max_size() ) throw new ExceptionWam(4, "max coin_group len is " + Integer.toString(get_coin_group_max_size()));
    	    if( (coin_name.length()) >= get_coin_name_max_size() ) throw new ExceptionWam(4, "max coin_name len is " + Integer.toString(get_coin_name_max_size()));
    	    if( (label.length()) >= get_label_max_size() ) throw new ExceptionWam(4, "max label len is " + Integer.toString(get_label_max_size()));
    	    
    	    // an over-long balance is trimmed to fit before giving up
    	    if( (balance.length()) >= get_balance_max_size() ){
    	    	// The trimmed result is checked again, because trimBalance may return null or a
    	    	// value that is still too long; only then is the error raised.
    	    	balance = UTIL.trimBalance(balance, get_balance_max_size());
    	    	if( (balance == null) || (balance.length()) >= get_balance_max_size()) {
    	    		throw new ExceptionWam(4, "max balance len is " + Integer.toString(get_balance_max_size()));	
    	    	}
    	    }
    	    if ( (address_path.length()) >= get_address_path_max_size() ){
    	    	throw new ExceptionWam(4, "max address_path len is " + Integer.toString(get_address_path_max_size()));
    	    }
    	    
    	    Coin.sync_account_info_req_parameter_t.Builder builder = Coin.sync_account_info_req_parameter_t.newBuilder();
    	    builder.setTotalNum(total_num);
    	    builder.setAccountIdx(account_idx);
    	    builder.setDate(date);
    	    // coin_group and coin_name are upper-cased after their length checks, while label,
    	    // balance and address_path are sent as given.
    	    builder.setCoinGroup(coin_group.toUpperCase());
    	    builder.setCoinName(coin_name.toUpperCase());
    	    builder.setLabel(label);
    	    builder.setBalance(balance);
    	    builder.setAddressPath(address_path);
    	    
    	    parameter_list.add(builder.build().toByteString());
    	}
	    
	    return parameter_list;
	}
	
	/**
	 * Wraps each per-account parameter in its own request with an identical header and command
	 * value 176, so the number of requests equals the number of accounts. parameter is cast to
	 * JSONObject, so a non-object parameter fails with ClassCastException.
	 */
	private List<General.request> _encode_sync_account(int coin_type, int version, Object parameter) throws JSONException, ExceptionWam {
		LOG.v("ENTER");
		List<General.request> request_list = new ArrayList<General.request>();
		for ( ByteString pb_parameter : _pb_get_parameter_sync_account((JSONObject)parameter) ) {
			General.request.Builder builder = General.request.newBuilder();
			
			General.req_header_t.Builder hb = General.req_header_t.newBuilder();
			hb.setVersion(version);
			hb.setRequestTo(General.cointype_t.valueOf(coin_type));
			
			General.req_body_t.Builder bb = General.req_body_t.newBuilder();
			General.command_t.Builder cmd = General.command_t.newBuilder();
			cmd.setValue(176);
			bb.setCommand(cmd.build());
			bb.setParameter(pb_parameter);

			builder.setHeader(hb.build());
			builder.setBody(bb.build());
			request_list.add(builder.build());
		}
		LOG.v("LEAVE");
	    return request_list;
	}
	
	/**
	 * parameter is not read; one request with command value 177 and no body parameter is produced.
	 */
	private List<General.request> _encode_get_account_info(int coin_type, int version, Object parameter) throws JSONException {
		List<General.request> request_list = new ArrayList<General.request>();
		General.request.Builder builder = General.request.newBuilder();
		
		General.req_header_t.Builder hb = General.req_header_t.newBuilder();
		hb.setVersion(version);
		hb.setRequestTo(General.cointype_t.valueOf(coin_type));
		
		General.req_body_t.Builder bb = General.req_body_t.newBuilder();
		General.command_t.Builder cmd = General.command_t.newBuilder();
		cmd.setValue(177);
		bb.setCommand(cmd.build());

		builder.setHeader(hb.build());
		builder.setBody(bb.build());
		request_list.add(builder.build());
	    return request_list;
	}
	
	private int get_bip32name_max_size(){
		return Coin.extract_pubkey_req_parameter_t.getDescriptor().findFieldByName("bip32name").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	private int get_key_path_max_size(){
		return Coin.extract_pubkey_req_parameter_t.getDescriptor().findFieldByName("key_path").getOptions().getExtension(Nanopb.nanopb).getMaxSize();
	}
	
	/**
	 * bip32name is optional and defaults to "Bitcoin seed" when the key is absent. The required
	 * JSON key "key" is stored in the key_path field, after the same strict-length check.
	 */
	private ByteString _pb_get_parameter_xpub(JSONObject parameter) throws JSONException, ExceptionWam {
		Coin.extract_pubkey_req_parameter_t.Builder builder = Coin.extract_pubkey_req_parameter_t.newBuilder();
		if ( parameter.has("bip32name") == true ){
    		final String bip32name = parameter.getString("bip32name");
    		if( bip32name.length() >= get_bip32name_max_size() ) throw new ExceptionWam(4, "max bip32name len is " + Integer.toString(get_bip32name_max_size()));
	    	builder.setBip32Name(bip32name);
		} else { 
			builder.setBip32Name("Bitcoin seed");
		}
		
    	final String key_path = parameter.getString("key");
	    if( key_path.length() >= get_key_path_max_size() ) throw new ExceptionWam(4, "max key_path len is " + Integer.toString(get_key_path_max_size()));
	    
	    builder.setKeyPath(key_path);
	    
	    return builder.build().toByteString();
	}
	
	/**
	 * Always produces exactly one request, with command value 178 and the serialized public-key
	 * parameter.
	 */
	private List<General.request> _encode_xpub(int coin_type, int version, Object parameter) throws JSONException, ExceptionWam {
		List<General.request> request_list = new ArrayList<General.request>();
		General.request.Builder builder = General.request.newBuilder();
		
		General.req_header_t.Builder hb = General.req_header_t.newBuilder();
		hb.setVersion(version);
		hb.setRequestTo(General.cointype_t.valueOf(coin_type));
		
		General.req_body_t.Builder bb = General.req_body_t.newBuilder();
		General.command_t.Builder cmd = General.command_t.newBuilder();
		cmd.setValue(178);
		bb.setCommand(cmd.build());
		bb.setParameter(_pb_get_parameter_xpub((JSONObject)parameter));

		builder.setHeader(hb.build());
		builder.setBody(bb.build());
		request_list.add(builder.build());
	    return request_list;
	}

	/**
	 * A missing "command" or "parameter" key throws JSONException, and an unrecognized command
	 * throws UnsupportedOperationException. Every exception is logged and then rethrown unchanged
	 * to the caller.
	 */
	@Override
	public List<General.request> encode(int coin_type, int version, JSONObject json_request) throws JSONException, ExceptionWam {
		List<General.request> request_list;
		try {
			String command = json_request.getString("command");

			switch ( command ) {
			case "sync_account": request_list = _encode_sync_account(coin_type, version, json_request.get("parameter")); break;
			case "get_account_info": request_list = _encode_get_account_info(coin_type, version, json_request.get("parameter")); break;
			case "xpub": request_list = _encode_xpub(coin_type, version, json_request.get("parameter")); break;
			default: throw new UnsupportedOperationException();
			}
		} catch(Exception e){
			LOG.e(e.toString());
			throw e;
		}
		
		return request_list;
	}
	
	/**
	 * Only checks the responses: each must be error-free and carry command value 176. The returned
	 * parameter object is always empty, and an empty response list passes.
	 */
	private JSONObject _decode_sync_account(String command, List<General.response> pb_response_list) throws JSONException {
		for ( General.response i : pb_response_list ) {
			if ( i.getBody().hasError() == true ) throw new InvalidParameterException();
			if ( i.getBody().getCommand().getValue() != 176 ) {
				LOG.e("command = " + i.getBody().getCommand().getValue());
				throw new InvalidParameterException();
			}
		}
		
		JSONObject json_parameter = new JSONObject();
		JSONObject json_response = new JSONObject();
		json_response.put("command", command);
		json_response.put("parameter", json_parameter);
		
		return json_response;
	}
	
	/**
	 * Expects the responses in order, where each one's account_idx equals its position in the
	 * list. For example, with total_num 2, indices 0 and 1 give a two-entry array; a third
	 * response with index 2 fails the account_idx >= total_num check. total_num comes from the
	 * most recently parsed response.
	 */
	private JSONObject _decode_get_account_info(String command, List<General.response> pb_response_list) throws JSONException, InvalidProtocolBufferException {
		JSONArray jarr = new JSONArray();
		int account_idx = 0;
		int total_num = 0;
		for ( General.response i : pb_response_list ) {
			if ( i.getBody().hasError() == true ) throw new InvalidParameterException();
			if ( i.getBody().getCommand().getValue() != 177 ) throw new InvalidParameterException();
			Coin.get_account_info_res_parameter_t this_param;
			try {
				this_param = Coin.get_account_info_res_parameter_t.parseFrom(i.getBody().getParameter());
				total_num = this_param.getTotalNum();
				
				// Stopping on a zero total leaves account_idx at the count gathered so far. The
				// final check therefore accepts a zero total only on the first response, which
				// yields an empty account array.
				if ( total_num == 0 ) break;
				if ( account_idx != this_param.getAccountIdx() ) {
					LOG.e("account_idx = " + account_idx);
					LOG.e("this_param.getAccountIdx() = " + this_param.getAccountIdx());
					throw new InvalidParameterException();
				}
				if ( account_idx >= total_num ) {
					LOG.e("account_idx = " + account_idx);
					LOG.e("total_num = " + total_num);
					throw new InvalidParameterException();
				}
				
				JSONObject jobj = new JSONObject();
				jobj.put("coin_name", this_param.getCoinName());
				jobj.put("label", this_param.getLabel());
				jobj.put("address_path", this_param.getAddressPath());
				
				LOG.v("address_path = " + this_param.getAddressPath());
				
				// coin_group appears in the output only when the message has it set; the other
				// three fields are always written.
				if ( this_param.hasCoinGroup() == true ) {
					jobj.put("coin_group", this_param.getCoinGroup());
				} 
				jarr.put(account_idx, jobj);
				account_idx++;
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				LOG.e(e.toString());
				throw e;
			}
		}
		// Rejects replies where fewer accounts arrived than total_num announced. An empty response
		// list passes, since both counts are 0.
		if ( total_num != account_idx ) throw new InvalidParameterException();

		JSONObject json_parameter = new JSONObject();
		json_parameter.put("account", jarr);
		
		JSONObject json_response = new JSONObject();
		json_response.put("command", command);
		json_response.put("parameter", json_parameter);
		
		return json_response;
	}
	private JSONObject _decode_xpub(String command, List<General.response> pb_response_list) throws JSONException, InvalidProtocolBufferException {
		String xpub_string = "";
		// Exactly one response is accepted, so the loop below runs once and the string holds that
		// single key.
		if ( pb_response_list.size() != 1 ) throw new InvalidParameterException();
		
		for ( General.response i : pb_response_list ) {
			if ( i.getBody().hasError() == true ) throw new InvalidParameterException();
			if ( i.getBody().getCommand().getValue() != 178 ) throw new InvalidParameterException();
			Coin.extract_pubkey_res_parameter_t this_param;
			this_param = Coin.extract_pubkey_res_parameter_t.parseFrom(i.getBody().getParameter());
			// The raw pubkey bytes are hex-encoded for the JSON "public_key" value.
			xpub_string += UTIL.byteArrayToHex(this_param.getPubkey().toByteArray());
		}
		JSONObject json_parameter = new JSONObject();
		json_parameter.put("public_key", xpub_string);
		
		JSONObject json_response = new JSONObject();
		json_response.put("command", command);
		json_response.put("parameter", json_parameter);
		
		return json_response;
	}

	/**
	 * The caller must pass the same command name that was used for encode, so each decoder's
	 * command-value check matches the request that was sent. Unknown names throw
	 * UnsupportedOperationException, and every exception is printed, logged and rethrown.
	 */
	@Override
	public JSONObject decode(String command, List<General.response> pb_response_list) throws InvalidProtocolBufferException, JSONException {
		JSONObject json_response; 
		try {
			switch ( command ) {
			case "sync_account": json_response = _decode_sync_account(command, pb_response_list); break;
			case "get_account_info": json_response = _decode_get_account_info(command, pb_response_list); break;
			case "xpub": json_response = _decode_xpub(command, pb_response_list); break;
			default: throw new UnsupportedOperationException();
			}
		} catch(Exception e){
			e.printStackTrace();
			LOG.e(e.toString());
			throw e;
		}

		return json_response;
	}
}
