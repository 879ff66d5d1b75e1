/*
 * Walks the Bitcoin send flow through the UI while the server is down, accepts the offer to queue
 * the signed transaction, then reopens that transaction from the account's history and asks for a
 * higher fee. The AppTest helpers move from each activity to the one it starts next. The
 * transaction hash taken from the signing screen's result links the queued summary in the wallet
 * account to its removal once the resend starts.
 */
package com.zenmebex.dcent.wallet.dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.gallelin.wapi.wallet.WalletAccount;
import com.mrd.bitlib.util.Sha256Hash;
import com.zenmebex.dcent.host.server.Servers;
import com.zenmebex.dcent.wallet.AppTest;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.DcentMain;
import com.zenmebex.dcent.wallet.activity.SendActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/** When the Bitcoin server does not answer: the signed send is queued, then cancelled for a new fee. */
public class QueueJobsTest extends AppTest {
    private static final String FRESH_BTC = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";

    /** Brings the server back and drops what the test queued on it. */
    @After
    public void serverUp() throws Exception {
        // Runs after the test even when an assertion fails, so the next test does not start with
        // the server down or with this test's queued jobs.
        Servers.reset();
    }

    @Test
    public void aSendTheServerDoesNotTakeIsQueuedThenCancelledForAHigherFee() throws Exception {
        ActivityController<DcentMain> main = unlockToMain();
        ActivityController<Activity> send = startNext(click(main.get(), "BTC", R.id.btn_send));
        ((EditText) send.get().findViewById(R.id.et_dest_address)).setText(FRESH_BTC);
        ((EditText) send.get().findViewById(R.id.et_amount)).setText("0.002");
        // Taken down only after the form is filled, so the server is unavailable from the confirm
        // step onward.
        Servers.down();
        tap(send.get().findViewById(R.id.btn_send_confirm));
        ActivityController<Activity> sign = startNext(send.get());
        tap(sign.get().findViewById(R.id.btn_ok));
        waitUntil("the offer to queue", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        AlertDialog offer = (AlertDialog) latestDialog();
        assertEquals(app.getString(R.string.queue_transaction_message), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(app.getString(R.string.dcent_transaction_queued), text(sign.get(), R.id.tv_sign_desc));
        // Acknowledging and then cancelling closes the signing screen with a result that carries
        // the hash under transaction_hash.
        tap(sign.get().findViewById(R.id.btn_ok));
        tap(sign.get().findViewById(R.id.btn_cancel));
        Sha256Hash hash = Sha256Hash.fromString(shadowOf(sign.get()).getResultIntent().getStringExtra("transaction_hash"));
        back(sign, send);
        back(send, main);

        ActivityController<Activity> detail = startNext(click(main.get(), "BTC", R.id.llAccount));
        // Gives the details screen time to load the account's history before the row for the
        // queued send is looked up.
        idle(1000);
        tap(row(detail.get(), FRESH_BTC));
        ActivityController<Activity> resign = startNext(detail.get());
        WalletAccount account = mbw().getWalletManager().getAccount((UUID) resign.getIntent().getSerializableExtra("account"));
        // The queued transaction is already in the local account before any server has taken it.
        assertNotNull(account.getTransactionSummary(hash));
        tap(resign.get().findViewById(R.id.btn_increasefee));
        tap(resign.get().findViewById(R.id.btn_ok));

        Intent again = shadowOf(resign.get()).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(FRESH_BTC, again.getStringExtra(Dcent.Argument.SEND_ADDRESS.name()));
        // 0.002 BTC is 200,000 satoshis, so the resend reuses the original destination and amount.
        assertEquals(200000L, again.getLongExtra(Dcent.Argument.SEND_AMOUNT.name(), 0));
        assertTrue(resign.get().isFinishing());
        // Choosing a higher fee removed the queued transaction from the account.
        assertNull(account.getTransactionSummary(hash));
    }

}
