package com.google.android.gms.tasks;

/** Stand-in for Play services' Task (a service API): complete at once, it hands its result to each success listener. */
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
