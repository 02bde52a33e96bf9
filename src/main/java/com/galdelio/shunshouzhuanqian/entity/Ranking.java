/*
 * Holds one leaderboard entry decoded by Gson, with an identifier mapped from the "_id" key. It
 * carries bonus and points totals as whole numbers, a number field and a nested UserInfo holding a
 * nickname, head photo and mobile phone. Unlike the Parcelable entities in this package, it has no
 * Parcel support. toString prints every field and includes the nested UserInfo through that
 * class's own toString.
 */
package com.galdelio.shunshouzhuanqian.entity;

import com.google.gson.annotations.SerializedName;

public class Ranking {

    @SerializedName("_id")
    private String ranking_id;
    /**
     * Totals are ints here, while User holds its own totals as doubles.
     */
    private int total_bonus;
    private int total_points;
    private int number;

    public String getRanking_id() {
        return ranking_id;
    }

    public void setRanking_id(String ranking_id) {
        this.ranking_id = ranking_id;
    }

    public int getTotal_bonus() {
        return total_bonus;
    }

    public void setTotal_bonus(int total_bonus) {
        this.total_bonus = total_bonus;
    }

    public int getTotal_points() {
        return total_points;
    }

    public void setTotal_points(int total_points) {
        this.total_points = total_points;
    }

    public Ranking.UserInfo getUser_info() {
        return user_info;
    }

    public void setUser_info(Ranking.UserInfo user_info) {
        this.user_info = user_info;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Declared after the accessors but filled by Gson like the other fields; with no annotation,
     * it matches the "user_info" JSON key by its field name.
     */
    private UserInfo user_info;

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
     * Static nested class, so Gson can create it without an enclosing Ranking instance; each field
     * maps to the JSON key of the same name.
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
