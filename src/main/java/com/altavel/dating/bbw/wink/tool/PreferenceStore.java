package com.altavel.dating.bbw.wink.tool;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.model.AutoComplete;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide values that do not belong to a group of their own (they are kept in the
 * "preference_store" group of BBWinkApp's store): the e-mail resend countdown and the recent place
 * searches.
 */
public class PreferenceStore {
    private static final String GROUP = "preference_store";

    public static void putString(String key, String value) {
        BBWinkApp.getPreferenceStore().putString(GROUP, key, value);
    }

    public static void putLong(String key, long value) {
        BBWinkApp.getPreferenceStore().putLong(GROUP, key, value);
    }

    public static String getString2(String key) {
        return BBWinkApp.getPreferenceStore().getString(GROUP, key);
    }

    public static long getLong2(String key) {
        return BBWinkApp.getPreferenceStore().getLong(GROUP, key);
    }

    /**
     * Stores the places as a JSON array; a place without a coordinate is stored without one.
     */
    public static void saveList(String key, List<AutoComplete> places) {
        JSONArray array = new JSONArray();
        try {
            for (AutoComplete place : places) {
                JSONObject item = new JSONObject().put("primary", place.getPrimary()).put("secondary", place.getSecondary());
                if (place.getLatLng() != null) {
                    item.put("lat", place.getLatLng().latitude).put("lng", place.getLatLng().longitude);
                }
                array.put(item);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        putString(key, array.toString());
    }

    public static List<AutoComplete> loadList(String key) {
        List<AutoComplete> places = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getString2(key));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                LatLng latLng = item.has("lat") ? new LatLng(item.getDouble("lat"), item.getDouble("lng")) : null;
                places.add(new AutoComplete(item.optString("primary"), item.optString("secondary"), latLng));
            }
        } catch (JSONException e) {
            places.clear();
        }
        return places;
    }
}
