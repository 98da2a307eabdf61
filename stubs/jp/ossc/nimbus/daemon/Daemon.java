// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.daemon;

/**
 * Runs a DaemonRunnable on its own (daemon) thread until stopped.
 */
public class Daemon implements DaemonControl {
    private static int count;

    private final DaemonRunnable runnable;
    private final Object lock = new Object();
    private String name;
    private volatile Thread thread;
    private volatile boolean suspended;
    // set when stop() ran on the daemon's own thread: the thread itself then ends with onStop/garbage
    private volatile boolean stopInThread;

    public Daemon(DaemonRunnable runnable) {
        this.runnable = runnable;
        synchronized (Daemon.class) {
            name = "Daemon-" + (count++);
        }
    }

    public void setName(String name) {
        this.name = name;
        Thread t = thread;
        if (t != null) {
            t.setName(name);
        }
    }

    public String getName() {
        return name;
    }

    /** Starts the thread and returns at once; no-op while running. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        suspended = false;
        stopInThread = false;
        thread = new Thread(this::run, name);
        // a daemon thread: stopping the services must let the JVM end
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        Thread me = Thread.currentThread();
        try {
            if (!runnable.onStart()) {
                clear(me);
            }
        } catch (Throwable e) {
            log("onStart", e);
            clear(me);
        }
        while (thread == me) {
            synchronized (lock) {
                while (suspended && thread == me) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // checked by the loop
                    }
                }
            }
            if (thread != me) {
                break;
            }
            try {
                Object o = runnable.provide(this);
                if (o == null && thread != me) {
                    break;
                }
                runnable.consume(o, this);
            } catch (Throwable e) {
                if (thread == me) {
                    log("run", e);
                }
            }
        }
        if (stopInThread) {
            finish();
        }
    }

    private synchronized void clear(Thread me) {
        if (thread == me) {
            thread = null;
        }
    }

    private void finish() {
        try {
            runnable.onStop();
        } catch (Throwable e) {
            log("onStop", e);
        }
        try {
            runnable.garbage();
        } catch (Throwable e) {
            log("garbage", e);
        }
    }

    private void log(String what, Throwable e) {
        System.err.println("Daemon " + name + " " + what + ": " + e);
        e.printStackTrace();
    }

    /** Stops the loop, interrupts and waits for the thread, then calls onStop and garbage. */
    public void stop() {
        stop(0);
    }

    /** As stop(), waiting at most ms milliseconds (0 = no limit) for the thread. */
    public void stop(long ms) {
        Thread t;
        synchronized (this) {
            t = thread;
            if (t == null) {
                return;
            }
            thread = null;
        }
        synchronized (lock) {
            lock.notifyAll();
        }
        if (t == Thread.currentThread()) {
            stopInThread = true;
            return;
        }
        t.interrupt();
        try {
            t.join(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finish();
    }

    public void suspend() {
        synchronized (lock) {
            if (suspended || thread == null) {
                return;
            }
            suspended = true;
        }
        runnable.onSuspend();
    }

    /** Resumes a suspended daemon; no-op otherwise. */
    public void resume() {
        synchronized (lock) {
            if (!suspended) {
                return;
            }
            suspended = false;
            lock.notifyAll();
        }
        runnable.onResume();
    }

    public boolean isRunning() {
        Thread t = thread;
        return t != null && t.isAlive();
    }
}
