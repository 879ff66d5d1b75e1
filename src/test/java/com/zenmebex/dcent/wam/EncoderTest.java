/*
 * The request() and reply() helpers build the JSON and protobuf inputs. The nested Dongle records
 * each request WAMI sends and answers each receive with the next queued reply, so a WAMI test
 * queues one reply per command it expects to go out. Block and label limits are read at run time
 * from the nanopb max_size options on the generated descriptors, so the expected request counts
 * follow those options rather than fixed sizes.
 */
package com.zenmebex.dcent.wam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.zenmebex.dcent.wallet.dongle.DcentResponseParam;
import com.zenmebex.dcent.wam.proto.Bitcoin;
import com.zenmebex.dcent.wam.proto.Coin;
import com.zenmebex.dcent.wam.proto.Device;
import com.zenmebex.dcent.wam.proto.ERC20;
import com.zenmebex.dcent.wam.proto.Ethereum;
import com.zenmebex.dcent.wam.proto.General;
import com.zenmebex.dcent.wam.proto.Ripple;

import fi.kapsi.koti.jpa.nanopb.Nanopb;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * JSON requests through Encoder (and WAMI's send loop) into protobuf requests, and protobuf replies back into the
 * JSON that DcentManager reads. Robolectric only supplies android.util.Log, which the error paths call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncoderTest {

    /** A bitcoin transaction sends its previous transaction in max_size chunks and keeps re-sending 164 while the reply has more. */
    @Test
    public void bitcoinTransactionChunksPrevTxAndFollowsHasMore() throws Exception {
        // blk is the max_size of prev_tx_blk, so a previous transaction of 2 * blk + 10 bytes
        // needs three 162 updates carrying blk, blk and 10 bytes.
        int blk = maxSize(Bitcoin.transaction_update_prevtx_req_parameter_t.getDescriptor(), "prev_tx_blk");
        byte[] prevTx = bytes(2 * blk + 10);
        // Replies are queued in send order: 160, three 162s, 163 and two 164s. The first 164 reply
        // has has_more true, which is what makes WAMI send 164 again. The second has it false,
        // which ends the exchange, and together they carry the blocks 0102 and 0304.
        Dongle dongle = new Dongle(reply(160, null, false), reply(162, null, false), reply(162, null, false),
                reply(162, null, false), reply(163, null, false),
                reply(164, retrieve(0, "0102"), true), reply(164, retrieve(1, "0304"), false));

        // org.json accepts unquoted keys and single-quoted strings. A key path holds apostrophes,
        // so it is double-quoted; otherwise its first apostrophe would end the string.
        String json = new WAMI(dongle).sendAndReceive(request("bitcoin", "transaction", "{version:1, locktime:0,"
                + " input:[{prev_tx:'" + UTIL.byteArrayToHex(prevTx) + "', utxo_idx:1, type:'p2pkh', key:\"m/44'/0'/0'/0/0\"}],"
                + " output:[{value:5000, type:'p2pkh', to:['1BoatSLRHtKNngkdXEeobR76b53LETtpyT']},"
                + " {value:100, type:'change', to:[\"m/44'/0'/0'/1/0\"]}]}"));

        assertEquals(Arrays.asList(160, 162, 162, 162, 163, 164, 164), dongle.commands());
        // param(0) is the 160 begin request, and param(1) to param(3) are the three 162 updates in
        // send order.
        Bitcoin.transaction_begin_req_parameter_t begin = Bitcoin.transaction_begin_req_parameter_t.parseFrom(dongle.param(0));
        assertEquals(blk, begin.getTxBlkSize());
        assertEquals(prevTx.length, begin.getInput(0).getPrevTxSize());
        assertEquals(Bitcoin.transaction_type_t.CHANGE, begin.getOutput(1).getType());
        ByteString sent = ByteString.EMPTY;
        for (int i = 1; i <= 3; i++) {
            Bitcoin.transaction_update_prevtx_req_parameter_t chunk = Bitcoin.transaction_update_prevtx_req_parameter_t.parseFrom(dongle.param(i));
            // Block indexes run 0, 1, 2 across the updates, and their payloads joined together
            // must equal prevTx.
            assertEquals(i - 1, chunk.getPrevTxBlkIdx());
            sent = sent.concat(chunk.getPrevTxBlk());
        }
        // Only the last update is short: 2 * blk + 10 bytes leaves 10 for it.
        assertEquals(10, Bitcoin.transaction_update_prevtx_req_parameter_t.parseFrom(dongle.param(3)).getPrevTxBlk().size());
        assertArrayEquals(prevTx, sent.toByteArray());
        JSONObject response = new JSONObject(json).getJSONObject("response");
        assertEquals("success", response.getJSONObject("header").getString("status"));
        // The retrieved blocks are joined in index order into signed as plain hex, without a 0x
        // prefix.
        assertEquals("01020304", response.getJSONObject("body").getJSONObject("parameter").getString("signed"));
    }

    /** Ethereum data goes out as an init block in 0xA0, then 0xA1 blocks, then 0xA3 whose reply carries the signature. */
    @Test
    public void ethereumDataIsSplitIntoBeginAndUpdateBlocks() throws Exception {
        // init is the max_size of the first data block carried inside 0xA0, and blk is that of
        // each 0xA1 block. Data of init + blk + 5 bytes therefore gives 0xA0, two 0xA1 blocks (blk
        // bytes and 5 bytes) and 0xA3: four requests.
        int init = maxSize(Ethereum.transaction_begin_req_parameter_t.getDescriptor(), "init_data_blk");
        int blk = maxSize(Ethereum.transaction_update_data_req_parameter_t.getDescriptor(), "data_blk");
        byte[] data = bytes(init + blk + 5);
        Encoder encoder = new Encoder();

        List<byte[]> reqs = encoder.encode(request("ethereum", "transaction", "{nonce:'7', gas_price:'20000000000',"
                + " gas_limit:'21000', to:'3535353535353535353535353535353535353535', value:'1000000000000000000',"
                + " data:'" + UTIL.byteArrayToHex(data) + "', chain_id:'1', key:\"m/44'/60'/0'/0/0\"}"));

        assertEquals(4, reqs.size());
        General.request first = General.request.parseFrom(reqs.get(0));
        assertEquals(General.cointype_t.ETHEREUM, first.getHeader().getRequestTo());
        Ethereum.transaction_begin_req_parameter_t begin = Ethereum.transaction_begin_req_parameter_t.parseFrom(first.getBody().getParameter());
        assertEquals(data.length, begin.getTotalDataLen());
        // The to address is given without 0x but goes out 0x-prefixed in to_address_str.
        assertEquals("0x3535353535353535353535353535353535353535", begin.getToAddressStr());
        // The value 10^18 is sent as its shortest unsigned big-endian bytes, 0de0b6b3a7640000.
        assertEquals("0de0b6b3a7640000", UTIL.byteArrayToHex(begin.getValue().toByteArray()));
        Ethereum.transaction_update_data_req_parameter_t last = Ethereum.transaction_update_data_req_parameter_t.parseFrom(
                General.request.parseFrom(reqs.get(2)).getBody().getParameter());
        // reqs.get(2) is the second 0xA1 block: index 1, holding the last 5 bytes from offset init
        // + blk on.
        assertEquals(1, last.getDataBlkIdx());
        assertEquals(ByteString.copyFrom(data, init + blk, 5), last.getDataBlk());
        assertEquals(0xa3, General.request.parseFrom(reqs.get(3)).getBody().getCommand().getValue());

        // decode gets one reply per request, in the same order. Only the 0xA3 reply carries a
        // parameter, and its signature bytes come back as 0x-prefixed hex strings.
        String json = encoder.decode(Arrays.asList(reply(0xa0, null, false), reply(0xa1, null, false), reply(0xa1, null, false),
                reply(0xa3, Ethereum.transaction_finish_res_parameter_t.newBuilder().setSignV(hex("25")).setSignR(hex("aa"))
                        .setSignS(hex("bb")).build(), false)));
        JSONObject param = new JSONObject(json).getJSONObject("response").getJSONObject("body").getJSONObject("parameter");
        assertEquals("0x25", param.getString("sign_v"));
        assertEquals("0xbb", param.getString("sign_s"));
    }

    /** A reply flagged as error stops the remaining requests, and its code becomes the JSON error name. */
    @Test
    public void dongleErrorStopsTheRequestsAndBecomesAnErrorBody() throws Exception {
        // A response with is_error set, command 0xA0 and USER_CANCEL. It is the only reply queued,
        // so a second receive would get null.
        byte[] cancel = General.response.newBuilder().setHeader(General.res_header_t.newBuilder().setIsError(true))
                .setBody(General.res_body_t.newBuilder().setCommand(General.command_t.newBuilder().setValue(0xa0))
                        .setError(General.error_t.newBuilder().setCode(General.error_code_t.USER_CANCEL).setMessage("cancelled")))
                .build().toByteArray();
        Dongle dongle = new Dongle(cancel);

        String json = new WAMI(dongle).sendAndReceive(request("rsk", "transaction", "{nonce:'1', gas_price:'1', gas_limit:'21000',"
                + " to:'0x3535353535353535353535353535353535353535', value:'0', key:\"m/44'/137'/0'/0/0\"}"));

        assertEquals(Arrays.asList(0xa0), dongle.commands());
        JSONObject response = new JSONObject(json).getJSONObject("response");
        // A dongle error comes back as status error, with response_from set to the coin requested.
        // The body.error part holds the enum name in lower case (USER_CANCEL becomes user_cancel)
        // and the dongle's message.
        assertEquals("error", response.getJSONObject("header").getString("status"));
        assertEquals("rsk", response.getJSONObject("header").getString("response_from"));
        JSONObject error = response.getJSONObject("body").getJSONObject("error");
        assertEquals("user_cancel", error.getString("code"));
        assertEquals("cancelled", error.getString("message"));
    }

    /** The label limit comes from the nanopb max_size; a label of max_size characters never reaches the dongle. */
    @Test
    public void overlongLabelIsRefusedBeforeSending() throws Exception {
        // fits holds max - 1 letters, so the substring call needs a max_size of at most 27. That
        // label encodes, while fits plus one letter, max characters in all, is turned down.
        int max = maxSize(Device.set_label_req_parameter_t.getDescriptor(), "label");
        String fits = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(0, max - 1);
        List<byte[]> reqs = new Encoder().encode(request("device", "set_label", "{label:'" + fits + "'}"));
        assertEquals(fits, Device.set_label_req_parameter_t.parseFrom(General.request.parseFrom(reqs.get(0)).getBody().getParameter()).getLabel());

        Dongle dongle = new Dongle();
        // WAMI reports this refusal itself: response_from is wam, and the error sits under
        // body.parameter.error, unlike a dongle error, which sits under body.error.
        String json = new WAMI(dongle).sendAndReceive(request("device", "set_label", "{label:'" + fits + "X'}"));

        assertTrue(dongle.commands().isEmpty());
        JSONObject response = new JSONObject(json).getJSONObject("response");
        assertEquals("wam", response.getJSONObject("header").getString("response_from"));
        assertEquals("invalid_format", response.getJSONObject("body").getJSONObject("parameter").getJSONObject("error").getString("code"));
    }

    /** Device and account replies become the JSON the app binds; sync_account sends one upper-cased request per account. */
    @Test
    public void deviceAndAccountMessagesMatchTheAppJson() throws Exception {
        Encoder encoder = new Encoder();
        // The encoded requests are discarded. encode is called on the same Encoder before decode
        // for its effect on it, and a new Encoder is made for each message.
        encoder.encode(request("device", "get_info", "null"));
        String info = encoder.decode(Arrays.asList(reply(0xa0, Device.get_info_res_parameter_t.newBuilder().setDevid("D1")
                .setFwVer("1.2.0").setState(Device.state_t.READY).addCoin(Device.coin_list_t.newBuilder().setName("BITCOIN"))
                .setLabel("my/dongle").build(), false)));
        // Jackson reads the JSON into DcentResponseParam as the app does. The cast holds only if
        // the body is bound as DcentGetInfoResponseBody.
        DcentResponseParam.DcentGetInfoResponseBody body = (DcentResponseParam.DcentGetInfoResponseBody)
                new ObjectMapper().readValue(info, DcentResponseParam.class).getResponse().getBody();
        assertEquals("D1", body.getDeviceId());
        assertEquals("1.2.0", body.getFirmwareVersion());
        assertEquals("my/dongle", body.getLabel());

        encoder = new Encoder();
        encoder.encode(request("coin", "get_account_info", "null"));
        String accounts = encoder.decode(Arrays.asList(
                reply(177, account(0).setCoinGroup("BITCOIN").build(), true), reply(177, account(1).build(), false)));
        JSONArray list = new JSONObject(accounts).getJSONObject("response").getJSONObject("body").getJSONObject("parameter").getJSONArray("account");
        assertEquals(2, list.length());
        assertEquals("BITCOIN", list.getJSONObject(0).getString("coin_group"));
        // A reply without coin_group gives an entry with no coin_group key at all, not an empty
        // one.
        assertFalse(list.getJSONObject(1).has("coin_group"));
        assertEquals("m/44'/0'/1'/0/0", list.getJSONObject(1).getString("address_path"));

        // sync_account gives one request per account in the JSON, two here, each carrying
        // total_num 2 and its own index.
        List<byte[]> sync = new Encoder().encode(request("coin", "sync_account", "{date:'2026-12-16 23:59', account:["
                + "{coin_group:'erc20', coin_name:'0x1234567890abc', label:'Token', balance:'12.5 TKN', address_path:\"m/44'/60'/0'/0/0\"},"
                + "{coin_group:'bitcoin', coin_name:'bitcoin', label:'Main', balance:'0.1 BTC', address_path:\"m/44'/0'/0'/0/0\"}]}"));
        assertEquals(2, sync.size());
        Coin.sync_account_info_req_parameter_t second = Coin.sync_account_info_req_parameter_t.parseFrom(
                General.request.parseFrom(sync.get(1)).getBody().getParameter());
        assertEquals(2, second.getTotalNum());
        assertEquals(1, second.getAccountIdx());
        // coin_group and coin_name are upper-cased, hex address included: 'bitcoin' becomes
        // BITCOIN and '0x1234567890abc' becomes 0X1234567890ABC.
        assertEquals("BITCOIN", second.getCoinGroup());
        assertEquals("0X1234567890ABC", Coin.sync_account_info_req_parameter_t.parseFrom(
                General.request.parseFrom(sync.get(0)).getBody().getParameter()).getCoinName());
    }

    /** Token and Ripple transactions are single 0xA0 requests; their signed results come back as hex. */
    @Test
    public void tokenAndRippleTransactions() throws Exception {
        Encoder encoder = new Encoder();
        // Here nonce, gas_price, gas_limit and chain_id are JSON numbers, where the ethereum test
        // passes strings.
        List<byte[]> reqs = encoder.encode(request("erc20", "transaction", "{nonce:3, gas_price:1000, gas_limit:60000, chain_id:1,"
                + " key:\"m/44'/60'/0'/0/0\", contract:{name:'Token', symbol:'TKN', address:'0xa0b86991c6218b36c1d19d4a2e9eb0ce3606eb48',"
                + " to:'3535353535353535353535353535353535353535', decimals:6, value:'1000000'}}"));
        assertEquals(1, reqs.size());
        ERC20.contract_info_t contract = ERC20.transaction_req_parameter_t.parseFrom(
                General.request.parseFrom(reqs.get(0)).getBody().getParameter()).getContract();
        // The 0x-prefixed contract address becomes 20 raw bytes, while the recipient, given
        // without 0x, goes out as a 0x-prefixed string.
        assertEquals(20, contract.getContractAddress().size());
        assertEquals("0x3535353535353535353535353535353535353535", contract.getToAddressStr());
        // The token value 1000000 is 0x0f4240, three unsigned big-endian bytes.
        assertEquals("0f4240", UTIL.byteArrayToHex(contract.getValue().toByteArray()));
        String token = encoder.decode(Arrays.asList(reply(0xa0, ERC20.transaction_res_parameter_t.newBuilder()
                .setSignedTx(hex("f86b03")).setSignV(hex("26")).build(), false)));
        JSONObject param = new JSONObject(token).getJSONObject("response").getJSONObject("body").getJSONObject("parameter");
        // signed_tx comes back as signed, and sign_v comes back nested under sign; both are
        // 0x-prefixed hex.
        assertEquals("0xf86b03", param.getString("signed"));
        assertEquals("0x26", param.getJSONObject("sign").getString("sign_v"));

        encoder = new Encoder();
        reqs = encoder.encode(request("ripple", "transaction", "{unsigned:'120000228000000024', key:\"m/44'/144'/0'/0/0\"}"));
        Ripple.transaction_req_parameter_t tx = Ripple.transaction_req_parameter_t.parseFrom(General.request.parseFrom(reqs.get(0)).getBody().getParameter());
        assertEquals("120000228000000024", UTIL.byteArrayToHex(tx.getUnsignedTx().toByteArray()));
        String signed = encoder.decode(Arrays.asList(reply(0xa0, Ripple.transaction_res_parameter_t.newBuilder()
                .setSignedTx(hex("1200002280")).build(), false)));
        DcentResponseParam.DcentRippleTransactionResponseBody body = (DcentResponseParam.DcentRippleTransactionResponseBody)
                new ObjectMapper().readValue(signed, DcentResponseParam.class).getResponse().getBody();
        // Bound through Jackson, the Ripple signed transaction is plain hex without 0x, unlike the
        // Ethereum and token fields.
        assertEquals("1200002280", body.getSignedTransaction());
    }

    /** Answers each send with the next queued reply and keeps the requests it got. */
    private static class Dongle extends Connector {
        /**
         * Replies are handed out in the order given, and receive returns null once they run out.
         * Every link method succeeds and does nothing, so connection checks always pass.
         */
        private final Deque<byte[]> replies;
        private final List<General.request> sent = new ArrayList<>();

        Dongle(byte[]... replies) {
            super(null);
            this.replies = new ArrayDeque<>(Arrays.asList(replies));
        }

        /**
         * Gives the command values of the sent requests in send order, for comparing with the
         * expected sequence.
         */
        List<Integer> commands() {
            List<Integer> commands = new ArrayList<>();
            for (General.request r : sent) commands.add(r.getBody().getCommand().getValue());
            return commands;
        }

        ByteString param(int i) {
            return sent.get(i).getBody().getParameter();
        }

        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnectable() { return true; }
        @Override public boolean connect() { return true; }
        @Override public void disconnect() { }
        @Override public void init() { }
        @Override public void close() { }
        /**
         * Each message is parsed as a General.request. Bytes that do not parse make send throw
         * InvalidProtocolBufferException, which is an IOException.
         */
        @Override public void send(byte[] msg) throws java.io.IOException { sent.add(General.request.parseFrom(msg)); }
        @Override public byte[] receive() { return replies.poll(); }
    }

    /**
     * Builds {request:{header:{version, request_to}, body:{command, parameter}}}. parameter is
     * spliced in as JSON text (an object or null), and toString writes it all back with standard
     * double quotes.
     */
    private static String request(String to, String command, String parameter) throws Exception {
        return new JSONObject("{request:{header:{version:'1.0', request_to:'" + to + "'}, body:{command:'" + command
                + "', parameter:" + parameter + "}}}").toString();
    }

    /**
     * Builds a successful response for command. A null parameter leaves the parameter field unset,
     * as for replies that carry no data.
     */
    private static byte[] reply(int command, Message parameter, boolean hasMore) {
        General.res_body_t.Builder body = General.res_body_t.newBuilder().setHasMore(hasMore)
                .setCommand(General.command_t.newBuilder().setValue(command));
        if (parameter != null) body.setParameter(parameter.toByteString());
        return General.response.newBuilder().setHeader(General.res_header_t.newBuilder().setIsError(false)).setBody(body).build().toByteArray();
    }

    private static Bitcoin.transaction_retrieve_res_parameter_t retrieve(int idx, String blk) {
        return Bitcoin.transaction_retrieve_res_parameter_t.newBuilder().setTxBlkIdx(idx).setTxBlk(hex(blk)).build();
    }

    /**
     * Builds account idx of 2, with coin name BITCOIN, label "Acc idx" and path m/44'/0'/idx'/0/0.
     * coin_group stays unset unless the caller adds it.
     */
    private static Coin.get_account_info_res_parameter_t.Builder account(int idx) {
        return Coin.get_account_info_res_parameter_t.newBuilder().setTotalNum(2).setAccountIdx(idx).setCoinName("BITCOIN")
                .setLabel("Acc " + idx).setAddressPath("m/44'/0'/" + idx + "'/0/0");
    }

    /**
     * Reads max_size from the nanopb option on the named field. A misspelt name gives null and a
     * NullPointerException.
     */
    private static int maxSize(Descriptors.Descriptor message, String field) {
        return message.findFieldByName(field).getOptions().getExtension(Nanopb.nanopb).getMaxSize();
    }

    /**
     * Byte i is i * 7 cut to 8 bits, so neighbouring bytes differ and a chunk in the wrong place
     * fails the comparisons.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    private static ByteString hex(String s) {
        return ByteString.copyFrom(UTIL.hexStringToByteArray(s));
    }
}
