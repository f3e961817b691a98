/*
 * Hosts the Cordova web view, loading the configured start page and optionally locking portrait
 * orientation. Pausing notifies the pause/resume listener and schedules the web engine to pause
 * 100 ms later. A resume within that window cancels the scheduled pause, so brief pause/resume
 * cycles leave JS timers running.
 */
package com.dalmefen.plantviewer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.zenrevo.dalmefen.ActivityPauseResumeListener;
import com.zenrevo.dalmefen.ResumableActivity;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class PlantViewerforMobile extends CordovaActivity implements ResumableActivity {
	
	private ActivityPauseResumeListener pauseResumeListener = new NullActivityPauseResumeListener();
	/**
	 * Holds the pending engine-pause task, or null when nothing is scheduled, because the task
	 * clears it when it runs.
	 */
	private Runnable pauseTimersCallback = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        // Start url is read from config.xml
        super.loadUrl(Config.getStartUrl()); 
        if (getResources().getBoolean(R.bool.portrait_only)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
	
	@Override
    protected void onResume() {
		// If onPause ran at 0 ms and onResume at 60 ms, this removes the task and the engine is
		// never paused. At 150 ms the task has already run and the field is null.
		if (pauseTimersCallback != null) {
			appView.getView().removeCallbacks(pauseTimersCallback);
		}
		super.onResume();
		pauseResumeListener.onResume();
	}
	
	@Override
	protected void onPause() {
		pauseResumeListener.onPause();
		pauseTimersDelayed();
		super.onPause();
	}
	
	/**
	 * Schedules pausing of the web engine 100 ms after onPause is called. If onResume happens before 
	 * the scheduled execution, then the JS timers are not paused. 
	 */
	private void pauseTimersDelayed() {
		appView.getView().removeCallbacks(null);
		pauseTimersCallback = new Runnable() {
			@Override
			public void run() {
				PlantViewerforMobile.this.pauseTimersCallback = null;
				// Executes on the view's thread.
				appView.getEngine().setPaused(true);
			}
		};
		appView.getView().postDelayed(pauseTimersCallback, 100);
	}
	
	@Override
	public void setActivityPauseResumeListener(
			ActivityPauseResumeListener pauseResumeListener) {
		// Passing null makes the next onPause or onResume throw a NullPointerException, because
		// those calls are not guarded.
		this.pauseResumeListener = pauseResumeListener;
	}

	private static class NullActivityPauseResumeListener implements ActivityPauseResumeListener {

		@Override
		public void onPause() {			
		}

		@Override
		public void onResume() {
		}
		
	}

}
