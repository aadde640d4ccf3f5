/*
 * Runs a request-and-reply exchange over EventBus that reads a list of names from a device one
 * entry per reply, then reads a parameter block into CalibrationState.paramBuffer, and can later
 * write that block back. A StatusCode with code 1 sets state to 0 and posts 0x36 with 0xff. The
 * reply's first byte gives the entry count, and each entry is then requested by index with 0x36
 * and decoded into gName. After the last entry, 0x2a requests the block, and NameList events
 * report the outcome. The int state selects which reply branch runs, and rb_offset and rb_size
 * accumulate replies that span several frames; a frame with 60 or more bytes and continued[0] == 1
 * means more frames follow. A 100 ms timer, shared with sendStoredData, carries the re-read (state
 * 4) and write (state 3) sequence.
 */
package com.ixbero.hydrone.screencalibrate.service;

import app.touch.calibrate.CalibrationState;
import app.touch.model.Chunk;
import app.touch.model.ImmutableBytes;
import app.touch.model.NameList;
import app.touch.model.SnapshotBytes;
import app.touch.model.StatusCode;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 文件列表同步
 */
public class FileListSync {
    /**
     * dataBuffer collects the reply to a write in state 3, up to 500 bytes; buffer keeps the raw
     * reply of each name entry, one 300-byte row per index.
     */
    byte[] dataBuffer = new byte[500];
    byte[][] buffer = new byte[64][300];
    /**
     * state values: 0 awaits the entry count, 1 reads names, 2 reads the block after the names, 3
     * awaits the write reply, 4 re-reads the block before a write, and -1 ignores further replies.
     */
    int state = 0;
    int rb_offset = 0;   // 已接接收的数据长度
    int rb_size = 0;
    int portCount = 0;
    int index = 0;
    int send_cnt = 0;
    boolean send_flag = false;
    /**
     * Indexed by entry index; portCount is capped at buffer.length (64), so at most slots 0 to 63
     * are filled.
     */
    String[] gName = new String[65];
    String[] enName = new String[65];
    private Timer timer = null;
    private TimerTask timerTask = null;

    public FileListSync(CallbackHandler ch) {
        EventBus.getDefault().register(this);
        state = 0;
        rb_offset = 0;
        portCount = 0;
        send_cnt = 0;
        index = 0;
    }

    public void release() {
        stopTimer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * With write false, the timer is started, state becomes 4 and the block is re-read with 0x2a;
     * that reply sets send_flag, and the timer thread then calls this method with write true. With
     * write true, paramBuffer is split into command 41 frames of 60 bytes.
     */
    void sendStoredData(boolean write) {
        if (!write) {
            startTimer();
            state = 4;
            rb_offset = 0;
            EventBus.getDefault().post(new ImmutableBytes(FrameCodec.encodeMaskedFrame(0x2a, new byte[0], false)));
            return;
        }
        state = 3;
        rb_offset = 0;
        rb_size = 0;
        int num = CalibrationState.uartPort;
        if (CalibrationState.paramLength > 0) {
            for (int i = 0; i < CalibrationState.paramLength; i += 60) {
                // i steps by 60, so byte 14 is set from uartPort once, before the first frame is
                // copied.
                if (i < 60) {
                    CalibrationState.paramBuffer[14] = (byte) (num & 0xff);
                }
                if (CalibrationState.paramLength - i >= 60) {
                    byte[] rb_buffer = new byte[60];
                    System.arraycopy(CalibrationState.paramBuffer, i, rb_buffer, 0, 60);
                    // The continued flag is false when exactly 60 bytes remain. For paramLength
                    // 130, frames start at 0 (60 bytes, continued), 60 (60, continued) and 120 (10
                    // bytes from the else branch, not continued).
                    EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(41,
                            rb_buffer, CalibrationState.paramLength - i == 60 ? false : true)));
                } else {
                    // Reached only when fewer than 60 bytes remain, so paramLength % 60 equals
                    // paramLength - i.
                    byte[] rb_buffer = new byte[CalibrationState.paramLength % 60];
                    System.arraycopy(CalibrationState.paramBuffer, i, rb_buffer, 0, CalibrationState.paramLength % 60);
                    EventBus.getDefault().post(new SnapshotBytes(FrameCodec.encodeMaskedFrame(41, rb_buffer, false)));
                }
            }
        }
    }

    /**
     * Creates the timer only when none exists, with the first tick now and then every 100 ms.
     * Every 40 ticks (about 4 s) without a pending write, it posts NameList kind 3. A pending
     * send_flag resets the count and runs the write on the timer thread.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (++send_cnt >= 40) {
                        send_cnt = 0;
                        EventBus.getDefault().post(new NameList(3, 0, null));
                    }
                    if (send_flag) {
                        send_flag = false;
                        send_cnt = 0;
                        sendStoredData(true);
                    }
                }
            };
            timer.schedule(timerTask, new Date(), 100);
        }
    }

    /**
     * Both references are nulled so that a later startTimer builds a new Timer.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer = null;
        timerTask = null;
    }

    /**
     * Only frames whose first byte is 0x05 are handled; decodeFrameWithFlag returns the payload
     * and stores the continuation flag in continued[0].
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Chunk cp_event) throws UnsupportedEncodingException {
        // 获取列表数据
        byte[] b = cp_event.getData();
        if (b == null || b.length == 0) {
            return;
        }
        if (b[0] != 0x05) {
            return;
        }  // 编码格式不满足
        byte[] continued = new byte[1];

        /** 获取原始数据 **/
        byte[] buffer = FrameCodec.decodeFrameWithFlag(b, continued);

        //=====================获取中文名字==================//
        if (state == 0) {
            // The count is capped at the 64 rows of buffer, and the 0x36 request with index 0 asks
            // for the first entry.
            portCount = Math.min(buffer[0] & 0xff, this.buffer.length);  // 名字条数
            state = 1;
            index = 0;
            rb_offset = 0;
            EventBus.getDefault().post(new ImmutableBytes(
                    FrameCodec.encodeMaskedFrame(0x36, new byte[]{(byte) 0x00}, false)));
            return;
        } else if (state == 1 && index <= portCount && index < this.buffer.length) {
            int temp_len = buffer.length;
            // A reply that would overflow the row is dropped and the offset reset; no new request
            // is posted for this index.
            if (temp_len > this.buffer[index].length - rb_offset) {
                rb_offset = 0;
                return;
            }
            System.arraycopy(buffer, 0, this.buffer[index], rb_offset, temp_len);
            rb_offset = rb_offset + temp_len;
            if (temp_len >= 60 && continued[0] == 0x01) {
                return;
            }
            // Copies up to the first 24 bytes, stopping at a zero byte and dropping '[' (91) and
            // ']' (93); "[A-1:xy]" becomes "A-1:xy".
            byte[] g_byte = new byte[24];
            int rb_len = 0;
            for (int i = 0; i < 24; i++) {  //去掉‘[]’
                if ((byte) ((this.buffer[index][i]) & 0xff) == 0) {
                    break;
                }
                if (((this.buffer[index][i] & 0xff) != 91) && ((this.buffer[index][i] & 0xff) != 93)) {
                    g_byte[rb_len] = (this.buffer[index][i]);
                    rb_len++;
                }
            }
            // GBK 字符转换中文：找到“-”后的“：”之后按双字节解码
            String gn = "";
            // Bytes are decoded one at a time until a ':' (0x3a) follows a '-' (0x2d); each later
            // step decodes two bytes as one GBK character. For "A-1:" followed by 0xD6 0xD0, the
            // last two bytes form one character.
            boolean double_byte = false;
            boolean name_flag = false;
            int k;
            for (int i = 0; i < rb_len; i += k) {
                if (!double_byte) {
                    gn = gn + new String(new byte[]{(byte) ((g_byte[i] & 0xff) % 256 & 0xff)}, "GBK");
                    k = 1;
                } else {
                    if (rb_len - i == 1) {
                        // the last byte has no partner: it is decoded with a zero high byte
                        int code = g_byte[i] & 0xff;
                        gn = gn + new String(new byte[]{
                                (byte) (code % 256 & 0xff),
                                (byte) (code >> 8 & 0xff)
                        }, "GBK");
                    } else {
                        // The first byte goes low and the second high, so splitting code again
                        // restores their original order.
                        int code = (g_byte[i] & 0xff) + (g_byte[i + 1] & 0xff) * 256;
                        gn = gn + new String(new byte[]{
                                (byte) (code % 256 & 0xff),
                                (byte) (code >> 8 & 0xff)
                        }, "GBK");
                    }
                    k = 2;
                }
                if (((g_byte[i] & 0xff) == 0x2d) && !name_flag) { //找到“-”
                    name_flag = true;
                } else if (name_flag && ((g_byte[i] & 0xff) == 0x3a)) { //找：
                    double_byte = true;
                }
            }
            gName[index] = gn;
            enName[index] = "";
            index = index + 1;
            rb_offset = 0;
            // The next request carries the new index as a single byte.
            b = new byte[]{(byte) (index & 0xff)};
            if (index < portCount) {
                EventBus.getDefault().post(new ImmutableBytes(
                        FrameCodec.encodeMaskedFrame(0x36, b, false)));
                return;
            } else {
                // After the last entry, the count is published in uartPortCount and the block is
                // requested with 0x2a.
                state = 2;
                rb_offset = 0;
                CalibrationState.uartPortCount = portCount;
                EventBus.getDefault().post(new ImmutableBytes(
                        FrameCodec.encodeMaskedFrame(0x2a, new byte[0], false)));
                return;
            }
        }

        //=====================开始填充文件buffer===========//
        if (state == 2 || state == 4) {
            int temp_len = buffer.length;
            // A reply that would overflow paramBuffer is dropped and the offset reset.
            if (temp_len > CalibrationState.paramBuffer.length - rb_offset) {
                rb_offset = 0;
                return;
            }
            System.arraycopy(buffer, 0, CalibrationState.paramBuffer, rb_offset, temp_len);
            rb_offset += temp_len;
            CalibrationState.paramLength = rb_offset;
            if (temp_len >= 60 && continued[0] == 0x01) {
                return;
            }
            // Bytes 1 to 4 all 0xff mean no stored block, so the length is cleared and the 0x2a
            // request is posted again.
            if ((CalibrationState.paramBuffer[1] & 0xff) == 0xff &&
                    (CalibrationState.paramBuffer[2] & 0xff) == 0xff &&
                    (CalibrationState.paramBuffer[3] & 0xff) == 0xff &&
                    (CalibrationState.paramBuffer[4] & 0xff) == 0xff) {  //如果长度ffffffff 则
                rb_offset = 0;
                CalibrationState.paramLength = 0; // 长度为0
                EventBus.getDefault().post(new ImmutableBytes(
                        FrameCodec.encodeMaskedFrame(0x2a, new byte[0], false)));
                return;
            }
            if (state == 2) {
                // Byte 14 of the block, the slot that sendStoredData fills from uartPort, is
                // reported with the names as NameList kind 1.
                int num = CalibrationState.paramBuffer[14] & 0xff;
                EventBus.getDefault().post(new NameList(1, num, this.gName));
                state = -1;
            } else {
                // In state 4 the timer thread picks this flag up and performs the write.
                send_flag = true;
            }
            rb_offset = 0;
            return;
        }
        // The write reply is gathered into dataBuffer and, once complete, reported as NameList
        // kind 2.
        if (state == 3) {
            int temp_len = buffer.length;
            if (temp_len > dataBuffer.length - rb_size) {
                rb_size = 0;
                return;
            }
            System.arraycopy(buffer, 0, dataBuffer, rb_size, temp_len);
            rb_size += temp_len;
            if (temp_len >= 60 && continued[0] == 0x01) {
                return;
            }
            EventBus.getDefault().post(new NameList(2, 0, this.gName));
            rb_size = 0;
            state = -1;
        }
    }

    /**
     * Every StatusCode starts the timer if it is not running; only code 1 restarts the name fetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusCode status) {
        startTimer();
        if (status.getCode() == 1) {
            state = 0;
            EventBus.getDefault().post(new ImmutableBytes(
                    FrameCodec.encodeMaskedFrame(0x36, new byte[]{(byte) 0xff}, false)));
        }
    }
}
