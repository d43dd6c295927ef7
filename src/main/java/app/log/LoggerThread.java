/*
 * Runs a background Handler thread that writes records to file nodes, while a logcat node is
 * written directly on the calling thread. dispatch filters records by level, starts the thread on
 * the first record and waits for the looper's Handler. It then posts one task per node, so file
 * writes run in order on this thread. onLooperPrepared publishes the Handler and wakes waiters,
 * and quitSafely drains queued tasks, joins the thread and closes the nodes.
 */
package app.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

class LoggerThread extends HandlerThread {
    private static final String TAG = LoggerThread.class.getSimpleName();
    private AndroidLogNode androidNode;
    private Handler handler;
    /**
     * Minimum level written; this class never changes it, so every level from VERBOSE up passes
     * and OFF records are rejected.
     */
    private Logger.LogLevel logLevel = Logger.LogLevel.VERBOSE;
    private final List<Logger.LogNode> nodes = new ArrayList<>();
    private boolean started;

    LoggerThread(String name) {
        // A null or empty name falls back to "Logger".
        super(name != null && name.length() != 0 ? name : "Logger");
    }

    // Blocks until the looper has been prepared, unless the thread is not running
    private Handler getHandler() {
        if (!isAlive()) {
            return null;
        }
        // wait releases this monitor, which dispatch already holds, so onLooperPrepared can enter
        // and call notifyAll; the isAlive check ends the wait if the thread dies first.
        synchronized (this) {
            while (isAlive() && handler == null) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return handler;
    }

    private boolean isLoggable(Logger.LogLevel level) {
        if (logLevel == Logger.LogLevel.OFF) {
            return false;
        }
        return level.priority >= logLevel.priority;
    }

    synchronized boolean addNode(Logger.LogNode node) {
        if (node != null) {
            // Only one logcat node is kept, apart from the list, and a later one replaces it; a
            // node already in the list is rejected and false is returned.
            if (node instanceof AndroidLogNode) {
                androidNode = (AndroidLogNode) node;
                return true;
            }
            synchronized (nodes) {
                if (!nodes.contains(node)) {
                    return nodes.add(node);
                }
            }
        }
        return false;
    }

    synchronized int nodeCount() {
        int count = nodes.size();
        if (androidNode != null) count++;
        return count;
    }

    /**
     * The logcat node receives the record only when the flag is true, which log always passes.
     */
    synchronized void dispatch(final long currentTime, final int tid, final Logger.LogLevel level, final String tag, final Object msg, final Throwable tr, boolean removeAndroidNode) {
        if (!isLoggable(level)) {
            return;
        }

        // A thread that has quit is TERMINATED and can't be restarted, so records after quitSafely
        // are dropped.
        if (!started) {
            State state = getState();
            if (state == State.NEW) {
                try {
                    start();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start logger thread!", e);
                    return;
                }
            } else if (state == State.TERMINATED) {
                return;
            }
        }

        Handler handler;
        if ((handler = getHandler()) == null) {
            return;
        }

        // Logcat output is written directly; the other nodes are written on this thread
        if (androidNode != null && removeAndroidNode) {
            androidNode.println(currentTime, tid, level, tag, msg, tr);
        }

        if (nodes.size() > 0) {
            synchronized (nodes) {
                for (final Logger.LogNode node : nodes) {
                    // msg is captured by reference, so its toString runs later on this thread when
                    // the node formats it.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            node.println(currentTime, tid, level, tag, msg, tr);
                        }
                    });
                }
            }
        }
    }

    synchronized void log(Logger.LogLevel level, String tag, Object msg, Throwable tr) {
        dispatch(System.currentTimeMillis(), android.os.Process.myTid(), level, tag, msg, tr, true);
    }

    synchronized void clearNodes() {
        androidNode = null;
        synchronized (nodes) {
            for (Logger.LogNode node : nodes) {
                CommonUtils.closeQuietly(node);
            }
            nodes.clear();
        }
    }

    @Override
    protected void onLooperPrepared() {
        synchronized (this) {
            started = true;
            handler = new Handler();
            notifyAll();
        }
    }

    @Override
    public boolean quit() {
        // quit also drains pending tasks instead of discarding them.
        return quitSafely();
    }

    @Override
    public boolean quitSafely() {
        synchronized (this) {
            boolean r = super.quitSafely();
            if (r) {
                try {
                    // join waits until the looper has run the queued writes, so nodes are closed
                    // only after their last task.
                    join();
                    clearNodes();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                started = false;
            }
            return r;
        }
    }
}
