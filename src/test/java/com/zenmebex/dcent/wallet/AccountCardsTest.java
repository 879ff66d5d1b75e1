/*
 * Drives the unlocked main screen through clicks and text entry and checks the results in three
 * places. Those are the card views, the accounts held by the dongle object from AppTest, and, for
 * a rename, the DongleAccountDAO. card and findCard find a card by the start of its title,
 * scrolling the list because only laid-out children can be searched. openAddAccount and the save
 * helpers open and close the add-account form. reopenMyWallet rebuilds the cards so a newly added
 * account shows up. Results that arrive later are awaited with waitUntil or with fixed idle
 * pauses.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.wallet.activity.AddAccountFragment;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.adapter.CoinTypeAdapter;
import com.zenmebex.dcent.wallet.dao.DongleAccountDAO;
import com.zenmebex.dcent.wam.proto.Coin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The cards' balances and labels on the dongle, renaming an account, adding accounts. */
public class AccountCardsTest extends AppTest {
    /**
     * By the assertions below, the token lookup knows this contract as symbol TST with 18
     * decimals. The contract ending in 9 is one it does not know.
     */
    private static final String TOKEN = "0x7e57000000000000000000000000000000000001";

    @Test
    public void theCardsBalancesReachTheDonglesScreen() {
        DcentMain main = unlockToMain().get();
        // Each row holds the card title prefix, the dongle's coin group, the dongle's account path
        // prefix, and the default label the dongle holds.
        String[][] coins = {{"BTC : ", "BITCOIN", "m/44'/0'/0'/", "Bitcoin 1"}, {"ETH : ", "ETHEREUM", "m/44'/60'/0'/", "Ether 1"},
                {"XRP : ", "RIPPLE", "m/44'/144'/0'/", "Ripple 1"}};
        for (String[] coin : coins) {
            String balance = ((TextView) card(main, coin[0]).findViewById(R.id.tv_coin_value)).getText().toString();
            // Rules out a zero balance, so the check against the dongle compares a real amount.
            assertFalse(balance, balance.startsWith("0 "));
            // The dongle's copy is awaited, not read at once.
            waitUntil(coin[1] + " " + balance + " on the dongle", () -> balance.equals(onDongle(coin[1], coin[2]).getBalance()));
            assertEquals(coin[3], onDongle(coin[1], coin[2]).getLabel());
        }
    }

    @Test
    public void renameAnAccountOnItsCard() {
        DcentMain main = unlockToMain().get();
        // Tapping the title opens the rename dialog, and its first EditText takes the label.
        TextView ethTitle = card(main, "ETH : ").findViewById(R.id.tvCoinName);
        ethTitle.performClick();
        EditText edit = editText(latestDialog());
        // Characters outside the dongle's charset are refused, and the label keeps 14 characters.
        edit.setText("Spar konto");
        // The whole entry is refused, not only the space, so the field is left empty.
        assertEquals("", edit.getText().toString());
        edit.setText("Savings-Account-2019");
        // The 20-character text is cut to its first 14 characters.
        assertEquals("Savings-Accoun", edit.getText().toString());
        // button1 is the dialog's positive button, which applies the label.
        latestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil("the new label on the card", () -> "Savings-Accoun".equals(ethTitle.getText().toString()));
        assertEquals("Savings-Accoun", onDongle("ETHEREUM", "m/44'/60'/0'/").getLabel());
        // The renamed label also reaches the stored account, the first ETH account for this
        // device.
        assertEquals("Savings-Accoun", DongleAccountDAO.getInstance().retrieveAccounts(Dongle.DEVICE_ID, "ethereum", "ethereum").get(0).getLabel());

        TextView btcTitle = card(main, "BTC : ").findViewById(R.id.tvCoinName);
        btcTitle.performClick();
        editText(latestDialog()).setText("Cold-Savings");
        latestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil("the new Bitcoin label on the card", () -> "Cold-Savings".equals(btcTitle.getText().toString()));
        assertEquals("Cold-Savings", onDongle("BITCOIN", "m/44'/0'/0'/").getLabel());
    }

    @Test
    public void addABitcoinAccount() {
        DcentMain main = unlockToMain().get();
        AddAccountFragment form = openAddAccount(main);
        assertEquals(app.getString(R.string.title_add_account), main.getSupportActionBar().getTitle().toString());
        choose(form, CoinType.BITCOIN);
        assertFalse("Save needs a label", form.getView().findViewById(R.id.btn_save).isEnabled());
        save(main, form, "Bitcoin-2");
        // A second account shows as a second page in the card's ViewPager.
        waitUntil("the second Bitcoin page", () -> pages(card(main, "BTC : ")) == 2);
        pager(card(main, "BTC : ")).setCurrentItem(1);
        // Gives the title time to follow the page change.
        idle(500);
        assertEquals("BTC : Bitcoin-2", ((TextView) card(main, "BTC : ").findViewById(R.id.tvCoinName)).getText().toString());
        // The second Bitcoin account sits under account index 1'.
        assertEquals("Bitcoin-2", onDongle("BITCOIN", "m/44'/0'/1'/").getLabel());

        // The new account has never been used, so no third one.
        form = openAddAccount(main);
        choose(form, CoinType.BITCOIN);
        ((EditText) form.getView().findViewById(R.id.et_label)).setText("Bitcoin-3");
        tap(form.getView().findViewById(R.id.btn_save));
        // The refusal names the coin by getCoinName here. The Ether case below uses getCoinGroup.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.unable_to_create_additional_account, CoinType.BITCOIN.getCoinName())));
    }

    @Test
    public void addEtherAndRippleAccountsOnlyAfterAUsedOne() {
        DcentMain main = unlockToMain().get();
        save(main, openAddAccount(main), CoinType.ETHEREUM, "Ether-2");
        assertEquals("Ether-2", onDongle("ETHEREUM", "m/44'/60'/1'/").getLabel());
        reopenMyWallet(main);
        waitUntil("the second Ether page", () -> pages(card(main, "ETH : ")) == 2);

        save(main, openAddAccount(main), CoinType.RIPPLE, "Ripple-2");
        assertEquals("Ripple-2", onDongle("RIPPLE", "m/44'/144'/1'/").getLabel());
        reopenMyWallet(main);
        waitUntil("the second Ripple page", () -> pages(card(main, "XRP : ")) == 2);

        // Ether-2 has no transaction on the ledger yet, so a third Ether account is refused.
        save(main, openAddAccount(main), CoinType.ETHEREUM, "Ether-3");
        waitUntil("the refusal", () -> ShadowToast.showedToast(
                app.getString(R.string.unable_to_create_additional_account, CoinType.ETHEREUM.getCoinGroup())));
        // The refused account adds no page.
        assertEquals(2, pages(card(main, "ETH : ")));
    }

    @Test
    public void addATokenAccountByItsContract() {
        DcentMain main = unlockToMain().get();
        AddAccountFragment form = openAddAccount(main);
        choose(form, CoinType.ERC20);
        View root = form.getView();
        EditText contract = root.findViewById(R.id.et_contractAddress);
        contract.setText("0x7e57000000000000000000000000000000000009");
        // An unknown contract produces a failure toast and fills in no symbol.
        waitUntil("the unknown token's message", () -> ShadowToast.showedToast(app.getString(R.string.fragment_add_account_fail_get_token_info)));
        contract.setText(TOKEN);
        TextView symbol = root.findViewById(R.id.tv_tokenSymbol);
        waitUntil("the token's symbol", () -> "TST".equals(symbol.getText().toString()));
        assertEquals("18", ((TextView) root.findViewById(R.id.tv_tokenDecimal)).getText().toString());

        tap(root.findViewById(R.id.btn_ethAccount));
        // Only one Ether account exists at this point, so the picker lists a single entry.
        waitUntil("the Ether accounts", () -> {
            RecyclerView list = latestDialog().findViewById(R.id.rv_accounts);
            return list != null && list.getChildCount() == 1;
        });
        RecyclerView list = latestDialog().findViewById(R.id.rv_accounts);
        list.getChildAt(0).performClick();
        idle(300);
        assertEquals("Ether 1", ((TextView) root.findViewById(R.id.tv_ethAccount)).getText().toString());
        save(main, form, "Test-Token");
        Coin.sync_account_info_req_parameter_t onDongle = onDongle("ERC20", "m/44'/60'/0'/");
        assertEquals("Test-Token", onDongle.getLabel());
        // The dongle stores the first 15 characters of the contract address as the coin name,
        // compared here without regard to case.
        assertEquals(TOKEN.substring(0, 15).toUpperCase(), onDongle.getCoinName().toUpperCase());
        reopenMyWallet(main);
        // The token card's title is its symbol followed by its label.
        waitUntil("the token card", () -> findCard(main, "TST : Test-Token") != null);
    }

    @Test
    public void pickATokenFromTheSearch() {
        DcentMain main = unlockToMain().get();
        AddAccountFragment form = openAddAccount(main);
        choose(form, CoinType.ERC20);
        tap(form.getView().findViewById(R.id.btn_searchSymbol));
        idle(300);
        Dialog search = latestDialog();
        ((EditText) search.findViewById(R.id.et_tokenSymbol)).setText("Test");
        tap(search.findViewById(R.id.btn_searchToken));
        waitUntil("the found tokens", () -> ((RecyclerView) search.findViewById(R.id.rv_tokens)).getChildCount() > 0);
        RecyclerView found = search.findViewById(R.id.rv_tokens);
        // The list's texts double as the failure message.
        assertTrue(texts(found), texts(found).contains("TST"));
        found.getChildAt(0).performClick();
        idle(300);
        // Picking a result closes the search and fills in both the symbol and the contract
        // address.
        assertFalse(search.isShowing());
        assertEquals("TST", ((TextView) form.getView().findViewById(R.id.tv_tokenSymbol)).getText().toString());
        assertEquals(TOKEN, ((EditText) form.getView().findViewById(R.id.et_contractAddress)).getText().toString());
    }

    @Test
    public void addAnRskAccountAndOneOfItsTokens() {
        DcentMain main = unlockToMain().get();
        save(main, openAddAccount(main), CoinType.RSK, "Rsk-1");
        // RSK accounts use coin type 137 in their path.
        assertEquals("Rsk-1", onDongle("RSK", "m/44'/137'/0'/").getLabel());
        reopenMyWallet(main);
        waitUntil("the RSK card", () -> findCard(main, "RBTC : Rsk-1") != null);

        AddAccountFragment form = openAddAccount(main);
        choose(form, CoinType.RRC20);
        // The RRC20 search lists the network's known tokens at once, read from the node by eth_call.
        tap(form.getView().findViewById(R.id.tv_tokenSymbol));
        Dialog search = latestDialog();
        // Exactly two known tokens are expected, and the first one is TKA.
        waitUntil("the RSK tokens", () -> ((RecyclerView) search.findViewById(R.id.rv_tokens)).getChildCount() == 2);
        ((RecyclerView) search.findViewById(R.id.rv_tokens)).getChildAt(0).performClick();
        idle(300);
        assertEquals("TKA", ((TextView) form.getView().findViewById(R.id.tv_tokenSymbol)).getText().toString());
        tap(form.getView().findViewById(R.id.btn_ethAccount));
        waitUntil("the RSK accounts", () -> {
            RecyclerView list = latestDialog().findViewById(R.id.rv_accounts);
            return list != null && list.getChildCount() == 1;
        });
        ((RecyclerView) latestDialog().findViewById(R.id.rv_accounts)).getChildAt(0).performClick();
        idle(300);
        save(main, form, "Token-A");
        // The token account shares the path of the RSK account it was attached to.
        assertEquals("Token-A", onDongle("RRC20", "m/44'/137'/0'/").getLabel());
        reopenMyWallet(main);
        waitUntil("the token card", () -> findCard(main, "TKA : Token-A") != null);
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the "add account" card at the end of the list; returns the form it opens. */
    private AddAccountFragment openAddAccount(DcentMain main) {
        RecyclerView cards = main.findViewById(R.id.rv_accounts);
        // The add button is on the last card, so the list is scrolled there first. The form then
        // replaces the content of frame_container.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        idle(300);
        main.findViewById(R.id.btn_add_account).performClick();
        idle(300);
        return (AddAccountFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void choose(AddAccountFragment form, CoinType coinType) {
        Spinner spinner = form.getView().findViewById(R.id.sp_cointype);
        // The spinner position comes from the adapter's index for the coin type, not from its
        // display order.
        spinner.setSelection(((CoinTypeAdapter) spinner.getAdapter()).getItemIndex(coinType));
        idle(300);
    }

    private void save(DcentMain main, AddAccountFragment form, CoinType coinType, String label) {
        choose(form, coinType);
        save(main, form, label);
    }

    /**
     * Taps "My wallet" in the bottom bar, which builds the cards afresh. (An added Ethereum-family, Ripple or token
     * account gets its page at once only if its account manager reloaded before the AccountAdded event was handled:
     * the app posts that event before it reloads them.)
     */
    private void reopenMyWallet(DcentMain main) {
        main.findViewById(R.id.navi_my).performClick();
        idle(1000);
    }

    /** Types the label, presses Save and waits until the form has closed. */
    private void save(DcentMain main, AddAccountFragment form, String label) {
        ((EditText) form.getView().findViewById(R.id.et_label)).setText(label);
        tap(form.getView().findViewById(R.id.btn_save));
        // Waits until the container no longer holds the form; the pause afterwards leaves time for
        // any work that follows the save.
        waitUntil("the form to close", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof AddAccountFragment));
        idle(1000);
    }

    /** The coin card whose title starts so. */
    private View card(DcentMain main, String titleStart) {
        View card = findCard(main, titleStart);
        if (card == null) {
            // The failure message lists the texts in the card list, to show what was there
            // instead.
            throw new AssertionError("no card " + titleStart + " in\n" + texts(main.findViewById(R.id.rv_accounts)));
        }
        return card;
    }

    /** The coin card whose title starts so, scrolling the list to its end and back to its top to find it; or null. */
    private View findCard(DcentMain main, String titleStart) {
        RecyclerView cards = main.findViewById(R.id.rv_accounts);
        // There are three passes: one over the current view, one after scrolling to the end, and
        // one after scrolling back to the top. After that, null.
        for (int tries = 0; ; tries++) {
            for (int i = 0; i < cards.getChildCount(); i++) {
                TextView title = cards.getChildAt(i).findViewById(R.id.tvCoinName);
                if (title != null && title.getText().toString().startsWith(titleStart)) {
                    return cards.getChildAt(i);
                }
            }
            if (tries == 2) {
                return null;
            }
            cards.scrollToPosition(tries == 0 ? cards.getAdapter().getItemCount() - 1 : 0);
            idle(200);
        }
    }

    private static int pages(View card) {
        // The number of accounts on a card is its pager adapter's page count.
        return pager(card).getAdapter().getCount();
    }

    /** The card's account pager (the adapter gives it an id by card position). */
    private static ViewPager pager(View card) {
        return first(card, ViewPager.class);
    }

    /** The account the dongle holds of that coin group under that account path. */
    private Coin.sync_account_info_req_parameter_t onDongle(String coinGroup, String accountPath) {
        for (Coin.sync_account_info_req_parameter_t account : dongle.getAccounts()) {
            // Matches the coin group without regard to case and the path by its prefix. The first
            // matching account is returned.
            if (account.getCoinGroup().equalsIgnoreCase(coinGroup) && account.getAddressPath().startsWith(accountPath)) {
                return account;
            }
        }
        throw new AssertionError("the dongle holds no " + coinGroup + " " + accountPath + ": " + dongle.getAccounts());
    }

    private static EditText editText(Dialog dialog) {
        // Searches the dialog's whole view tree and returns its first EditText.
        return first(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static <T extends View> T first(View view, Class<T> cls) {
        // findView takes a predicate, so the match is any instance of the class, subclasses
        // included.
        return cls.cast(findView(view, cls::isInstance));
    }
}
