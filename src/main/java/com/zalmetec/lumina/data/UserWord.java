/*
 * Firestore-mapped study progress for one word. The dated constructor starts a word in "Learning"
 * at step 1, with interval 0, ease 2.5 and the given due date. lastStudiedDate is left null, so
 * the server fills in its time on write.
 */
package com.zalmetec.lumina.data;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class UserWord {
    private String status;
    private int learningStep;
    private double interval;
    private double easeFactor;

    @ServerTimestamp
    private Date lastStudiedDate;

    private Date nextReviewDate;

    // Firestore requires a public no-argument constructor.
    public UserWord() {}

    public UserWord(Date firstReviewDate) {
        this.status = "Learning";
        this.learningStep = 1;
        this.interval = 0.0;
        this.easeFactor = 2.5;
        this.nextReviewDate = firstReviewDate;
    }

    // Getters
    public String getStatus() { return status; }
    public int getLearningStep() { return learningStep; }
    public double getInterval() { return interval; }
    public double getEaseFactor() { return easeFactor; }
    public Date getLastStudiedDate() { return lastStudiedDate; }
    public Date getNextReviewDate() { return nextReviewDate; }

    // Setter for learningStep
    public void setLearningStep(int learningStep) {
        this.learningStep = learningStep;
    }
}
