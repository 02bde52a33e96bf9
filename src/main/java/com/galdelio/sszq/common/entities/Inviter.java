/*
 * Plain data holder for one inviter entry: the invitation time kept as an unparsed string, a
 * nickname, a head photo string and the total bonus as a double, with getters, setters and a
 * toString for logging.
 */
package com.galdelio.sszq.common.entities;

/**
 * 邀请人
 */
public class Inviter {
    /**
     * 受邀时间
     */
    private String invitation_time;
    /**
     * 昵称
     */
    private String nickname;
    /**
     * 头像
     */
    private String head_photo;
    /**
     * 总佣金
     */
    private double total_bonus;

    public String getInvitation_time() {
        return invitation_time;
    }

    public void setInvitation_time(String invitation_time) {
        this.invitation_time = invitation_time;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHead_photo() {
        return head_photo;
    }

    public void setHead_photo(String head_photo) {
        this.head_photo = head_photo;
    }

    /**
     * Returned exactly as set, with no rounding or unit conversion, unlike the fen-to-yuan price
     * in OrderRow.
     */
    public double getTotal_bonus() {
        return total_bonus;
    }

    public void setTotal_bonus(double total_bonus) {
        this.total_bonus = total_bonus;
    }

    @Override
    public String toString() {
        return "Inviter{" +
                "invitation_time='" + invitation_time + '\'' +
                ", nickname='" + nickname + '\'' +
                ", head_photo='" + head_photo + '\'' +
                ", total_bonus=" + total_bonus +
                '}';
    }
}
