package com.google.android.gms.tasks;

/** Stand-in for Play services' task success listener (a service API, not rebuilt). */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
