/*
 * Walks the user's send and receive paths from the main screen's coin cards for Bitcoin, Ether, an
 * ERC20 token, RSK and Ripple, with the dongle signing each transaction. Each test unlocks to the
 * main screen, taps a card button, and follows each activity with startNext and back. The signing
 * screen is turned to landscape mid-sign in several tests. Results are checked on the local
 * servers at Servers.start(): Bitcoin calls on /btc/wapi, Etherscan-style queries on /eth, RSK
 * JSON-RPC on /rsk and rippled calls on /xrp. Servers.reset() runs after each test, so later tests
 * see the ledger's starting balances.
 */
package com.zenmebex.dcent.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.protobuf.CodedOutputStream;
import com.mrd.bitlib.model.Address;
import com.mrd.bitlib.model.ScriptOutput;
import com.sun.net.httpserver.HttpServer;
import com.zenmebex.dcent.host.QrCameraShadow;
import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.AppTest;
import com.zenmebex.dcent.wallet.CoinType;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.customview.QrImageView;
import com.zenmebex.dcent.wallet.network.EthereumAccountManager;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;
import com.zenmebex.dcent.wallet.network.vo.EthereumAccountVO;
import com.zenmebex.dcent.wallet.network.vo.RippleTransactionVO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The receive and send jobs from the main screen's coin cards: receive (address, QR, share), send with the dongle
 * signing and the server stand-in's ledger taking the transaction, rebroadcast from the history, scan, address book.
 */
public class SendReceiveJobsTest extends AppTest {
    /**
     * An address index is appended to this prefix; the receive test tries indexes 0 to 19.
     */
    private static final String BTC_PATH = "m/44'/0'/0'/0/";
    /**
     * ETH and XRP are the first-account addresses that TestSeed derives, which the app shows for
     * the dongle's accounts.
     */
    private static final String ETH = TestSeed.address("m/44'/60'/0'/0/0");
    private static final String XRP = TestSeed.address("m/44'/144'/0'/0/0");
    /**
     * Held on the dongle only by the RSK test, which calls hold before unlocking.
     */
    private static final String RSK_PATH = "m/44'/137'/0'/0/0";
    /** Accounts of others in the server stand-in's ledger. */
    private static final String OTHER_BTC = "19UrKFVUJ8ZjCSSZhMiwPomVqegG2kbEm4";
    private static final String OTHER_ETH = "0x8bae832c68d7c90c11bca5eb8bd0f14d49bd9e8f";
    private static final String FRESH_BTC = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";
    /**
     * The contract of the test token that addToken registers and token() queries.
     */
    private static final String TOKEN = "0x7e57000000000000000000000000000000000001";
    private static final String OTHER_XRP = "rJ7fQq8qt8S1e7ZsWatj29iZjg8U7Bsf3E";

    /** These tests broadcast: the next test (also another class's) finds the ledger as the file has it. */
    @After
    public void resetLedger() throws Exception {
        // Runs even when a test fails, so a half-finished send does not leave the ledger changed.
        Servers.reset();
    }

    @Test
    public void receiveBitcoinShowsAnAddressOfTheDongleAsQrAndShares() {
        ActivityController<DcentMain> main = unlockToMain();
        Activity receive = open(main, "BTC", R.id.btn_receive);

        String address = text(receive, R.id.tv_address);
        boolean derived = false;
        // The shown address must be one the seed derives at one of the first 20 receiving indexes
        // of account 0.
        for (int i = 0; i < 20; i++) {
            derived |= address.equals(TestSeed.address(BTC_PATH + i));
        }
        assertTrue(address, derived);
        // The Bitcoin QR carries a "bitcoin:" URI, while the Ether and Ripple ones carry the bare
        // address.
        assertEquals("bitcoin:" + address, ((QrImageView) receive.findViewById(R.id.iv_qr)).getQrCode());
        assertEquals(address, shared(receive));
    }

    @Test
    public void receiveEtherShowsTheAccountAddressAsQrAndShares() {
        Activity receive = open(unlockToMain(), "ETH", R.id.btn_receive);

        assertEquals(ETH, text(receive, R.id.tv_address));
        assertEquals(ETH, ((QrImageView) receive.findViewById(R.id.iv_qr)).getQrCode());
        assertEquals(ETH, shared(receive));
    }

    @Test
    public void receiveRippleShowsTheAccountAddressAsQrAndShares() {
        Activity receive = open(unlockToMain(), "XRP", R.id.btn_receive);

        assertEquals(XRP, text(receive, R.id.tv_address));
        assertEquals(XRP, ((QrImageView) receive.findViewById(R.id.iv_qr)).getQrCode());
        assertEquals(XRP, shared(receive));
    }

    /** Bitcoin: a bad address and too much money show red, a recent recipient is picked, the dongle signs. */
    @Test
    public void sendBitcoinToARecentRecipientReachesTheServer() throws Exception {
        ActivityController<DcentMain> main = unlockToMain();
        ActivityController<Activity> send = startNext(click(main.get(), "BTC", R.id.btn_send));
        EditText to = send.get().findViewById(R.id.et_dest_address);
        View confirm = send.get().findViewById(R.id.btn_send_confirm);
        to.setText("1BoatSLRHtKNngkdXEeobR76b53LETtpyX");
        // The address differs from a valid one in its last character, so its checksum fails and
        // the field turns red.
        assertEquals(Color.RED, to.getCurrentTextColor());

        tap(send.get().findViewById(R.id.btn_favorite));
        ActivityController<Activity> book = startNext(send.get());
        // Picking a row in the address book returns its address to the send form.
        tap(row(book.get(), OTHER_BTC));
        back(book, send);
        assertEquals(OTHER_BTC, to.getText().toString());

        EditText amount = send.get().findViewById(R.id.et_amount);
        amount.setText("1");
        // One bitcoin is more than the account holds, so the amount turns red and confirm stays
        // off.
        assertEquals(Color.RED, amount.getCurrentTextColor());
        assertFalse(confirm.isEnabled());
        amount.setText("0.01");
        assertTrue(confirm.isEnabled());

        String hash = signBitcoin(send);
        // The server takes it only with each input's signature from the dongle intact.
        assertTrue(wapi("checkTransactions", "{\"txIds\":[\"" + hash + "\"]}").contains("\"found\":true"));

        // Back on the main screen, the BTC card shows the balance after the send: 0.0599 less 0.01 and the fee.
        back(send, main);
        waitUntil("the new balance on the BTC card", 10_000,
                () -> texts(main.get().findViewById(R.id.rv_accounts)).contains("\n0.04985762 BTC\n"));
    }

    /** Bitcoin with a payment request: the scanned URI's request is shown and accepted, fills the form; the dongle pays it. */
    @Test
    public void payAScannedPaymentRequest() throws Exception {
        byte[] request = paymentRequest(FRESH_BTC, 250_000, "Order 42");
        // Port 0 lets the system pick a free port; the scanned URI below takes the chosen port
        // from getAddress().
        HttpServer merchant = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        merchant.createContext("/request", exchange -> {
            // The request's length is sent as the content length, then the bytes are written and
            // the exchange is closed.
            exchange.sendResponseHeaders(200, request.length);
            exchange.getResponseBody().write(request);
            exchange.close();
        });
        merchant.start();
        try {
            ActivityController<DcentMain> main = unlockToMain();
            ActivityController<Activity> send = startNext(click(main.get(), "BTC", R.id.btn_send));
            // The camera permission is granted first, so the camera button goes straight to the
            // scan screen.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            tap(send.get().findViewById(R.id.btn_camera));
            ActivityController<Activity> scan = startNext(send.get());
            // show returns true once the scanner has taken the text; its "r" parameter points to
            // the merchant's /request.
            assertTrue(QrCameraShadow.show("bitcoin:" + OTHER_BTC + "?r=http://127.0.0.1:" + merchant.getAddress().getPort() + "/request"));
            ActivityController<Activity> handler = startNext(scan.get());
            back(handler, scan);
            back(scan, send);
            ActivityController<Activity> verify = startNext(send.get());
            View accept = verify.get().findViewById(R.id.btAccept);
            // The accept button is enabled only after the request is fetched and parsed.
            waitUntil("the merchant's request", accept::isEnabled);
            assertEquals("Order 42", text(verify.get(), R.id.tvMessage));
            tap(accept);
            back(verify, send);

            // The payee of an unsigned request and its amount; the request's output, not the URI's address, is paid.
            assertEquals(app.getString(R.string.label_unverified_recipient), text(send.get(), R.id.et_dest_address));
            // 250,000 satoshis is 0.0025 BTC.
            assertEquals("0.0025", text(send.get(), R.id.et_amount));
            String hash = signBitcoin(send);
            String paid = wapi("queryUnspentOutputs", "{\"addresses\":[\"" + FRESH_BTC + "\"]}");
            // The request's output address FRESH_BTC, not OTHER_BTC from the URI, holds an unspent
            // output of 250,000 from this transaction.
            assertTrue(paid, paid.contains(hash) && paid.contains("\"value\":250000"));
        } finally {
            merchant.stop(0);
        }
    }

    /** The unconfirmed outgoing row of the Bitcoin history opens the rebroadcast screen; the server takes it again. */
    @Test
    public void rebroadcastAnUnconfirmedBitcoinSendFromTheHistory() throws Exception {
        ActivityController<DcentMain> main = unlockToMain();
        ActivityController<Activity> send = startNext(click(main.get(), "BTC", R.id.btn_send));
        ((EditText) send.get().findViewById(R.id.et_dest_address)).setText(FRESH_BTC);
        ((EditText) send.get().findViewById(R.id.et_amount)).setText("0.002");
        String hash = signBitcoin(send);
        back(send, main);

        ActivityController<Activity> detail = startNext(click(main.get(), "BTC", R.id.llAccount));
        // Gives the history screen time to load its transactions before a row is looked for.
        idle(1000);
        tap(row(detail.get(), FRESH_BTC));
        ActivityController<Activity> resign = startNext(detail.get());
        assertTrue(texts(resign.get().findViewById(R.id.tv_transaction_detail)).contains(FRESH_BTC));
        tap(resign.get().findViewById(R.id.btn_rebroadcast));
        tap(resign.get().findViewById(R.id.btn_ok));
        // The OK button is shown again once the rebroadcast finishes.
        waitUntil("the rebroadcast", () -> resign.get().findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.transaction_title_completed), text(resign.get(), R.id.tv_dialog_title));
        // The same hash is still found on the server after the rebroadcast.
        assertTrue(wapi("checkTransactions", "{\"txIds\":[\"" + hash + "\"]}").contains("\"found\":true"));
    }

    /** Ether with the scan: the camera reads the recipient, two steps, the dongle signs, the ledger moves. */
    @Test
    public void sendEtherToAScannedAddressReachesTheLedger() throws Exception {
        String before = ether("balance", ETH);
        // Long.decode reads the proxy's "0x"-prefixed hex count.
        long nonce = Long.decode(ether("eth_getTransactionCount", ETH));
        ActivityController<DcentMain> main = unlockToMain();
        ActivityController<Activity> send = startNext(click(main.get(), "ETH", R.id.btn_send));
        View next = send.get().findViewById(R.id.btn_send_confirm);
        View sendEth = send.get().findViewById(R.id.btn_send_eth);
        assertFalse("the empty form can't be sent", next.isEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tap(send.get().findViewById(R.id.btn_camera));
        ActivityController<Activity> scan = startNext(send.get());
        assertTrue(QrCameraShadow.show("ethereum:" + OTHER_ETH));
        ActivityController<Activity> handler = startNext(scan.get());
        back(handler, scan);
        back(scan, send);
        EditText to = send.get().findViewById(R.id.et_dest_address);
        assertEquals(OTHER_ETH, to.getText().toString());

        EditText amount = send.get().findViewById(R.id.et_amount);
        amount.setText("2");
        assertEquals(Color.RED, amount.getCurrentTextColor());
        assertFalse(next.isEnabled());
        amount.setText("0.1");
        assertTrue(next.isEnabled());
        tap(next);
        // The gas price field fills in only after the app has fetched a price, so the second step
        // is checked after that.
        waitUntil("the gas price", () -> text(send.get(), R.id.et_GasPrice).length() > 0);
        assertEquals("0.1 ETH", text(send.get(), R.id.tv_etherSendAmount));
        assertTrue(sendEth.isEnabled());
        tap(sendEth);
        ActivityController<Activity> sign = startNext(send.get());
        tap(sign.get().findViewById(R.id.btn_ok));
        // The signing screen keeps the signing going through the rotation and still reaches the
        // broadcast.
        turn(sign);
        waitUntil("the broadcast", () -> sign.get().findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.transaction_title_completed), text(sign.get(), R.id.tv_dialog_title));

        // One transaction sent raises the account's nonce by exactly one.
        assertEquals(nonce + 1, (long) Long.decode(ether("eth_getTransactionCount", ETH)));
        // 0.1 ether and 21000 gas at the 20 gwei the app took from the gas station.
        assertEquals(new BigInteger(before).subtract(new BigInteger("100420000000000000")).toString(), ether("balance", ETH));
    }

    /** A token: the token's decimals and balance bound the amount; the dongle signs the transfer. */
    @Test
    public void sendTokenMovesTheTokenBalanceOnTheLedger() throws Exception {
        String before = token(ETH);
        String theirs = token(OTHER_ETH);
        ActivityController<DcentMain> main = unlockToMain();
        // The token account does not exist until this call, so the card with "TST" is present only
        // after it.
        addToken(main.get());
        ActivityController<Activity> send = startNext(click(main.get(), "TST", R.id.btn_send));
        EditText amount = send.get().findViewById(R.id.et_amount);
        View next = send.get().findViewById(R.id.btn_send_confirm);
        ((EditText) send.get().findViewById(R.id.et_dest_address)).setText(OTHER_ETH);
        // 151 tokens is more than the token balance, so the amount turns red and next stays off.
        amount.setText("151");
        assertEquals(Color.RED, amount.getCurrentTextColor());
        assertFalse(next.isEnabled());
        amount.setText("12.5");
        tap(next);
        waitUntil("the gas price", () -> text(send.get(), R.id.et_GasPrice).length() > 0);
        assertEquals("12.5 TST", text(send.get(), R.id.tv_etherSendAmount));
        // A token transfer carries call data: 21000 gas does not cover it, so the user raises the limit.
        ((EditText) send.get().findViewById(R.id.et_GasLimit)).setText("60000");
        tap(send.get().findViewById(R.id.btn_send_eth));
        ActivityController<Activity> sign = startNext(send.get());
        // The signing screen shows the amount in token units under the token's symbol.
        assertTrue(text(sign.get(), R.id.tv_transaction_detail).contains("Amount (TST):\n12.5"));
        tap(sign.get().findViewById(R.id.btn_ok));
        waitUntil("the broadcast", () -> sign.get().findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.transaction_title_completed), text(sign.get(), R.id.tv_dialog_title));

        // 12.5 tokens at 18 decimals is 12.5 × 10^18 base units.
        BigInteger moved = new BigInteger("12500000000000000000");
        assertEquals(new BigInteger(before).subtract(moved).toString(), token(ETH));
        assertEquals(new BigInteger(theirs).add(moved).toString(), token(OTHER_ETH));
    }

    /** RSK: the dongle signs, the RSK node takes it, the account's history lists the send. */
    @Test
    public void sendRbtcReachesTheNodeAndTheAccountHistory() throws Exception {
        // The class's dongle holds an RSK account only in this test, and only from this call on.
        dongle.hold("rsk", "rsk", "RSK 1", RSK_PATH);
        String mine = TestSeed.address(RSK_PATH);
        long nonce = Long.decode(rsk("eth_getTransactionCount", mine));
        ActivityController<DcentMain> main = unlockToMain();
        ActivityController<Activity> send = startNext(click(main.get(), "RBTC", R.id.btn_send));
        ((EditText) send.get().findViewById(R.id.et_dest_address)).setText(OTHER_ETH);
        ((EditText) send.get().findViewById(R.id.et_amount)).setText("0.01");
        tap(send.get().findViewById(R.id.btn_send_confirm));
        waitUntil("the gas price", () -> text(send.get(), R.id.et_GasPrice).length() > 0);
        // The node's eth_gasPrice, 0x3938700 wei, in gwei.
        assertEquals("0.06", text(send.get(), R.id.et_GasPrice));
        assertEquals("0.01 RBTC", text(send.get(), R.id.tv_etherSendAmount));
        tap(send.get().findViewById(R.id.btn_send_eth));
        ActivityController<Activity> sign = startNext(send.get());
        tap(sign.get().findViewById(R.id.btn_ok));
        waitUntil("the broadcast", () -> sign.get().findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.transaction_title_completed), text(sign.get(), R.id.tv_dialog_title));
        assertEquals(nonce + 1, (long) Long.decode(rsk("eth_getTransactionCount", mine)));
        // Second OK after the completion, then cancel, leaves the signing screen the same way
        // signBitcoin does.
        tap(sign.get().findViewById(R.id.btn_ok));
        tap(sign.get().findViewById(R.id.btn_cancel));
        back(sign, send);
        back(send, main);

        ActivityController<Activity> detail = startNext(click(main.get(), "RBTC", R.id.llAccount));
        ListView list = detail.get().findViewById(R.id.lv_transaction);
        // The history loads in the background, so rows are polled for.
        waitUntil("the history", () -> list.getChildCount() > 0);
        // Only what this app sent is listed: the ledger's incoming 0.05 RBTC is not.
        String history = texts(list);
        assertTrue(history, history.contains(app.getString(R.string.transaction_status_send) + "\n"));
        assertTrue(history, history.contains("\n0.01 RBTC\n"));
        assertFalse(history, history.contains("0.05 RBTC"));
    }

    /** Ripple: destination tag, fee from rippled, the dongle signs, rippled takes the payment. */
    @Test
    public void sendRippleWithADestinationTagReachesTheLedger() throws Exception {
        String info = ripple("account_info", XRP);
        ActivityController<DcentMain> main = unlockToMain();
        ActivityController<Activity> send = startNext(click(main.get(), "XRP", R.id.btn_send));
        EditText to = send.get().findViewById(R.id.et_dest_address);
        EditText amount = send.get().findViewById(R.id.et_amount);
        EditText tag = send.get().findViewById(R.id.et_tag);
        View confirm = send.get().findViewById(R.id.btn_send_confirm);
        // The form waits for the fee from rippled; until then nothing is checked.
        waitUntil("the fee", () -> text(send.get(), R.id.et_fee).contains("10 drops"));
        assertFalse("the empty form can't be sent", confirm.isEnabled());

        // One character off OTHER_XRP, so the address check fails.
        to.setText("rJ7fQq8qt8S1e7ZsWatj29iZjg8U7Bsf3X");
        assertEquals(Color.RED, to.getCurrentTextColor());
        to.setText(OTHER_XRP);
        // 90 XRP is more than the account holds.
        amount.setText("90");
        assertEquals(Color.RED, amount.getCurrentTextColor());
        assertFalse(confirm.isEnabled());
        amount.setText("0");
        assertFalse("nothing to send", confirm.isEnabled());
        amount.setText("5");
        // The tag field stays disabled until the tag button is tapped.
        assertFalse(tag.isEnabled());
        tap(send.get().findViewById(R.id.btn_tag));
        assertTrue(tag.isEnabled());
        tap(confirm);
        // getNextStartedActivity removes the intent it returns, so it is no longer among the
        // started activities when startNext runs below.
        RippleTransactionVO untagged = shadowOf(send.get()).getNextStartedActivity().getParcelableExtra("args_transaction_vo");
        // -1 stands for no tag in the transaction object.
        assertEquals("an empty tag field sends no tag", -1, untagged.getDestinationTag());
        tag.setText("77");
        assertTrue(confirm.isEnabled());
        tap(confirm);

        ActivityController<Activity> sign = startNext(send.get());
        tap(sign.get().findViewById(R.id.btn_ok));
        turn(sign);
        waitUntil("the submit", () -> sign.get().findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.transaction_title_completed), text(sign.get(), R.id.tv_dialog_title));
        JSONObject before = new JSONObject(info).getJSONObject("result").getJSONObject("account_data");
        JSONObject after = new JSONObject(ripple("account_info", XRP)).getJSONObject("result").getJSONObject("account_data");
        // A sent payment raises the account's Sequence by one.
        assertEquals(before.getInt("Sequence") + 1, after.getInt("Sequence"));
        // 5 XRP is 5,000,000 drops, plus the 10-drop fee shown earlier.
        assertEquals(before.getLong("Balance") - 5_000_010, after.getLong("Balance"));
        JSONObject sent = new JSONObject(ripple("account_tx", XRP)).getJSONObject("result")
                .getJSONArray("transactions").getJSONObject(0).getJSONObject("tx");
        assertEquals(OTHER_XRP, sent.getString("Destination"));
        assertEquals(77, sent.getInt("DestinationTag"));
    }

    /** Settings, address book: the camera permission asked again, add by paste, list, the code's refusal of a Ripple address, delete. */
    @Test
    public void addressBookAddsListsRefusesRippleAndDeletes() {
        ActivityController<DcentMain> main = unlockToMain();
        shadowOf(main.get()).clickMenuItem(R.id.miSettings);
        idle(500);
        // The settings entry is found by its text, and its ListView parent is used to click it by
        // position and id as a real tap would.
        View setting = row(main.get(), app.getString(R.string.dcent_setting_addressbook));
        ListView settings = (ListView) setting.getParent();
        int position = settings.getPositionForView(setting);
        settings.performItemClick(setting, position, settings.getItemIdAtPosition(position));
        ActivityController<Activity> book = startNext(main.get());
        Activity a = book.get();
        View add = a.findViewById(R.id.btn_confirm_or_add_new);
        EditText address = a.findViewById(R.id.et_dest_address);

        // The first tap opens the empty entry form; a second tap with the form filled saves it.
        tap(add);
        // Refused once before, the camera button asks for the permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        tap(a.findViewById(R.id.btn_camera));
        // With the rationale flag set, the tap asks for the camera permission again rather than
        // opening the scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", OTHER_BTC));
        // Paste copies the clipboard's text, put there just above, into the address field.
        tap(a.findViewById(R.id.btn_paste));
        assertEquals(OTHER_BTC, address.getText().toString());
        ((EditText) a.findViewById(R.id.et_desc)).setText("Shop");
        tap(add);
        // The save and the list refresh get time to finish before the list is read.
        idle(500);
        assertTrue(texts(a.findViewById(R.id.lv_transaciton_history)).contains("Shop\n" + OTHER_BTC));

        tap(add);
        Spinner coins = a.findViewById(R.id.sp_cointype);
        for (int i = 0; i < coins.getCount(); i++) {
            // Compared by identity, as CoinType values are enum-like constants; the last matching
            // index is selected.
            if (coins.getItemAtPosition(i) == CoinType.RIPPLE) {
                coins.setSelection(i);
            }
        }
        idle(500);
        address.setText(OTHER_XRP);
        ((EditText) a.findViewById(R.id.et_desc)).setText("Friend");
        // The address book does not accept a Ripple address, so the field goes red and add stays
        // disabled.
        assertEquals(Color.RED, address.getCurrentTextColor());
        assertFalse(add.isEnabled());

        tap(a.findViewById(R.id.btn_cancel));
        // Choosing the first coin type again reloads the list with the saved Bitcoin entry.
        coins.setSelection(0);
        idle(500);
        View shop = row(a, "Shop");
        tap(shop.findViewById(R.id.btn_remove));
        idle(500);
        assertFalse(texts(a.findViewById(R.id.lv_transaciton_history)).contains("Shop"));
        assertTrue(mbw().getDcentManager().getStorage().getAllAddressLabel(0, false).isEmpty());
    }

    // --- the user's steps ---

    /** Signs the form's Bitcoin transaction on the dongle, declines saving the recipient; the transaction's hash. */
    private String signBitcoin(ActivityController<Activity> send) {
        // Needs a form already filled and valid; confirm starts the signing screen.
        tap(send.get().findViewById(R.id.btn_send_confirm));
        ActivityController<Activity> sign = startNext(send.get());
        // The first OK starts the dongle signing.
        tap(sign.get().findViewById(R.id.btn_ok));
        turn(sign);
        waitUntil("the broadcast", () -> sign.get().findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.transaction_title_completed), text(sign.get(), R.id.tv_dialog_title));
        // This OK is tapped after completion; the cancel after it declines saving the recipient,
        // which lets the screen finish with its result.
        tap(sign.get().findViewById(R.id.btn_ok));
        tap(sign.get().findViewById(R.id.btn_cancel));
        // The hash is read from the signing screen's result intent, and stays readable after
        // back() returns to the form.
        String hash = shadowOf(sign.get()).getResultIntent().getStringExtra("transaction_hash");
        back(sign, send);
        return hash;
    }

    /** Turns the phone to landscape while the dongle signs: the signing screen carries on with the signing under way. */
    private void turn(ActivityController<Activity> sign) {
        // A copy of the current configuration with only the orientation and the screen size in dp
        // changed.
        Configuration landscape = new Configuration(sign.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped: for example, 360 × 640 dp becomes 640 × 360.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = sign.get().getResources().getConfiguration().screenWidthDp;
        sign.configurationChange(landscape);
    }

    /** The Ether account's "Test Token" account, added through the app's dongle manager as the add-account form does. */
    private void addToken(Activity main) {
        // The token account takes its dongle, path, address and balance from the first Ether
        // account.
        EthereumAccountVO ether = EthereumAccountManager.getInstance(CoinType.ETHEREUM).getAccountList().get(0);
        Erc20AccountVO vo = new Erc20AccountVO();
        vo.setDongleId(ether.getDongleId());
        vo.setCoinGroup(CoinType.ERC20.getCoinGroup());
        // The coin name holds the first 15 characters of the contract address.
        vo.setCoinName(TOKEN.substring(0, 15));
        vo.setLabel("Token 1");
        vo.setBalance(ether.getBalance());
        vo.setReceivingAddressPath(ether.getReceivingAddressPath());
        vo.setAddress(ether.getAddress());
        vo.setContractAddress(TOKEN);
        vo.setTokenName("Test Token");
        vo.setTokenSymbol("TST");
        vo.setTokenBalance("0 TST");
        vo.setDecimals(18);
        // Slot 0 is the done flag and slot 1 the call's result; an array lets the lambda write
        // both.
        boolean[] added = new boolean[2];
        new Thread(() -> {
            // The result is written before the flag, so once waitUntil sees slot 0 true the result
            // has been stored.
            added[1] = mbw().getDcentManager().addErc20Account(vo);
            added[0] = true;
        }).start();
        // The call runs on its own thread while waitUntil polls here.
        waitUntil("the token account", () -> added[0]);
        assertTrue(added[1]);
    }

    private Activity open(ActivityController<DcentMain> main, String coin, int id) {
        // Clicks the named button on the coin's card and returns the activity it started.
        return startNext(click(main.get(), coin, id)).get();
    }

    /** The text shared from the screen's share button. */
    private String shared(Activity activity) {
        tap(activity.findViewById(R.id.btn_share));
        // The share button starts a chooser; the actual ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** An unsigned BIP70 PaymentRequest for the main network with one output paying the satoshis to the address. */
    private static byte[] paymentRequest(String address, long satoshis, String memo) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(output);
        // BIP70 Output: field 1 is the amount in satoshis, field 2 the script that pays the
        // address.
        out.writeUInt64(1, satoshis);
        out.writeByteArray(2, ScriptOutput.fromAddress(Address.fromString(address)).getScriptBytes());
        out.flush();
        ByteArrayOutputStream details = new ByteArrayOutputStream();
        out = CodedOutputStream.newInstance(details);
        // PaymentDetails: network "main", the one encoded output, time in seconds now, and the
        // memo in field 5.
        out.writeString(1, "main");
        out.writeByteArray(2, output.toByteArray());
        out.writeUInt64(3, System.currentTimeMillis() / 1000);
        out.writeString(5, memo);
        out.flush();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        out = CodedOutputStream.newInstance(request);
        // PaymentRequest: version 1, pki_type "none", so the request is unsigned, and the encoded
        // details in field 4.
        out.writeUInt32(1, 1);
        out.writeString(2, "none");
        out.writeByteArray(4, details.toByteArray());
        out.flush();
        return request.toByteArray();
    }

    // --- the server stand-in's ledger ---

    private static String wapi(String call, String body) throws Exception {
        return http("/btc/wapi/" + call, body);
    }

    /** An Etherscan answer's "result" for the address: "balance" (wei) or "eth_getTransactionCount" (hex). */
    private static String ether(String action, String address) throws Exception {
        // Etherscan-style calls take eth_ actions from the "proxy" module and others, such as
        // balance, from "account".
        String module = action.startsWith("eth_") ? "proxy" : "account";
        String answer = http("/eth/api?module=" + module + "&action=" + action + "&address=" + address + "&tag=latest", null);
        // optString gives an empty string when the answer has no "result".
        return new JSONObject(answer).optString("result");
    }

    private static String token(String address) throws Exception {
        // The token balance of the address under TOKEN's contract, in base units as a decimal
        // string.
        String answer = http("/eth/api?module=account&action=tokenbalance&contractaddress=" + TOKEN + "&address=" + address + "&tag=latest", null);
        return new JSONObject(answer).optString("result");
    }

    private static String ripple(String method, String account) throws Exception {
        // A rippled-style JSON call with one parameter object naming the account; the raw answer
        // is returned.
        return http("/xrp", "{\"method\":\"" + method + "\",\"params\":[{\"account\":\"" + account + "\"}]}");
    }

    /** An RSK node's JSON-RPC result for the address. */
    private static String rsk(String method, String address) throws Exception {
        // Always queries the "latest" block; the hex result is left for the caller to decode.
        String answer = http("/rsk", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":[\"" + address + "\",\"latest\"]}");
        return new JSONObject(answer).optString("result");
    }

    private static String http(String path, String post) throws Exception {
        // Servers.start() gives the base URL every path here is added to.
        HttpURLConnection c = (HttpURLConnection) new URL(Servers.start() + path).openConnection();
        // A body turns the call into a JSON POST; with null the request is a plain GET.
        if (post != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            // The whole answer is read as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
