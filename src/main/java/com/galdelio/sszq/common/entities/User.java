/*
 * Holds a user profile that Gson fills from JSON, with the string identifier taken from the "_id"
 * key. Because the class extends DataSupport, LitePal can also store it. Besides contact, location
 * and invitation-code fields, it keeps bonus and points totals as doubles, a not_freshman flag
 * with related location fields, and a list of role names. isSalesman is the only derived value: it
 * checks that list for the exact string "salesman". Two identifiers exist side by side, the int id
 * and the string user_id.
 */
package com.galdelio.sszq.common.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class User extends DataSupport {

    public static final String USER = "user";

    /**
     * Integer id kept apart from user_id; in a LitePal model a field named id is the one LitePal
     * uses as the table's own row id, while user_id carries the JSON "_id" value.
     */
    private int id;

    /**
     * Gson maps the JSON "_id" key here; for LitePal it is an ordinary column named after the
     * field.
     */
    @SerializedName("_id")
    private String user_id;
    private String device_registration_id;
    private String username;
    private String nickname;
    private String sex;
    private String city;
    private String province;
    private String country;
    private String mobile_phone;
    private String description;
    /**
     * Doubles here, while Ranking holds its totals as ints, so these totals can carry fractional
     * values.
     */
    private double total_bonus;
    private double total_points;
    private String payment_id;
    private String head_photo;
    /**
     * The user's own code and the parent code are stored as given; nothing in this class links or
     * checks them.
     */
    private String my_invitation_code;
    private String parent_invitation_code;
    /**
     * No initializer, so it is false until set, for example when the JSON leaves it out.
     */
    private boolean not_freshman;
    /**
     * List of doubles whose length and order are not checked anywhere in this class.
     */
    private List<Double> freshman_location;
    private String freshman_city_tag;
    private String freshman_adcode;
    /**
     * Defaults to 0 when no value is provided, so a stored 0 cannot be told apart from a missing
     * age.
     */
    private int age;
    private String job;
    private String third_party_account_id;
    /**
     * Starts as an empty list, so isSalesman has a list to search on an instance built with the
     * default constructor. There is no setter, and getRoles returns this same list object, so a
     * caller that adds or removes entries changes the user's roles directly.
     */
    private List<String> roles = new ArrayList<String>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getDevice_registration_id() {
        return device_registration_id;
    }

    public void setDevice_registration_id(String device_registration_id) {
        this.device_registration_id = device_registration_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public void setMobile_phone(String mobile_phone) {
        this.mobile_phone = mobile_phone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getTotal_bonus() {
        return total_bonus;
    }

    public void setTotal_bonus(double total_bonus) {
        this.total_bonus = total_bonus;
    }

    public double getTotal_points() {
        return total_points;
    }

    public void setTotal_points(double total_points) {
        this.total_points = total_points;
    }

    public String getPayment_id() {
        return payment_id;
    }

    public void setPayment_id(String payment_id) {
        this.payment_id = payment_id;
    }

    public String getHead_photo() {
        return head_photo;
    }

    public void setHead_photo(String head_photo) {
        this.head_photo = head_photo;
    }

    public String getMy_invitation_code() {
        return my_invitation_code;
    }

    public void setMy_invitation_code(String my_invitation_code) {
        this.my_invitation_code = my_invitation_code;
    }

    public String getParent_invitation_code() {
        return parent_invitation_code;
    }

    public void setParent_invitation_code(String parent_invitation_code) {
        this.parent_invitation_code = parent_invitation_code;
    }

    public boolean isNot_freshman() {
        return not_freshman;
    }

    public void setNot_freshman(boolean not_freshman) {
        this.not_freshman = not_freshman;
    }

    public List<Double> getFreshman_location() {
        return freshman_location;
    }

    public void setFreshman_location(List<Double> freshman_location) {
        this.freshman_location = freshman_location;
    }

    public String getFreshman_city_tag() {
        return freshman_city_tag;
    }

    public void setFreshman_city_tag(String freshman_city_tag) {
        this.freshman_city_tag = freshman_city_tag;
    }

    public String getFreshman_adcode() {
        return freshman_adcode;
    }

    public void setFreshman_adcode(String freshman_adcode) {
        this.freshman_adcode = freshman_adcode;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getThird_party_account_id() {
        return third_party_account_id;
    }

    public void setThird_party_account_id(String third_party_account_id) {
        this.third_party_account_id = third_party_account_id;
    }

    public List<String> getRoles() {
        return roles;
    }

    /**
     * Exact, case-sensitive match: roles ["admin", "salesman"] gives true, ["Salesman"] gives
     * false, and an empty list gives false.
     */
    public boolean isSalesman() {
        return roles.contains("salesman");
    }

    /**
     * Lists every field except roles, so role changes do not appear in this output.
     */
    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", user_id='" + user_id + '\'' +
                ", device_registration_id='" + device_registration_id + '\'' +
                ", username='" + username + '\'' +
                ", nickname='" + nickname + '\'' +
                ", sex='" + sex + '\'' +
                ", city='" + city + '\'' +
                ", province='" + province + '\'' +
                ", country='" + country + '\'' +
                ", mobile_phone='" + mobile_phone + '\'' +
                ", description='" + description + '\'' +
                ", total_bonus=" + total_bonus +
                ", total_points=" + total_points +
                ", payment_id='" + payment_id + '\'' +
                ", head_photo='" + head_photo + '\'' +
                ", my_invitation_code='" + my_invitation_code + '\'' +
                ", parent_invitation_code='" + parent_invitation_code + '\'' +
                ", not_freshman=" + not_freshman +
                ", freshman_location=" + freshman_location +
                ", freshman_city_tag='" + freshman_city_tag + '\'' +
                ", freshman_adcode='" + freshman_adcode + '\'' +
                ", age=" + age +
                ", job='" + job + '\'' +
                ", third_party_account_id='" + third_party_account_id + '\'' +
                '}';
    }
}
