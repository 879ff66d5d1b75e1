package com.zenmebex.dcent.wallet.activity;

import static com.zenmebex.dcent.wallet.StartupActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.StartupActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Leaving the main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DcentMainExitTest {

    @Before
    @After
    public void newProcess() {
        StartupActivityTest.freshProcess();
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndLocksTheApp() {
        MbwManager mbw = MbwManager.getInstance(RuntimeEnvironment.getApplication());
        mbw.setStartUpPinUnlocked(true);
        ActivityController<DcentMain> controller = Robolectric.buildActivity(DcentMain.class).setup();
        DcentMain main = controller.get();
        idle(100);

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
        assertTrue(mbw.isUnlockPinRequired());
        controller.pause().stop().destroy();
    }
}
