/*
 * Runs a background daemon thread that reads messages from an XPSubChannel, sends keepalives when
 * the connection has been idle, and passes each non-null message to an optional listener and then
 * an optional queue. Subscription changes and keepalives take cLock, while reads and writes take
 * dLock, so subscribe and unsubscribe do not wait behind a read held under dLock. lastIOTime is
 * set by the constructor and by each keepalive, and it decides when the handler sends the next
 * keepalive. start launches the handler; stop asks it to end, then interrupts it if it has not
 * finished in time.
 */
package com.talrifen.xpush.message;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class XPSubscriber {

    private Object cLock = new Object();
    private Object dLock = new Object();

    /**
     * Idle interval before the handler sends a keepalive. Zero or below disables keepalives and
     * makes reads use a timeout of 0.
     */
    private long keepalive = 30000;

    private XPSubChannel channel;

    private XPMessageListener listener;

    private BlockingQueue<XPMessage> queue;

    private Handler handler;
    
    
    /**
     * Atomic because the handler thread reads it while other threads may set it.
     */
    AtomicLong lastIOTime;

    protected XPSubscriber(XPSubChannel channel, XPMessageListener listener,
            BlockingQueue<XPMessage> queue) {
        this.channel = channel;
        this.listener = listener;
        this.queue = queue;
        
        lastIOTime = new AtomicLong(System.currentTimeMillis());
        
        // Exactly one handler exists per subscriber and it is a Thread, so calling start a second
        // time throws IllegalThreadStateException.
        handler = new Handler(this);
    }

    public static XPSubscriber createXPSubscriber(XPSubChannel channel) {
        return createXPSubscriber(channel, null, null);
    }

    public static XPSubscriber createXPSubscriber(XPSubChannel channel,
            XPMessageListener listener) {
        return createXPSubscriber(channel, listener, null);
    }

    public static XPSubscriber createXPSubscriber(XPSubChannel channel,
            XPMessageListener listener, BlockingQueue<XPMessage> queue) {
        return new XPSubscriber(channel, listener, queue);
    }

    
    public void start() {
        handler.start();
    }

    public void stop() throws InterruptedException {
        try {
            if (handler.isAlive()) {
                handler.end();
                // The handler may be blocked in a read for up to the keepalive interval before it
                // sees the end flag, so the first wait lasts that long, or 5000 when keepalives
                // are off.
                handler.join(keepalive > 0 ? keepalive : 5000);
            }
        } finally {
            // The finally block interrupts a handler that is still running, even if the first join
            // was interrupted, and then waits up to 5000 more.
            if (handler.isAlive()) {
                handler.interrupt();
                handler.join(5000);
            }
        }
    }

    public boolean isStarted() {
        return handler.isAlive();
    }

    public XPChannel getChannel() {
        return channel;
    }

    public XPMessageListener getListener() {
        return listener;
    }

    public BlockingQueue<XPMessage> getQueue() {
        return queue;
    }

    public long getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(long keepalive) {
        this.keepalive = keepalive;
    }

    public void subscribe(String messageType, String messageId)
            throws IOException, XPMessageException {
        synchronized (cLock) {
            channel.subscribe(messageType, messageId);
        }
    }

    public void unsubscribe(String messageType, String messageId)
            throws IOException, XPMessageException {
        synchronized (cLock) {
            channel.unsubscribe(messageType, messageId);
        }
    }

    public void setLastIOTime(long time) {
        lastIOTime.set(time);
    }
    public long getLastIOTime() {
        return lastIOTime.get();
    }
    
    void readMessage(XPMessage message) throws IOException,
            XPMessageException {
        synchronized (dLock) {
            channel.readMessage(message);
        }
    }

    void writeMessage(XPMessage message) throws IOException,
            XPMessageException {
        synchronized (dLock) {
            channel.writeMessage(message);
        }
    }

    XPMessage message(XPMessage message) 
            throws XPMessageFormatException,
            XPMessageEOFException, IOException {
        synchronized (dLock) {
            return channel.message(message);
        }
    }
    
    XPMessage message(XPMessage message, long timeout) 
            throws XPMessageFormatException,
            XPMessageEOFException, IOException {
        synchronized (dLock) {
            return channel.message(message, timeout);
        }
    }

    /**
     * Sends a keepalive under cLock and restarts the idle timer, so the handler's next read waits
     * a full interval.
     */
    XPMessage keepalive() throws IOException, XPMessageException {
        synchronized (cLock) {
            XPMessage msg = channel.keepalive2(channel.getTimeout());
            // keep timer
            setLastIOTime(System.currentTimeMillis());
            return msg;
        }
    }

    /**
     * Runs the read loop on a daemon thread and is also the listener stage that routes each
     * received message to the subscriber's listener and queue.
     */
    class Handler extends Thread implements XPMessageListener {

        private volatile boolean ended = false;
        private XPSubscriber subscriber;

        protected Handler(XPSubscriber subscriber) {
            this.subscriber = subscriber;
            setDaemon(true);
        }

        protected void end() {
            this.ended = true;
        }

        @Override
        public void run() {
            while (!ended) {
                try {
                    // Milliseconds since the last keepalive, or since construction before the
                    // first one.
                    long time = System.currentTimeMillis() - subscriber.getLastIOTime();
                    // Clamped to 0 in case the clock moved back or lastIOTime was set ahead with
                    // setLastIOTime.
                    if (time < 0) {
                        time = 0;
                    }
                    long keepalive = subscriber.getKeepalive();
                    XPMessage message = null;
                    try {
                        if (keepalive <= 0) {
                            // If the read throws, message stays null, so the finally block
                            // passes nothing on. A timeout returns null, so nothing is delivered.
                            message = subscriber.message(new XPMessage(), 0);
                        } else if (time > keepalive) {
                            message = subscriber.keepalive();
                        } else {
                            // Waits only for the rest of the interval: with keepalive 30000 and
                            // 12000 elapsed, the read waits 18000.
                            message = subscriber.message(new XPMessage(), keepalive - time);
                        }
                    } finally {
                        // Delivery happens in finally, but message is set only by a successful
                        // call, so a message received just before an exception is not lost.
                        if (message != null) {
                            this.message(new XPMessageEvent(subscriber), message);
                        }
                    }
                } catch (XPMessageEOFException e) {
                    e.printStackTrace();
                    ended = true;
                } catch (XPMessageFormatException e) {
                    e.printStackTrace();
                    ended = true;
                } catch (XPMessageException e) {
                    e.printStackTrace();
                    ended = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    ended = true;
                }
            }
        }

        @Override
        public XPMessage message(XPMessageEvent event, XPMessage message)
                throws XPMessageException {

            XPMessageListener listener = subscriber.getListener();
            BlockingQueue<XPMessage> queue = subscriber.getQueue();

            // A BYEC from the server stops the loop after this message is delivered.
            if (message.getHeader().getAction() == Constants.Action.BYEC) {
                ended = true;
            }

            if (listener != null) {
                // The listener can replace the message or return null to keep it out of the queue.
                message = listener.message(event, message);
            }

            // Blocking !!!
            if (message != null && queue != null) {
                try {
                    // put waits while a bounded queue is full, which stalls reading. If the thread
                    // is interrupted while waiting, the message is dropped and only a stack trace
                    // is printed.
                    queue.put(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return message;
        }
    }

}
