/*
 * Serializable bean for one moment post: its author (uid, nickname, avatar, age, gender, city,
 * verify and is_vip), its content (text and photo) and the values is_processed, liked and likes.
 * No field has its own initial value, so strings start null and numbers start 0. No
 * serialVersionUID is declared, so Java derives one from the class layout, and adding, removing or
 * renaming a field makes earlier serialized copies unreadable.
 */
package com.altavel.dating.bbw.wink.model;

import java.io.Serializable;

public class Moment implements Serializable{

    private int age;
    private String avatar;
    private String city;
    /**
     * Stored as given by the setter; nothing here converts its unit.
     */
    private long create_time;
    private int gender;
    /**
     * These markers are ints rather than booleans, so callers must compare them with numbers
     * themselves.
     */
    private int is_processed;
    private int is_vip;
    private int liked;
    private int likes;
    private String moment_id;
    private String nickname;
    /**
     * A single photo string, where Feedback keeps a list.
     */
    private String photo;
    private String text;
    private String uid;
    private int verify;

    public int getAge() {
        return age;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCity() {
        return city;
    }

    public long getCreate_time() {
        return create_time;
    }

    public int getGender() {
        return gender;
    }

    public int getIs_processed() {
        return is_processed;
    }

    public int getIs_vip() {
        return is_vip;
    }

    public int getLiked() {
        return liked;
    }

    public int getLikes() {
        return likes;
    }

    public String getMoment_id() {
        return moment_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoto() {
        return photo;
    }

    public String getText() {
        return text;
    }

    public String getUid() {
        return uid;
    }

    public int getVerify() {
        return verify;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setIs_processed(int is_processed) {
        this.is_processed = is_processed;
    }

    public void setIs_vip(int is_vip) {
        this.is_vip = is_vip;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setMoment_id(String moment_id) {
        this.moment_id = moment_id;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVerify(int verify) {
        this.verify = verify;
    }
}
