package com.pelvador.ilib.net.v2;

import java.util.concurrent.Executor;

/**
 * 대기 중인 task들을 원형 연결 리스트로 관리하고, 최대 maxConcurrent 개까지 Executor에서 동시에 실행한다.<br>
 * 시작 전의 task만 취소할 수 있다.
 *
 */
class TaskQueue {
    /**
     * Guards head, runningHead, runningCount and each node's links and started flag.
     */
    private final Object lock = new Object();
    private final Executor executor;
    /**
     * head is the waiting list and runningHead the running list. Both are circular and doubly
     * linked, and a node is in only one of them at a time.
     */
    private Task head;
    private Task runningHead = null;
    private int runningCount = 0;
    private final int maxConcurrent;

    /** 기본 Executor를 사용하는 생성자 */
    TaskQueue(int maxConcurrent) {
        this(maxConcurrent, NetSdk.getExecutor());
    }

    TaskQueue(int maxConcurrent, Executor executor) {
        this.maxConcurrent = maxConcurrent;
        this.executor = executor;    }

    private void runTask(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // finally makes sure a task that throws still frees its slot, so the queue
                    // does not stall.
                    task.getRunnable().run();
                } finally {
                    onTaskFinished(task);
                }
            }
        });
    }

    /** 태스크 종료 처리 */
    private void onTaskFinished(Task task) {
        Task actualTask = null;

        // The next task is taken and marked started under the lock, but handed to the executor
        // after the lock is released.
        synchronized (lock) {
            if (task != null) {
                runningHead = task.unlink(runningHead);
                --runningCount;
            }
            // Starts at most one task per call; each finished task gives its slot to exactly one
            // waiting task.
            if (runningCount < maxConcurrent && null != head) {
                actualTask = head;
                head = actualTask.unlink(actualTask);
                runningHead = actualTask.insert(runningHead, false);
                ++runningCount;
                // Once this is set, cancel returns false and remove does nothing for this task.
                actualTask.setStarted(true);
            }
        }
        if (actualTask != null)
            runTask(actualTask);
    }

    private void startNext() {
        onTaskFinished(null); // 여유가 있으면 다음 태스크 실행
    }

    /**
     * Adds the runnable to the front of the queue.
     * @param runnable 큐에 추가할 Runnable객체
     * @return {@link TaskQueue.Task} 실행전에 취소할 수 있다.
     */
    Cancelable execute(final Runnable runnable) {
        // Puts the task at the front, so it runs before tasks that are already waiting.
        return enqueue(runnable, true);
    }

    /**
     * Adds the runnable to the queue.
     * @param runnable 큐에 추가할 Runnable객체
     * @param keepWaiting {@code true} to put it at the front, {@code false} to put it at the end
     * @return {@link TaskQueue.Task} 실행전에 취소할 수 있다.
     */
    Cancelable enqueue(Runnable runnable, boolean keepWaiting) {
        Task task = new Task(runnable);

        synchronized (lock) {
            // insert puts the node just before head; keepWaiting true makes it the new head, false
            // leaves it last in the circle.
            head = task.insert(head, keepWaiting);
        }

        startNext();

        return task;
    }

    interface Cancelable {
        /**
         * Tries to cancel the task.
         * @return {@code true} if it has been actually removed from the queue, or {@code false}
         * if the task has already started execution.
         */
        boolean cancel();

        /**
         * Moves the task to the front of the queue if it has not started yet.
         */
        void remove();
    }

    /**
     * Mutable object, list node for holding Runnable in linked list.
     */
    private class Task implements Cancelable {
        private final Runnable runnable;
        private Task prev;
        private Task next;
        private boolean started;

        Task(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void remove() {
            synchronized (lock) {
                if (!isStarted()) {
                    // A task that has not started is in the waiting list, so unlinking it from
                    // head is valid; it is then put back at the front.
                    head = unlink(head);
                    head = insert(head, true);
                }
            }
        }

        Task insert(Task head, boolean keepWaiting) {
            if (head == null) {
                head = this;
                prev = this;
                next = this;
            } else {
                prev = head.prev;
                next = head;
                prev.next = this;
                head.prev = this;
            }

            return keepWaiting ? this : head;
        }

        Runnable getRunnable() {
            return runnable;
        }

        @Override
        public boolean cancel() {
            synchronized (lock) {
                if (!isStarted()) {
                    head = unlink(head);
                    return true;
                } else {
                    return false;
                }
            }
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Unlinks (removes) the task from the list.
         * @param listHead the current head of the list.
         * @return if listHead was not equal to this, it returns listHead, otherwise it returns new
         * head of the list.
         */
        Task unlink(Task listHead) {
            Task newHead = listHead;
            // If this node is the head, the next node becomes head, or null when it was the only
            // node.
            if (listHead == this) {
                newHead = next;
                if (newHead == this) {
                    newHead = null;
                }
            }

            next.prev = prev;
            prev.next = next;

            // Clearing the links stops a node that was removed from still pointing into the list.
            prev = null;
            next = null;

            return newHead;
        }

        void setStarted(boolean started) {
            this.started = started;
        }
    }
}
