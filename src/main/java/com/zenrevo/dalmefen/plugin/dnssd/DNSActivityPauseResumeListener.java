/*
 * Forwards activity pause and resume events to a DNSHelper, handing each call to the given
 * executor so the lifecycle callback returns without waiting on discovery work. Any exception from
 * the helper is logged and dropped.
 */
package com.zenrevo.dalmefen.plugin.dnssd;

import android.util.Log;

import com.zenrevo.dalmefen.ActivityPauseResumeListener;

import java.util.concurrent.ExecutorService;

final class DNSActivityPauseResumeListener implements ActivityPauseResumeListener {

    private static final String TAG = DNSActivityPauseResumeListener.class.getName();
    private final DNSHelper dnsHelper;
    private final ExecutorService executorService;

    public DNSActivityPauseResumeListener(DNSHelper dnsHelper, ExecutorService executorService) {
        this.dnsHelper = dnsHelper;
        this.executorService = executorService;
    }

    @Override
    public void onResume() {
        // Runs asynchronously, so a resume and a pause fired close together may reach the helper
        // in either order if the executor has several threads.
        executeInThreadPool(new Runnable() {

            @Override
            public void run() {
                try {
                    dnsHelper.resumeDiscovery();
                } catch (Exception e) {
                    Log.e(TAG, "Error while resuming discovery", e);
                }
            }
        });
    }

    @Override
    public void onPause() {
        executeInThreadPool(new Runnable() {

            @Override
            public void run() {
                try {
                    dnsHelper.pauseDiscovery();
                        
                } catch (Exception e) {
                    Log.e(TAG, "Error while pausing discovery", e);
                }
            }
        });
    }

    private void executeInThreadPool(Runnable runnable) {
        executorService.execute(runnable);
    }
}
