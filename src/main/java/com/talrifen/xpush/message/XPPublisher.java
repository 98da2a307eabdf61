/*
 * Wraps a publish channel with a daemon Handler thread that sends a KEEP message whenever no I/O
 * has happened for keepalive milliseconds, and hands each reply to the listener and then to the
 * queue. Publishing holds wLock and reads hold rLock, and keepalive takes wLock then rLock so its
 * round trip does not interleave with either. Every successful I/O stores its time in lastIOTime,
 * which the Handler reads to decide when to wake up. start may be called once, because the Handler
 * is a single Thread made in the constructor.
 */
package com.talrifen.xpush.message;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import com.talrifen.xpush.message.Constants.Action;

/**
 * Perform two-way communications between the client and the server
 * 
 */
public class XPPublisher {

	/**
	 * Serializes readMessage, writeMessage and the inner half of keepalive.
	 */
	private Object rLock = new Object();
	/**
	 * Serializes publish calls and is taken first by keepalive.
	 */
	private Object wLock = new Object();
	private long keepalive = 30000L;
	private XPPubChannel channel;
	private XPMessageListener listener;
	private BlockingQueue<XPMessage> queue;
	private Handler handler;
	/**
	 * Atomic because publisher threads write it while the Handler reads it.
	 */
	AtomicLong lastIOTime;

	protected XPPublisher(XPPubChannel channel, XPMessageListener listener,
			BlockingQueue<XPMessage> queue) {
		this.channel = channel;
		this.listener = listener;
		this.queue = queue;
		// Starting at construction time puts the first keepalive one full interval after creation.
		lastIOTime = new AtomicLong(System.currentTimeMillis());
		this.handler = new Handler(this);
	}

	/**
	 * Create XPPublisher
	 * 
	 * @param channel
	 *            PublishChannel
	 * @return XPPublisher
	 */
	public static XPPublisher createXPPublisher(XPPubChannel channel) {
		// With no listener and no queue, keepalive replies are discarded after the Handler checks
		// them for BYEC.
		return createXPPublisher(channel, null, null);
	}

	/**
	 * Create XPPublisher
	 * 
	 * @param channel
	 *            PublishChannel
	 * @param listener
	 *            XPMessageListener
	 * @return XPPublisher
	 */
	public static XPPublisher createXPPublisher(XPPubChannel channel,
			XPMessageListener listener) {
		return new XPPublisher(channel, listener, null);
	}

	/**
	 * Create XPPublisher
	 * 
	 * @param channel
	 *            PublishChannel
	 * @param listener
	 *            XPMessageListener
	 * @param queue
	 *            XPMessageListener delivers the incoming message to the queue.
	 * @return XPPublisher
	 */
	public static XPPublisher createXPPublisher(XPPubChannel channel,
			XPMessageListener listener, BlockingQueue<XPMessage> queue) {
		return new XPPublisher(channel, listener, queue);
	}

	/**
	 * Start Thread
	 */
	public void start() {
		this.handler.start();
	}

	public void stop() throws InterruptedException {
		try {
			if (this.handler.isAlive()) {
				// The Handler may be asleep until the next keepalive, so the join waits up to one
				// interval, or 5000 ms if keepalive is not positive.
				this.handler.end();
				this.handler
						.join(keepalive > 0 ? keepalive : 5000L);
			}
		} finally {
			if (this.handler.isAlive()) {
				// Interrupting breaks a sleep that outlasted the first join; the Handler's
				// InterruptedException handler then ends the loop.
				this.handler.interrupt();
				this.handler.join(5000L);
			}
		}
	}

	public boolean isStarted() {
		return this.handler.isAlive();
	}

	public XPChannel getChannel() {
		return this.channel;
	}

	public XPMessageListener getListener() {
		return this.listener;
	}

	public BlockingQueue<XPMessage> getQueue() {
		return this.queue;
	}

	public long getKeepalive() {
		return this.keepalive;
	}

	public void setKeepalive(long keepalive) {
		this.keepalive = keepalive;
	}

	/**
	 * Send message return {@link XPPubChannel#publish(XPMessage)
	 * PubSocket.publish(XPMessage)}
	 * 
	 * @param message
	 *            Sending Message
	 * @throws IOException
	 * @throws XPMessageFormatException
	 * @throws XPMessageTimeoutException
	 */
	public void publish(XPMessage message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
		// Messages are compiled before wLock is taken, so the lock covers only the socket write.
		message.compile();
		synchronized (wLock) {
			this.channel.publish(message);
		}
		// Reached only when publish did not throw, so a failed send does not postpone the next
		// keepalive.
		setLastIOTime(System.currentTimeMillis());
	}

	/**
	 * @param messages
	 *            XPMessage Array
	 * @throws IOException
	 * @throws XPMessageFormatException
	 * @throws XPMessageTimeoutException
	 */
	public void publish(XPMessage[] messages) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
		for (XPMessage message : messages) {
			message.compile();
		}
		synchronized (wLock) {
			this.channel.publish(messages);
		}
		setLastIOTime(System.currentTimeMillis());
	}

	/**
	 * @param messages
	 *            XPMessage List
	 * @throws IOException
	 * @throws XPMessageFormatException
	 * @throws XPMessageTimeoutException
	 */
	public void publish(List<XPMessage> messages) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
		for (XPMessage message : messages) {
			message.compile();
		}
		synchronized (wLock) {
			this.channel.publish(messages);
		}
		setLastIOTime(System.currentTimeMillis());
	}

	public void setLastIOTime(long time) {
		this.lastIOTime.set(time);
	}

	public long getLastIOTime() {
		return this.lastIOTime.get();
	}

	void readMessage(XPMessage message) throws IOException, XPMessageException {

		synchronized (rLock) {
			this.channel.readMessage(message);
			setLastIOTime(System.currentTimeMillis());
		}
	}

	void writeMessage(XPMessage message) throws IOException, XPMessageException {
		// Takes rLock, not wLock, so it waits for a keepalive round trip or a read but can run
		// alongside publish.
		synchronized (rLock) {
			this.channel.writeMessage(message);
			setLastIOTime(System.currentTimeMillis());
		}
	}

	XPMessage keepalive() throws IOException, XPMessageException {
		// Lock order wLock then rLock; any other path that takes both must use the same order to
		// avoid deadlock.
		synchronized (wLock) {
			synchronized (rLock) {
				XPMessage message = new XPMessage();
				message.setAction(Action.KEEP);
				this.channel.writeMessage(message);
				// A null result means the read timed out without a reply.
				message = this.channel.message(message);
				if (message == null) {
					throw new XPMessageTimeoutException("timeout");
				}
				setLastIOTime(System.currentTimeMillis());
				return message;
			}
		}
	}

	class Handler extends Thread implements XPMessageListener {

		/**
		 * Starts true and is set false only when run begins, so it reads as ended before the
		 * thread has run.
		 */
		private volatile boolean ended = true;
		private XPPublisher publisher;

		protected Handler(XPPublisher publisher) {
			this.publisher = publisher;
			setDaemon(true);
		}

		protected void end() {
			this.ended = true;
		}

		public void run() {
			for (this.ended = false; !this.ended;) {
				try {
					// Milliseconds since the last I/O, clamped to 0 if the clock moves backward.
					long time = System.currentTimeMillis()
							- this.publisher.getLastIOTime();
					if (time < 0L) {
						time = 0L;
					}
					long keepalive = this.publisher.getKeepalive();
					if (keepalive > 0L) {
						// With keepalive 30000 and last I/O 12000 ms ago, it sleeps 18000 ms and
						// then checks again, because other I/O may have happened meanwhile.
						if (time < keepalive) {
							// wait for the rest of the keepalive interval
							sleep(keepalive - time);
						} else {
							XPMessageEvent event = new XPMessageEvent(
									this.publisher);
							XPMessage message = this.publisher.keepalive();
							message(event, message);
						}
					} else {
						// A keepalive of zero or less stops the thread instead of sending
						// keepalives.
						this.ended = true;
					}
				} catch (XPMessageEOFException e) {
					e.printStackTrace();
					// Any failure ends the loop; the thread does not reconnect or retry.
					this.ended = true;
				} catch (XPMessageFormatException e) {
					e.printStackTrace();
					this.ended = true;
				} catch (XPMessageException e) {
					e.printStackTrace();
					this.ended = true;
				} catch (IOException e) {
					e.printStackTrace();
					this.ended = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
					this.ended = true;
				}
			}
		}

		public XPMessage message(XPMessageEvent event, XPMessage message)
				throws XPMessageException {
			XPMessageListener listener = this.publisher.getListener();
			// A BYEC reply ends the loop after this message has been handled.
			if (message.getHeader().getAction() == Action.BYEC) {
				this.ended = true;
			}
			if (listener != null) {
				// The listener may replace the message or return null so that nothing is queued.
				message = listener.message(event, message);
			}

			if ((message != null) && (XPPublisher.this.queue != null)) {
				try {
					// put blocks while the queue is full; if interrupted, the message is dropped
					// and the Handler continues.
					XPPublisher.this.queue.put(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return message;
		}
	}
}
