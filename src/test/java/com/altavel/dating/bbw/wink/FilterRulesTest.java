package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import com.altavel.dating.bbw.wink.model.SearchFilter;
import com.altavel.dating.bbw.wink.model.UserInfo;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;
import java.util.TreeMap;

/**
 * The search filter's rules: the saved form comes back whole and sends what was set; for a non-VIP man only the
 * age range is kept, for a non-VIP woman all but the distance and the map point.
 */
@RunWith(StandinRunner.class)
public class FilterRulesTest {
    private static Map<String, String> sent(SearchFilter filter) {
        RequestParams params = new RequestParams();
        filter.fillRequestParams(params);
        Map<String, String> out = new TreeMap<>();
        for (String kv : params.toString().split("&")) {
            if (!kv.isEmpty()) {
                out.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        return out;
    }

    /** A filter with every field set, saved for the user with this id and state, then read back as the app reads it. */
    private static SearchFilter savedAndRead(String uid, int vip, int gender) {
        UserInfo user = UserProfileManager.getInstance().getUserInfo();
        user.setId(uid);
        user.setVipStatus(vip);
        user.setGender(gender);
        SearchFilter filter = new SearchFilter();
        filter.setMinAge(25);
        filter.setMaxAge(40);
        filter.setCountry("230");
        filter.setArea("3919");
        filter.setCity("48101");
        filter.setParamBody("1,3");
        filter.setEthnicity(2);
        filter.setVerified(true);
        filter.setOnline(true);
        filter.setLongitude(-122.4194);
        filter.setLatitude(37.7749);
        filter.setDistance(30);
        UserProfileManager.getInstance().saveSearchFilter("filter_preference", filter);
        SearchFilter read = new SearchFilter();
        read.initData(BBWinkApp.getPreferenceStore().getMap("filter_preference-" + uid));
        UserProfileManager.getInstance().saveSearchFilter("search_preference", read);
        return UserProfileManager.getInstance().getSearchFilter("search_preference");
    }

    @Test
    public void savedFilterIsSentWhole() {
        assertEquals("{Lat=37.7749, Long=-122.4194, age=25,40, area_1=3919, body_type=1,3, city=48101, country=230, "
                + "distance=30, ethnicity=2, online=1, verify_status=4}", sent(savedAndRead("800001", 1, 2)).toString());
    }

    @Test
    public void nonVipKeepsOnlyFreeFields() {
        assertEquals("{age=25,40}", sent(savedAndRead("800002", 0, 2)).toString());
        assertEquals("{age=25,40, area_1=3919, body_type=1,3, city=48101, country=230, ethnicity=2, online=1, "
                + "verify_status=4}", sent(savedAndRead("800003", 0, 1)).toString());
    }
}
