// Stand-in for the app's HTTP backend (BACKEND.md): one account and the state that hangs off it.
package standin.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One account. Tests may read the fields; change them inside {@code synchronized (server) {...}} or
 * through the server's setters. Times are Unix seconds; maps keyed by another uid keep the newest last.
 */
public class Account {
    static final String[] ATTRS = {"height", "weight", "body_type", "eye_color", "hair_color", "ethnicity",
            "occupation", "education", "relationship_status", "smoking", "drinking", "religion"};
    static final String[] COUNTERS = {"message", "match", "moment", "likeme", "flirt", "viewedme", "follow",
            "notification", "req"};

    public final String uid;
    public String email, password;
    public String nickname = "", birthday = "", headimg = "", aboutMe = "", aboutMyMatch = "";
    public String country = "", state = "", city = "";
    /** 1 = female, 2 = male (as on the wire). */
    public int gender;
    public long hobby;
    public final Map<String, Integer> attrs = new HashMap<>();
    public final List<String> commonAlbum = new ArrayList<>(), privateAlbum = new ArrayList<>();
    public double lx = Double.NaN, ly = Double.NaN;
    /** 1 never, 2 pending, 3 failed, 4 verified. */
    public int verifyStatus = 1;
    public String verifyImg = "", verifyAction = "", deviceToken = "", boostType = "";
    public long vipUntil, boostUntil, created, lastSeen;
    public int stars;
    public boolean suspended, removed, tester;
    public final Map<String, Integer> badge = new HashMap<>(), push = new HashMap<>();

    final Map<String, Long> likes = new LinkedHashMap<>(), passes = new LinkedHashMap<>(),
            matches = new LinkedHashMap<>(), follows = new LinkedHashMap<>(),
            flirtsFrom = new LinkedHashMap<>(), visitors = new LinkedHashMap<>();
    final Set<String> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
    /** blocked uid -> when this account blocked it. */
    final Map<String, Long> blockedAt = new HashMap<>();
    /** requester uid -> {status 1 pending 2 refused 3 approved, time}. */
    final Map<String, long[]> albumReqsFrom = new LinkedHashMap<>();
    final List<Backend.Event> events = new ArrayList<>();
    /** comments on my moments or addressed to me: {moment id, comment id}. */
    final List<String[]> inbox = new ArrayList<>();
    /** day (epoch day) -> new chat partners added that day. */
    final Map<Long, Integer> newChats = new HashMap<>();

    Account(String uid) {
        this.uid = uid;
        for (String c : COUNTERS) badge.put(c, 0);
        for (String k : new String[] {"match", "message", "moment"}) push.put(k, 1);
    }

    public boolean isVip() {
        return vipUntil > Backend.now();
    }

    public boolean isBoosted() {
        return boostUntil > Backend.now();
    }

    void bump(String counter) {
        badge.merge(counter, 1, Integer::sum);
    }

    static void touch(Map<String, Long> m, String key) {
        m.remove(key);
        m.put(key, Backend.now());
    }
}
