/*
 * Profile record for one user: the string keys used to name profile fields, the code values for
 * gender and verification, and the fields themselves behind plain getters and setters. Photos live
 * in two ordered lists whose add methods skip urls already present. isChanged compares the
 * editable profile fields against another instance, clear resets the detail and location fields,
 * and clone copies most fields into a new UserInfo with its own photo lists. The class is
 * Serializable with a fixed serialVersionUID.
 */
package com.altavel.dating.bbw.wink.model;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.io.Serializable;
import java.util.LinkedList;

//用户资料基本结构
public class UserInfo implements Serializable {
    /**
     * The id is looked up under the key "uid", not "id".
     */
    public static final String ID = "uid";
    public static final String NICKNAME = "nickname";
    public static final String IMAGE_MAIN = "headimg";
    public static final String GENDER = "gender";
    public static final String AVAILABLE = "available";
    public static final String Req_pop = "req_pop";
    /**
     * isFemale also treats the value 4 as female, so checks against GENDER_WOMAN alone can miss
     * some users.
     */
    public static final int GENDER_MAN = 1;
    public static final int GENDER_WOMAN = 2;

    public static final String ONLINE = "online";

    public static final String COUNTRY = "country";
    /**
     * The district field is keyed as "state" rather than "district".
     */
    public static final String DISTRICT = "state";
    public static final String CITY = "city";
    public static final String BIRTHDAY = "birthday";
    public static final String REQ_STATUS = "req_status";

    public static final String ABOUT_ME = "about_me";
    public static final String ABOUT_MY_MATCH = "about_my_match";
    public static final String HEIGHT = "height";
    public static final String WEIGHT = "weight";
    public static final String BODY_TYPE = "body_type";
    public static final String EYE_COLOR = "eye_color";
    public static final String HAIR_COLOR = "hair_color";
    public static final String ETHNICITY = "ethnicity";
    public static final String OCCUPATION = "occupation";
    public static final String EDUCATION = "education";
    public static final String RELATIONSHIP = "relationship_status";
    public static final String RELIGION = "religion";
    public static final String SMOKING = "smoking";
    public static final String DRINKING = "drinking";
    public static final String HOBBY = "hobby";

    public static final String IS_LIKED = "is_liked";
    public static final String IS_MATCH = "is_match";
    public static final String VIP_STATUS = "vip_status";

    public static final String VERIFY_STATUS = "verify_status";
    public static final String VERIFY_IMAGE = "verify_img";
    public static final String TEST_USER = "is_tester";
    public static final String DEAL_STATUS = "deal_status";

    public static final String PUBLIC_PHOTO_PREFIX = "public_photo_";
    public static final String PRIVATE_PHOTO_PREFIX = "private_photo_";
    public static final String NTF_MESSAGE = "ntf_message";
    public static final String NTF_TIME = "ntf_time";
    public static final String BADGE_REQ = "req";
    public static final String AREA = "area_1";

    /**
     * None of these limits is enforced by the code here; the add methods accept any number of
     * photos and the setters accept any text length.
     */
    public static final int MAX_NICK_CHAR_COUNT = 12;
    public static final int MAX_ABOUT_CHAR_COUNT = 260;
    public static final int MAX_PHOTO_NUM = 6;
    /**
     * A fixed id lets instances serialized by one build be read by another as long as the fields
     * stay compatible. Changing it makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = 223928227516L;

    @Nullable
    public String headImage;

    /**
     * Starts at 1, and clone does not copy it, so a cloned object is back at 1.
     */
    private int deal_status = 1;
    /**
     * 0 means no time has been set. User.fromJSON stores it in milliseconds.
     */
    private long last_login_time = 0;

    @Nullable
    private LocationNode country;
    @Nullable
    private LocationNode district;
    @Nullable
    private LocationNode city;
    @Nullable
    private String birthday;

    private String addr;
    private int gender;

    /**
     * The defaults "0" and "" keep id and nickname non-null for a fresh object. isChanged calls
     * nickname.equals directly, so it relies on nickname being non-null.
     */
    private String id = "0";
    private String nickname = "";


    @Nullable
    public int reqStatus = 0;

    @Nullable
    private String aboutMe = "";
    @Nullable
    private String aboutMyMatch = "";
    @Nullable
    private int height;
    @Nullable
    private int weight;
    @Nullable
    private int bodyType;
    @Nullable
    private int eyeColor;
    @Nullable
    private int hairColor;
    @Nullable
    private int ethnicity;
    @Nullable
    private int occupation;
    @Nullable
    private int education;
    @Nullable
    private int relationship;
    @Nullable
    private int religion;
    @Nullable
    private int smoking;
    @Nullable
    private int drinking;
    @Nullable
    private long hobby;

    private boolean isTestUser = false;
    private int is_liked = 0;
    private int vipStatus = 0;

    /**
     * A new object starts at VERIFY_INIT, so canDoVerify returns true until the status changes.
     */
    private int verifyStatus = VERIFY_INIT;
    private String verifyImage;

    /**
     * Verification status values: 1 is the initial state, 2 pending, 3 failed and 4 success.
     * canDoVerify and isVerified are the checks built on them.
     */
    public static final int VERIFY_INIT = 1;
    public static final int VERIFY_PENDING = 2;
    public static final int VERIFY_FAILED = 3;
    public static final int VERIFY_SUCCESS = 4;


    @Nullable
    private int is_match = 0;
    @Nullable
    private int available = 1;

    /**
     * Both lists keep insertion order, and the add methods keep each url at most once. The getters
     * hand out these same live lists.
     */
    private LinkedList<String> publicPhotoList = new LinkedList<>();
    private LinkedList<String> privatePhotoList = new LinkedList<>();


    /**
     * A url already in the list is ignored, so adding the same url twice leaves one entry. The
     * contains check walks the whole list.
     */
    public void addPrivatePhoto(String url) {
        if (!privatePhotoList.contains(url))
            privatePhotoList.add(url);
    }

    /**
     * Replaces the first public photo instead of inserting. On an empty list the url is added as
     * the first photo. A url already anywhere in the list is ignored, so it is not moved
     * to the front.
     */
    public void addPubHeadPhoto(String url) {
        // For example, with [a, b] and url c the list becomes [c, b] and a is dropped. With [a, b]
        // and url b, nothing changes.
        if (!publicPhotoList.contains(url)) {
            if (publicPhotoList.isEmpty()) publicPhotoList.add(url);
            else publicPhotoList.set(0, url);
        }
    }

    /**
     * Appends to the end, after any head photo placed by addPubHeadPhoto.
     */
    public void addPublicPhoto(String url) {
        if (!publicPhotoList.contains(url))
            publicPhotoList.add(url);
    }

    /**
     * Verification can start from the initial state or be retried after a failure. It cannot start
     * while pending or after success.
     */
    public boolean canDoVerify() {
        return verifyStatus == VERIFY_INIT || verifyStatus == VERIFY_FAILED;
    }

    /**
     * Resets only the detail numbers, the two about texts and the three location nodes. Id,
     * nickname, gender, birthday, photos and the status fields keep their values.
     */
    public void clear() {
        setHeight(0);
        setWeight(0);
        setEthnicity(0);
        setHobby(0);
        setBodyType(0);
        setEyeColor(0);
        setHairColor(0);
        setOccupation(0);
        setEducation(0);
        setSmoking(0);
        setDrinking(0);
        setRelationship(0);
        setReligion(0);

        setAboutMe("");
        setAboutMyMatch("");

        setCountry(null);
        setDistrict(null);
        setCity(null);
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getAboutMyMatch() {
        return aboutMyMatch;
    }

    public String getAddr() {
        return addr;
    }

    public int getAvailable() {
        return available;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getBodyType() {
        return bodyType;
    }

    public LocationNode getCity() {
        return city;
    }

    public LocationNode getCountry() {
        return country;
    }

    public int getDeal_status() {
        return deal_status;
    }

    public LocationNode getDistrict() {
        return district;
    }

    public int getDrinking() {
        return drinking;
    }

    public int getEducation() {
        return education;
    }

    public int getEthnicity() {
        return ethnicity;
    }

    public int getEyeColor() {
        return eyeColor;
    }

    public int getGender() {
        return gender;
    }

    public int getHairColor() {
        return hairColor;
    }

    public String getHeadImage() {
        return headImage;
    }

    public int getHeight() {
        return height;
    }

    public long getHobby() {
        return hobby;
    }

    public String getId() {
        return id;
    }

    public int getIsLiked() {
        return is_liked;
    }

    public int getIs_match() {
        return is_match;
    }

    public long getLast_login_time() {
        return last_login_time;
    }

    public String getNickname() {
        return nickname;
    }

    public int getOccupation() {
        return occupation;
    }

    /**
     * An out-of-range index returns null instead of throwing. For example, index 6 on a six-item
     * list gives null, and so does -1.
     */
    public String getPrivatePhoto(int index) {
        if (index >= 0 && index < privatePhotoList.size())
            return privatePhotoList.get(index);
        return null;
    }

    /**
     * Recreates an empty list if the field was set to null through setPrivatePhotoList. The
     * returned list is the live one, so changes a caller makes to it show up in this object.
     */
    public LinkedList<String> getPrivatePhotoList() {
        if (privatePhotoList == null) privatePhotoList = new LinkedList<>();
        return privatePhotoList;
    }

    /**
     * Same bounds rule as getPrivatePhoto: any index outside 0 to size-1 yields null.
     */
    public String getPublicPhoto(int index) {
        if (index >= 0 && index < publicPhotoList.size())
            return publicPhotoList.get(index);
        return null;
    }

    /**
     * Same as getPrivatePhotoList: a null field is replaced with an empty list, and the live list
     * is returned.
     */
    public LinkedList<String> getPublicPhotoList() {
        if (publicPhotoList == null) publicPhotoList = new LinkedList<>();
        return publicPhotoList;
    }

    public int getRelationship() {
        return relationship;
    }

    public int getReligion() {
        return religion;
    }

    public int getReqStatus() {
        return reqStatus;
    }

    public int getSmoking() {
        return smoking;
    }

    public String getVerifyImage() {
        return verifyImage;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public int getVipStatus() {
        return vipStatus;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * A null argument returns false, which reads as "no change". Only nickname, birthday, gender,
     * location, the about texts and the numeric detail fields are compared. Photos, head image,
     * id, VIP and verification fields are ignored, so changing only a photo reports no change.
     */
    public boolean isChanged(UserInfo info) {
        if (info == null) return false;
        return (
                !nickname.equals(info.getNickname())
                        || !AppHelper.objectsEqual(birthday, info.getBirthday())
                        || gender != info.getGender()
                        || !AppHelper.objectsEqual(country, info.getCountry())
                        || !AppHelper.objectsEqual(district, info.getDistrict())
                        || !AppHelper.objectsEqual(city, info.getCity())
                        || !AppHelper.objectsEqual(aboutMe, info.getAboutMe())
                        || !AppHelper.objectsEqual(aboutMyMatch, info.getAboutMyMatch())
                        || height != info.getHeight()
                        || weight != info.getWeight()
                        || bodyType != info.getBodyType()
                        || eyeColor != info.getEyeColor()
                        || hairColor != info.getHairColor()
                        || occupation != info.getOccupation()
                        || education != info.getEducation()
                        || ethnicity != info.getEthnicity()
                        || relationship != info.getRelationship()
                        || religion != info.getReligion()
                        || smoking != info.getSmoking()
                        || drinking != info.getDrinking()
                        || hobby != info.getHobby()
        );
    }

    /**
     * Returns true for GENDER_WOMAN (2) and also for 4. GENDER_MAN and any other value give false.
     */
    public boolean isFemale() {
        return gender == GENDER_WOMAN || gender == 4;
    }

    /**
     * Any positive count means liked; for example, 2 gives true, and 0 or a negative value gives
     * false.
     */
    public boolean isLiked() {
        return is_liked > 0;
    }

    public boolean isTestUser() {
        return isTestUser;
    }

    public boolean isVerified() {
        return verifyStatus == VERIFY_SUCCESS;
    }

    /**
     * Any positive vipStatus counts as VIP; 0 and negative values do not.
     */
    public boolean isVip() {
        return vipStatus > 0;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setAboutMyMatch(String aboutMyMatch) {
        this.aboutMyMatch = aboutMyMatch;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public void setCity(LocationNode city) {
        this.city = city;
    }

    public void setCountry(LocationNode country) {
        this.country = country;
    }

    public void setDeal_status(int deal_status) {
        this.deal_status = deal_status;
    }

    public void setDistrict(LocationNode district) {
        this.district = district;
    }

    public void setDrinking(int drinking) {
        this.drinking = drinking;
    }

    public void setEducation(int education) {
        this.education = education;
    }

    public void setEthnicity(int ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setEyeColor(int eyeColor) {
        this.eyeColor = eyeColor;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHairColor(int hairColor) {
        this.hairColor = hairColor;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHobby(long hobby) {
        this.hobby = hobby;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsLiked(int is_liked) {
        this.is_liked = is_liked;
    }

    public void setIsMatch(int is_match) {
        this.is_match = is_match;
    }

    public void setLast_login_time(long last_login_time) {
        this.last_login_time = last_login_time;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOccupation(int occupation) {
        this.occupation = occupation;
    }

    public void setPrivatePhotoList(LinkedList<String> privatePhotoList) {
        this.privatePhotoList = privatePhotoList;
    }

    public void setPublicPhotoList(LinkedList<String> publicPhotoList) {
        this.publicPhotoList = publicPhotoList;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public void setReligion(int religion) {
        this.religion = religion;
    }

    public void setReqStatus(int reqStatus) {
        this.reqStatus = reqStatus;
    }

    public void setSmoking(int smoking) {
        this.smoking = smoking;
    }

    public void setTestUser(boolean isTestUser) {
        this.isTestUser = isTestUser;
    }

    public void setVerifyImage(String verifyImage) {
        this.verifyImage = verifyImage;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public void setVipStatus(int vipStatus) {
        this.vipStatus = vipStatus;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public UserInfo clone() {
        // Builds a fresh UserInfo through the constructor instead of calling super.clone, so
        // cloning a User returns a plain UserInfo and loses the User-only fields. The fields addr,
        // deal_status, last_login_time, reqStatus, is_liked, is_match and available are not copied
        // and take their defaults in the clone.
        UserInfo clone = new UserInfo();
        //基础资料
        clone.setHeadImage(headImage);
        clone.setBodyType(bodyType);
        clone.setEyeColor(eyeColor);
        clone.setHairColor(hairColor);
        clone.setEthnicity(ethnicity);
        clone.setOccupation(occupation);
        clone.setEducation(education);
        clone.setSmoking(smoking);
        clone.setDrinking(drinking);
        clone.setRelationship(relationship);

        clone.setGender(gender);
        clone.setAboutMe(aboutMe);
        clone.setAboutMyMatch(aboutMyMatch);
        clone.setBirthday(birthday);
        clone.setHeight(height);
        clone.setWeight(weight);
        clone.setHobby(hobby);
        clone.setReligion(religion);
        clone.setId(id);
        clone.setNickname(nickname);
        //其他
        clone.setPublicPhotoList((LinkedList<String>) publicPhotoList.clone());
        clone.setPrivatePhotoList((LinkedList<String>) privatePhotoList.clone());
        clone.setVipStatus(vipStatus);
        // The country, district and city nodes are assigned by reference, so the clone and the
        // original point to the same LocationNode objects.
        clone.setCountry(country);
        clone.setDistrict(district);
        clone.setCity(city);
        clone.setVerifyStatus(verifyStatus);
        clone.setVerifyImage(verifyImage);
        clone.setTestUser(isTestUser);
        return clone;
    }

}
