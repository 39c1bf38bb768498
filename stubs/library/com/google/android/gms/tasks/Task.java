// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks): a task that is
// already complete when made.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    /**
     * @param result the outcome, or null for a failed task
     */
    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        // Unlike Play services, null means failed.
        return result != null;
    }

    public T getResult() {
        return result;
    }

    /**
     * The task is complete, so the listener is called at once.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
