/*
 * Drives the main screen after unlocking and checks the jobs it runs: bottom-tab fragments and
 * action-bar titles, balance refreshes on resume and from the menu, the settings screen pushed on
 * the back stack, toasts for events posted on the app's event bus, the change log, the account-gap
 * dialog, the notice for token accounts, and fiat values. The RSK tests move real value on the RSK
 * node that the "dcent.url.rsk" property names, using keys from TestSeed, and pay it back in a
 * finally block so the node's balances match the start again. Accounts are placed on the dongle
 * with hold before unlockToMain.
 */
package com.zenmebex.dcent.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmebex.dcent.host.Dongle;
import com.gallelin.wapi.wallet.bip44.Bip44DcentAccountManager;
import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.wallet.AppTest;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.event.ShowToast;
import com.zenmebex.dcent.wallet.event.SyncFailed;
import com.zenmebex.dcent.wallet.event.TransactionBroadcasted;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Numeric;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The main screen's jobs: its tabs, refreshes, settings, toasts and notices. */
public class DcentMainTest extends AppTest {
    /**
     * The dongle's RSK account; rskBalanceOnServer and the payments use the address TestSeed
     * derives from this path.
     */
    private static final String RSK_PATH = "m/44'/137'/0'/0/0";
    /** The seed's second RSK account, not on the dongle; it gives the test's payment back at the end (no fee). */
    private static final String OTHER_RSK_PATH = "m/44'/137'/1'/0/0";
    /**
     * 10^16 wei, which after the 18-place shift in rskBalanceOnServer is 0.01 on the card.
     */
    private static final BigInteger PAYMENT = new BigInteger("10000000000000000");

    /**
     * One dongle per test instance: tests call hold on it to add accounts before the main screen
     * is opened.
     */
    private Dongle held = super.newDongle();

    /**
     * Any call of newDongle returns the field's instance, so the dongle the app talks to is the
     * one the tests filled.
     */
    @Override
    protected Dongle newDongle() {
        return held;
    }

    @Test
    public void tabsShowTheirFragments() {
        DcentMain main = unlockToMain().get();
        assertTrue(shown(main) instanceof BalanceFragment);
        main.findViewById(R.id.navi_dcent_manager).performClick();
        idle(500);
        assertTrue(shown(main) instanceof DcentManagerFragment);
        assertEquals("Dongle", main.getSupportActionBar().getTitle());
        main.findViewById(R.id.navi_market_price).performClick();
        idle(500);
        assertTrue(shown(main) instanceof MarketPriceFragment);
        assertEquals("Market", main.getSupportActionBar().getTitle());
        main.findViewById(R.id.navi_my).performClick();
        idle(500);
        assertTrue(shown(main) instanceof BalanceFragment);
        assertEquals("My wallet", main.getSupportActionBar().getTitle());
    }

    @Test
    public void comingBackRefreshesBalances() throws Exception {
        held.hold("rsk", "rsk", "RSK 1", RSK_PATH);
        ActivityController<DcentMain> controller = unlockToMain();
        // the refresh timer's first run found no full sync on record: it ran one and recorded it
        assertTrue(mbw().getMetadataStorage().getLastFullSync().isPresent());
        String balance = rskBalanceText();
        controller.pause().stop();
        // Paid while the activity is stopped, so only the restart's refresh can show the new
        // balance.
        rskPayment(RSK_PATH, OTHER_RSK_PATH);
        try {
            controller.restart().start().resume();
            // The expected value is read from the node on each poll, so the wait ends once the
            // card matches whatever the node reports, up to 5 s.
            waitUntil("the new RSK balance", 5000, () -> rskBalanceText().equals(rskBalanceOnServer()));
            assertFalse(balance.equals(rskBalanceText()));
        } finally {
            // Runs even when an assertion fails, so the next test finds the RSK account's balance
            // as before.
            rskPayment(OTHER_RSK_PATH, RSK_PATH);
        }
    }

    @Test
    public void refreshMenuFetchesNewBalances() throws Exception {
        held.hold("rsk", "rsk", "RSK 1", RSK_PATH);
        DcentMain main = unlockToMain().get();
        String balance = rskBalanceText();
        rskPayment(RSK_PATH, OTHER_RSK_PATH);
        try {
            // No lifecycle change happens here: only the menu's refresh can bring the card up to
            // date.
            main.findViewById(R.id.miRefresh).performClick();
            waitUntil("the new RSK balance", 5000, () -> rskBalanceText().equals(rskBalanceOnServer()));
            assertFalse(balance.equals(rskBalanceText()));
        } finally {
            rskPayment(OTHER_RSK_PATH, RSK_PATH);
        }
    }

    @Test
    public void settingsMenuOpensSettingsOverTheTab() {
        DcentMain main = unlockToMain().get();
        shadowOf(main).clickMenuItem(R.id.miSettings);
        idle(500);
        assertTrue(shown(main) instanceof SettingFragment);
        // Settings is added over the tab with one back-stack entry, which is why Back below
        // returns to the balance tab.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Settings", main.getSupportActionBar().getTitle());
        main.onBackPressed();
        idle(500);
        assertTrue(shown(main) instanceof BalanceFragment);
        assertEquals("My wallet", main.getSupportActionBar().getTitle());
    }

    @Test
    public void statusEventsShowToasts() {
        DcentMain main = unlockToMain().get();
        // the events the wallet manager and the scan manager post on the app's bus
        mbw().getEventBus().post(new SyncFailed());
        idle(200);
        assertEquals("No server connection", ShadowToast.getTextOfLatestToast());
        mbw().getEventBus().post(new TransactionBroadcasted());
        idle(200);
        assertEquals("Transaction sent", ShadowToast.getTextOfLatestToast());
        mbw().getEventBus().post(new ShowToast(main.getString(R.string.dcent_dongle_changed), true));
        idle(200);
        assertEquals(main.getString(R.string.dcent_dongle_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateShowsWhatsNew() {
        // the previous install was version 1.0.0 (version code 100)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ckChangeLog_last_version_code", 100).commit();
        unlockToMain();
        WebView log = null;
        // All dialogs ever shown are scanned; the first WebView found in a still-showing one is
        // taken as the change log.
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                log = log != null ? log : find(dialog.getWindow().getDecorView(), WebView.class);
            }
        }
        // The log's HTML is taken from the last loadDataWithBaseURL call; the test expects the
        // newer entry and not the "First release" one.
        String html = shadowOf(log).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Ripple and RSK accounts"));
        assertFalse(html, html.contains("First release"));
    }

    @Test
    public void refreshSpinnerShowsNoTorIcon() {
        DcentMain main = unlockToMain().get();
        // Tor is never the mode here (HTTPS only): no Orbot request, and the sync spinner has no Tor icon
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.miRefresh).performClick();
        // The spinner is polled for because the refresh adds it to the view tree some time after
        // the click.
        waitUntil("the sync spinner", () -> main.findViewById(R.id.pb_progress) != null);
        assertEquals(View.GONE, main.findViewById(R.id.ivTorIcon).getVisibility());
    }

    @Test
    public void gapDialogCreatesTheMissingAccount() {
        // Bitcoin accounts 1 and 3 on the dongle, none at index 1 in between
        held.hold("bitcoin", "bitcoin", "Bitcoin 3", "m/44'/0'/2'/0/0");
        DcentMain main = unlockToMain().get();
        // leaves the app (Back twice) and opens it again
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        current.pause().stop().destroy();
        // The gap dialog is searched for only after this second unlock.
        unlockToMain();
        AlertDialog gap = null;
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // The dialog is found by its "Account Gap" text; if several match, the last one shown
            // wins.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("Account Gap")) {
                gap = (AlertDialog) dialog;
            }
        }
        // The positive button creates the missing account; idling lets that work finish before the
        // gap list is read.
        gap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(mbw().getWalletManager().getGapsBug().isEmpty());
        // the filler: Bitcoin account index 1 of this dongle, archived, with its label
        UUID filler = Bip44DcentAccountManager.getAccountId(mbw().getDcentManager().getLastSyncedDongleId(), 0, 1);
        assertTrue(mbw().getWalletManager().getAccount(filler).isArchived());
        // Labels count from one, so the account at index 1 is named "Gap Account 2".
        assertEquals("Gap Account 2", mbw().getMetadataStorage().getLabelByAccount(filler).get());
    }

    @Test
    public void tokenAccountsOnTheDongleAreListed() {
        held.hold("erc20", "TST", "Test Token", "m/44'/60'/0'/0/0");
        unlockToMain();
        // The notice is the dialog shown last after unlocking; its text lists the token account
        // the app has not synced.
        String notice = texts(latestDialog().getWindow().getDecorView());
        assertTrue(notice, notice.contains("These accounts are not synchronized with the dongle yet:"));
        assertTrue(notice, notice.contains("ERC20\nTest Token (TST...)"));
    }

    @Test
    public void fiatValuesFollowTheServersRates() throws Exception {
        DcentMain main = unlockToMain().get();
        JsonNode ticker;
        // The expected rate comes from the same ticker endpoint, under the
        // "dcent.url.coinmarketcap" property, that the app reads.
        try (InputStream in = new URL(System.getProperty("dcent.url.coinmarketcap") + "/v2/ticker/?convert=USD").openStream()) {
            ticker = new ObjectMapper().readTree(in);
        }
        BigDecimal btcUsd = null;
        for (JsonNode coin : ticker.path("data")) {
            // Walks every coin in "data" and keeps the USD price of the one whose symbol is "BTC".
            btcUsd = coin.path("symbol").asText().equals("BTC") ? coin.path("quotes").path("USD").path("price").decimalValue() : btcUsd;
        }
        String screen = texts(main.getWindow().getDecorView());
        // The label "BTC : Bitcoin 1\n" is 16 characters long, so btc starts at the card's balance
        // line.
        String btc = screen.substring(screen.indexOf("BTC : Bitcoin 1\n") + 16);
        BigDecimal coins = new BigDecimal(btc.substring(0, btc.indexOf(" BTC")));
        // The card's value is the coin amount times the rate, rounded half up to cents: for
        // example, 0.0599 BTC at 6500.10 USD is 389.35599, shown as "389.36 USD".
        String usd = coins.multiply(btcUsd).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " USD";
        assertTrue(screen, btc.startsWith(coins.toPlainString() + " BTC\n" + usd + "\n"));
        assertTrue(screen, screen.contains("By CoinMarketCap"));
    }

    private static Object shown(DcentMain main) {
        // The fragment that fills the main content frame, whichever tab or settings screen is
        // showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Casts the view that findView matches by class, so a caller gets the type it asked for.
        return cls.cast(findView(view, cls::isInstance));
    }

    /** The RSK card's balance line, e.g. "0.05 RBTC". */
    private String rskBalanceText() {
        // Reads the screen's text line by line and returns the first line with an RSK unit.
        for (String line : texts(current.get().getWindow().getDecorView()).split("\n")) {
            // Both unit spellings are accepted.
            if (line.endsWith(" RBTC") || line.endsWith(" R-BTC")) {
                return line;
            }
        }
        throw new AssertionError("no RSK card:\n" + texts(current.get().getWindow().getDecorView()));
    }

    /** The RSK account's balance the server holds, written like the card. */
    private String rskBalanceOnServer() {
        try {
            // eth_getBalance answers in hex wei; Numeric.toBigInt turns it into a number.
            BigInteger wei = Numeric.toBigInt(rsk("eth_getBalance", TestSeed.address(RSK_PATH)).path("result").asText());
            // The unit with its leading space, such as " RBTC", is copied from the card so both
            // strings use the same spelling.
            String unit = rskBalanceText().substring(rskBalanceText().indexOf(' '));
            // Example: 50000000000000000 wei moved 18 places left is 0.05, trailing zeros dropped,
            // giving "0.05 RBTC".
            return new BigDecimal(wei).movePointLeft(18).stripTrailingZeros().toPlainString() + unit;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another wallet of the seed pays PAYMENT between two RSK accounts (signed here, sent to the RSK node, no fee). */
    private static void rskPayment(String fromPath, String toPath) throws Exception {
        // The sender's transaction count on the latest block is the nonce of its next transaction.
        BigInteger nonce = Numeric.toBigInt(rsk("eth_getTransactionCount", TestSeed.address(fromPath)).path("result").asText());
        // A zero gas price makes the 21000-gas plain transfer cost nothing, so the sender loses
        // exactly PAYMENT.
        RawTransaction tx = RawTransaction.createEtherTransaction(nonce, BigInteger.ZERO, BigInteger.valueOf(21000),
                TestSeed.address(toPath), PAYMENT);
        // Signed locally with the path's private key from TestSeed, passing 30 as the chain id,
        // then sent as raw hex.
        byte[] signed = org.web3j.crypto.TransactionEncoder.signMessage(tx, 30, Credentials.create(TestSeed.key(fromPath)));
        JsonNode answer = rsk("eth_sendRawTransaction", Numeric.toHexString(signed));
        // A JSON-RPC reply without "result" carries an error, and the payment fails the test.
        assertTrue(answer.toString(), answer.has("result"));
    }

    private static JsonNode rsk(String method, String param) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("dcent.url.rsk")).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // eth_sendRawTransaction takes only the signed data; the balance and count calls also take
        // the block tag "latest".
        String params = method.equals("eth_sendRawTransaction") ? "[\"" + param + "\"]" : "[\"" + param + "\",\"latest\"]";
        try (OutputStream out = http.getOutputStream()) {
            // The request is a JSON-RPC 2.0 call with id 1, posted as UTF-8.
            out.write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }
}
