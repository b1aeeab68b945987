/*
 * A single process-wide executor runs the SDK's background work.
 */
package com.fenvalor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the SDK's work off the calling thread. */
class OperationQueue {
    private static final OperationQueue instance = new OperationQueue();
    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so operations run
     * in parallel with no order between them.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    static OperationQueue sharedInstance() {
        return instance;
    }

    void addParallelOperation(Runnable operation) {
        executor.execute(operation);
    }
}
