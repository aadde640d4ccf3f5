/*
 * Runs a bus-driven upload exchange. start() sends an empty frame 40, and each Chunk from the USB
 * poller then advances a state machine. Three chunks move state 0 to 1 and send frame 42. In state
 * 1, decoded frames collect in buffer until one decodes with flag 0; part of buffer is then
 * overwritten from CalibrationState.firmwareData and sent back as six frame-41 packets. The next
 * chunk sends frame 40 again and enters state 3, where three more chunks reset everything and post
 * a Title.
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

public class FirmwareUpdater {
    private int state = 0;
    private int ackCount = 0;
    private int chunkCount = 0;
    private int dataLength = 0;
    /**
     * Decoded frames are appended here at offset dataLength; the send step reads only the first
     * 324 bytes (5 × 60 + 24).
     */
    private byte[] buffer = new byte[20 * 60];

    public FirmwareUpdater(CallbackHandler handler) {
        // From here on every Chunk posted on the default bus reaches onEventBackgroundThread,
        // until release() unregisters.
        EventBus.getDefault().register(this);
    }

    private void resetState() {
        state = 0;
        ackCount = 0;
        chunkCount = 0;
        dataLength = 0;
    }

    public void release() {
        EventBus.getDefault().unregister(this);
    }

    public void start() {
        resetState();
        // ImmutableBytes is written by Service_usb.sendBytesAsync on a thread of its own, so this
        // returns before the frame goes out.
        byte[] data = FrameCodec.encodeMaskedFrame(40, new byte[0], false);
        EventBus.getDefault().post(new ImmutableBytes(data));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Chunk chunk) {
        byte[] data = chunk.getData();
        if (data == null || data.length == 0) {
            return;
        }
        // Chunks whose first byte is 2 are dropped before decoding and never count in any state.
        if (data[0] == 2) return;
        byte[] type = new byte[1];
        byte[] frame = FrameCodec.decodeFrameWithFlag(data, type);
        switch (state) {
            case 0:
            case 3:
                ackCount++;
                // States 0 and 3 share one counter, so in each of them the third chunk acts and
                // earlier ones only count.
                if (ackCount == 3) {
                    //ack 的数量够呢了，开始发送数据
                    if (state == 0) {
                        state = 1;
                        byte[] ack = FrameCodec.encodeMaskedFrame(42, new byte[0], false);
                        EventBus.getDefault().post(new ImmutableBytes(ack));
                    } else if (state == 3) {
                        // 数据传输完毕
                        resetState();
                        EventBus.getDefault().post(new Title("\u66f4\u65b0\u5b8c\u6210"));
                    }
                    chunkCount = 0; // 重置区块大小
                }
                break;
            case 1:
                // 拷贝数据
                System.arraycopy(frame, 0, buffer, dataLength, frame.length);
                dataLength += frame.length;
                chunkCount++;
                // Example: firmwareData bytes 0..199 overwrite buffer offsets 15..214, and the
                // other sent bytes keep the received data.
                if (type[0] == 0) {
                    // 将帧数据复制到缓冲区中
                    System.arraycopy(CalibrationState.firmwareData, 0, buffer, 15, 200);
                    // 创建每包大小
                    byte[] packet = new byte[60];
                    byte[] finalChunk = new byte[24];
                    // 发送数据包
                    for (int i = 0; i < 6; i++) {
                        if (i < 5) {
                            System.arraycopy(buffer, i * 60, packet, 0, 60);
                            // SnapshotBytes is handled by Service_usb.sendBytes, a blocking bulk
                            // write. The five 60-byte packets are encoded with flag true and only
                            // the 24-byte tail with false.
                            EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(41, packet, true)));
                        } else if (i == 5) {
                            System.arraycopy(buffer, i * 60, finalChunk, 0, 24);
                            EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(41, finalChunk, false)));
                        }
                    }
                    state = 2;
                }
                break;
            case 2:
                // Any chunk in state 2 ends the upload step; ackCount restarts so that state 3
                // again needs three chunks.
                ackCount = 0;
                state = 3;
                byte[] ack = FrameCodec.encodeMaskedFrame(40, new byte[0], false);
                EventBus.getDefault().post(new ImmutableBytes(ack));

                break;
        }
    }

}
