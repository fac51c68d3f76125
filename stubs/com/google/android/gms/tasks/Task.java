package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (a service API, not rebuilt): the stand-in services answer at
 * once, so a task is made complete and each success listener hears the result when it is added.
 */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    /** A completed task never fails, so the listener is never called. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
