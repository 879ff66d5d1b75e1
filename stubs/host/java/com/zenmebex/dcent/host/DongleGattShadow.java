package com.zenmebex.dcent.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Stands in for the dongle's Bluetooth LE side: a bonded device named "D'CENT-iD ...", its GATT service (the device
 * name characteristic 0x2A00 and the READ|WRITE|NOTIFY communication characteristic with its 0x2902 descriptor), and a
 * BluetoothGatt shadow that answers each written packet with the ACK notification {6} and, once a request is whole,
 * the Dongle's reply as notifications ([BE total][BE idx] + up to 236 bytes, + 2 dummy bytes unless full). Connections
 * and disconnections are reported on the main looper, as a phone's Bluetooth stack reports them later.
 * Register it with @Config(shadows = DongleGattShadow.class).
 */
@Implements(BluetoothGatt.class)
public class DongleGattShadow extends ShadowBluetoothGatt {
    public static final String NAME = "D'CENT-iD 0001";
    static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID COMMUNICATION = UUID.fromString("e9c56bd1-42b9-11e4-916c-0800200c9a66");
    static final UUID SERVICE = UUID.fromString("e9c56bd0-42b9-11e4-916c-0800200c9a66");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 244;
    private static final int HEAD = 8;

    private static volatile Dongle dongle;
    public static volatile boolean refuseNotifications;
    private static ByteArrayOutputStream request;

    @RealObject
    private BluetoothGatt realGatt;

    /** Turns Bluetooth on and bonds the dongle; every GATT connection to it comes up on the main looper. */
    public static BluetoothDevice bond(Context context, Dongle far) {
        dongle = far;
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(DEVICE_NAME,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            name.setValue(NAME.getBytes());
            BluetoothGattCharacteristic comm = new BluetoothGattCharacteristic(COMMUNICATION,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            comm.setValue(new byte[]{0});
            comm.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(name);
            service.addCharacteristic(comm);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(device.getAddress());
        }));
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** As on a phone, the disconnection is reported later (on the main looper), and not at all once the gatt is closed. */
    @Implementation
    @Override
    protected void disconnect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isClosed()) {
                super.disconnect();
            }
        });
    }

    /** While set, the dongle takes no descriptor write, so the app can't turn on its notifications. */
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return !refuseNotifications && super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue();
        if (!super.writeCharacteristic(characteristic) || !COMMUNICATION.equals(characteristic.getUuid())) {
            return false;
        }
        byte[] reply = null;
        synchronized (DongleGattShadow.class) {
            int total = Dongle.readInt(packet, 0);
            if (Dongle.readInt(packet, 4) == 0) {
                request = new ByteArrayOutputStream();
            }
            request.write(packet, HEAD, packet.length - HEAD);
            if (request.size() >= total) {
                reply = dongle.answer(request.toByteArray());
                request = null;
            }
        }
        notifyApp(characteristic, new byte[]{6});
        for (int off = 0, idx = 0; reply != null && off < reply.length; off += PACKET - HEAD, idx++) {
            int len = Math.min(PACKET - HEAD, reply.length - off);
            byte[] out = new byte[len == PACKET - HEAD ? PACKET : HEAD + len + 2];
            Dongle.writeInt(out, 0, reply.length);
            Dongle.writeInt(out, 4, idx);
            System.arraycopy(reply, off, out, HEAD, len);
            notifyApp(characteristic, out);
        }
        return true;
    }

    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        getGattCallback().onCharacteristicChanged(realGatt, characteristic);
    }
}
