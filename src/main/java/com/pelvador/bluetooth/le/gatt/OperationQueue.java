/*
 * Runs GATT operations strictly one at a time, in FIFO order, on a connection's handler. submit
 * enqueues an operation and starts the head if nothing is in flight. The head stays queued until
 * completeHead receives its result, or until the timeout task reports status 203. A failed result
 * is retried while attempts remain; otherwise the head is completed, its timing is recorded and
 * pump starts the next one. The queue's own monitor guards every access to the queue.
 */
package com.pelvador.bluetooth.le.gatt;

import android.os.Handler;
import android.os.SystemClock;

import app.util.CommonUtils;

import java.util.LinkedList;
import java.util.Queue;

public class OperationQueue {

    private final Queue<GattOperations.Operation> queue;

    /**
     * Slot 0 keeps the timing of the last completed read, and slot 1 that of the last completed
     * write.
     */
    private final OperationTiming[] callbackTimings = { new OperationTiming(), new OperationTiming() };

    private Handler handler;
    /**
     * When the head's timeout elapses, it is completed with status 203, which then takes the same
     * retry path as a stack error.
     */
    private final Runnable timeoutTask = new Runnable() {

        public void run() {

            GattOperations.Operation op = queue.peek();
            if (op != null) {
                completeHead(op.getTarget(), 203, null);
            }
        }
    };

    OperationQueue(BleGattConnection connection) {
        queue = new LinkedList<>();
        handler = connection.handler;
    }

    /**
     * At most one timeout is pending, because the old one is removed first; a zero or negative
     * timeout leaves the head without one. The task is posted with GattOperations.class, the same
     * object release and clearQueue pass to removeCallbacksAndMessages.
     */
    private void scheduleTimeout(int timeoutMs) {
        handler.removeCallbacks(timeoutTask);
        if (timeoutMs > 0) {
            CommonUtils.postAtTime(handler, timeoutTask, GattOperations.class,
                    timeoutMs);
        }
    }

    /**
     * Each failed start removes one operation, so the recursion between submit and pump is bounded
     * by the queue length.
     */
    private void pump() {
        // Force pump if applicable
        if (size() != 0) {
            submit(null);
        }
    }

    /**
     * Returns 0 when op is queued behind a busy head or the head starts. Returns 101 when the head
     * could not start; that head is removed without complete being called, and the next one is
     * tried. The status concerns the head, which may not be op. Monitors are reentrant, so the
     * nested isBusy and size calls do not block.
     */
    int submit(GattOperations.Operation op) {

        int status = 0;
        synchronized (queue) {
            // Try schedule
            if (op != null) {
                queue.offer(op);
            }

            // Check if busy
            if (isBusy()) {
                return status;
            }

            // Get next applicable operation (if any)
            op = queue.peek();

            // Call GATT
            // Operation is kept in queue till reported back
            if (op != null) {
                boolean ret;
                try {
                    ret = op.execute();
                } catch (Exception e) {
                    ret = false;
                }

                if (ret == true) {
                    scheduleTimeout(op.timeoutMs);

                } else {
                    status = 101;
                    queue.poll();
                    pump();
                }
            }
        }

        // Return status
        return  status;
    }

    int size() {
        synchronized (queue) {
            return queue.size();
        }
    }

    boolean isBusy() {
        synchronized (queue) {
            // Check if busy
            GattOperations.Operation op = queue.peek();
            return op != null && op.inFlight;
        }
    }

    // Polls last fired operation from queue
    boolean completeHead(Object target, int status, Class<? extends GattOperations.Operation> typeFilter) {
        synchronized (queue) {
            // Get waiting operation
            GattOperations.Operation head = queue.peek();

            // Have operation?
            if (head == null) {
                return false;
            }

            // Expected target type?
            if (typeFilter != null && !typeFilter.isInstance(head)) {
                return false;
            }

            // Remove timeout
            handler.removeCallbacks(timeoutTask);

            // Retry on error while attempts remain
            if (status != 0 && !head.hasExhaustedRetries()) {
                head.inFlight = false;
                boolean ret;
                try {
                    ret = head.execute();
                } catch (Exception e) {
                    ret = false;
                }
                if (ret) {
                    scheduleTimeout(head.timeoutMs);
                    return true;
                }

                // A retry that fails to start completes the head with 101 and a null target.
                target = null;
                status = 101;
            }

            // Pick timing slot
            final OperationTiming timing = callbackTimings[
                    ( head.isWrite() ) ? 1 : 0
                    ];

            // Store instant timing info for later reference
            timing.startedAt = head.startedAt;
            timing.finishedAt = SystemClock.elapsedRealtime();

            // Dispatch callback then delete
            queue.poll().complete(target, status);
        }

        // Pump the next operation
        pump();
        return true;
    }

    void release() {

        // Leaves handler null; clearQueue checks for that null handler before using it.
        handler.removeCallbacksAndMessages(GattOperations.class);
        handler = null;
        queue.clear();
    }

    void clearQueue() {

        if (handler != null){
            handler.removeCallbacksAndMessages(GattOperations.class);
        }
        queue.clear();
    }

    /**
     * Times are SystemClock.elapsedRealtime milliseconds: the start of the last execute and the
     * arrival of the result.
     */
    public final class OperationTiming {
        public long startedAt;
        public long finishedAt;
    }
}
