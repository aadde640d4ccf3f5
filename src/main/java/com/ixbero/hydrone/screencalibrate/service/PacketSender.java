/*
 * Implemented by Service_usb, which hands the next PacketQueue entry to the queue's listener.
 */
package com.ixbero.hydrone.screencalibrate.service;

public interface PacketSender {

    void sendNextPacket();
}
