/*
 * Converts user profile data between three forms: server JSON, a flat key/value map kept in the
 * preference store under "profile", and display strings built from resource arrays.
 * populateFromJson and populateFromMap fill a UserInfo, and saveProfile writes one back into the
 * flat map, using the same key names that populateFromMap reads. The other methods turn stored
 * integer codes, bitmasks, heights, weights, birthdays and location nodes into labels, lists or
 * picker options. Two methods send network requests. One refreshes the signed-in user's profile
 * and posts bus events, and the other stores the newest notification in the "profile" store.
 */
package com.altavel.dating.bbw.wink.tool;

import android.content.Context;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.network.VpnChecker;
import com.altavel.dating.bbw.wink.model.Event;
import com.altavel.dating.bbw.wink.model.KeyValue;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.model.User;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.altavel.dating.bbw.wink.data.UserRefreshEvent;
import com.altavel.dating.bbw.wink.data.VipStatusEvent;
import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.UserProfileManager;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile data helper class
 */
public class ProfileHelper {
    /**
     * Built on the first call to getHeightOptions and kept for the life of the process. Every
     * caller gets the same list, so a change made by one caller is seen by all.
     */
    private static List<String> heightOptions;
    /**
     * Built on the first call to getWeightOptions and shared the same way as heightOptions. Entry
     * i holds weight 60 + i, which is the mapping that indexToWeight uses.
     */
    private static List<String> weightOptions;

    /**
     * Maps a stored gender code to its label in the gender resource array. The other *Name methods
     * below do the same for their own arrays.
     */
    public static String genderName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.gender_option, value);
    }

    /**
     * Returns only the most specific known level: city first, then district, then country. It
     * returns an empty string when the user or all three levels are empty.
     */
    public static String getLocationName(UserInfo userInfo) {
        StringBuffer result = new StringBuffer();

        if (!AppHelper.isEmptyValue(userInfo)) {
            if (!AppHelper.isEmptyValue(userInfo.getCity())) {
                result.append(userInfo.getCity().name);
            } else if (!AppHelper.isEmptyValue(userInfo.getDistrict())) {
                result.append(userInfo.getDistrict().name);
            } else if (!AppHelper.isEmptyValue(userInfo.getCountry())) {
                result.append(userInfo.getCountry().name);
            }
        }

        return result.toString();
    }

    public static String smokingName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.smoking_list, value);
    }

    /**
     * The list has 380 entries, from "60lb" at index 0 to "439lb" at index 379. A chosen index
     * therefore converts back to pounds with indexToWeight.
     */
    public static List<String> getWeightOptions() {
        if (weightOptions == null) {
            weightOptions = new ArrayList<>();
            for (int i = 60; i < 440; i++) {
                weightOptions.add("" + i + "lb");
            }
        }

        return weightOptions;
    }

    /**
     * Returns "" for zero or negative weights, so callers can skip empty values. For example, 150
     * gives "150lb". The separator branch never runs because the buffer is still empty at that
     * point.
     */
    public static String formatWeight(int weight) {
        StringBuffer result = new StringBuffer();
        if (weight > 0) {
            if (result.length() > 0) {
                result.append(" / ");
            }
            result.append(weight);
            result.append("lb");
        }
        return result.toString();
    }

    /**
     * Reads the layout that saveProfile writes. Each value is cast to the type shown, so a stored
     * value of another boxed type throws ClassCastException. A null or empty map leaves userInfo
     * unchanged.
     */
    public static void populateFromMap(UserInfo userInfo, Map<String, ?> userData) {
        if (userData != null && userData.size() > 0) {
            userInfo.setId((String) userData.get("uid"));
            userInfo.setAboutMe((String) userData.get("about_me"));
            userInfo.setAboutMyMatch((String) userData.get("about_my_match"));
            userInfo.setBirthday((String) userData.get("birthday"));
            userInfo.setNickname((String) userData.get("nickname"));
            userInfo.setHeadImage((String) userData.get("headimg"));

            // Absent numeric keys become 0. This matches saveProfile, which writes most of these
            // fields only when they are greater than zero.
            userInfo.setGender(AppHelper.intOrZero((Integer) userData.get("gender")));
            userInfo.setRelationship(AppHelper.intOrZero((Integer) userData.get("relationship_status")));
            userInfo.setEthnicity(AppHelper.intOrZero((Integer) userData.get("ethnicity")));

            userInfo.setBodyType(AppHelper.intOrZero((Integer) userData.get("body_type")));
            userInfo.setEyeColor(AppHelper.intOrZero((Integer) userData.get("eye_color")));
            userInfo.setHairColor(AppHelper.intOrZero((Integer) userData.get("hair_color")));

            userInfo.setOccupation(AppHelper.intOrZero((Integer) userData.get("occupation")));
            userInfo.setEducation(AppHelper.intOrZero((Integer) userData.get("education")));

            userInfo.setSmoking(AppHelper.intOrZero((Integer) userData.get("smoking")));
            userInfo.setDrinking(AppHelper.intOrZero((Integer) userData.get("drinking")));
            userInfo.setReligion(AppHelper.intOrZero((Integer) userData.get("religion")));
            userInfo.setHobby(AppHelper.longOrZero((Long) userData.get("hobby")));

            userInfo.setHeight(AppHelper.intOrZero((Integer) userData.get("height")));
            userInfo.setWeight(AppHelper.intOrZero((Integer) userData.get("weight")));

            userInfo.setVipStatus(AppHelper.intOrZero((Integer) userData.get("vip_status")));
            userInfo.setIsLiked(AppHelper.intOrZero((Integer) userData.get("is_liked")));
            userInfo.setReqStatus(AppHelper.intOrZero((Integer) userData.get("req_status")));
            // This is the only field with a nonzero default: a missing verify_status becomes 1,
            // the same default populateFromJson uses.
            userInfo.setVerifyStatus(userData.get("verify_status") != null ? ((Integer) userData.get("verify_status")).intValue() : 1);
            userInfo.setVerifyImage((String) userData.get("verify_img"));

            userInfo.setTestUser(AppHelper.intOrZero((Integer) userData.get("is_tester")) > 0);

            // A location level is set only when both its id and its name are present. Otherwise
            // the existing value on userInfo is left as it is.
            if (!AppHelper.isEmptyValue(userData.get("countryid"))
                    && !AppHelper.isEmptyValue(userData.get("countryname"))) {
                LocationNode country = new LocationNode((String) userData.get("countryid"),
                        (String) userData.get("countryname"),
                        "");
                country.iso = (String) userData.get("countryiso");
                userInfo.setCountry(country);
            }

            if (!AppHelper.isEmptyValue(userData.get("stateid"))
                    && !AppHelper.isEmptyValue(userData.get("statename"))) {
                userInfo.setDistrict(new LocationNode((String) userData.get("stateid"),
                        (String) userData.get("statename"),
                        (String) userData.get("stateparent")));
            }

            if (!AppHelper.isEmptyValue(userData.get("cityid"))
                    && !AppHelper.isEmptyValue(userData.get("cityname"))) {
                userInfo.setCity(new LocationNode((String) userData.get("cityid"),
                        (String) userData.get("cityname"),
                        (String) userData.get("cityparent")));
            }

            // Photo album
            userInfo.setPublicPhotoList(new LinkedList<>());
            userInfo.addPublicPhoto((String) userData.get("headimg"));
            // Only indices 0 to 5 are read. Any higher-numbered keys that saveProfile may have
            // written for longer lists are ignored here.
            for (int i = 0; i < 6; i++) {
                if (userData.get("public_photo_" + i) != null) {
                    userInfo.addPublicPhoto((String) userData.get("public_photo_" + i));
                }
            }
            userInfo.setPrivatePhotoList(new LinkedList<>());
            // Private photos come only from private_photo_0 to private_photo_5, with no head image
            // added in front.
            for (int i = 0; i < 6; i++) {
                if (userData.get("private_photo_" + i) != null) {
                    userInfo.addPrivatePhoto((String) userData.get("private_photo_" + i));
                }
            }
        }
    }

    /**
     * Fills userInfo from a server user object. Because org.json optString returns "" for missing
     * keys, absent text fields become empty strings, not null.
     */
    public static void populateFromJson(UserInfo userInfo, JSONObject userData) {
        // The id is taken from the first key present, in the order uid, _id, user_id, id. If none
        // exists, the id ends up as "".
        if (userData.has("uid")) {
            userInfo.setId(userData.optString("uid"));
        } else if (userData.has("_id")) {
            userInfo.setId(userData.optString("_id"));
        } else if (userData.has("user_id")) {
            userInfo.setId(userData.optString("user_id"));
        } else {
            userInfo.setId(userData.optString("id"));
        }
        userInfo.setNickname(userData.optString("nickname"));
        userInfo.setGender(userData.optInt("gender", 0));
        userInfo.setHeadImage(userData.optString("headimg"));
        userInfo.setBirthday(userData.optString("birthday"));

        userInfo.setHeight(userData.optInt("height", 0));
        userInfo.setWeight(userData.optInt("weight", 0));
        userInfo.setRelationship(userData.optInt("relationship_status", 0));
        userInfo.setBodyType(userData.optInt("body_type", 0));
        userInfo.setEyeColor(userData.optInt("eye_color", 0));
        userInfo.setHairColor(userData.optInt("hair_color", 0));
        userInfo.setEthnicity(userData.optInt("ethnicity", 0));
        userInfo.setOccupation(userData.optInt("occupation", 0));
        userInfo.setEducation(userData.optInt("education", 0));
        userInfo.setSmoking(userData.optInt("smoking", 0));
        userInfo.setDrinking(userData.optInt("drinking", 0));
        userInfo.setReligion(userData.optInt("religion", 0));
        userInfo.setHobby(userData.optLong("hobby", 0));
        userInfo.setAboutMe(userData.optString("about_me"));
        userInfo.setAboutMyMatch(userData.optString("about_my_match"));
        userInfo.setVipStatus(userData.optInt("vip_status", 0));
        userInfo.setIsLiked(userData.optInt("is_liked", 0));
        userInfo.setReqStatus(userData.optInt("req_status", 0));
        userInfo.setVerifyStatus(userData.optInt("verify_status", 1));
        userInfo.setVerifyImage(userData.optString("verify_img"));
        userInfo.setTestUser(userData.optInt("is_tester", 0) > 0);

        // Unlike populateFromMap, each location level is set whenever its sub-object exists, even
        // if its id or name is empty. A country has a null parent, a state's parent is its
        // country_id, and a city's parent is its state_id.
        JSONObject countryData = userData.optJSONObject("country");
        if (countryData != null) {
            LocationNode locationNode = new LocationNode(countryData.optString("id"),
                    countryData.optString("name"),
                    null);
            locationNode.iso = countryData.optString("iso");
            userInfo.setCountry(locationNode);
        }

        JSONObject stateData = userData.optJSONObject("state");
        if (stateData != null) {
            userInfo.setDistrict(new LocationNode(stateData.optString("id"),
                    stateData.optString("name"),
                    stateData.optString("country_id")));
        }

        JSONObject cityData = userData.optJSONObject("city");
        if (cityData != null) {
            userInfo.setCity(new LocationNode(cityData.optString("id"),
                    cityData.optString("name"),
                    cityData.optString("state_id")));
        }

        // Photo album
        userInfo.setPublicPhotoList(new LinkedList<>());
        // As in the map path, the head image is added first and the common_album entries follow it
        // in array order.
        userInfo.addPublicPhoto(userData.optString("headimg"));
        JSONArray photos = userData.optJSONArray("common_album");
        if (photos != null && photos.length() > 0) {
            for (int i = 0; i < photos.length(); i++) {
                userInfo.addPublicPhoto(photos.optString(i));
            }
        }

        userInfo.setPrivatePhotoList(new LinkedList<>());
        // Private photos come from p_album. A missing or empty array leaves the private list
        // empty.
        photos = userData.optJSONArray("p_album");
        if (photos != null && photos.length() > 0) {
            for (int i = 0; i < photos.length(); i++) {
                userInfo.addPrivatePhoto(photos.optString(i));
            }
        }
    }

    /**
     * Replaces the stored private photo slots with the given list, without touching the rest of
     * the profile map. A null list leaves the store unchanged.
     */
    public static void savePrivatePhotos(List<String> photos) {
        if (photos == null) {
            return;
        }

        Map<String, ?> userData = BBWinkApp.getPreferenceStore().getMap("profile");

        // Remove old items
        Iterator<String> iterator = userData.keySet().iterator();
        // Old slots are removed before new ones are written. Otherwise, shrinking from five photos
        // to two would leave private_photo_2 to private_photo_4 behind, and the map reader would
        // show them again.
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("private_photo_")) {
                BBWinkApp.getPreferenceStore().remove("profile", key);
            }
        }

        // Save new items
        for (int i = 0; i < photos.size(); i++) {
            // The slots are renumbered from 0 in list order, so the first photo always lands in
            // private_photo_0.
            BBWinkApp.getPreferenceStore().putString("profile", "private_photo_" + i, photos.get(i));
        }
    }

    /**
     * Writes userInfo as a flat map with the key names populateFromMap reads. Identity, location,
     * status and hobby fields are always written. Profile attributes and the two text fields are
     * written only when set.
     */
    public static void saveProfile(UserInfo userInfo) {
        Map<String, Object> userData = new HashMap<>();
        userData.put("uid", userInfo.getId());
        userData.put("nickname", userInfo.getNickname());
        userData.put("gender", userInfo.getGender());
        userData.put("birthday", userInfo.getBirthday());
        userData.put("headimg", userInfo.getHeadImage());
        // A missing location level is written as empty strings, never as null.
        userData.put("countryid", userInfo.getCountry() != null ? userInfo.getCountry().id : "");
        userData.put("countryname", userInfo.getCountry() != null ? userInfo.getCountry().name : "");
        userData.put("countryiso", userInfo.getCountry() != null ? userInfo.getCountry().iso : "");
        userData.put("stateid", userInfo.getDistrict() != null ? userInfo.getDistrict().id : "");
        userData.put("statename", userInfo.getDistrict() != null ? userInfo.getDistrict().name : "");
        userData.put("stateparent", userInfo.getDistrict() != null ? userInfo.getDistrict().parent : "");
        userData.put("cityid", userInfo.getCity() != null ? userInfo.getCity().id : "");
        userData.put("cityname", userInfo.getCity() != null ? userInfo.getCity().name : "");
        userData.put("cityparent", userInfo.getCity() != null ? userInfo.getCity().parent : "");
        userData.put("vip_status", userInfo.getVipStatus());
        userData.put("req_status", userInfo.getReqStatus());
        userData.put("verify_status", userInfo.getVerifyStatus());
        userData.put("verify_img", userInfo.getVerifyImage());
        // The boolean is stored as 1 or 0 because populateFromMap reads is_tester as an Integer
        // and treats any value above 0 as true.
        userData.put("is_tester", userInfo.isTestUser() ? 1 : 0);

        userData.put("hobby", userInfo.getHobby());
        // Codes of zero are left out of the map, and populateFromMap maps a missing key back to 0,
        // so the value survives a round trip unchanged.
        if (userInfo.getHeight() > 0) {
            userData.put("height", userInfo.getHeight());
        }
        if (userInfo.getWeight() > 0) {
            userData.put("weight", userInfo.getWeight());
        }
        if (userInfo.getRelationship() > 0) {
            userData.put("relationship_status", userInfo.getRelationship());
        }
        if (userInfo.getBodyType() > 0) {
            userData.put("body_type", userInfo.getBodyType());
        }
        if (userInfo.getEyeColor() > 0) {
            userData.put("eye_color", userInfo.getEyeColor());
        }
        if (userInfo.getHairColor() > 0) {
            userData.put("hair_color", userInfo.getHairColor());
        }
        if (userInfo.getEthnicity() > 0) {
            userData.put("ethnicity", userInfo.getEthnicity());
        }
        if (userInfo.getOccupation() > 0) {
            userData.put("occupation", userInfo.getOccupation());
        }
        if (userInfo.getEducation() > 0) {
            userData.put("education", userInfo.getEducation());
        }
        if (userInfo.getSmoking() > 0) {
            userData.put("smoking", userInfo.getSmoking());
        }
        if (userInfo.getDrinking() > 0) {
            userData.put("drinking", userInfo.getDrinking());
        }
        if (userInfo.getReligion() > 0) {
            userData.put("religion", userInfo.getReligion());
        }
        if (!AppHelper.isEmptyValue(userInfo.getAboutMe())) {
            userData.put("about_me", userInfo.getAboutMe());
        }
        if (!AppHelper.isEmptyValue(userInfo.getAboutMyMatch())) {
            userData.put("about_my_match", userInfo.getAboutMyMatch());
        }

        // Every entry of the public list is written, starting at index 0, with no cap. The map
        // reader later reads back only indices 0 to 5.
        for (int i = 0; i < userInfo.getPublicPhotoList().size(); i++) {
            userData.put("public_photo_" + i, userInfo.getPublicPhotoList().get(i));
        }

        for (int i = 0; i < userInfo.getPrivatePhotoList().size(); i++) {
            userData.put("private_photo_" + i, userInfo.getPrivatePhotoList().get(i));
        }

        BBWinkApp.getPreferenceStore().putMap("profile", userData);
    }

    /**
     * Works the same way as savePrivatePhotos, but for the public_photo_ slots. It removes every
     * old slot first and then writes the list again from index 0.
     */
    public static void savePublicPhotos(List<String> photos) {
        if (photos == null) {
            return;
        }

        Map<String, ?> userData = BBWinkApp.getPreferenceStore().getMap("profile");

        // Remove old items
        Iterator<String> iterator = userData.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("public_photo_")) {
                BBWinkApp.getPreferenceStore().remove("profile", key);
            }
        }

        // Save new items
        for (int i = 0; i < photos.size(); i++) {
            BBWinkApp.getPreferenceStore().putString("profile", "public_photo_" + i, photos.get(i));
        }
    }

    /**
     * Asks for page 1 with 10 items per page and keeps only the first item. The call needs no
     * Context and returns before the response arrives.
     */
    public static void fetchLatestNotification() {
        // Fetch latest event
        final RequestParams params = new RequestParams();
        params.put("per_page", 10);
        params.put("page", 1);
        ApiClient.getInstance().postWithoutContext("notification/list", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                // Store the latest notification in the profile preferences
                JSONArray items = response.optJSONArray("items");
                // When the list is missing or empty, the stored ntf_message and ntf_time keep
                // their previous values.
                if (!AppHelper.isEmptyValue(items) && items.length() > 0) {
                    JSONObject eventJson = items.optJSONObject(0);
                    if (eventJson != null) {
                        Event event = Event.fromJSON(eventJson);
                        BBWinkApp.getPreferenceStore().putString("profile", "ntf_message", event.getContent());
                        BBWinkApp.getPreferenceStore().putString("profile", "ntf_time", event.getTime());
                    }
                }
            }

            // Errors are ignored, so a failed request leaves the stored notification unchanged.
            @Override
            public void onError(JSONObject response) {
            }
        });
    }

    /**
     * Returns the age in whole years. It returns 0 for a null or unparseable birthday and for a
     * birth date later than now, since every exception is swallowed and age starts at 0.
     */
    public static int calculateAge(String birthday) {
        int age = 0;
        try {
            Date dobDate;
            // A slash anywhere after the first character selects the US date format. Any other
            // string goes to the ISO format.
            if (birthday.indexOf("/") > 0) {
                dobDate = DateTimeUtils.usDateFormat.parse(birthday);
            } else {
                dobDate = DateTimeUtils.isoDateFormat.parse(birthday);
            }
            Calendar now = Calendar.getInstance();
            if (now.getTime().before(dobDate)) {
                return 0;
            }
            // Today's year, month and day are read before the calendar is reused for the birth
            // date, because setTime overwrites these fields.
            int year1 = now.get(Calendar.YEAR);
            int month1 = now.get(Calendar.MONTH);
            int day1 = now.get(Calendar.DAY_OF_MONTH);
            now.setTime(dobDate);
            int year2 = now.get(Calendar.YEAR);
            int month2 = now.get(Calendar.MONTH);
            int day2 = now.get(Calendar.DAY_OF_MONTH);
            age = year1 - year2;
            // For example, a year difference of 24 with the birthday one day after today in the
            // same month gives 23. The same month and day, or any later month, keeps 24.
            if ((month1 > month2) || (month1 == month2 && day1 >= day2)) {
                // Birthday already happened this year
            } else {
                // Birthday will arrive later this year
                age -= 1;
            }
        } catch (Exception e) {
        }

        return age;
    }

    /**
     * Builds the label/value rows for a profile screen in a fixed order. Gender is always
     * included, even when its code is 0. Every other row appears only when its code is greater
     * than zero.
     */
    public static List<KeyValue> buildProfileDetails(Context context, UserInfo userInfo) {
        List<KeyValue> result = new ArrayList<>();
        result.add(new KeyValue(context.getResources().getString(R.string.gender), genderName(userInfo.getGender())));

        if (userInfo.getHeight() > 0) {
            // Height is shown in feet and inches only, without the metric part.
            result.add(new KeyValue(context.getResources().getString(R.string.height), heightText(userInfo.getHeight())));
        }
        if (userInfo.getWeight() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.weight), formatWeight(userInfo.getWeight())));
        }

        if (userInfo.getBodyType() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.body_type), bodyTypeName(userInfo.getBodyType())));
        }
        if (userInfo.getEyeColor() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.eye_color), eyeColorName(userInfo.getEyeColor())));
        }
        if (userInfo.getHairColor() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.hair_color), hairColorName(userInfo.getHairColor())));
        }

        if (userInfo.getOccupation() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.occupation), occupationName(userInfo.getOccupation())));
        }
        if (userInfo.getEducation() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.education), educationName(userInfo.getEducation())));
        }
        if (userInfo.getEthnicity() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.ethnicity), ethnicityName(userInfo.getEthnicity())));
        }

        if (userInfo.getRelationship() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.relation), relationshipName(userInfo.getRelationship())));
        }
        if (userInfo.getSmoking() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.smoking), smokingName(userInfo.getSmoking())));
        }
        if (userInfo.getDrinking() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.drinking), drinkingName(userInfo.getDrinking())));
        }
        if (userInfo.getReligion() > 0) {
            result.add(new KeyValue(context.getResources().getString(R.string.religion), religionName(userInfo.getReligion())));
        }

        return result;
    }

    /**
     * Decodes a bitmask into 1-based body type ids, where bit k becomes id k + 1. For example, 5
     * (binary 101) gives [1, 3]. Only as many bits are checked as the body_type array has entries,
     * so higher bits are dropped.
     */
    public static List<Integer> getBodyTypeIds(long bodyTypeValue) {
        List<Integer> result = new ArrayList<>();
        int max = BBWinkApp.getAppContext().getResources().getStringArray(R.array.body_type).length;
        for (int i = 1; i <= max; i++) {
            if ((bodyTypeValue & 1) == 1) {
                result.add(i);
            }
            bodyTypeValue >>= 1;
        }
        return result;
    }

    public static String bodyTypeName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.body_type, value);
    }

    /**
     * Prefers the user's own address text and falls back to the country/city string. It returns ""
     * when both are empty.
     */
    public static String getAddress(User user) {
        StringBuffer result = new StringBuffer();
        if (!AppHelper.isEmptyValue(user.getAddr())) {
            result.append(user.getAddr());
        } else {
            // getFullLocation takes a UserInfo, so this call compiles only because User is
            // assignable to UserInfo.
            String location = getFullLocation(user);
            if (!AppHelper.isEmptyValue(location)) {
                result.append(location);
            }
        }
        return result.toString();
    }

    /**
     * A distance strictly between 0 and 200 is shown as "<formatted>km". Zero, negative values and
     * values of 200 or more fall back to the location text.
     */
    public static String getDistanceText(User user) {
        // Prepare distance info
        if (user.getDistance() > 0 && user.getDistance() < 200) {
            return AppHelper.formatDistance(user.getDistance()) + "km";
        } else {
            return getFullLocation(user);
        }
    }

    public static String drinkingName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.drinking_list, value);
    }

    public static String educationName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.education_list, value);
    }

    public static String ethnicityName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.ethnicity_list, value);
    }

    public static String eyeColorName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.eye_color, value);
    }

    public static String hairColorName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.hair_color, value);
    }

    /**
     * Turns a height picker index into centimetres by reading the number inside the parentheses of
     * that option. In "(Ncm)", the "- 2" drops "cm" so only N remains. An out-of-range index or a
     * parse failure returns 0.
     */
    public static int parseHeight(int optionIndex) {
        try {
            String option = getHeightOptions().get(optionIndex);
            int begin = option.indexOf("(");
            int end = option.indexOf(")") - 2;
            return Integer.parseInt(option.substring(begin + 1, end));
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Renders centimetres as feet and inches, optionally with centimetres too. The inch part is
     * omitted when it is 0, which leaves a trailing space after the foot mark.
     */
    public static String formatHeight(int cms, boolean showMetric) {
        int feet = AppHelper.cmToFeet(cms);
        int inch = AppHelper.cmToInchesRemainder(cms);

        // Carry 12 inches over to a full foot
        if (inch == 12) {
            inch = 0;
            feet += 1;
        }

        StringBuffer result = new StringBuffer();
        result.append(feet);
        result.append("' ");
        if (inch > 0) {
            result.append(inch);
            result.append("\"");
        }
        if (showMetric) {
            result.append(" (");
            // The centimetre figure is recomputed from the shown feet and inches, so it can differ
            // from the cms value passed in.
            result.append(AppHelper.feetInchesToCm(feet, inch));
            result.append("cm)");
        }

        return result.toString();
    }

    /**
     * Builds 36 options, from 4' through 6' 11", with 12 steps per foot. Each option ends with its
     * centimetre value in parentheses, which is the format parseHeight depends on.
     */
    public static List<String> getHeightOptions() {
        if (heightOptions == null) {
            heightOptions = new ArrayList<>();
            for (int i = 4; i < 7; i++) {
                for (int j = 0; j < 12; j++) {
                    StringBuffer result = new StringBuffer();
                    result.append(i);
                    result.append("' ");
                    if (j > 0) {
                        result.append(j);
                        result.append("\" ");
                    }
                    result.append("(").append(AppHelper.feetInchesToCm(i, j)).append("cm)");
                    heightOptions.add(result.toString());
                }
            }
        }

        return heightOptions;
    }

    /**
     * Returns "" for zero or negative heights. Otherwise it returns the imperial text without
     * centimetres.
     */
    public static String heightText(int value) {
        StringBuffer result = new StringBuffer();
        if (value > 0) {
            result.append(formatHeight(value, false));
        }
        return result.toString();
    }

    /**
     * Uses the same decoding as getBodyTypeIds: bit k becomes hobby id k + 1, and only as many
     * bits are checked as hobby_list has entries. For example, 6 (binary 110) gives [2, 3].
     */
    public static List<Integer> getHobbyIds(long value) {
        List<Integer> result = new ArrayList<>();
        int max = BBWinkApp.getAppContext().getResources().getStringArray(R.array.hobby_list).length;
        for (int i = 1; i <= max; i++) {
            if ((value & 1) == 1) {
                result.add(i);
            }
            value >>= 1;
        }
        return result;
    }

    public static String[] getHobbyNames(long hobbyValue) {
        return ResourceArrayUtils.getArrayItemsAsArray(R.array.hobby_list, ProfileHelper.getHobbyIds(hobbyValue));
    }

    /**
     * Sets the bit whose position equals each value. For example, {1, 3} gives 2 + 8 = 10.
     * Duplicate values do not change the result.
     */
    public static long toHobbyBitmask(Collection<Integer> hobbyValues) {
        long value = 0;
        for (Integer hobbyValue : hobbyValues) {
            value |= (long) Math.pow(2, hobbyValue);
        }
        return value;
    }

    /**
     * Puts the city name first. When a city was written, the country follows as its ISO code after
     * a comma; otherwise the country's full name stands alone. For example, "Austin, US" versus
     * "United States". The district argument is not used in the result.
     */
    public static String formatLocation(LocationNode country, LocationNode district, LocationNode city) {
        StringBuffer result = new StringBuffer();
        if (city != null) {
            result.append(city.name);
        }
        if (country != null) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(result.length() > 0 ? country.iso : country.name);
        }
        return result.toString();
    }

    public static String getFullLocation(UserInfo user) {
        return formatLocation(user.getCountry(), user.getDistrict(), user.getCity());
    }

    /**
     * Shows "nickname, age" when an age is known, and just the nickname when it is not. A null or
     * empty user gives "".
     */
    public static String getNicknameAndAge(User user) {
        if (AppHelper.isEmptyValue(user)) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        result.append(user.getNickname());

        // A stored age of 0 means it is unknown, so the age is calculated from the birthday
        // instead. If that also gives 0, the age is left out.
        int age = user.getAge();
        if (age == 0) {
            age = calculateAge(user.getBirthday());
        }
        if (age > 0) {
            result.append(", ").append(age);
        }
        return result.toString();
    }

    public static String occupationName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.occupation_list, value);
    }

    /**
     * Requires a current user to be loaded already, since its id is read before the request is
     * sent. On success, the manager's UserInfo is replaced by a new object built from the
     * response, not updated in place.
     */
    public static void refreshUserProfile() {
        // Refresh user info again
        RequestParams params = new RequestParams();
        params.put("uid", UserProfileManager.getInstance().getUserInfo().getId());
        ApiClient.getInstance().postWithoutContext("base/refresh", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject response) {
                JSONObject userData = response.optJSONObject("user");
                if (!AppHelper.isEmptyValue(userData)) {
                    UserInfo userInfo = new UserInfo();
                    ProfileHelper.populateFromJson(userInfo, userData);

                    UserProfileManager.getInstance().setUserInfo(userInfo);
                    // The badge and the notifications flag are updated before the branch below, so
                    // they change even when the VPN welcome path is taken. Notifications count as
                    // enabled only when is_processed is exactly 1.
                    UserProfileManager.getInstance().getBadge().initData(userData.optJSONObject("badge"));
                    UserProfileManager.getInstance().setNotificationsEnabled(userData.optInt("is_processed") == 1);

                    // When all three conditions hold, the session ends on the Welcome screen with
                    // the VPN tip. The VIP check, the refresh events, the notification settings
                    // and the rating prompt are then not run.
                    if (VpnChecker.isVpnConnected(BBWinkApp.getAppContext()) && !AppHelper.isEmptyValue(AuthTokenStore.getToken()) && !userInfo.isTestUser()) {
                        BBWinkApp.getSessionManager().openVpnWelcome();
                    } else {
                        // VipStatusEvent is posted twice on this path: once after the
                        // pending-purchase check calls back, and once right away a few lines
                        // below.
                        BBWinkApp.getVipManager().verifyPendingPurchase(() -> EventBus.getDefault().post(new VipStatusEvent()));
                        EventBus.getDefault().post(new UserRefreshEvent());

                        UserProfileManager.getInstance().getNotificationSetting().initData(userData.optJSONObject("setting"));
                        EventBus.getDefault().post(new VipStatusEvent());
                        AppHelper.showRatingPrompt("reg");
                    }
                }
            }

            // Errors are ignored, so a failed refresh leaves the current profile as it is and
            // posts no events.
            @Override
            public void onError(JSONObject response) {
            }
        });
    }

    public static String relationshipName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.relationship_status, value);
    }

    public static String religionName(int value) {
        return ResourceArrayUtils.getArrayItem(R.array.religion_list, value);
    }

    /**
     * This is the inverse of the getWeightOptions layout, so index 0 gives 60 pounds and index 379
     * gives 439.
     */
    public static int indexToWeight(int index) {
        return 60 + index;
    }
}
