/*
 * Bundles a Runnable with its correlation id; both public fields are final and set once.
 */
package com.welrozo.ppdrconference.helper;

public class EnqueueTask {

    public final Runnable runnable;
    public final String correlationId;

    public EnqueueTask(Runnable task, String correlationId) {
        this.runnable = task;
        this.correlationId = correlationId;
    }
}
