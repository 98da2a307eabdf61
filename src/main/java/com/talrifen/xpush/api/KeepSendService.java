/*
 * Runs as a background thread that keeps a connection alive: it wakes every keepIntervalTime
 * milliseconds and, if nothing was sent within that interval according to keepPacket's send time,
 * sends an empty KEEP push message through the shared provider. A failed send hands the session
 * pair to the caller and ends the thread.
 */
package com.talrifen.xpush.api;

import com.talrifen.xpush.api.callback.KeepCaller;
import com.talrifen.xpush.api.data.KeepPacket;
import com.talrifen.xpush.fw.service.provider.PushMessage;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

class KeepSendService extends Thread  {
	
	SocketChannel socketChannel;
	long keepIntervalTime;
	PushMessageBinaryProvider xpushMessageBinaryProvider;
	KeepCaller caller;
	KeepPacket keepPacket;
	
	public KeepSendService(SocketChannel socketChannel, long keepIntervalTime, PushMessageBinaryProvider xpushMessageBinaryProvider, KeepCaller caller, KeepPacket keepPacket) {
		this.socketChannel = socketChannel;
		this.keepIntervalTime = keepIntervalTime;
		this.xpushMessageBinaryProvider = xpushMessageBinaryProvider;
		this.caller = caller;
		this.keepPacket = keepPacket;
	}
	
	@Override
	public void run() {
		while(true) {
			try {
				Thread.sleep(keepIntervalTime);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the thread without notifying the caller.
				return;
			}
			long nowTime = System.currentTimeMillis();
			long sinceLastSend = nowTime - keepPacket.getSendTime();
			// With a 30000 ms interval and a last send 20000 ms ago, no KEEP goes out this round.
			if(sinceLastSend > keepIntervalTime) {
				PushMessage pushMessage = new PushMessage();
				pushMessage.setActionType("KEEP");
				try {
					xpushMessageBinaryProvider.sendPushMessage(pushMessage);
				} catch (IOException e) {
					// The first entry is passed as the remote session and the second as the local
					// one.
					ArrayList<String> sessionInfo = keepPacket.getSessionInfo();
					String remoteSession = sessionInfo.get(0);
					String localSession = sessionInfo.get(1);
					caller.execute(remoteSession, localSession);
					return ;
				}
			}
		}
		
	}

}
