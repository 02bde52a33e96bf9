package com.galdelio.sszq.common.entities.eventBus;

import com.galdelio.sszq.common.entities.Question;

/**
 * Event about the answer of a question; type is for example "commit", "unCommit" or "startRedo",
 * and question may be null.
 */
public class QuestionEvent {
    private Question question;
    private String type;

    public QuestionEvent(String type) {
        this.type = type;
    }

    public QuestionEvent(Question question, String type) {
        this.question = question;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
