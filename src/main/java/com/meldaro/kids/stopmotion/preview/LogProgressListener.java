/*
 * Implements every IProgressListener callback by passing a message naming the event to L.e, with
 * the progress value or error message where given. onError also prints the exception's stack
 * trace. The class keeps no state.
 */
package com.meldaro.kids.stopmotion.preview;

import com.intel.inde.mp.IProgressListener;
import com.meldaro.kids.stopmotion.utils.L;

public class LogProgressListener implements IProgressListener {

	@Override
	public void onMediaStop() {
		L.e("onMediaStop");
	}
	
	@Override
	public void onMediaStart() {
		L.e("onMediaStart");
	}
	
	@Override
	public void onMediaProgress(float progress) {
		L.e("onMediaProgress: " + progress);
	}
	
	@Override
	public void onMediaPause() {
		L.e("onMediaPause");
	}
	
	@Override
	public void onMediaDone() {
		L.e("onMediaDone");
	}
	
	@Override
	public void onError(Exception exception) {
		L.e("onMediaError: " + exception.getMessage());
		exception.printStackTrace();
	}
}
