package com.meldaro.kids.stopmotion;

import static org.junit.Assert.assertEquals;

import com.meldaro.kids.stopmotion.preview.LogProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogProgressListenerTest {

    @Test
    public void logsEachEvent() {
        LogProgressListener log = new LogProgressListener();
        log.onMediaStart();
        log.onMediaProgress(0.5f);
        log.onMediaPause();
        log.onMediaStop();
        log.onMediaDone();
        log.onError(new Exception("x"));
        assertEquals(6, ShadowLog.getLogsForTag("StopMotion").size());
    }
}
