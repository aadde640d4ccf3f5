/*
 * Reassembles device replies that arrive as Chunk events into whole messages and runs a three-step
 * exchange: board info, then device parameters, then repeated six-section frames. A 200 ms timer
 * started by start() posts the request that matches the current state. onEventBackgroundThread
 * appends each decoded chunk to rxBuffer until a short or unflagged chunk ends the message, then
 * parses the message by state and moves state from 0 to 1 to 2. In state 2, dispatchStage copies
 * each message into frameBuffer as one section and asks for the next; after the sixth, the lengths
 * are checked and a FrameEvent is posted. The timer's state-2 reset runs under the same lock as
 * chunk handling, and the static CalibrationState.calibrating flag chooses which codec calls and
 * request types are used.
 */
package com.ixbero.hydrone.screencalibrate.service;

import app.touch.calibrate.CalibrationState;
import app.touch.model.CalibrationInfoEvent;
import app.touch.model.Chunk;
import app.touch.model.DeviceInfo;
import app.touch.model.FrameEvent;
import app.touch.model.ImmutableBytes;
import app.touch.model.SnapshotBytes;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrameReceiver {
    /**
     * Collects the decoded chunks of one message; rxLength is its fill level, so one message can
     * hold at most 1024 bytes before the overflow check drops it.
     */
    public byte[] rxBuffer = new byte[1024];
    /**
     * Holds the six frame sections back to back; each section is at most one rxBuffer's worth
     * (1024 bytes), so six of them need at most 6 × 1024 = 6144 bytes, which is exactly this size.
     */
    public byte[] frameBuffer = new byte[6 * 1024];

    /**
     * Offset in frameBuffer where the next section starts; section 1 sets it, sections 2 to 6
     * advance it, and it returns to 0 after a FrameEvent or a timer reset.
     */
    public int writePos = 0;
    /**
     * Lengths of sections 1 to 6 of the current frame, set by dispatchStage and passed with the
     * FrameEvent so frameBuffer can be split again.
     */
    public int sectionALen = 0;
    public int sectionBLen = 0;
    public int sectionCLen = 0;
    public int sectionDLen = 0;
    public int sectionELen = 0;
    public int sectionFLen = 0;
    /**
     * Set by the timer once a state-2 reset is done; while it is false, chunks that arrive in
     * state 2 are discarded.
     */
    public boolean ready = false;
    public int rxLength = 0;
    // 0: board info requested, 1: device parameters requested, 2: receiving frame sections
    public int state = 0;
    /**
     * Number of frame sections received so far in state 2, from 0 up to 6.
     */
    public int stage = 0;

    /**
     * Timer and task created by start(); both are null when not polling, and start() checks this
     * so it never schedules twice.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Subscribes to the default EventBus at once, so Chunk events reach onEventBackgroundThread
     * from construction until stop().
     */
    public FrameReceiver(CallbackHandler handler) {
        EventBus.getDefault().register(this);
    }

    /**
     * Zeroes only the filled part of rxBuffer, then resets rxLength so the next chunk starts a new
     * message at offset 0.
     */
    private void clearRxBuffer() {
        for (int i = 0; i < this.rxLength; i++) {
            this.rxBuffer[i] = 0;
        }
        this.rxLength = 0;
    }

    /**
     * Copies the just-completed message in rxBuffer into frameBuffer as the section numbered by
     * stage, which the caller has already incremented. Section 1 starts at offset 0 and resets
     * writePos; the others append at writePos. For example, lengths 108, 100 and 108 put sections
     * 1 to 3 at offsets 0, 108 and 208 and leave writePos at 316.
     */
    private void dispatchStage() {
        if (this.stage == 1) {
            this.sectionALen = this.rxLength;
            this.writePos = this.rxLength;
            System.arraycopy(this.rxBuffer, 0, this.frameBuffer, 0, this.sectionALen);
            if (CalibrationState.calibrating) {
                // Posting an empty payload asks for the next section; as in the timer, the type
                // depends on calibrating.
                EventBus.getDefault().post(new SnapshotBytes(new byte[]{}));
            } else {
                EventBus.getDefault().post(new ImmutableBytes(new byte[]{}));
            }
        } else if (this.stage == 2) {
            System.arraycopy(this.rxBuffer, 0, this.frameBuffer, this.writePos, this.rxLength);
            this.sectionBLen = this.rxLength;
            this.writePos += this.rxLength;
            if (CalibrationState.calibrating) {
                EventBus.getDefault().post(new SnapshotBytes(new byte[]{}));
            } else {
                EventBus.getDefault().post(new ImmutableBytes(new byte[]{}));
            }
        } else if (this.stage == 3) {
            System.arraycopy(this.rxBuffer, 0, this.frameBuffer, this.writePos, this.rxLength);
            this.sectionCLen = this.rxLength;
            this.writePos += this.rxLength;
            if (CalibrationState.calibrating) {
                EventBus.getDefault().post(new SnapshotBytes(new byte[]{}));
            } else {
                EventBus.getDefault().post(new ImmutableBytes(new byte[]{}));
            }
        } else if (this.stage == 4) {
            System.arraycopy(this.rxBuffer, 0, this.frameBuffer, this.writePos, this.rxLength);
            this.sectionDLen = this.rxLength;
            this.writePos += this.rxLength;
            if (CalibrationState.calibrating) {
                EventBus.getDefault().post(new SnapshotBytes(new byte[]{}));
            } else {
                EventBus.getDefault().post(new ImmutableBytes(new byte[]{}));
            }
        } else if (this.stage == 5) {
            System.arraycopy(this.rxBuffer, 0, this.frameBuffer, this.writePos, this.rxLength);
            this.sectionELen = this.rxLength;
            this.writePos += this.rxLength;
            if (CalibrationState.calibrating) {
                EventBus.getDefault().post(new SnapshotBytes(new byte[]{}));
            } else {
                EventBus.getDefault().post(new ImmutableBytes(new byte[]{}));
            }
        } else if (this.stage == 6) {
            // No request follows the sixth section; the caller finishes the frame instead.
            System.arraycopy(this.rxBuffer, 0, this.frameBuffer, this.writePos, this.rxLength);
            this.sectionFLen = this.rxLength;
            this.writePos += this.rxLength;
        }
    }

    /**
     * Maps buffer indices 318 to 323 onto the six CalibrationState AGC levels in order; any other
     * index is ignored.
     */
    private void storeParam(int idx, int value) {
        if (idx == 318) {
            CalibrationState.agcLevel0 = value;
        } else if (idx == 319) {
            CalibrationState.agcLevel1 = value;
        } else if (idx == 320) {
            CalibrationState.agcLevel2 = value;
        } else if (idx == 321) {
            CalibrationState.agcLevel3 = value;
        } else if (idx == 322) {
            CalibrationState.agcLevel4 = value;
        } else if (idx == 323) {
            CalibrationState.agcLevel5 = value;
        }
    }


    /**
     * Runs on an EventBus background thread and is synchronized, so the timer's state-2 reset
     * never interleaves with appending. Each decoded chunk is added to rxBuffer, and the message
     * is handled only when a chunk ends it. After that, rxBuffer is always cleared, whether or not
     * the state's expected length matched. Both paths, chosen by calibrating, do the same work
     * apart from the decoder they call.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onEventBackgroundThread(Chunk event) {
        byte[] data = event.getData();
        // Only data whose first byte is 5 is handled; any other chunk is dropped without touching
        // the buffer.
        if (data[0] != 5) {
            return;
        }
        // Read after decoding as the continuation flag; it starts at 0, so unless the decoder sets
        // it to 1 the chunk ends the message.
        byte[] flag = new byte[1];
        if (CalibrationState.calibrating) {
            byte[] frame = FrameCodec.decodeFrame(data, flag);
            // A missing or empty decoded payload is ignored and leaves rxBuffer as it was.
            if (frame == null || frame.length == 0) {
                return;
            }
            int len = frame.length;
            // A chunk that would run past 1024 bytes discards the whole partial message, so
            // buffering starts over with the next chunk instead of overflowing.
            if (len > this.rxBuffer.length - this.rxLength) {
                clearRxBuffer();
                return;
            }
            System.arraycopy(frame, 0, this.rxBuffer, this.rxLength, len);
            this.rxLength += len;
            // a full packet with the continuation flag set means more data follows
            if (len < 60 || flag[0] != 1) {
                // For example, chunks of 60, 60 and 40 bytes, the first two flagged, add up to
                // 160, and in state 0 that total is then parsed as board info.
                if (this.state == 0) {
                    // Board info must be exactly 160 bytes; any other length is cleared below and
                    // state stays 0, so the timer asks again.
                    if (this.rxLength == 160) {
                        String temp = Integer.toHexString(this.rxBuffer[32] & 0xff);
                        String temp2 = Integer.toHexString(this.rxBuffer[33] & 0xff);
                        String temp3 = Integer.toHexString(this.rxBuffer[34] & 0xff);
                        String temp4 = Integer.toHexString(this.rxBuffer[35] & 0xff);
                        if (temp.length() == 1) {
                            temp = new StringBuilder().insert(0, 0).append(temp).toString();
                        }
                        if (temp2.length() == 1) {
                            temp2 = new StringBuilder().insert(0, 0).append(temp2).toString();
                        }
                        if (temp3.length() == 1) {
                            temp3 = new StringBuilder().insert(0, 0).append(temp3).toString();
                        }
                        if (temp4.length() == 1) {
                            temp4 = new StringBuilder().insert(0, 0).append(temp4).toString();
                        }
                        // Builds the version from bytes 32 to 35 in little-endian order: each byte
                        // becomes two hex digits, padded by inserting 0, and the digits are joined
                        // highest byte first. Bytes 01 02 03 0A give "0a030201", which parses as
                        // 0x0A030201.
                        long hardwareVersion = Long.parseLong(new StringBuilder().append(temp4).append(temp3).append(temp2).append(temp).toString(), 16);
                        // Board type and the two board counts are single bytes at offsets 40, 44
                        // and 48, each read as 0 to 255.
                        int boardType = this.rxBuffer[40] & 0xff;
                        int xBoardCount = this.rxBuffer[44] & 0xff;
                        int yBoardCount = this.rxBuffer[48] & 0xff;
                        // little-endian words from bytes 52..55 and 56..59
                        int xPairCount = (this.rxBuffer[52] & 0xff) | (this.rxBuffer[53] & 0xff) << 8 | (this.rxBuffer[54] & 0xff) << 16 | (this.rxBuffer[55] & 0xff) << 24;
                        int yPairCountLow = (this.rxBuffer[56] & 0xff) | (this.rxBuffer[57] & 0xff) << 8 | (this.rxBuffer[58] & 0xff) << 16;
                        int yPairCount = (this.rxBuffer[59] & 0xff) << 24 | yPairCountLow;
                        // Up to 20 board sizes per axis, read from offsets 60 and 80; counts above
                        // 20 are capped, and unused slots stay 0.
                        int[] xBoardSizes = new int[20];
                        int[] yBoardSizes = new int[20];
                        int index1 = 0;
                        for (int i = 0; i < Math.min(xBoardCount, xBoardSizes.length); i++) {
                            xBoardSizes[i] = this.rxBuffer[i + 60] & 0xff;
                        }
                        while (index1 < Math.min(yBoardCount, yBoardSizes.length)) {
                            yBoardSizes[index1] = this.rxBuffer[index1 + 80] & 0xff;
                            index1++;
                        }
                        EventBus.getDefault().post(new CalibrationInfoEvent(boardType, xBoardCount, yBoardCount, xPairCount, yPairCount, xBoardSizes, yBoardSizes, hardwareVersion));
                        this.state = 1;
                    }
                } else if (this.state == 1) {
                    // Device parameters must be exactly 324 bytes; any other length is cleared,
                    // and the timer repeats the request.
                    if (this.rxLength == 324) {
                        String agcLevels = "";

                        // Bytes 318 to 323 become both the CalibrationState AGC levels and a
                        // space-separated text with a trailing space, such as "1 2 3 4 5 6 ".
                        for (int i = 318; i < 324; i++) {
                            agcLevels = new StringBuilder().append(agcLevels).append(Integer.toString(this.rxBuffer[i] & 0xff)).append(" ").toString();
                            storeParam(i, this.rxBuffer[i] & 0xff);
                        }
                        int pairFilter = this.rxBuffer[17] & 0xff;
                        // Board counts stay signed bytes here, so values above 127 arrive
                        // negative.
                        byte xBoardCount = this.rxBuffer[20];
                        byte yBoardCount = this.rxBuffer[21];
                        byte[] xPairsPerBoard = new byte[24];
                        byte[] yPairsPerBoard = new byte[10];
                        // The 24 X entries come from two places, 15 bytes from offset 22 and 9
                        // from offset 202; the 10 Y entries start at offset 37.
                        System.arraycopy(this.rxBuffer, 22, xPairsPerBoard, 0, 15);
                        System.arraycopy(this.rxBuffer, 202, xPairsPerBoard, 15, 9);
                        System.arraycopy(this.rxBuffer, 37, yPairsPerBoard, 0, 10);
                        EventBus.getDefault().post(new DeviceInfo(agcLevels, pairFilter, xBoardCount, yBoardCount, xPairsPerBoard, yPairsPerBoard));
                        this.state = 2;
                    }
                } else if (this.state == 2) {
                    // Chunks that arrive before the timer's reset has set ready are dropped.
                    if (!this.ready) {
                        clearRxBuffer();
                        return;
                    }
                    // Each completed message is one section: stage counts it and dispatchStage
                    // stores it.
                    if (this.stage < 6) {
                        if (len == 0) {
                            clearRxBuffer();
                            return;
                        } else {
                            this.stage++;
                            dispatchStage();
                        }
                    }
                    // After six sections the frame is finished, and stage goes back to 0 whatever
                    // the check below decides.
                    if (this.stage >= 6) {
                        this.stage = 0;
                        int xSectionLength = CalibrationState.xShownPairs + 8;
                        int ySectionLength = CalibrationState.yShownPairs + 8;
                        // When both shown-pair counts are positive, the section lengths must be
                        // x+8, x, x+8, y+8, y, y+8; for x = 100 and y = 50 that is 108, 100, 108,
                        // 58, 50, 58. A mismatch drops the frame without posting. If either count
                        // is 0 or less, the lengths are not checked.
                        if (CalibrationState.xShownPairs > 0 && CalibrationState.yShownPairs > 0 && (xSectionLength != this.sectionALen || CalibrationState.xShownPairs != this.sectionBLen || xSectionLength != this.sectionCLen || ySectionLength != this.sectionDLen || CalibrationState.yShownPairs != this.sectionELen || ySectionLength != this.sectionFLen)) {
                            clearRxBuffer();
                            return;
                        }
                        // The event receives this object's frameBuffer together with the six
                        // lengths.
                        EventBus.getDefault().post(new FrameEvent(this.frameBuffer, this.sectionALen, this.sectionBLen, this.sectionCLen, this.sectionDLen, this.sectionELen, this.sectionFLen));
                        this.writePos = 0;
                    }
                }
                // Every finished message clears rxBuffer, whatever the state did with it.
                clearRxBuffer();
                return;
            }
            // A flagged full-size chunk means more data is coming, so what has arrived stays in
            // rxBuffer for the next chunk.
            return;
        }
        // Outside calibration the other decoder is used; what follows repeats the calibrating path
        // step for step.
        byte[] frame = FrameCodec.decodeFrameWithFlag(data, flag);
        if (frame == null || frame.length == 0) {
            return;
        }
        int len = frame.length;
        if (len > this.rxBuffer.length - this.rxLength) {
            clearRxBuffer();
            return;
        }
        System.arraycopy(frame, 0, this.rxBuffer, this.rxLength, len);
        this.rxLength += len;
        if (len < 60 || flag[0] != 1) {
            if (this.state == 0) {
                if (this.rxLength == 160) {
                    String temp = Integer.toHexString(this.rxBuffer[32] & 0xff);
                    String temp2 = Integer.toHexString(this.rxBuffer[33] & 0xff);
                    String temp3 = Integer.toHexString(this.rxBuffer[34] & 0xff);
                    String temp4 = Integer.toHexString(this.rxBuffer[35] & 0xff);
                    if (temp.length() == 1) {
                        temp = new StringBuilder().insert(0, 0).append(temp).toString();
                    }
                    if (temp2.length() == 1) {
                        temp2 = new StringBuilder().insert(0, 0).append(temp2).toString();
                    }
                    if (temp3.length() == 1) {
                        temp3 = new StringBuilder().insert(0, 0).append(temp3).toString();
                    }
                    if (temp4.length() == 1) {
                        temp4 = new StringBuilder().insert(0, 0).append(temp4).toString();
                    }
                    long hardwareVersion = Long.parseLong(new StringBuilder().append(temp4).append(temp3).append(temp2).append(temp).toString(), 16);
                    int num_panels = this.rxBuffer[40] & 0xff;
                    int xBoardCount = this.rxBuffer[44] & 0xff;
                    int yBoardCount = this.rxBuffer[48] & 0xff;
                    // little-endian words from bytes 52..55 and 56..59
                    int xPairCount = (this.rxBuffer[52] & 0xff) | (this.rxBuffer[53] & 0xff) << 8 | (this.rxBuffer[54] & 0xff) << 16 | (this.rxBuffer[55] & 0xff) << 24;
                    int yPairCountLow = (this.rxBuffer[56] & 0xff) | (this.rxBuffer[57] & 0xff) << 8 | (this.rxBuffer[58] & 0xff) << 16;
                    int yPairCount = (this.rxBuffer[59] & 0xff) << 24 | yPairCountLow;
                    int[] xBoardSizes = new int[20];
                    int[] yBoardSizes = new int[20];
                    for (int i = 0; i < Math.min(xBoardCount, xBoardSizes.length); i++) {
                        xBoardSizes[i] = this.rxBuffer[i + 60] & 0xff;
                    }
                    for (int j = 0; j < Math.min(yBoardCount, yBoardSizes.length); j++) {
                        yBoardSizes[j] = this.rxBuffer[j + 80] & 0xff;
                    }
                    EventBus.getDefault().post(new CalibrationInfoEvent(num_panels, xBoardCount, yBoardCount, xPairCount, yPairCount, xBoardSizes, yBoardSizes, hardwareVersion));
                    this.state = 1;
                }
            } else if (this.state == 1) {
                if (this.rxLength == 324) {
                    String agcLevels = "";

                    for (int i = 318; i < 324; i++) {
                        agcLevels = new StringBuilder().append(agcLevels).append(Integer.toString(this.rxBuffer[i] & 0xff)).append(" ").toString();
                        storeParam(i, this.rxBuffer[i] & 0xff);
                    }
                    int pairFilter = this.rxBuffer[17] & 0xff;
                    byte xBoardCount = this.rxBuffer[20];
                    byte yBoardCount = this.rxBuffer[21];
                    byte[] xPairsPerBoard = new byte[24];
                    byte[] yPairsPerBoard = new byte[10];
                    System.arraycopy(this.rxBuffer, 22, xPairsPerBoard, 0, 15);
                    System.arraycopy(this.rxBuffer, 202, xPairsPerBoard, 15, 9);
                    System.arraycopy(this.rxBuffer, 37, yPairsPerBoard, 0, 10);
                    EventBus.getDefault().post(new DeviceInfo(agcLevels, pairFilter, xBoardCount, yBoardCount, xPairsPerBoard, yPairsPerBoard));
                    this.state = 2;
                }
            } else if (this.state == 2) {
                if (!this.ready) {
                    clearRxBuffer();
                    return;
                }
                if (this.stage < 6) {
                    if (len == 0) {
                        clearRxBuffer();
                        return;
                    } else {
                        this.stage++;
                        dispatchStage();
                    }
                }
                if (this.stage >= 6) {
                    this.stage = 0;
                    int xSectionLength = CalibrationState.xShownPairs + 8;
                    int ySectionLength = CalibrationState.yShownPairs + 8;
                    if (CalibrationState.xShownPairs > 0 && CalibrationState.yShownPairs > 0 && (xSectionLength != this.sectionALen || CalibrationState.xShownPairs != this.sectionBLen || xSectionLength != this.sectionCLen || ySectionLength != this.sectionDLen || CalibrationState.yShownPairs != this.sectionELen || ySectionLength != this.sectionFLen)) {
                        clearRxBuffer();
                        return;
                    }
                    EventBus.getDefault().post(new FrameEvent(this.frameBuffer, this.sectionALen, this.sectionBLen, this.sectionCLen, this.sectionDLen, this.sectionELen, this.sectionFLen));
                    this.writePos = 0;
                }
            }
            // As in the calibrating path, a finished message always empties rxBuffer, while an
            // unfinished one skips this block and stays buffered.
            clearRxBuffer();
        }
    }

    /**
     * Cancels both the timer and its task and sets them to null, so a later start() can schedule
     * anew.
     */
    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        this.timer = null;
        this.timerTask = null;
    }

    /**
     * Stops polling and unsubscribes, so no more Chunk events reach this object.
     */
    public void stop() {
        cancelTimer();
        EventBus.getDefault().unregister(this);
    }

    // polls the device every 200 ms according to the current state
    public void start() {
        // Does nothing if polling is already running.
        if (this.timer == null) {
            this.timer = new Timer();
            this.timerTask = new TimerTask() {
                @Override
                public void run() {
                    // States 0 and 1 resend their request, command 0x28 or 0x2a with an empty
                    // payload, on every tick until the matching reply moves the state on.
                    if (FrameReceiver.this.state == 0) {
                        if (CalibrationState.calibrating) {
                            EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeFrame(0x28, new byte[0], false)));
                        } else {
                            EventBus.getDefault().post(new ImmutableBytes(FrameCodec.encodeMaskedFrame(0x28, new byte[0], false)));
                        }
                    } else if (FrameReceiver.this.state == 1) {
                        if (CalibrationState.calibrating) {
                            EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeFrame(0x2a, new byte[0], false)));
                        } else {
                            EventBus.getDefault().post(new ImmutableBytes(FrameCodec.encodeMaskedFrame(0x2a, new byte[0], false)));
                        }
                    } else if (FrameReceiver.this.state == 2) {
                        // the reader thread appends chunks under the same lock
                        synchronized (FrameReceiver.this) {
                            // Each tick in state 2 restarts frame assembly: ready is cleared, the
                            // stage, offset, section lengths and rxBuffer are reset, and then
                            // ready is set again. Because this runs every 200 ms, all six sections
                            // of a frame must arrive within one tick, or the partial frame is
                            // discarded.
                            FrameReceiver.this.ready = false;
                            FrameReceiver.this.stage = 0;
                            FrameReceiver.this.writePos = 0;
                            FrameReceiver.this.sectionALen = 0;
                            FrameReceiver.this.sectionBLen = 0;
                            FrameReceiver.this.sectionCLen = 0;
                            FrameReceiver.this.sectionDLen = 0;
                            FrameReceiver.this.sectionELen = 0;
                            FrameReceiver.this.sectionFLen = 0;
                            FrameReceiver.this.stage = 0;
                            FrameReceiver.this.clearRxBuffer();
                            FrameReceiver.this.ready = true;
                        }
                        // asked for only once ready, so the first section is not dropped
                        if (CalibrationState.calibrating) {
                            EventBus.getDefault().post(new SnapshotBytes(new byte[]{}));
                        } else {
                            EventBus.getDefault().post(new ImmutableBytes(new byte[]{}));
                        }
                    }
                }
            };
            // Starts at once, since new Date() is now, and then repeats every 200 ms on the
            // Timer's own thread.
            this.timer.schedule(this.timerTask, new Date(), 200);
        }
    }
}
