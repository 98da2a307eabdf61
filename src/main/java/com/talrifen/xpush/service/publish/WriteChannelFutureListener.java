/*
 * Logs the result of a channel write. When a write on a still-active channel fails, it sends the
 * same buffer again and attaches a new listener, so retries go on until one succeeds, the channel
 * goes inactive or the buffer's reference count reaches 0.
 */
package com.talrifen.xpush.service.publish;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

class WriteChannelFutureListener implements ChannelFutureListener {

	String action = null;
	ByteBuf sendData = null;
	
	public WriteChannelFutureListener(String action, ByteBuf data) {
		this.action = action;
		sendData = data;
	}
	
	@Override
	public void operationComplete(ChannelFuture future) throws Exception {
		// On an inactive channel nothing is logged or retried.
		if (future.channel().isActive()) {
			if (future.isSuccess()) {
				System.out.println(action + " write isSuccess : "+future.isSuccess() + "(WriteChannelFutureListener)");
			} else if (sendData.refCnt() > 0) {
				// write failed on a live channel: rewind and send the same buffer again while it is still held
				System.out.println("rewrite");
				Channel channel = future.channel();
				// The reader index is reset to 0 so the whole buffer is sent again from its start.
				sendData.readerIndex(0);
				ChannelFuture channelfuture = channel.writeAndFlush(sendData);
				channelfuture.addListener(new WriteChannelFutureListener(action, sendData));
			}
		}
	}
}
