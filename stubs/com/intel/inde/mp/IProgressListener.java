package com.intel.inde.mp;

/** Stand-in for the Intel media pack's listener of a media job's progress, end and errors. */
public interface IProgressListener {
    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
