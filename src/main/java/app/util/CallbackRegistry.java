package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The registry maintains its own list of weak references to registered
 * callbacks, so registered callbacks remain available for garbage collection.
 */
public abstract class CallbackRegistry<ICallback> {

    public static class MessagePayload {
        public int arg1;
        public int arg2;
        public int arg3;

        public Object obj1;

        public Object obj2;

        public Object obj3;

        public MessagePayload(Object obj1, Object obj2) {
            this.obj1 = obj1;
            this.obj2 = obj2;
        }

        public MessagePayload(Object obj1, Object obj2, Object obj3) {
            this.obj1 = obj1;
            this.obj2 = obj2;
            this.obj3 = obj3;
        }
    }

    /**
     * A handler that holds both the registry and the callback weakly, so neither one is kept alive
     * by queued messages or by the list.
     */
    static class WeakHandler<ICallback> extends Handler {
        WeakReference<CallbackRegistry<ICallback>> registryRef;
        WeakReference<ICallback> callbackRef;

        WeakHandler(CallbackRegistry<ICallback> callbackRegistry, ICallback callback) {
            registryRef = new WeakReference<>(callbackRegistry);
            callbackRef = new WeakReference<>(callback);
        }

        WeakHandler(CallbackRegistry<ICallback> callbackRegistry, ICallback callback, Looper looper) {
            super(looper);

            registryRef = new WeakReference<>(callbackRegistry);
            callbackRef = new WeakReference<>(callback);
        }

        /** Is this callback and registry to be considered dead? */
        boolean isStale() {
            return (callbackRef.get() == null) || (registryRef.get() == null);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the registry has been collected, the message is dropped.
            CallbackRegistry<ICallback> registry = registryRef.get();
            ICallback callback = callbackRef.get();
            if (registry == null) {
                return;
            }
            if (callback != null) {
                registry.dispatchMessage(callback, msg);
            }
            else {
                // The callback was collected while its message waited in the queue, so stale
                // holders are pruned here, on the handler's thread.
                registry.removeDeadHolders();
            }
        }
    }

    /** The maintained list of weak handler observers. */
    private List<WeakHandler<ICallback>> callbacks = new ArrayList<>();

    /** Returns the holder for the given callback. */
    private WeakHandler<ICallback> findHolder(ICallback callback) {
        // A null callback never matches and yields no holder, so registering null adds nothing.
        if (callback != null) {
            synchronized (callbacks) {
                // Stale holders are pruned before searching, so a collected callback cannot match
                // and dead entries do not build up.
                removeDeadHolders();
                for (WeakHandler<ICallback> holder : callbacks) {
                    if (holder.callbackRef.get() == callback) {
                        return holder;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes all holders whose callback or registry no longer exists.
     */
    private void removeDeadHolders() {
        synchronized (callbacks) {
            for (Iterator<WeakHandler<ICallback>> iter = callbacks.iterator(); iter.hasNext();) {
                WeakHandler<ICallback> holder = iter.next();
                if (holder.isStale()) {
                    // Pending messages are removed before the holder is dropped, so nothing is
                    // delivered after removal.
                    holder.removeCallbacksAndMessages(null);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Handles a message received for a callback.
     * @param callback the callback to handle the dispatch
     * @param msg the message associated with the callback
     */
    protected abstract boolean dispatchMessage(ICallback callback, Message msg);

    /** Immediately remove all callbacks. */
    public void clear() {
        synchronized (callbacks) {
            for (WeakHandler<ICallback> holder : callbacks) {
                holder.removeCallbacksAndMessages(null);
            }
            callbacks.clear();
        }
    }

    /** Removes a callback from the list and drops its pending messages. */
    public void unregister(ICallback callback) {
        // The lock is re-entrant, so findHolder and removeDeadHolders can take the same monitor
        // again inside this block.
        synchronized (callbacks) {
            WeakHandler<ICallback> holder = findHolder(callback);
            if (holder != null) {
                holder.removeCallbacksAndMessages(null);
                callbacks.remove(holder);
            }
        }
    }

    /**
     * Sends the same message to all registered callbacks.
     */
    protected void broadcast(int what, int arg1, int arg2, Object obj) {
        synchronized (callbacks) {
            // Each handler gets its own Message, because one Message must not be queued twice.
            // Delivery happens later on each handler's looper, not inside this lock.
            for (Handler handler : callbacks) {
                // The same obj instance is shared by every recipient.
                Message msg = Message.obtain(handler, what, arg1, arg2, obj);
                handler.sendMessage(msg);
            }
        }
    }

    /** Adds a callbacks to the list. Does nothing if already registered. */
    public void register(ICallback callback) {
        registerWithLooper(callback, null);
    }

    /**
     * Adds a callback to the list, with a specified looper. Does nothing if
     * already registered. Messages for the callback are handled on the
     * looper's thread.
     */
    public void registerWithLooper(ICallback callback, Looper looper) {
        synchronized (callbacks) {
            // The search by identity makes a repeated register a no-op, even when a different
            // looper is passed.
            WeakHandler<ICallback> holder = findHolder(callback);
            if (holder == null) {
                if (looper == null) {
                    // A null looper uses the no-looper Handler constructor, which binds to the
                    // calling thread's looper, so the caller's thread must have one.
                    holder = new WeakHandler<>(this, callback);
                }
                else {
                    holder = new WeakHandler<>(this, callback, looper);
                }
                callbacks.add(holder);
            }
        }
    }
}
