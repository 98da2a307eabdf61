/*
 * Runs the protocol's analysis of one socket channel on its own thread, holding the channel's
 * monitor while it runs. On an Exception, it calls finishConnect and then close, ignoring any
 * IOException from those calls.
 */
package com.talrifen.xpush.fw.service.publish;

import java.io.IOException;
import java.nio.channels.SocketChannel;

class WorkThreadAUTH extends Thread {
	PublishProtocol publishProtocol = null;
	SocketChannel socketChannel = null;
	
	public WorkThreadAUTH(PublishProtocol aPublishProtocol, SocketChannel aSocketChannel) {
		publishProtocol = aPublishProtocol;
		socketChannel = aSocketChannel;
	}

	@Override
	public void run() {
		try {
			synchronized(socketChannel){
				publishProtocol.analyze(socketChannel);
			}
			
		}catch(Exception e){
			try{
				socketChannel.finishConnect();
				socketChannel.close();
			}catch(IOException e1){
				
			}
		}
	}
}
