/*
 * Plugs a Cable in through DongleUsbRequestShadow and drives ConnectorUsbHid over it. Packets the
 * connector writes are recorded by Cable.out, and its reads are answered from packets queued with
 * Cable.reply. Each packet is 64 bytes: the whole message length as 4 big-endian bytes, the block
 * index as 4 big-endian bytes, then up to 56 payload bytes.
 */
package com.zenmebex.dcent.wam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zenmebex.dcent.host.DongleUsbManagerShadow;
import com.zenmebex.dcent.host.DongleUsbRequestShadow;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The 64-byte USB HID framing of ConnectorUsbHid, both ways, over the dongle cable stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {DongleUsbRequestShadow.class, DongleUsbManagerShadow.class})
public class ConnectorUsbHidTest {
    // JUnit makes a new test object for each test method, so every test starts with an empty
    // Cable.
    private final Cable cable = new Cable();
    private ConnectorUsbHid usb;

    @Before
    public void plugInAndConnect() {
        Context context = RuntimeEnvironment.getApplication();
        DongleUsbRequestShadow.plugIn(context, cable);
        usb = new ConnectorUsbHid(context, null);
        usb.init();
        // The connector reports itself connectable only after the paused main looper has been
        // idled, so the idle must come between init and connect.
        assertFalse(usb.isConnectable());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(usb.isConnectable());
        assertTrue(usb.connect());
    }

    /** 130 bytes go out as 3 packets (56+56+18, zero-padded) and a 120-byte reply is put together from 3 packets. */
    @Test
    public void messagesLongerThanOnePacketAreSplitAndJoined() throws Exception {
        // 130 bytes need three packets, 56 + 56 + 18, and the last one is padded with 38 zero
        // bytes.
        byte[] request = bytes(130, 3);
        usb.send(request);

        assertEquals(3, cable.sent.size());
        byte[] joined = new byte[168];
        for (int i = 0; i < 3; i++) {
            byte[] packet = cable.sent.get(i);
            assertEquals(64, packet.length);
            // Every packet carries the full length, 130, not its own share, followed by its index
            // 0, 1 or 2.
            assertEquals(130, UTIL.readBigU4(packet, 0));
            assertEquals(i, UTIL.readBigU4(packet, 4));
            System.arraycopy(packet, 8, joined, 56 * i, 56);
        }
        assertArrayEquals(request, Arrays.copyOf(joined, 130));
        // 168 is 3 * 56, so the 38 bytes past the message are the padding and must all be zero.
        assertArrayEquals(new byte[38], Arrays.copyOfRange(joined, 130, 168));

        byte[] reply = bytes(120, 5);
        // 120 bytes fill three reply packets, 56 + 56 + 8, indexed 0, 1 and 2.
        cable.reply(reply, 0, 1, 2);
        assertArrayEquals(reply, usb.receive());
    }

    /** A reply packet whose block index skips one is refused as a communication error. */
    @Test
    public void wrongBlockIndexIsRefused() {
        // Indexes 0, 2, 3: the second packet skips index 1.
        cable.reply(bytes(120, 5), 0, 2, 3);
        try {
            usb.receive();
            fail();
        } catch (IOException e) {
            assertEquals("Communication error - block idx invalid", e.getMessage());
        }
    }

    /** Keeps what the app sends and plays back framed replies with the block indexes a test picks. */
    private static class Cable implements DongleUsbRequestShadow.Line {
        final List<byte[]> sent = new ArrayList<>();
        final Deque<byte[]> replies = new ArrayDeque<>();

        /**
         * Makes one 64-byte packet per index given. Packet i always takes the i-th 56-byte slice
         * of message, whatever its index, so a test can give wrong indexes while the payload stays
         * in order. Giving more indexes than there are slices makes arraycopy throw on a negative
         * length.
         */
        void reply(byte[] message, int... indexes) {
            for (int i = 0; i < indexes.length; i++) {
                byte[] packet = new byte[64];
                System.arraycopy(UTIL.getBigEndianBytes(message.length), 0, packet, 0, 4);
                System.arraycopy(UTIL.getBigEndianBytes(indexes[i]), 0, packet, 4, 4);
                System.arraycopy(message, 56 * i, packet, 8, Math.min(56, message.length - 56 * i));
                replies.add(packet);
            }
        }

        @Override
        public void out(byte[] packet) {
            sent.add(packet);
        }

        @Override
        public byte[] in() {
            // Returns null once every queued packet has been read.
            return replies.poll();
        }
    }

    // Byte i is 1 + i * step cut to 8 bits, so bytes(130, 3) starts 1, 4, 7 and a misplaced slice
    // shows up.
    private static byte[] bytes(int n, int step) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (1 + i * step);
        return b;
    }
}
