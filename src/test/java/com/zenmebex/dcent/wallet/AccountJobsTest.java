/*
 * Exercises the main wallet tab against the server and the dongle set up by AppTest. Each test
 * unlocks to DcentMain and finds a coin card through card(), which scrolls the card list until the
 * wanted position shows a title with the given prefix. It then reads the card's current account
 * page through pager() and page(). balance, fiatText and fiat read the coin amount and converted
 * value from that page, so after a swipe the next call reads the new account. addToken walks the
 * add-account form, and get() queries the server directly. The server's ledger is reset after each
 * test because one test spends from it.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.host.TestSeed;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.dao.Erc20AccountDAO;
import com.zenmebex.dcent.wallet.network.vo.Erc20AccountVO;

import org.junit.After;
import org.junit.Test;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

/**
 * Jobs of the "My wallet" tab: the portfolio chart, the coin cards and their account pages, the currency toggle,
 * the balance services (Ethereum/Ripple daemons, Bitcoin-family wallet sync) and the token price check.
 */
public class AccountJobsTest extends AppTest {
    /**
     * Derivation path of the first Ethereum account; the balance-change test signs with the key
     * TestSeed gives for it.
     */
    static final String ETH_PATH = "m/44'/60'/0'/0/0";
    /**
     * Contract addresses the token tests enter in the add-account form; the price check tells the
     * two token rows apart by these values.
     */
    static final String TST = "0x7e57000000000000000000000000000000000001";
    static final String SMP = "0x7e57000000000000000000000000000000000002";

    @Override
    protected Dongle newDongle() {
        // Adds a second Ethereum account, which gives the ETH card a second page, and a Monacoin
        // account, which adds the MONA card.
        return super.newDongle().hold("ethereum", "ethereum", "Ether 2", "m/44'/60'/1'/0/0")
                .hold("monacoin", "monacoin", "Mona 1", "m/44'/22'/0'/0/0");
    }

    /** The balance-change test spends on the server: later tests find the ledger as it was. */
    @After
    public void resetLedger() throws Exception {
        Servers.reset();
    }

    @Test
    public void portfolioChartShowsTheTotalAndEachCoinsShare() {
        DcentMain main = unlockToMain().get();

        // The chart's total is the sum of the fiat values on the account pages (each rounded to the cent); each
        // coin with a value gets a legend row "<unit> <share>%", largest first; MONA has no rate, so no slice.
        String[] units = {"BTC", "ETH", "XRP"};
        // values[i] first holds card i's fiat value; once its legend row is found it is set to -1
        // as a marker.
        double[] values = new double[3];
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            // Positions follow the coin order: BTC 0, ETH 1, XRP 2.
            values[i] = fiat(card(main, units[i] + " : ", i)).doubleValue();
            sum += values[i];
        }
        String total = ((TextView) main.findViewById(R.id.cd_fiat_value)).getText().toString();
        assertTrue(total, total.endsWith(" USD"));
        // The 0.02 tolerance allows for the card values each being rounded to the cent while the
        // total is rounded once.
        assertEquals(sum, Double.parseDouble(total.replace(" USD", "")), 0.02);
        List<LegendEntry> legend = ((PieChart) main.findViewById(R.id.coin_chart)).getLegend().getCustom();
        assertEquals(3, legend.size());
        for (int i = 0; i < 3; i++) {
            for (LegendEntry entry : legend) {
                if (entry.label.startsWith(units[i] + " ")) {
                    // substring(4) drops the three-letter unit and its space, so "ETH 40.5%" gives
                    // 40.5.
                    double share = Double.parseDouble(entry.label.substring(4).replace("%", ""));
                    // Worked: card values of 50, 30 and 20 USD make a sum of 100 and expect legend
                    // shares of 50, 30 and 20, each within 0.1 of a point.
                    assertEquals(entry.label, values[i] / sum * 100, share, 0.1);
                    values[i] = -1;
                }
            }
            // A value that is still not -1 means no legend row began with this unit.
            assertEquals("a legend row for " + units[i], -1, values[i], 0);
        }
    }

    @Test
    public void coinCardsPageThroughTheAccountsOfEachCoin() {
        DcentMain main = unlockToMain().get();

        RecyclerView cards = main.findViewById(R.id.rv_accounts);
        // BTC, ETH, XRP, MONA and the add-account card, in the coin order
        assertEquals(5, cards.getAdapter().getItemCount());
        assertEquals("BTC : Bitcoin 1", title(card(main, "BTC", 0)));
        assertEquals("XRP : Ripple 1", title(card(main, "XRP", 2)));
        assertEquals("MONA : Mona 1", title(card(main, "MONA", 3)));
        View eth = card(main, "ETH", 1);
        ViewPager pager = pager(eth);
        // Two pages: Ether 1 from the base dongle and Ether 2 added by newDongle.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("ETH : Ether 1", title(eth));
        assertTrue(balance(eth).endsWith(" ETH"));

        // swiping to the second page shows the second account, empty on the server
        pager.setCurrentItem(1, false);
        // The idle lets the pager lay out the new page before page() looks for the child at the
        // new scroll offset.
        idle(500);
        assertEquals("ETH : Ether 2", title(eth));
        assertEquals("0 ETH", balance(eth));
        assertEquals("0.00 USD", fiatText(eth));
    }

    @Test
    public void tappingTheCurrencySwitchesTheDisplayedCurrency() {
        DcentMain main = unlockToMain().get();
        View button = main.findViewById(R.id.tcb_currency);
        TextView currency = button.findViewById(R.id.tv_value);
        assertEquals("USD", currency.getText().toString());
        // These are read while the currency is still USD, since fiat() strips only " USD" and
        // could not parse a BTC text.
        BigDecimal ethUsd = fiat(card(main, "ETH", 1)), xrpUsd = fiat(card(main, "XRP", 2));

        button.performClick();
        idle(500);
        // find matches only shown text views, so this is the open menu's BTC entry; the loop
        // climbs from the label to the nearest ancestor that has a click listener.
        View btc = find(main.getWindow().getDecorView(), "BTC");
        assertNotNull("the currency menu offers BTC", btc);
        while (!btc.hasOnClickListeners()) {
            btc = (View) btc.getParent();
        }
        btc.performClick();
        idle(500);
        assertEquals("BTC", currency.getText().toString());
        // The switcher held by MbwManager must agree with the button's label.
        assertEquals("BTC", mbw().getCurrencySwitcher().getCurrentCurrency());
        TextView total = main.findViewById(R.id.cd_fiat_value);
        assertTrue("the total is shown in BTC: " + total.getText(), total.getText().toString().endsWith(" BTC"));
        // ETH and XRP have no rate to BTC: their cards go through the USD value.
        double btcUsd = mbw().getCurrencySwitcher().getExchangeRatePrice();
        // Worked: an ETH card worth 300 USD, with BTC at 6000 USD, must show 0.05 BTC; 1e-6
        // absorbs the rounding of the shown figure.
        assertEquals(ethUsd.doubleValue() / btcUsd, Double.parseDouble(fiatText(card(main, "ETH", 1)).replace(" BTC", "")), 1e-6);
        assertEquals(xrpUsd.doubleValue() / btcUsd, Double.parseDouble(fiatText(card(main, "XRP", 2)).replace(" BTC", "")), 1e-6);
    }

    @Test
    public void aBalanceChangeOnTheServerReachesTheCardAndTheDongle() throws Exception {
        DcentMain main = unlockToMain().get();
        View eth = card(main, "ETH", 1);
        BigDecimal before = new BigDecimal(balance(eth).replace(" ETH", ""));

        // The same seed spends 0.01 ETH elsewhere (another wallet): the server's ledger changes.
        String address = TestSeed.ethAddress(ETH_PATH);
        // The regex keeps only the hex "result" of the JSON answer, the address's transaction
        // count, which becomes the nonce of the new transaction.
        BigInteger nonce = Numeric.toBigInt(get("/eth/api?module=proxy&action=eth_getTransactionCount&address="
                + address + "&tag=latest").replaceAll("(?s).*\"result\"\\s*:\\s*\"(0x[0-9a-f]+)\".*", "$1"));
        // 20,000,000,000 wei is 20 GWEI per unit of gas, and 21000 is the gas of a plain transfer;
        // the value 10^16 wei is 0.01 ETH.
        RawTransaction tx = RawTransaction.createEtherTransaction(nonce, BigInteger.valueOf(20_000_000_000L),
                BigInteger.valueOf(21000), "0x8bae832c68d7c90c11bca5eb8bd0f14d49bd9e8f", new BigInteger("10000000000000000"));
        // Chain id 1 is Ethereum's main network; the key is the one TestSeed derives for ETH_PATH,
        // whose address supplied the nonce.
        byte[] signed = TransactionEncoder.signMessage(tx, 1, Credentials.create(TestSeed.key(ETH_PATH)));
        String sent = get("/eth/api?module=proxy&action=eth_sendRawTransaction&hex=" + Numeric.toHexString(signed));
        assertTrue(sent, sent.contains("\"result\""));

        // The user leaves the app and comes back: the balance service fetches the balances again.
        current.pause().stop();
        current.restart().resume();
        // Worked: the spend costs 0.01 ETH plus 21000 × 20 GWEI = 420000 GWEI = 0.00042 ETH,
        // 0.01042 in all, so 2.5 ETH becomes "2.48958 ETH"; stripTrailingZeros and toPlainString
        // turn 2.00000 into "2".
        String after = before.subtract(new BigDecimal("0.01042")).stripTrailingZeros().toPlainString() + " ETH";
        // card() runs anew on each check, so each check reads the card the list shows now rather
        // than the view found before the restart.
        waitUntil("the new balance on the card", () -> after.equals(balance(card(main, "ETH", 1))));
        // The dongle's balance only has to start with the new figure, so a form with more digits
        // still matches.
        waitUntil("the new balance on the dongle", () -> dongle.getAccounts().stream()
                .anyMatch(a -> a.getLabel().equals("Ether 1") && a.getBalance().startsWith(after.replace(" ETH", ""))));
    }

    @Test
    public void monacoinAccountSyncsItsHistoryFromTheServer() {
        DcentMain main = unlockToMain().get();

        // The Monacoin account found its coins on the Monacoin server and shows them on its card and the dongle.
        View mona = card(main, "MONA", 3);
        assertEquals("10 MONA", balance(mona));
        // 22 is the coin type in the Mona account's path m/44'/22'/0'/0/0; its first account must
        // hold exactly one transaction from the server.
        assertEquals(1, mbw().getWalletManager().getActiveAccounts(22).get(0).getTransactionHistory(0, 20).size());
        assertTrue(dongle.getAccounts().stream().anyMatch(a -> a.getLabel().equals("Mona 1") && a.getBalance().startsWith("10")));
    }

    @Test
    public void onlyATokenWithAPriceGetsAFiatValue() {
        DcentMain main = unlockToMain().get();
        addToken(main, TST, "Token1");
        addToken(main, SMP, "Token2");

        // TST has a price on its token page: its value counts in fiat; SMP has neither price nor site
        waitUntil("the token balances", () -> Erc20AccountDAO.getInstance().retrieveAccounts(mbw().getDcentManager()
                .getLastSyncedDongleId(), "erc20").size() == 2);
        boolean[] priced = new boolean[2];
        // The flags are read again on each step, index 0 for TST and 1 for the other row, until
        // TST's flag is set; SMP's flag must still be false then.
        waitUntil("the price check", () -> {
            for (Erc20AccountVO vo : Erc20AccountDAO.getInstance().retrieveAccounts(mbw().getDcentManager().getLastSyncedDongleId(), "erc20")) {
                priced[vo.getContractAddress().equals(TST) ? 0 : 1] = vo.isTokenExistPrice();
            }
            return priced[0];
        });
        assertEquals(false, priced[1]);
        View tokens = card(main, "TST : Token1", 2);
        ViewPager pager = pager(tokens);
        // The fiat check waits for a non-zero TST balance, as a zero balance shows 0.00 USD
        // whether or not there is a price.
        waitUntil("the TST balance", () -> balance(tokens).endsWith(" TST") && !balance(tokens).startsWith("0 "));
        assertTrue(fiatText(tokens), !fiatText(tokens).equals("0.00 USD"));
        // The card's second page is the other token account; without a price its value stays 0.00
        // USD.
        pager.setCurrentItem(1, false);
        idle(500);
        assertEquals("0.00 USD", fiatText(tokens));
    }

    @Test
    public void tokenAccountDetailShowsTheTokenTransfers() {
        DcentMain main = unlockToMain().get();
        addToken(main, TST, "Token1");

        // page() picks the shown page of the token card, and its account area opens that token's
        // detail screen.
        page(card(main, "TST : Token1", 2)).findViewById(R.id.llAccount).performClick();
        Activity detail = startNext(main).get();
        assertEquals("Test Token: Token1", ((AppCompatActivity) detail).getSupportActionBar().getTitle().toString());
        ListView list = detail.findViewById(R.id.lv_transaction);
        // A " TST" amount in the list marks that the transfers have arrived.
        waitUntil("the token transfers", () -> texts(list).contains(" TST"));
        String history = texts(list);
        assertTrue(history, history.contains("Received\n16:13:20\n200 TST\n"));
        assertTrue(history, history.contains("Sent\n20:00:00\n50 TST\n"));
    }

    /** Adds an ERC20 token account of the first Ethereum account through the add-account card. */
    void addToken(DcentMain main, String contract, String label) {
        RecyclerView cards = main.findViewById(R.id.rv_accounts);
        // The last adapter position is the add-account card, after every coin card.
        int last = cards.getAdapter().getItemCount() - 1;
        cards.scrollToPosition(last);
        // The idle lets the list lay out the card it scrolled to; until then
        // findViewHolderForAdapterPosition can return null.
        idle(300);
        cards.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.btn_add_account).performClick();
        idle(500);
        Spinner types = main.findViewById(R.id.sp_cointype);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            // Compared by identity, which holds for enum constants such as CoinType.ERC20.
            if (types.getAdapter().getItem(i) == CoinType.ERC20) {
                types.setSelection(i);
            }
        }
        idle(300);
        ((EditText) main.findViewById(R.id.et_contractAddress)).setText(contract);
        // The form fills the token's symbol from the contract address, so a non-empty symbol shows
        // the lookup finished.
        waitUntil("the token's symbol", () -> ((TextView) main.findViewById(R.id.tv_tokenSymbol)).getText().length() > 0);
        main.findViewById(R.id.btn_ethAccount).performClick();
        // The Ethereum account list opens in a dialog; the wait holds until that dialog shows the
        // "Ether 1" text.
        waitUntil("the Ethereum account list", () -> latestDialog() != null && latestDialog().isShowing()
                && find(latestDialog().getWindow().getDecorView(), "Ether 1") != null);
        View row = find(latestDialog().getWindow().getDecorView(), "Ether 1");
        // Climbs from the label to the row itself, the direct child of the RecyclerView, which
        // takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(300);
        ((EditText) main.findViewById(R.id.et_label)).setText(label);
        assertTrue("save enabled", main.findViewById(R.id.btn_save).isEnabled());
        main.findViewById(R.id.btn_save).performClick();
        // The form is gone once its coin type spinner is removed or hidden.
        waitUntil("the token card", () -> main.findViewById(R.id.sp_cointype) == null
                || !main.findViewById(R.id.sp_cointype).isShown());
        // Two more seconds give the new token account time to load before the caller reads its
        // card.
        idle(2000);
    }

    /** The coin card at the position, whose title starts with the prefix (the list is scrolled to it). */
    View card(DcentMain main, String prefix, int position) {
        RecyclerView cards = main.findViewById(R.id.rv_accounts);
        View[] card = new View[1];
        try {
            // The list is scrolled and the holder fetched on each step, since the holder exists
            // only after the list has laid out that position.
            waitUntil("the card " + prefix, () -> {
                cards.scrollToPosition(position);
                RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(position);
                card[0] = holder == null ? null : holder.itemView;
                return card[0] != null && title(card[0]).startsWith(prefix);
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " at " + position + ", shown: " + texts(cards));
        }
        return card[0];
    }

    static String title(View card) {
        return ((TextView) card.findViewById(R.id.tvCoinName)).getText().toString();
    }

    /** The current page of a card. */
    static View page(View card) {
        ViewPager pager = pager(card);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The shown page is the child whose left edge lines up with the pager's scroll offset;
            // the other pages sit at least a page width to either side.
            if (child.getLeft() - pager.getScrollX() == 0) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The card's account pager (the card list gives each pager an id of its own). */
    static ViewPager pager(View card) {
        // The grandparent of tvCoinName holds the pager, which is found by type because its id
        // differs from card to card.
        ViewGroup parent = (ViewGroup) card.findViewById(R.id.tvCoinName).getParent().getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no pager");
    }

    static String balance(View card) {
        return ((TextView) page(card).findViewById(R.id.tv_coin_value)).getText().toString();
    }

    static String fiatText(View card) {
        return ((TextView) page(card).findViewById(R.id.cd_fiat_value)).getText().toString();
    }

    static BigDecimal fiat(View card) {
        // Parses USD texts only; any other suffix is left in the text and BigDecimal rejects it
        // with a NumberFormatException.
        return new BigDecimal(fiatText(card).replace(" USD", ""));
    }

    static View find(View view, String text) {
        // Only shown views match, so hidden views with the same text are passed over.
        return findView(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown());
    }

    /** A GET to the server stand-in. */
    static String get(String path) throws Exception {
        // Servers.start() returns the server's base URL; the \A delimiter makes next() return the
        // whole body as one token.
        try (InputStream in = new URL(Servers.start() + path).openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
