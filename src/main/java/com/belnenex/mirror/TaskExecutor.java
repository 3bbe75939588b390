/*
 * Runs TaskInfo jobs one after another, in submission order, on a lazily created single-thread
 * executor. ensureStarted must run before enqueue, which uses the executor field directly.
 * shutdown lets queued jobs finish but leaves the field set, so a later ensureStarted creates no
 * new executor.
 */
package com.belnenex.mirror;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private ExecutorService executor;

    public class TaskInfo implements Runnable {
        String first;
        String second;
        String third;
        int index;

        public TaskInfo() {

        }

        /** The work of this task; callers override it. */
        public void run() {
        }
    }

    public void ensureStarted() {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }
    }

    public void enqueue(TaskInfo task ) {

        // Each task is wrapped in a new Runnable that calls its run method on the executor thread.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public void shutdown() {
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }
}
