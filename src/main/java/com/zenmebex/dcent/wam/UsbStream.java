/*
 * Shared framing constants: each packet starts with an 8-byte header, so a 64-byte packet carries
 * 56 payload bytes.
 */
package com.zenmebex.dcent.wam;

class UsbStream {
    public static final int USB_PACKET_HEAD_LEN = 8;
    public static final int USB_PACKET_SIZE = 64;
    public static final int USB_PACKET_PAYLOAD_LEN = USB_PACKET_SIZE - USB_PACKET_HEAD_LEN;
    public static final int USB_EP_TYPE = 3;
    public static final int USB_TIME_OUT = 5000;
}
