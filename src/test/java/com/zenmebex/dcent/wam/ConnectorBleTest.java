/*
 * Checks that ConnectorBle.send throws ExceptionWam with error code 2 when the Bluetooth shadow
 * refuses to turn on notifications, even though connect still returns true.
 */
package com.zenmebex.dcent.wam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.host.DongleGattShadow;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ConnectorBle over the dongle's Bluetooth LE stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = DongleGattShadow.class)
public class ConnectorBleTest {

    @After
    public void takeNotificationsAgain() {
        // refuseNotifications is a static flag on the shadow and would otherwise stay set for the
        // tests that run after this one.
        DongleGattShadow.refuseNotifications = false;
    }

    /** When the notifications can't be turned on, send fails instead of returning as if the message went out. */
    @Test
    public void sendFailsWhenNotificationsCannotBeTurnedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DongleGattShadow.refuseNotifications = true;
        DongleGattShadow.bond(context, new Dongle());
        ConnectorBle ble = new ConnectorBle(context);
        ble.init();
        // connect runs on its own thread while this thread keeps idling the paused main looper.
        // Whatever connect posts to the main looper can then run while connect is still in
        // progress.
        FutureTask<Boolean> connect = new FutureTask<>(ble::connect);
        new Thread(connect).start();
        while (!connect.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(connect.get());

        try {
            ble.send(new byte[]{1, 2, 3});
            fail();
        } catch (ExceptionWam e) {
            assertEquals(2, e.get_err_code());
        }
    }
}
