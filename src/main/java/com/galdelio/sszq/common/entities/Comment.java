package com.galdelio.sszq.common.entities;

/**
 * One comment on an activity, filled by Gson from the "activity_comments" items.
 */
public class Comment {
    private String nickname;
    private String content;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
