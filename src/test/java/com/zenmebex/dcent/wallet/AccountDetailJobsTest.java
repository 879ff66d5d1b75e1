/*
 * Drives the account detail and transaction details screens end to end. Each test unlocks to the
 * main screen and taps an account page through openAccount. It reads the screen as the
 * newline-joined texts of its visible views. history waits until the list rows have filled from
 * the server before reading them. openRow first calls history, then taps the row showing the given
 * amount and returns the activity that startNext built from that tap. Most assertions include the
 * newlines around a value, so a value can't pass as part of a longer line.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.activity.AccountDetailActivity;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.activity.TransactionDetailsActivity;

import org.junit.Test;

/**
 * Jobs of the account detail screen (a tap on an account page): balance, QR and history of a Bitcoin, Ethereum and
 * Ripple account, and the details of a transaction (a tap on a history row).
 */
public class AccountDetailJobsTest extends AppTest {

    @Test
    public void bitcoinAccountDetailShowsBalanceQrAndHistory() {
        // Position 0 is the first card in coin order; openAccount needs the title to match
        // exactly, so a card still showing another account keeps the wait going.
        Activity detail = openAccount(unlockToMain().get(), 0, "BTC : Bitcoin 1");

        // The action bar writes the title without the space before the colon that the card title
        // has.
        assertEquals("BTC: Bitcoin 1", ((AppCompatActivity) detail).getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_qr).getVisibility());
        String history = history(detail);
        // the server's transactions of the account's addresses: two received, one sent (with its recipient)
        assertTrue(history, history.contains("2018.12.16\nReceived\n"));
        assertTrue(history, history.contains("Received\n10:00:00\n0.02 BTC\n"));
        assertTrue(history, history.contains("Sent\n17:33:20\n0.0101 BTC\n19UrKFVUJ8ZjCSSZhMiwPomVqegG2kbEm4\n"));
        // newest first
        assertTrue(history, history.indexOf("0.0101 BTC") < history.indexOf("0.02 BTC") && history.indexOf("0.02 BTC") < history.indexOf("0.05 BTC"));
    }

    @Test
    public void bitcoinTransactionDetailsShowHashConfirmationsAndOutputs() {
        Activity detail = openAccount(unlockToMain().get(), 0, "BTC : Bitcoin 1");
        // The 0.05 BTC row is the received transaction whose input and outputs are checked below.
        Activity tx = openRow(detail, "0.05 BTC");

        String shown = texts(tx.getWindow().getDecorView());
        // (?s) lets the trailing .* run over the remaining lines; the hash must be 64 lowercase
        // hex digits and the confirmations a positive count without a leading zero.
        assertTrue(shown, shown.matches("(?s)Transaction ID\n[0-9a-f]{64}\nConfirmations\n[1-9][0-9]*\nIn block 559000\n.*"));
        // the input it spends and its two outputs; the fee is what the outputs leave of the input
        assertTrue(shown, shown.contains("Inputs\n19UrKFVUJ8ZjCSSZhMiwPomVqegG2kbEm4\n0.9901 BTC\nOutputs\n"
                + "1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA\n0.05 BTC\n19UrKFVUJ8ZjCSSZhMiwPomVqegG2kbEm4\n0.94 BTC\n"));
        // Worked: 0.9901 BTC in, minus 0.05 and 0.94 out, leaves 0.0001 BTC.
        assertTrue(shown, shown.contains("Amount\n0.05 BTC\nFee\n0.0001 BTC\n"));
    }

    @Test
    public void ethereumAccountDetailShowsTheEtherscanHistory() {
        Activity detail = openAccount(unlockToMain().get(), 1, "ETH : Ether 1");

        assertEquals("ETH: Ether 1", ((AppCompatActivity) detail).getSupportActionBar().getTitle().toString());
        String history = history(detail);
        assertTrue(history, history.contains("2018.12.27\nReceived\n08:40:00\n1.5 ETH\n"));
        assertTrue(history, history.contains("Sent\n12:26:40\n0.2 ETH\n"));
    }

    @Test
    public void ethereumTransactionDetailsShowAddressesAmountAndFee() {
        Activity detail = openAccount(unlockToMain().get(), 1, "ETH : Ether 1");
        Activity tx = openRow(detail, "1.5 ETH");

        String shown = texts(tx.getWindow().getDecorView());
        assertTrue(shown, shown.contains("0x9c689365b5e78b2bab2d1b0f4e0734540fb719f1fb176432210213a9dba9957f\n"));
        assertTrue(shown, shown.contains("December 27, 2018\n"));
        assertTrue(shown, shown.contains("0x8bae832c68d7c90c11bca5eb8bd0f14d49bd9e8f\nOutputs\n0x9858effd232b4033e47d90003d41ec34ecaeda94\n"));
        // 1 ETH is 10^9 GWEI, so 0.00042 ETH is 420000 GWEI; the bracket repeats the same fee in
        // the smaller unit.
        assertTrue(shown, shown.contains("Amount\n1.5 ETH\nFee\n0.00042 ETH (420000 GWEI)\n"));
    }

    @Test
    public void rippleAccountDetailShowsTheLedgerHistory() {
        Activity detail = openAccount(unlockToMain().get(), 2, "XRP : Ripple 1");

        assertEquals("XRP: Ripple 1", ((AppCompatActivity) detail).getSupportActionBar().getTitle().toString());
        String history = history(detail);
        assertTrue(history, history.contains("Received\n20:53:20\n120 XRP\nrJ7fQq8qt8S1e7ZsWatj29iZjg8U7Bsf3E\n"));
        assertTrue(history, history.contains("Sent\n00:40:00\n10 XRP\nrJ7fQq8qt8S1e7ZsWatj29iZjg8U7Bsf3E\n"));
    }

    /** Taps the account page of the card at the position and returns the detail screen it opened. */
    Activity openAccount(DcentMain main, int position, String title) {
        RecyclerView cards = main.findViewById(R.id.rv_accounts);
        // A one-element array lets the lambda hand the found card out of the wait.
        View[] card = new View[1];
        // The holder is fetched again on each step, because right after scrollToPosition the list
        // may not have laid the card out yet and findViewHolderForAdapterPosition then gives null.
        waitUntil("the card " + title, () -> {
            cards.scrollToPosition(position);
            RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(position);
            card[0] = holder == null ? null : holder.itemView;
            return card[0] != null && ((TextView) card[0].findViewById(R.id.tvCoinName)).getText().toString().equals(title);
        });
        // llAccount is the tappable area of the card's current page; startNext then builds the
        // activity the tap started and makes it current.
        card[0].findViewById(R.id.llAccount).performClick();
        Activity detail = startNext(main).get();
        assertTrue(detail instanceof AccountDetailActivity);
        return detail;
    }

    /** The history rows' texts once the list has some. */
    String history(Activity detail) {
        ListView list = detail.findViewById(R.id.lv_transaction);
        // A colon appears once a row shows its time, which marks that the server's transactions
        // reached the list; the following second of idling gives later rows time to come in before
        // the texts are read.
        waitUntil("the history", () -> list.getChildCount() > 0 && texts(list).contains(":"));
        idle(1000);
        return texts(list);
    }

    /** Taps the history row showing the amount and returns the transaction details it opened. */
    Activity openRow(Activity detail, String amount) {
        // Called only for its wait, so the rows exist before they are scanned.
        history(detail);
        ListView list = detail.findViewById(R.id.lv_transaction);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The newlines on both sides keep "0.05 BTC" from matching a row of "10.05 BTC".
            if (texts(list.getChildAt(i)).contains("\n" + amount + "\n")) {
                list.getChildAt(i).performClick();
                Activity tx = startNext(detail).get();
                assertTrue(tx instanceof TransactionDetailsActivity);
                // The idle lets the details screen fill its fields before the caller reads them.
                idle(500);
                return tx;
            }
        }
        // Only rows the ListView has laid out are its children, so a row scrolled off the screen
        // also ends here, with the shown rows in the message.
        throw new AssertionError("no row of " + amount + " in " + texts(list));
    }
}
