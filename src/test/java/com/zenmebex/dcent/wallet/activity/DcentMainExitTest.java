package com.zenmebex.dcent.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmebex.dcent.wallet.AppTest;
import com.zenmebex.dcent.wallet.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Leaving the main screen, and opening the app again with the dongle still plugged in. */
public class DcentMainExitTest extends AppTest {

    @Test
    public void backTwiceWithinTwoSecondsExitsAndLocksTheApp() {
        ActivityController<DcentMain> controller = unlockToMain();
        DcentMain main = controller.get();

        main.onBackPressed();
        assertEquals(main.getString(R.string.double_back_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A press after 2 s only warns again.
        idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        idle(500);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(mbw().isUnlockPinRequired());
        controller.pause().stop().destroy();

        // Opened again from the launcher: the dongle, still plugged in, is found connected and its accounts synced.
        scans.clear();
        DcentMain again = unlockToMain().get();
        assertEquals(app.getString(R.string.dongle_connected), text(again, R.id.tv_connection_state));
        String cards = texts(again.findViewById(R.id.rv_accounts));
        assertTrue(cards, cards.contains("BTC : Bitcoin 1") && cards.contains("XRP : Ripple 1"));
    }
}
