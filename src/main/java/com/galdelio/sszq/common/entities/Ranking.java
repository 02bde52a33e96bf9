/*
 * Holds one ranking entry parsed by Gson: a total bonus as a double, total points, a number and
 * nested user details, with only accessors and toString and no persistence or parceling.
 */
package com.galdelio.sszq.common.entities;

import com.google.gson.annotations.SerializedName;

public class Ranking {
    /**
     * Gson maps the JSON key _id onto ranking_id.
     */
    @SerializedName("_id")
    private String ranking_id;
    /**
     * A double, so sums or displays can show binary rounding; for example, 0.1 + 0.2 prints as
     * 0.30000000000000004.
     */
    private double total_bonus;
    private int total_points;
    private int number;
    private UserInfo user_info;

    public String getRanking_id() {
        return ranking_id;
    }

    public void setRanking_id(String ranking_id) {
        this.ranking_id = ranking_id;
    }

    public double getTotal_bonus() {
        return total_bonus;
    }

    public void setTotal_bonus(double total_bonus) {
        this.total_bonus = total_bonus;
    }

    public int getTotal_points() {
        return total_points;
    }

    public void setTotal_points(int total_points) {
        this.total_points = total_points;
    }

    public UserInfo getUser_info() {
        return user_info;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Builds a debug string; user_info is appended through UserInfo.toString, or as null when it
     * is absent.
     */
    @Override
    public String toString() {
        return "Ranking{" +
                "ranking_id=" + ranking_id +
                ", total_bonus=" + total_bonus +
                ", total_points=" + total_points +
                ", number=" + number +
                ", user_info=" + user_info +
                '}';
    }

    /**
     * Static nested class, so Gson can create it without an enclosing Ranking instance; it maps
     * the user_info JSON object by field name.
     */
    public static class UserInfo {
        private String nickname;
        private String head_photo;
        private String mobile_phone;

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

        public String getMobile_phone() {
            return mobile_phone;
        }

        public void setMobile_phone(String mobile_phone) {
            this.mobile_phone = mobile_phone;
        }

        /**
         * Wraps each field in single quotes, so a null field prints as 'null' inside them.
         */
        @Override
        public String toString() {
            return "UserInfo{" +
                    "nickname='" + nickname + '\'' +
                    ", head_photo='" + head_photo + '\'' +
                    ", mobile_phone='" + mobile_phone + '\'' +
                    '}';
        }
    }
}
