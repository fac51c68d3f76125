package com.google.android.gms.tasks;

/** Stand-in for Play services' task failure listener (a service API, not rebuilt). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
