/*
 * Holds the user's people-search criteria and turns them into request parameters, a storable map
 * and independent copies. fillRequestParams adds a value only when it differs from its no-filter
 * default, so the constructor's ages 18 to 99, all genders, distance 100 and zero coordinates add
 * none of those entries. toMap and initData form a round trip through a map of boxed values, with
 * the area kept under the key state. The clear methods reset groups of fields back to those
 * defaults.
 */
package com.altavel.dating.bbw.wink.model;

import androidx.annotation.Nullable;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ResourceArrayUtils;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchFilter implements Serializable
{
    public static final String BODY = "body";
    public static final String DISTANCE = "distance";
    /**
     * Gender codes; GENDER_ALL is the default and means no gender filter is sent.
     */
    public static final int GENDER_ALL = 3;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_MALE = 2;
    public static final String LATITUDE = "latitude";
    public static final String LOCATION = "location";
    public static final String LONGITUDE = "longitude";
    public static final String MAX_AGE = "max_age";
    /**
     * The constructor, clear and isAgeRangeValid use these same bounds as the literals 18 and 99,
     * so a change here must be made there as well.
     */
    public static final int MAX_AGE_VALUE = 99;
    public static final String MIN_AGE = "min_age";
    public static final int MIN_AGE_VALUE = 18;
    public static final String P_BODY = "param_body";
    private static final long serialVersionUID = 173624567673L;
    @Nullable
    private long body;
    private int bodyType;
    private String area;
    private String country;
    private int distance;
    private int ethnicity;
    private int gender;
    private boolean isOnline;
    private boolean isVerified;
    private int location;
    private double longitude;
    private double latitude;
    private int maxAge;
    private String city;
    private int minAge;
    @Nullable
    private String param_body;

    /**
     * Starts with the widest search and no extra criteria; country and param_body stay null, and
     * body and both coordinates stay 0.
     */
    public SearchFilter() {
        this.minAge = 18;
        this.maxAge = 99;
        this.location = 0;
        this.ethnicity = 0;
        this.bodyType = 0;
        this.gender = 3;
        this.isVerified = false;
        this.isOnline = false;
        this.distance = 100;
        this.area = "";
        this.city = "";
    }

    /**
     * Resets gender and the age bounds, then hands every other field to clearManForNoVip.
     */
    public void clear() {
        this.gender = 3;
        this.minAge = 18;
        this.maxAge = 99;
        this.clearManForNoVip();
    }

    /**
     * Resets only distance and coordinates, leaving age, gender and the other criteria as they
     * are.
     */
    public void clearForNoVip() {
        this.distance = 100;
        this.latitude = 0.0;
        this.longitude = 0.0;
    }

    /**
     * Unlike the constructor, this sets country and param_body to empty strings instead of leaving
     * them null, and it also resets body.
     */
    public void clearManForNoVip() {
        this.isVerified = false;
        this.isOnline = false;
        this.distance = 100;
        this.location = 0;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.ethnicity = 0;
        this.bodyType = 0;
        this.body = 0;
        this.country = "";
        this.area = "";
        this.city = "";
        this.param_body = "";
    }

    /**
     * Adds each criterion only when it narrows the search, so the server treats an absent key as
     * no filter.
     */
    public void fillRequestParams(RequestParams requestParams) {
        // Sent only when a bound has moved from the full range, as a single min,max string.
        if (this.isAgeRangeValid()) {
            requestParams.put("age", this.getAgeRange());
        }
        if (!AppHelper.isEmptyValue(this.country)) {
            requestParams.put("country", this.country);
        }
        if (!AppHelper.isEmptyValue(this.area)) {
            requestParams.put("area_1", this.area);
        }
        if (!AppHelper.isEmptyValue(this.city)) {
            requestParams.put("city", this.city);
        }
        // The body_type parameter carries the param_body string, not the integer bodyType.
        if (!AppHelper.isEmptyValue(this.param_body)) {
            requestParams.put("body_type", this.getParamBody());
        }
        if (this.gender != GENDER_ALL) {
            requestParams.put("gender", this.gender);
        }
        if (this.ethnicity > 0) {
            requestParams.put("ethnicity", this.ethnicity);
        }
        // A verified filter is sent as the fixed value 4 rather than as a boolean.
        if (this.isVerified) {
            requestParams.put("verify_status", 4);
        }
        // A zero coordinate means unset, so each one is sent only when nonzero, under the keys
        // Long and Lat.
        if (this.longitude != 0.0) {
            requestParams.put("Long", Double.valueOf(this.longitude));
        }
        if (this.latitude != 0.0) {
            requestParams.put("Lat", Double.valueOf(this.latitude));
        }
        if (this.isOnline) {
            requestParams.put("online", 1);
        }
        // 100 is the no-limit default and is left out, as is 0 or less; for example 50 is sent and
        // 100 is not.
        if (this.distance > 0 && this.distance < 100) {
            requestParams.put("distance", this.distance);
        }
    }

    /**
     * Joins the bounds with a comma; for example 25 and 40 give 25,40.
     */
    public String getAgeRange() {
        return this.minAge + "," + this.maxAge;
    }

    public String getArea() {
        return this.area;
    }

    public long getBody() {
        return this.body;
    }

    public int getBodyType() {
        return this.bodyType;
    }

    /**
     * Turns the bodyType index into display text through ResourceArrayUtils and the body type
     * resource array.
     */
    public String getBodyTypeText() {
        return ResourceArrayUtils.getPreferenceItem(R.array.body_type_with_no_preference, this.bodyType);
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public int getDistance() {
        return this.distance;
    }

    public int getEthnicity() {
        return this.ethnicity;
    }

    /**
     * Turns the ethnicity index into display text the same way, using the ethnicity resource
     * array.
     */
    public String getEthnicityText() {
        return ResourceArrayUtils.getPreferenceItem(R.array.ethnicity_with_no_preference, this.ethnicity);
    }

    public int getGender() {
        return this.gender;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public int getLocation() {
        return this.location;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getMaxAge() {
        return this.maxAge;
    }

    public int getMinAge() {
        return this.minAge;
    }

    public String getParamBody() {
        return this.param_body;
    }

    /**
     * Does nothing for a null or empty map. Each value must have the exact boxed type that toMap
     * writes, or its cast throws ClassCastException.
     */
    public void initData(Map<String, ?> map) {
        if (map != null) {
            if (map.size() <= 0) {
                return;
            }
            // A missing integer key sets its field to 0, not to the constructor default; a map
            // without max_age leaves maxAge at 0, which isAgeRangeValid then treats as a narrowed
            // range.
            Integer n = 0;
            this.setMinAge((map.get("min_age") == null) ? n : ((Integer) map.get("min_age")));
            this.setMaxAge((map.get("max_age") == null) ? n : ((Integer) map.get("max_age")));
            this.setLocation((map.get("location") == null) ? n : ((Integer) map.get("location")));
            this.setEthnicity((map.get("ethnicity") == null) ? n : ((Integer) map.get("ethnicity")));
            this.setBodyType((map.get("body_type") == null) ? n : ((Integer) map.get("body_type")));
            this.setBody((map.get("body") == null) ? 0 : ((Long) map.get("body")));
            this.setParamBody((String) map.get("param_body"));
            this.setCountry((String) map.get("country"));
            // The area is read from the state key, matching what toMap writes.
            this.setArea((String) map.get("state"));
            this.setCity((String) map.get("city"));
            this.setGender((map.get("gender") == null) ? n : ((Integer) map.get("gender")));
            this.setVerified((map.get("verify_status") == null) ? false : ((Boolean) map.get("verify_status")));
            this.setOnline((map.get("online") == null) ? false : ((Boolean) map.get("online")));
            this.setDistance((map.get("distance") == null) ? n : ((Integer) map.get("distance")));
            this.setLongitude((map.get("longitude") == null) ? 0.0 : ((Double) map.get("longitude"))
            );
            this.setLatitude((map.get("latitude") == null) ? 0.0 : ((Double) map.get("latitude")));
        }
    }

    /**
     * True when either bound has moved inside the full 18 to 99 span; for example 25 to 99 gives
     * true and 18 to 99 gives false.
     */
    public boolean isAgeRangeValid() {
        return this.minAge > 18 || this.maxAge < 99;
    }

    public boolean isOnline() {
        return this.isOnline;
    }

    public boolean isVerified() {
        return this.isVerified;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setBody(long body) {
        this.body = body;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setEthnicity(int ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setParamBody(String param_body) {
        this.param_body = param_body;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * Boxes all sixteen fields so that initData can cast each value back to the same type.
     */
    public Map<String, ?> toMap() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("min_age", Integer.valueOf(this.minAge));
        hashMap.put("max_age", Integer.valueOf(this.maxAge));
        hashMap.put("location", Integer.valueOf(this.location));
        hashMap.put("ethnicity", Integer.valueOf(this.ethnicity));
        hashMap.put("body_type", Integer.valueOf(this.bodyType));
        hashMap.put("country", this.country);
        hashMap.put("state", this.area);
        hashMap.put("city", this.city);
        hashMap.put("gender", Integer.valueOf(this.gender));
        hashMap.put("verify_status", Boolean.valueOf(this.isVerified));
        hashMap.put("online", Boolean.valueOf(this.isOnline));
        hashMap.put("distance", Integer.valueOf(this.distance));
        hashMap.put("longitude", Double.valueOf(this.longitude));
        hashMap.put("latitude", Double.valueOf(this.latitude));
        hashMap.put("body", Long.valueOf(this.body));
        hashMap.put("param_body", this.param_body);
        return hashMap;
    }

    /**
     * Copies all sixteen fields through the setters, so later changes to either filter leave the
     * other as it was.
     */
    @Override
    public SearchFilter clone() {
        SearchFilter searchFilter = new SearchFilter();
        searchFilter.setMinAge(this.minAge);
        searchFilter.setMaxAge(this.maxAge);
        searchFilter.setEthnicity(this.ethnicity);
        searchFilter.setBodyType(this.bodyType);
        searchFilter.setLocation(this.location);
        searchFilter.setCountry(this.country);
        searchFilter.setArea(this.area);
        searchFilter.setCity(this.city);
        searchFilter.setGender(this.gender);
        searchFilter.setVerified(this.isVerified);
        searchFilter.setOnline(this.isOnline);
        searchFilter.setDistance(this.distance);
        searchFilter.setLongitude(this.longitude);
        searchFilter.setLatitude(this.latitude);
        searchFilter.setBody(this.body);
        searchFilter.setParamBody(this.param_body);
        return searchFilter;
    }
}
