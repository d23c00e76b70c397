/*
 * Extends the shared profile record with the data a list or card view shows, such as age,
 * distance, like and follow flags and album count. fromJSON builds an instance by handing it to
 * ProfileHelper for the inherited fields and then reading the extra keys itself. Equality and
 * hashing look only at the id, so two objects for the same user match in sets and maps even when
 * their other fields differ.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class User extends UserInfo implements Serializable {
    public static final String AGE = "age";
    private int age;
    private double distance;
    private int hot;
    private boolean isLiked;
    private long add_time;
    private String date;
    private boolean isFollowed;
    private boolean isFollowMe;
    private String boostType;
    private String addr;
    /**
     * Starts at 0 and changes only through setAlbumCount, since fromJSON does not read it.
     */
    private int albumCount = 0;

    public User() {
    }

    /**
     * Sets only id, nickname, head image and gender, leaving every other field at its default.
     */
    public User(String id,String nickName,String avatar,int gender){
        setId(id);
        setNickname(nickName);
        setHeadImage(avatar);
        setGender(gender);
    }

    /**
     * ProfileHelper runs first, so the keys read after it win for any field both write. Age is
     * written only when the key is present, so a missing key keeps whatever value age already
     * held. optDouble and optLong fall back to 0 and optString falls back to an empty string when
     * a key is absent.
     */
    public static User fromJSON(JSONObject json) {
        User item = new User();
        ProfileHelper.populateFromJson(item,json);
        if (json.has(AGE))
        item.setAge(json.optInt(AGE));
        item.setDistance(json.optDouble("distance", 0));
        item.setAdd_time(json.optLong("add_time"));
        item.setDate(json.optString("date"));
        item.setReqStatus(json.optInt(REQ_STATUS));
        // server sends seconds, stored as milliseconds
        item.setLast_login_time(json.optLong("last_login_time") * 1000);
        return item;
    }


    public int getAge() {
        return age;
    }

    public double getDistance() {
        return distance;
    }

    public int getHot() {
        return hot;
    }

    public long getAdd_time() {
        return add_time;
    }

    public String getDate() {
        return date;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Only the id decides equality, so two Users with the same id but different nicknames are
     * equal. A plain UserInfo, which is not a User, never equals a User.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof User) {
            return AppHelper.objectsEqual(getId(), ((User) obj).getId());
        }
        return false;
    }

    public void setLiked(boolean b) {
        isLiked = b;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public void setAdd_time(long add_time) {
        this.add_time = add_time;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Reads this class's own boolean, not the inherited is_liked count, so setIsLiked(int) does
     * not change what this returns; only setLiked(boolean) does.
     */
    @Override
    public boolean isLiked() {
        return isLiked;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public boolean isFollowMe() {
        return isFollowMe;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public void setFollowMe(boolean followMe) {
        isFollowMe = followMe;
    }

    public String getBoostType() {
        return boostType;
    }

    public void setBoostType(String boostType) {
        this.boostType = boostType;
    }

    /**
     * Both getAddr and setAddr here use User's own addr field, so on a User the private addr in
     * UserInfo stays unset.
     */
    @Override
    public String getAddr() {
        return addr;
    }

    @Override
    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    // 如果用户ID相同，则此用户唯一
    @Override
    public int hashCode() {
        // A null id hashes to 0. Using the same id that equals compares keeps equal Users in the
        // same hash bucket.
        if (getId() != null) {
            return getId().hashCode();
        }
        return 0;
    }
}
