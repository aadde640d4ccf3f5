/*
 * Static slots shared with Service_usb.sendNextPacket. clearQueue allocates 16 entries and rewinds
 * index, enqueue stores copies and sets end to the count, and scheduleSend or resetAndSend posts
 * message 1003 after 100 ms. enqueue needs clearQueue first, because queue starts null.
 */
package com.ixbero.hydrone.screencalibrate.service;

public class PacketQueue {
    public static Listener listener;    //监听者
    public static byte[][] queue;       //队列
    public static int index;             //位置索引
    public static int end;               //队列结束大小

    private CallbackHandler handler;

    public PacketQueue(Listener listener, CallbackHandler handler) {
        PacketQueue.listener = listener;
        this.handler = handler;
    }

    public void enqueue(byte[] packet) {
        queue[index++] = packet.clone();
        end = index;
    }

    public void clearQueue() {
        queue = new byte[16][];
        index = 0;
    }

    public void scheduleSend() {
        if (index == end) {
            return;
        }
        handler.sendEmptyMessageDelayed(1003, 100);
    }

    //重置索引
    public void resetAndSend() {
        index = 0;
        handler.sendEmptyMessageDelayed(1003, 100);
    }

    public interface Listener {
        void onPacket(byte[] packet);

        void onQueueEmpty();
    }
}
