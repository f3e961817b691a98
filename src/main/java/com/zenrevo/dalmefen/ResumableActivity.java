/*
 * Lets an activity hold one listener for its pause and resume.
 */
package com.zenrevo.dalmefen;

public interface ResumableActivity {
    void setActivityPauseResumeListener(ActivityPauseResumeListener activityPauseResumeListener);
}
