/*
 * Callback pair an activity fires when it resumes or pauses.
 */
package com.zenrevo.dalmefen;

public interface ActivityPauseResumeListener {
    void onResume();
    void onPause();
}
