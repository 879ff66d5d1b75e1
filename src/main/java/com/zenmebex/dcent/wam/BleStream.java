/*
 * Packet layout: an 8-byte header plus up to 236 data bytes makes a 244-byte full packet; shorter
 * packets carry 2 dummy bytes.
 */
package com.zenmebex.dcent.wam;

public class BleStream {
    public static final int BLE_PACKET_HEAD_LEN = 8;
    public static final int BLE_PACKET_DATA_SIZE = 236;
    public static final int BLE_PACKET_SIZE = (BLE_PACKET_HEAD_LEN + BLE_PACKET_DATA_SIZE);
    public static final int BLE_PACKET_DUMMY_SIZE = 2;

}
