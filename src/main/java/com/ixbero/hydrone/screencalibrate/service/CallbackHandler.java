/*
 * Calls the sender's sendNextPacket for messages with what 1003, but only while the Context given
 * at construction has not been garbage-collected.
 */
package com.ixbero.hydrone.screencalibrate.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CallbackHandler extends Handler {
	
	/**
	 * Weak, so queued messages do not keep the Context alive; once it is gone, messages are
	 * dropped.
	 */
	private WeakReference<Context> contextRef;
	private PacketSender callback;
	
	public CallbackHandler(Context context, PacketSender callback) {
		contextRef = new WeakReference<Context>(context);
		this.callback = callback;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Context context = contextRef.get();
		if(context!=null){
			if(msg.what==1003){
				if(callback!=null){
					callback.sendNextPacket();
				}
			}
		}
	}

}
