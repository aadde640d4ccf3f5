/*
 * Drives a firmware download to a device as a state machine fed by Chunk events. requestStart
 * posts 0xb4 with no payload. A reply that matches a fixed 7-byte signature moves to state 1,
 * where CalibrationState.firmwareData is sent in batches of up to 400 bytes, and each
 * acknowledgement's length and checksum are compared with running totals. After the final batch,
 * 0xc9 is sent; the 128-byte block returned is XORed with xor0x57, merged with firmwareHeader and
 * sent back as 0xca frames, followed by a 0xB5 and a 0x28 exchange. Failures call resetState and
 * post a Title code "0", "1", "2" or "4", and three replies in state 5 post the success title.
 */
package com.ixbero.hydrone.screencalibrate.service;

import app.touch.calibrate.CalibrationState;
import app.touch.model.Chunk;
import app.touch.model.ImmutableBytes;
import app.touch.model.SnapshotBytes;
import app.touch.model.Title;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 固件更新模块
 */
public class FirmwareUpdater2 {
    /**
     * state: 0 awaits the start signature, 1 sends firmware, 2 collects the block, 3 and 4 handle
     * the closing exchanges, and 5 counts the final replies.
     */
    private int state = 0;  // 数据分包处理阶段
    private boolean isLastPkt = false;
    /**
     * Cumulative over all batches; each acknowledgement must report this exact total length.
     */
    private int rb_offset = 0;  // 已发送的数据长度
    /**
     * Sum of the unsigned bytes of all firmware sent so far, also cumulative across batches.
     */
    private long mChecksum = 0;   //发送端 校验和
    private long sChecksum = 0; //接收端 校验和
    private int mTranLen = 0; //传输长度
    private int rb_size = 0; //当前buffer里长度
    private byte[] buffer = new byte[60];
    /**
     * Holds the 40-byte tail of a full batch: 6 × 60 + 40 = 400.
     */
    private byte[] end_buffer = new byte[40];
    private int dLen = 0;
    private byte[] fBusinessBuffer = new byte[200];
    private byte[] xor0x57 = new byte[128];
    private int initKeyNum = 0; // 最后阶段收到的应答计数

    public FirmwareUpdater2(CallbackHandler ch) {
        initXor0x57();
        EventBus.getDefault().register(this);
    }

    /**
     * dLen is not cleared here; the state 2 overflow path and the switch into state 2 clear it.
     */
    private void resetState() {
        state = 0;
        isLastPkt = false;
        rb_offset = 0;
        mChecksum = 0;   //发送端 校验和
        sChecksum = 0; //接收端 校验和
        mTranLen = 0; //传输长度
        rb_size = 0; //当前buffer里长度
        initKeyNum = 0;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Chunk cp_event) {
        byte[] b = cp_event.getData();
        if (b == null || b.length == 0) {
            return;
        }
        // Frames whose first byte is 0x02 are ignored in every state.
        if (b[0] == 0x02) {
            return;
        }
        if (state == 0) {
            // The signature is checked on raw bytes 1 to 7, before decodePayload; any other reply
            // in state 0 resets and posts "0".
            if (b[1] == (byte) 0x2a && b[2] == (byte) 0x8B && b[3] == (byte) 0x2f
                    && b[4] == (byte) 0x77 && b[5] == (byte) 0x25 && b[6] == (byte) 0x11
                    && b[7] == (byte) 0xfa) {
                state = 1;   // 进入分包状态数据发送模式
                sendData();
            } else {
                resetState();
                EventBus.getDefault().post(new Title("0"));
            }
            return;
        }

        b = FrameCodec.decodePayload(b);
        if (state == 1) {
            // A reply is checked only after a full 400-byte batch or the final batch; any other
            // reply in state 1 just sends the next batch.
            if (rb_size == 400 || isLastPkt) {
                // Bytes 0 to 3 form a little-endian length and bytes 4 to 7 a little-endian
                // checksum; for example, 0x90 0x01 0x00 0x00 gives 400.
                mTranLen = (b[0] & 0xff) + (b[1] & 0xff) * 256 + (b[2] & 0xff)
                        * 256 * 256 + (b[3] & 0xff) * 256 * 256 * 256;   // 传输长度
                sChecksum = ((b[7] & 0xff) * 256 * 256 * 256
                        + (b[6] & 0xff) * 256 * 256 + (b[5] & 0xff) * 256 + (b[4] & 0xff));   // 校验和
                // 比较长度和校验和 判断收发是否一致
                if (sChecksum != mChecksum || mTranLen != rb_offset) {
                    resetState();
                    EventBus.getDefault().post(new Title("1"));//长度或校验和错误
                    return;
                } else {
                    rb_size = 0;
                    // After the final batch, the counters are cleared and state 2 waits for the
                    // reply to 0xc9.
                    if (isLastPkt) {
                        isLastPkt = false;
                        rb_size = 0;
                        mTranLen = 0; //传输长度
                        sChecksum = 0;
                        mChecksum = 0;
                        rb_offset = 0;
                        state = 2;
                        dLen = 0;
                        sendVerify();   // 发送校验数据   0xc9
                        return;
                    }
                }
            }
            sendData();   // 发送数据
        } else if (state == 2) { // 接收加密业务
            // A reply that would overflow the 200-byte buffer aborts with "2".
            if (b.length > fBusinessBuffer.length - dLen) {
                resetState();
                dLen = 0;
                EventBus.getDefault().post(new Title("2"));
                return;
            }
            System.arraycopy(b, 0, fBusinessBuffer, dLen, b.length);
            dLen += b.length;
            // Once 128 or more bytes have arrived, only the first 128 are XORed and used.
            if (dLen >= 128) {
                for (int i = 0; i < 128; i++) {
                    fBusinessBuffer[i] ^= xor0x57[i];
                }
                sendEncryptedData();   // 发送加密数据
                state = 3;
            }
        } else if (state == 3) {
            // In state 3, any reply is answered with 0xB5 carrying 0xAA 0x55.
            EventBus.getDefault().post(new ImmutableBytes(FrameCodec.encodeMaskedFrame(0xB5, new byte[]{(byte) 0xAA, 0x55}, false)));
            state = 4;
        } else if (state == 4) {
            // State 4 expects an empty decoded payload before sending 0x28.
            if (b.length == 0) {
                state = 5;
                initKeyNum = 0;
                EventBus.getDefault().post(new ImmutableBytes(FrameCodec.encodeMaskedFrame(0x28, new byte[0], false)));
            } else {
                resetState();
                EventBus.getDefault().post(new Title("4"));
            }
        } else if (state == 5) {
            // The third reply in state 5 completes the update.
            initKeyNum += 1;
            if (initKeyNum == 3) {
                resetState();
                EventBus.getDefault().post(new Title("更新成功"));//烧录完成
            }
        }
    }

    /**
     * Starts the exchange; state must be 0 for the reply to be matched against the signature.
     */
    public void requestStart() {
        EventBus.getDefault().post(new ImmutableBytes(FrameCodec.encodeMaskedFrame(0xb4, new byte[0], false)));
    }

    private void sendVerify() {
        byte[] buffer = new byte[0];
        EventBus.getDefault().post(new ImmutableBytes(
                FrameCodec.encodeMaskedFrame(0xc9, buffer, false)));
    }

    /**
     * With more than 400 bytes left, seven iterations send six 60-byte frames marked continued and
     * one 40-byte frame: rb_size runs 60 to 360, then reaches 420, is capped at 400 and switches k
     * to 40.
     */
    private void sendData() {
        int temp_len = CalibrationState.firmwareLength - rb_offset;
        rb_size = 0;
        if (temp_len > 400) {
            for (int i = 0; i < 7; i++) {
                int k = 60;
                rb_size += 60;
                if (rb_size >= 400) {
                    rb_size = 400;
                    k = 40;
                }
                for (int j = 0; j < k; j++) {
                    if (k == 60) {
                        buffer[j] = CalibrationState.firmwareData[rb_offset + j];
                        mChecksum += (buffer[j] & 0xff);
                    } else if (k == 40) {
                        end_buffer[j] = CalibrationState.firmwareData[rb_offset + j];
                        mChecksum += (end_buffer[j] & 0xff);
                    }
                }
                rb_offset += k;
                if (k == 60) {
                    EventBus.getDefault().post(new SnapshotBytes(
                            FrameCodec.encodeMaskedFrame(0xb4, buffer, true)));
                } else if (k == 40) {
                    EventBus.getDefault().post(new SnapshotBytes(
                            FrameCodec.encodeMaskedFrame(0xb4, end_buffer, false)));
                }
            }
        } else {
            // With at most 400 bytes left, ceil(temp_len / 60) frames are sent and isLastPkt is
            // set. With 130 left, the frames hold 60, 60 and 10 bytes. With 120 left, the last
            // frame is 60 bytes and goes out from buffer with the flag false, because isLastPkt is
            // already true.
            int pkt_num = temp_len / 60;
            int pkt_num_remain = temp_len % 60;
            byte[] last_buffer = null;
            if (pkt_num_remain > 0) {
                pkt_num = pkt_num + 1;
            }
            for (int i = 0; i < pkt_num; i++) {
                int k = 60;
                if (i != (pkt_num - 1)) {
                    rb_size += 60;
                    k = 60;
                } else {
                    k = temp_len - (pkt_num - 1) * 60;
                    rb_size += k;
                    last_buffer = new byte[k];
                    isLastPkt = true;
                }
                for (int j = 0; j < k; j++) {
                    if (k == 60) {
                        buffer[j] = CalibrationState.firmwareData[rb_offset + j];
                        mChecksum += (buffer[j] & 0xff);
                    } else {
                        last_buffer[j] = CalibrationState.firmwareData[rb_offset + j];
                        mChecksum += (last_buffer[j] & 0xff);
                    }
                }
                rb_offset += k;
                if (k == 60) {   // 分包发送数据
                    EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(0xb4, buffer, !isLastPkt)));
                } else {
                    EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(0xb4, last_buffer, false)));
                }
            }
        }
    }

    /**
     * Replaces the first 32 bytes with firmwareHeader and XORs 128 bytes with the table into a
     * 130-byte array. The array is sent as three 0xca frames at offsets 0, 60 and 120 (60, 60 and
     * 8 bytes), and only the first two are marked continued.
     */
    private void sendEncryptedData() {
        byte[] buffer = new byte[128 + 2];

        System.arraycopy(CalibrationState.firmwareHeader, 0, fBusinessBuffer, 0, 32);
        for (int i = 0; i < 128; i++) {
            buffer[i] = (byte) ((fBusinessBuffer[i] & 0xff) ^ (xor0x57[i] & 0xff));
        }
        int k = 0;
        int tLen = 60;
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                k = 60;
            } else if (i == 2) {
                tLen = 8;
                k = 120;
            }
            byte[] b = new byte[tLen];
            System.arraycopy(buffer, k, b, 0, tLen);

            if (tLen == 60) {
                EventBus.getDefault().post(new SnapshotBytes(
                        FrameCodec.encodeMaskedFrame(0xca, b, true)));
            } else {
                EventBus.getDefault().post(new SnapshotBytes(
                        FrameCodec.encodeMaskedFrame(0xca, b, false)));
            }
        }
    }

    /**
     * 初始化固件密钥
     **/
    private void initXor0x57() {
        // 占位密钥：此处填入128字节设备密钥
        for (int i = 0; i < 128; i++) {
            // Fills the table in place; the same table is applied to the received block in state 2
            // and to the outgoing block in sendEncryptedData.
            xor0x57[i] = (byte) 0x00;
        }
    }

}
