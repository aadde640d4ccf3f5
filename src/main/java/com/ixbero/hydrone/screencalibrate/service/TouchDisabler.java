/*
 * Reads a block from the device and writes it back with its first byte replaced by
 * CalibrationState.touchDisabled. begin() enters state 1 and sends an empty frame 42. Chunks then
 * append decoded frames to buffer until one decodes with flag 0. While touchStateRead is -1, that
 * complete read only sets the selection. Later complete reads send 324 bytes back as frame-41
 * packets and enter state 2, where the next chunk returns to state 1 and posts a TextHolder.
 */
package com.ixbero.hydrone.screencalibrate.service;

import app.touch.calibrate.CalibrationState;
import app.touch.model.Chunk;
import app.touch.model.ImmutableBytes;
import app.touch.model.SnapshotBytes;
import app.touch.model.TextHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TouchDisabler {
    /**
     * Stays 0, where chunks are only counted, until begin() or reset() sets 1; nothing sets it
     * back to 0.
     */
    private int state = 0;
    private int ackCount = 0;
    private int chunkCount = 0;
    private int dataLength = 0;
    private byte[] buffer = new byte[8 * 100];
    public TouchDisabler(CallbackHandler callbackHandler) {
        EventBus.getDefault().register(this);
    }
    public void begin() {
        reset();
        byte[] data = FrameCodec.encodeMaskedFrame(42, new byte[0], false);
        EventBus.getDefault().post(new ImmutableBytes(data));
    }

    public void release() {
        EventBus.getDefault().unregister(this);
    }
    public void reset() {
        state = 1;
        ackCount = 0;
        chunkCount = 0;
        dataLength = 0;
    }
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Chunk chunk) {
        byte[] data = chunk.getData();
        if (data == null || data.length == 0) {
            return;
        }
        // Chunks starting with 2 are ignored in every state.
        if (data[0] == 2) return;
        byte[] type = new byte[1];
        byte[] frame = FrameCodec.decodeFrameWithFlag(data, type);
        switch (state) {
            case 0:
                ackCount++;
                break;
            case 1:
                chunkCount++;
                System.arraycopy(frame, 0, buffer, dataLength, frame.length);
                dataLength += frame.length;
                if (type[0] == 0) {
                    // The first complete read only initialises the selection. touchDisabled
                    // becomes 1 when the first byte is 1..127, otherwise 0. The next complete read
                    // performs the write.
                    if (CalibrationState.touchStateRead == -1){
                        CalibrationState.touchDisabled = (buffer[0] > 0 && buffer[0] != (byte) 0xFF ? 1 :0);
                        CalibrationState.touchStateRead = 0;
                        reset();
                        EventBus.getDefault().post(new TextHolder("\u521d\u59cb\u5316\u6210\u529f"));
                        return;
                    }
                    if (CalibrationState.touchDisabled == -1) {
                        CalibrationState.touchDisabled = 0;
                    }
                    buffer[0] = (byte) (CalibrationState.touchDisabled);
                    byte[] packet = new byte[60];
                    byte[] finalChunk = new byte[24];
                    // Reused as the loop bound: packets 0..4 carry 60 bytes each, and packet 5
                    // carries buffer[300..323].
                    chunkCount = 6;
                    // 发送数据包
                    for (int i = 0; i < chunkCount; i++) {
                        if (i < chunkCount-1) {
                            System.arraycopy(buffer, i * 60, packet, 0, 60);
                            EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(41, packet, true)));
                        } else  {
                            System.arraycopy(buffer, i * 60, finalChunk, 0, 24);
                            EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(41, finalChunk, false)));
                        }
                    }
                    state = 2;
                }
                break;
            case 2:
                // reset returns to state 1, so any later complete read writes the block again with
                // the current touchDisabled.
                reset();
                EventBus.getDefault().post(new TextHolder("\u4fee\u6539\u7981\u7528\u89e6\u6478\u6210\u529f"));
                break;
        }
    }
}
