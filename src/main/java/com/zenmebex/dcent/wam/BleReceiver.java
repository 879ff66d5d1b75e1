/*
 * Reassembles one message from a series of BLE packets. In each packet the first four header bytes
 * give the total data length and the next four give the block index, both read with
 * UTIL.readBigU4. Callers pass packets in order to gatherReceivedData until it returns true, then
 * check getState and read getBytes or getmFailReason. The first accepted packet sizes the buffer,
 * and every later packet must declare the same total. Once the buffer exists, a finished or failed
 * receiver rejects any further packet.
 */
package com.zenmebex.dcent.wam;

class BleReceiver {

    public static final int STATE_NONE = 0;
    public static final int STATE_ONGOING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAIL = 3;
    private int mTotalReadLen = 0;
    private int mTotalDataLen = 0;
    private byte[] mReceivedData = null;
    private int mNextBlkIdx = 0;
    private int mState = STATE_NONE;
    private String mFailReason = null;


    private void setFailed(String fail_reason) {
        mState = STATE_FAIL;
        mFailReason = fail_reason;
    }

    public int getState() {
        return mState;
    }

    public String getmFailReason() {
        return mFailReason;
    }

    public byte[] getBytes() {
        return mReceivedData;
    }

    public boolean gatherReceivedData(byte[] src) {
        // The minimum is the header plus two bytes, which is 10 bytes.
        if (src.length < (BleStream.BLE_PACKET_HEAD_LEN + 2)) {
            setFailed("Communication error - packet length invalid");
            return true;
        }
        mTotalDataLen = UTIL.readBigU4(src, 0);
        if (mTotalDataLen <= 0) {
            setFailed("Communication error - total length invalid");
            return true;
        }
        // The first packet allocates the whole buffer and moves the state from NONE to ONGOING.
        if (mReceivedData == null) {
            mReceivedData = new byte[mTotalDataLen];
            mState = STATE_ONGOING;
        } else if (mReceivedData.length != mTotalDataLen) {
            setFailed("Communication error - length invalid");
            return true;
        } else if (mState != STATE_ONGOING) {
            setFailed("invalid state");
            return true;
        }
        // The block index must equal the number of blocks already accepted, starting at 0, so gaps
        // or repeats fail.
        int block_idx = UTIL.readBigU4(src, 4);
        if (block_idx < 0) {
            setFailed("Communication error");
            return true;
        } else if (block_idx != mNextBlkIdx) {
            setFailed("Communication error - block idx invalid");
            return true;
        }
        int len = 0;
        // A full-size packet carries no trailing dummy bytes
        if (BleStream.BLE_PACKET_SIZE == src.length)
            len = src.length - BleStream.BLE_PACKET_HEAD_LEN;
        else
            len = src.length - BleStream.BLE_PACKET_HEAD_LEN - BleStream.BLE_PACKET_DUMMY_SIZE;
        // Clamps the length to the bytes still missing. Example: with a total of 300, one full
        // packet supplies 236 bytes; a 74-byte packet then gives 74-8-2=64, exactly the rest.
        if (len > (mTotalDataLen - mTotalReadLen))
            len = mTotalDataLen - mTotalReadLen;
        System.arraycopy(src, BleStream.BLE_PACKET_HEAD_LEN, mReceivedData, mTotalReadLen, len);
        mNextBlkIdx++;
        mTotalReadLen += len;
        if (mTotalReadLen == mTotalDataLen) {
            mState = STATE_SUCCESS;
            return true;
        }
        // False means more packets are still expected.
        return false;
    }


    public boolean isFinish() {
        return mState == STATE_FAIL || mState == STATE_SUCCESS;
    }
}
