// Stand-in for the app's HTTP backend (BACKEND.md): the in-memory state and the 54 paths of §4.
package standin.backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every method runs under the server's lock. */
final class Backend {
    static final String SUPPORT = "1";
    static final int DAILY_NEW_CHATS = 10, CODE_SENDS_PER_DAY = 5, NEARBY_KM = 100;
    static final long ONLINE_SECONDS = 5 * 3600, CODE_SECONDS = 1800;
    static final Set<String> OPEN = Set.of("settings/get_version", "base/check_email", "base/sign_up",
            "base/sign_in", "base/forgot_pwd", "base/set_pwd", "settings/contact", "message/device", "base/log_out");
    static final Map<String, String> BADGE_TYPES = Map.of("1", "message", "2", "flirt", "3", "match", "4",
            "viewedme", "5", "notification", "6", "likeme", "7", "moment", "8", "follow", "9", "req", "10", "follow");
    static final Map<String, Integer> BOOST_HOURS = Map.of("boost_1hour", 1, "boost_3hours", 3, "boost_5hours", 5,
            "boost_24hours", 24, "boost_top", 0);
    static final Map<String, Integer> VIP_MONTHS = Map.of("bbwink_vip_1", 1, "bbwink_vip_3", 3, "bbwink_vip_6", 6);
    static final String APP_PACKAGE = "com.altavel.dating.bbw.wink";

    record Event(long time, String by, String content) {}

    record Comment(String id, String by, String content, String at, long time) {}

    static final class Moment {
        String id, author, text, location;
        double lx, ly;
        long time;
        final List<String> photos = new ArrayList<>();
        final Map<String, Long> likes = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Feedback {
        String id, uid, content, email;
        int status = 1;
        long time;
        List<String> photos;
        final List<Map<String, Object>> replies = new ArrayList<>();
    }

    /** An application error: answered as HTTP 200 {"error_code":code}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Req {
        final Map<String, List<String>> params;
        final Map<String, byte[]> files;
        final String token;
        Account me;

        Req(Map<String, List<String>> params, Map<String, byte[]> files, String token) {
            this.params = params;
            this.files = files;
            this.token = token;
        }

        String p(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() || v.get(0) == null ? null : v.get(0).trim();
        }

        String s(String k) {
            String v = p(k);
            return v == null ? "" : v;
        }

        boolean has(String k) {
            return p(k) != null;
        }

        long l(String k, long def) {
            try {
                return Long.parseLong(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int i(String k, int def) {
            return (int) l(k, def);
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        List<String> list(String k) {
            List<String> out = new ArrayList<>();
            for (String x : s(k).split(",")) if (!x.isBlank()) out.add(x.trim());
            return out;
        }
    }

    final Path media;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final List<Moment> moments = new ArrayList<>();
    final List<Feedback> feedbacks = new ArrayList<>();
    final List<Map<String, Object>> contacts = new ArrayList<>(), reports = new ArrayList<>();
    final List<BackendServer.Mail> outbox = new ArrayList<>();
    /** email -> {code, expiry}; email -> times codes were sent. */
    final Map<String, String[]> resetCodes = new HashMap<>();
    final Map<String, List<Long>> codeSends = new HashMap<>();
    /** purchase token -> {product id, order id}, paid and not yet redeemed. */
    final Map<String, String[]> purchases = new HashMap<>();
    final KeyPair play;
    final Places places = new Places(Places.BUNDLED);
    String version = "5.1.0", minVersion = "5.1.0", versionContent = "", storeUrl = "";
    long nextUid = 100000, nextId = 1;

    Backend(Path media) {
        this.media = media;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            // The key pair is made fresh for each backend instance. Play instead signs an app's
            // purchase data with one fixed RSA key for that app. Here, only purchase JSON that
            // this same instance signed through sign will pass verified.
            play = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Answers the path (without the /v5/ prefix), or null when there is no such path. */
    Map<String, Object> call(String path, Req r) {
        String uid = r.token == null ? null : tokens.get(r.token);
        Account me = uid == null ? null : accounts.get(uid);
        if (!OPEN.contains(path)) {
            if (me == null) throw new Fail(106, "session expired");
            if (me.suspended) throw new Fail(107, "account suspended");
            me.lastSeen = now();
        }
        r.me = me;
        switch (path) {
            case "settings/get_version":
                return obj("version", obj("version", version, "min_version", minVersion, "content", versionContent,
                        "url", storeUrl));
            case "base/check_email":
                if (byEmail(email(r)) != null) throw new Fail(104, "email exists");
                return obj();
            case "base/sign_up": return signUp(r);
            case "base/sign_in": return signIn(r);
            case "base/log_out":
                if (r.token != null) tokens.remove(r.token);
                return obj();
            case "base/refresh": return obj("user", self(me));
            case "base/forgot_pwd":
            case "base/set_pwd": return password(path, r);
            case "settings/update_pwd":
                if (!me.password.equals(r.s("old_pwd"))) throw new Fail(102, "wrong password");
                me.password = required(r, "new_pwd");
                return obj();
            case "base/remove_account":
                me.removed = true;
                tokens.values().removeIf(me.uid::equals);
                return obj();
            case "message/device":
                if (me != null && !me.suspended) me.deviceToken = r.s("device_token");
                return obj();
            case "base/update_gps":
                if (Double.isNaN(r.d("lx")) || Double.isNaN(r.d("ly"))) throw new Fail(-1, "lx and ly required");
                me.lx = r.d("lx");
                me.ly = r.d("ly");
                return obj();
            case "base/profile": return profile(r);
            case "base/upload_img": return upload(r);
            case "base/intro": return intro(r);
            case "search/play": return play(r);
            case "search/action": return action(r);
            case "select/list": return select(r);
            case "link/flirt": {
                Account t = other(r, "to");
                if (t.blocks.contains(me.uid)) throw new Fail(111, "blocked by this user");
                if (!t.flirtsFrom.containsKey(me.uid)) {
                    t.bump("flirt");
                    notify(t, me, "%s sent you a kiss");
                }
                Account.touch(t.flirtsFrom, me.uid);
                return obj();
            }
            case "link/flirt_list": return track(r, me.flirtsFrom);
            case "link/view_list": return track(r, me.visitors);
            case "base/play_history": {
                int type = r.i("type", 1);
                if (type == 1) return track(r, me.matches);
                if (type == 2) return track(r, me.likes);
                Map<String, Long> likedMe = new HashMap<>();
                for (Account a : accounts.values()) if (a.likes.containsKey(me.uid)) likedMe.put(a.uid, a.likes.get(me.uid));
                return track(r, likedMe);
            }
            case "follow/action": {
                Account t = other(r, "to");
                if ("add".equals(r.s("type"))) {
                    if (!me.follows.containsKey(t.uid)) {
                        t.bump("follow");
                        notify(t, me, "%s started following you");
                    }
                    Account.touch(me.follows, t.uid);
                } else if ("delete".equals(r.s("type"))) {
                    me.follows.remove(t.uid);
                } else {
                    throw new Fail(-1, "type must be add or delete");
                }
                return obj();
            }
            case "moment/list":
            case "moment/user": return moments(path, r);
            case "moment/detail": return obj("moment", moment(moment(r), me));
            case "moment/post": return post(r);
            case "delete_moment": {
                Moment m = moment(r);
                if (!m.author.equals(me.uid)) throw new Fail(-1, "not your moment");
                moments.remove(m);
                return obj();
            }
            case "moment/like": {
                Moment m = moment(r);
                Account author = accounts.get(m.author);
                if (!m.likes.containsKey(me.uid) && author != me) notify(author, me, "%s liked your moment");
                Account.touch(m.likes, me.uid);
                return obj();
            }
            case "moment/unlike":
                moment(r).likes.remove(me.uid);
                return obj();
            case "moment/like_list": {
                List<Object> items = new ArrayList<>();
                for (String u : newestFirst(moment(r).likes)) {
                    Account a = accounts.get(u);
                    if (a == me || visible(a, me)) items.add(user(a, me));
                }
                return obj("items", page(items, r, 20));
            }
            case "moment/msg_list": return inbox(r);
            case "moment/clear_msg_list":
                me.inbox.clear();
                return obj();
            case "comment/list": {
                List<Object> items = new ArrayList<>();
                for (Comment c : reversed(moment(r).comments)) items.add(comment(c));
                return obj("comments", page(items, r, 30));
            }
            case "comment/post": return comment(r);
            case "delete_comment": {
                Moment m = moment(r);
                Comment c = m.comments.stream().filter(x -> x.id().equals(r.s("comment_id"))).findFirst()
                        .orElseThrow(() -> new Fail(-1, "no such comment"));
                if (!c.by().equals(me.uid) && !m.author.equals(me.uid)) throw new Fail(-1, "not your comment");
                m.comments.remove(c);
                return obj();
            }
            case "album/req": return albumRequest(r);
            case "album/req_list": return albumRequests(r);
            case "base/add_friend": {
                Account t = other(r, "friend_id");
                if (t.blocks.contains(me.uid)) throw new Fail(111, "blocked by this user");
                if (me.friends.contains(t.uid)) return obj("is_limit", 0);
                if (limited(me)) return obj("is_limit", 1);
                me.newChats.merge(now() / 86400, 1, Integer::sum);
                befriend(me, t);
                return obj("is_limit", 0);
            }
            case "message/block_check": {
                Account t = other(r, "check_id");
                Map<String, Object> u = user(t, me);
                u.put("imdp", 0);
                return obj("is_block", t.blocks.contains(me.uid) ? 1 : 0,
                        "is_limit", !me.friends.contains(t.uid) && limited(me) ? 1 : 0, "n_v", 0, "n_h", 0,
                        "is_match", me.matches.containsKey(t.uid) ? 1 : 0, "check_user", u);
            }
            case "notification/list": {
                List<Object> items = new ArrayList<>();
                for (Event e : reversed(me.events)) {
                    Account by = accounts.get(e.by());
                    items.add(obj("add_time", e.time(), "content", e.content(), "user", obj("_id", e.by(),
                            "nickname", by == null ? "Support" : by.nickname, "headimg", by == null ? "" : by.headimg)));
                }
                return obj("items", page(items, r, 15));
            }
            case "base/badge": {
                String counter = BADGE_TYPES.get(r.s("type"));
                if (counter != null) me.badge.put(counter, Math.max(0, r.i("value", 0)));
                return obj();
            }
            case "settings/push_set":
                for (String k : me.push.keySet()) if (r.has(k)) me.push.put(k, r.i(k, 1));
                return obj();
            case "feedback/new":
            case "feedback/reply":
            case "feedback/list":
            case "feedback/detail": return feedback(path, r);
            case "settings/contact": {
                Map<String, Object> c = obj("uid", me == null ? "" : me.uid, "content", required(r, "content"),
                        "email", r.s("email"), "reg_email", r.s("reg_email"), "add_time", now(),
                        "photo", saveAll(files(r, "screen_shots"), SUPPORT, "feed_back"));
                contacts.add(c);
                return obj();
            }
            case "base/block": {
                String u = other(r, "block_user_id").uid;
                if (me.blocks.add(u)) me.blockedAt.put(u, now());
                return obj();
            }
            case "base/unblock":
                me.blocks.remove(r.s("block_user_id").replaceAll("@.*", ""));
                return obj();
            case "base/block_list": {
                List<Object> items = new ArrayList<>();
                for (String u : reversed(new ArrayList<>(me.blocks))) {
                    Account a = accounts.get(u);
                    if (a == null || a.removed) continue;
                    Map<String, Object> j = user(a, me);
                    j.put("add_time", me.blockedAt.get(u));
                    items.add(j);
                }
                return obj("list", page(items, r, 15));
            }
            case "message/report": {
                Account t = other(r, "report_uid");
                reports.add(obj("by", me.uid, "report_uid", t.uid, "type", r.i("type", 0), "content", r.s("content"),
                        "add_time", now(), "photo", saveAll(files(r, "photo"), SUPPORT, "feed_back")));
                return obj();
            }
            case "boost/purchase": return boost(r);
            case "android_purchase": return subscription(r);
            default: return null;
        }
    }

    // ---- accounts ----

    private Map<String, Object> signUp(Req r) {
        String email = email(r);
        if (byEmail(email) != null) throw new Fail(104, "email exists");
        String password = required(r, "password"), nickname = r.s("nickname");
        if (nickname.length() < 3) throw new Fail(-1, "nickname too short");
        int gender = r.i("gender", 0);
        if (gender != 1 && gender != 2) throw new Fail(-1, "gender must be 1 or 2");
        if (age(r.s("birthday")) < 18) throw new Fail(-1, "birthday must be yyyy-MM-dd, 18 or older");
        Account a = new Account(String.valueOf(++nextUid));
        a.email = email;
        a.password = password;
        a.nickname = nickname;
        a.gender = gender;
        a.birthday = r.s("birthday");
        a.country = r.s("country");
        a.state = r.s("state");
        a.city = r.s("city");
        a.created = a.lastSeen = now();
        byte[] avatar = file(r, "headimg");
        if (avatar != null) a.headimg = save(a.uid, "headimg", avatar, "jpg");
        accounts.put(a.uid, a);
        a.events.add(new Event(now(), SUPPORT, "Welcome! Complete your profile to meet more people."));
        a.bump("notification");
        return obj("user_id", a.uid, "token", newToken(a), "headimg", a.headimg);
    }

    private Map<String, Object> signIn(Req r) {
        Account a = byEmail(r.s("email").toLowerCase());
        if (a == null) throw new Fail(101, "user not exists");
        if (!a.password.equals(r.s("password"))) throw new Fail(102, "wrong password");
        if (a.suspended) throw new Fail(107, "account suspended");
        a.lastSeen = now();
        return obj("token", newToken(a), "vip_status", a.isVip() ? 1 : 0, "user", self(a));
    }

    private Map<String, Object> password(String path, Req r) {
        String email = email(r);
        Account a = byEmail(email);
        if (a == null) throw new Fail(156, "user does not exist");
        if (path.equals("base/forgot_pwd") || !r.has("verify_code") && !r.has("new_pwd")) {
            List<Long> sent = codeSends.computeIfAbsent(email, k -> new ArrayList<>());
            sent.removeIf(t -> t < now() - 86400);
            if (sent.size() >= CODE_SENDS_PER_DAY) throw new Fail(157, "limit reached");
            sent.add(now());
            String code = String.format("%04d", rnd.nextInt(10_000));
            resetCodes.put(email, new String[] {code, String.valueOf(now() + CODE_SECONDS)});
            outbox.add(new BackendServer.Mail(email, code, "Your verification code is " + code));
            return obj();
        }
        String[] code = resetCodes.get(email);
        if (code == null || !code[0].equals(r.s("verify_code"))) throw new Fail(160, "verify code wrong");
        if (Long.parseLong(code[1]) < now()) throw new Fail(158, "verify code expired");
        a.password = required(r, "new_pwd");
        resetCodes.remove(email);
        return obj();
    }

    private Map<String, Object> profile(Req r) {
        Account me = r.me;
        if (r.has("nickname") && r.s("nickname").length() >= 3) me.nickname = r.s("nickname");
        if (r.has("birthday") && age(r.s("birthday")) >= 18) me.birthday = r.s("birthday");
        if (r.i("gender", 0) == 1 || r.i("gender", 0) == 2) me.gender = r.i("gender", 0);
        if (r.has("headimg")) me.headimg = r.s("headimg");
        if (r.has("about_me")) me.aboutMe = r.s("about_me");
        if (r.has("about_my_match")) me.aboutMyMatch = r.s("about_my_match");
        for (String k : Account.ATTRS) if (r.has(k)) me.attrs.put(k, r.i(k, 0));
        if (r.has("hobby")) me.hobby = r.l("hobby", 0);
        if (r.has("country")) me.country = r.s("country");
        if (r.has("state")) me.state = r.s("state");
        if (r.has("city")) me.city = r.s("city");
        if (r.has("delete_common_album")) me.commonAlbum.remove(r.s("delete_common_album"));
        if (r.has("delete_p_album")) me.privateAlbum.remove(r.s("delete_p_album"));
        if (r.has("stars")) me.stars = r.i("stars", 0);
        return obj();
    }

    private Map<String, Object> upload(Req r) {
        Account me = r.me;
        int type = r.i("type", 0);
        if (type == 5) {
            byte[] voice = file(r, "voice");
            if (voice == null) throw new Fail(199, "upload error");
            return obj("voice_id", save(me.uid, "im", voice, "amr"));
        }
        if (type == 7) {
            byte[] video = file(r, "video_verify");
            if (video == null) throw new Fail(199, "upload error");
            save(me.uid, "video", video, "mp4");
            me.verifyAction = r.s("verify_action");
            me.verifyStatus = 2;
            return obj("code", 1);
        }
        if (type < 1 || type > 6) throw new Fail(-1, "unknown type");
        byte[] photo = file(r, "photo");
        if (photo == null) throw new Fail(199, "upload error");
        String name = save(me.uid, type == 4 ? "im" : "headimg", photo, "jpg");
        if (type == 2) me.commonAlbum.add(name);
        if (type == 6) me.privateAlbum.add(name);
        if (type == 3) {
            me.verifyImg = name;
            me.verifyStatus = 2;
        }
        return obj("photo", name);
    }

    private Map<String, Object> intro(Req r) {
        Account me = r.me, t = other(r, "check_user_id");
        if (t.blocks.contains(me.uid)) throw new Fail(111, "blocked by this user");
        if (t != me) {
            Long last = t.visitors.get(me.uid);
            if (last == null || last < now() - 86400) {
                t.bump("viewedme");
                notify(t, me, "%s visited your profile");
            }
            Account.touch(t.visitors, me.uid);
        }
        Map<String, Object> out = obj("user", user(t, me));
        double d = km(me, t);
        if (t != me && !Double.isNaN(d)) out.put("distance", d);
        return out;
    }

    // ---- search and links ----

    private Map<String, Object> play(Req r) {
        Account me = r.me;
        if (!Double.isNaN(r.d("lx")) && !Double.isNaN(r.d("ly"))) {
            me.lx = r.d("lx");
            me.ly = r.d("ly");
        }
        double[] at = Double.isNaN(r.d("Long")) || Double.isNaN(r.d("Lat")) ? new double[] {me.lx, me.ly}
                : new double[] {r.d("Long"), r.d("Lat")};
        int gender = r.i("gender", 0);
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values()) {
            boolean wanted = gender != 1 && gender != 2 || a.gender == gender;
            if (visible(a, me) && wanted && filter(r, a, at)) found.add(a);
        }
        List<Account> out;
        if (r.i("type", 1) == 1) {
            found.removeIf(a -> me.likes.containsKey(a.uid) || me.passes.containsKey(a.uid) || Double.isNaN(km(at, a)));
            found.sort(Comparator.comparingDouble(a -> km(at, a)));
            out = found.subList(0, Math.min(found.size(), Math.max(1, r.i("num", 15))));
        } else {
            String mode = r.s("filter_type");
            if (mode.equals("verified")) found.removeIf(a -> a.verifyStatus != 4);
            if (mode.equals("last_login")) found.removeIf(a -> !online(a));
            found.sort(Comparator.comparingLong((Account a) -> mode.equals("newbies") || mode.isEmpty() ? a.created
                    : a.lastSeen).thenComparingLong(a -> Long.parseLong(a.uid)).reversed());
            boolean gated = !me.isVip() && r.i("page", 1) > 1 && !mode.equals("newbies") && !mode.isEmpty();
            out = gated ? List.of() : page(found, r, 20);
        }
        List<Object> match = new ArrayList<>();
        for (Account a : out) {
            Map<String, Object> u = user(a, me);
            double d = km(at, a);
            if (!Double.isNaN(d)) u.put("distance", d);
            match.add(u);
        }
        return obj("match", match);
    }

    private boolean filter(Req r, Account a, double[] at) {
        List<String> age = r.list("age");
        if (age.size() == 2) {
            int y = age(a.birthday);
            if (y < Integer.parseInt(age.get(0)) || y > Integer.parseInt(age.get(1))) return false;
        }
        if (!r.s("country").isEmpty() && !r.s("country").equals(a.country)) return false;
        if (!r.s("area_1").isEmpty() && !r.s("area_1").equals(a.state)) return false;
        if (!r.s("city").isEmpty() && !r.s("city").equals(a.city)) return false;
        List<String> body = r.list("body_type");
        if (!body.isEmpty() && !body.contains(String.valueOf(a.attrs.getOrDefault("body_type", 0)))) return false;
        if (r.i("ethnicity", 0) > 0 && a.attrs.getOrDefault("ethnicity", 0) != r.i("ethnicity", 0)) return false;
        if (r.i("verify_status", 0) == 4 && a.verifyStatus != 4) return false;
        if (r.i("online", 0) == 1 && !online(a)) return false;
        int limit = r.i("distance", 0);
        return limit <= 0 || km(at, a) <= limit;
    }

    private Map<String, Object> action(Req r) {
        Account me = r.me, t = other(r, "uid");
        if (t == me) throw new Fail(-1, "that is you");
        if ("unlike".equals(r.s("option"))) {
            me.likes.remove(t.uid);
            Account.touch(me.passes, t.uid);
            return obj("match", 0);
        }
        if (!"like".equals(r.s("option"))) throw new Fail(-1, "option must be like or unlike");
        if (!me.likes.containsKey(t.uid)) {
            t.bump("likeme");
            notify(t, me, "%s liked you");
        }
        Account.touch(me.likes, t.uid);
        me.passes.remove(t.uid);
        if (!t.likes.containsKey(me.uid) || me.matches.containsKey(t.uid)) return obj("match", 0);
        Account.touch(me.matches, t.uid);
        Account.touch(t.matches, me.uid);
        me.bump("match");
        t.bump("match");
        befriend(me, t);
        notify(t, me, "You and %s are a match");
        notify(me, t, "You and %s are a match");
        return obj("match", 1);
    }

    private Map<String, Object> select(Req r) {
        Account me = r.me;
        int gender = r.i("gender", 0);
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values()) if (visible(a, me) && (gender == 0 || a.gender == gender)) found.add(a);
        found.sort(Comparator.comparingLong((Account a) -> a.isBoosted() ? a.boostUntil : 0)
                .thenComparingLong(a -> a.lastSeen).reversed());
        List<Object> items = new ArrayList<>();
        for (Account a : page(found, r, 20)) {
            Map<String, Object> u = user(a, me);
            u.put("type", a.isBoosted() ? "boost" : "");
            items.add(u);
        }
        return obj("items", items, "is_boost", me.isBoosted() ? "boost" : "");
    }

    /** A list of users from uid -> time (kept in the order they came), newest first, with add_time and the total count. */
    private Map<String, Object> track(Req r, Map<String, Long> events) {
        List<Map.Entry<String, Long>> list = new ArrayList<>(events.entrySet());
        list.removeIf(e -> !visible(accounts.get(e.getKey()), r.me));
        Collections.reverse(list);
        list.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, Long> e : page(list, r, 20)) {
            Map<String, Object> u = user(accounts.get(e.getKey()), r.me);
            u.put("add_time", e.getValue());
            items.add(u);
        }
        return obj("items", items, "count", list.size());
    }

    private Map<String, Object> albumRequest(Req r) {
        Account me = r.me, t = other(r, "request_id");
        if (t == me) throw new Fail(-1, "that is you");
        String action = r.s("action");
        if (action.equals("req")) {
            if (t.blocks.contains(me.uid)) throw new Fail(111, "blocked by this user");
            t.albumReqsFrom.remove(me.uid);
            t.albumReqsFrom.put(me.uid, new long[] {1, now()});
            t.bump("req");
            notify(t, me, "%s asked to see your private photos");
            return obj();
        }
        long[] q = me.albumReqsFrom.get(t.uid);
        if (q == null || !action.equals("approve") && !action.equals("refuse")) throw new Fail(-1, "no such request");
        q[0] = action.equals("approve") ? 3 : 2;
        if (q[0] == 3) {
            befriend(me, t);
            notify(t, me, "%s approved your private album request");
        }
        return obj();
    }

    private Map<String, Object> albumRequests(Req r) {
        Account me = r.me;
        List<Object[]> rows = new ArrayList<>();
        if (r.s("type").equals("sent")) {
            for (Account a : accounts.values()) {
                if (a.albumReqsFrom.containsKey(me.uid)) rows.add(new Object[] {a, a.albumReqsFrom.get(me.uid)});
            }
        } else {
            for (Map.Entry<String, long[]> e : me.albumReqsFrom.entrySet()) {
                rows.add(new Object[] {accounts.get(e.getKey()), e.getValue()});
            }
        }
        rows.removeIf(x -> !visible((Account) x[0], me));
        rows.sort(Comparator.comparingLong((Object[] x) -> ((long[]) x[1])[1]).reversed());
        List<Object> items = new ArrayList<>();
        for (Object[] x : !me.isVip() && r.i("page", 1) > 1 ? List.<Object[]>of() : page(rows, r, 20)) {
            Map<String, Object> u = user((Account) x[0], me);
            u.put("req_status", ((long[]) x[1])[0]);
            u.put("add_time", ((long[]) x[1])[1]);
            items.add(u);
        }
        return obj("items", items, "count", rows.size());
    }

    // ---- moments ----

    private Map<String, Object> moments(String path, Req r) {
        Account me = r.me;
        String type = r.s("type");
        double[] at = Double.isNaN(r.d("lx")) || Double.isNaN(r.d("ly")) ? new double[] {me.lx, me.ly}
                : new double[] {r.d("lx"), r.d("ly")};
        Account owner = path.equals("moment/user") ? other(r, "query_uid") : null;
        if (owner != null && owner.blocks.contains(me.uid)) throw new Fail(111, "blocked by this user");
        List<Moment> found = new ArrayList<>();
        for (Moment m : reversed(moments)) {
            Account a = accounts.get(m.author);
            if (a != me && !visible(a, me) || owner != null && a != owner) continue;
            if (owner == null && (type.equals("male") && a.gender != 2 || type.equals("female") && a.gender != 1
                    || type.equals("followed") && !me.follows.containsKey(a.uid)
                    || type.equals("nearby") && !(km(at, m) <= NEARBY_KM))) continue;
            found.add(m);
        }
        if (type.equals("nearby")) found.sort(Comparator.comparingDouble(m -> km(at, m)));
        List<Object> list = new ArrayList<>();
        for (Moment m : page(found, r, 20)) {
            Map<String, Object> j = moment(m, me);
            double d = km(at, m);
            if (!Double.isNaN(d)) j.put("distance", d);
            list.add(j);
        }
        return owner == null ? obj("moments", list) : obj("moments", list, "author", author(owner, me));
    }

    private Map<String, Object> post(Req r) {
        String text = r.s("content");
        List<byte[]> photos = files(r, "photo");
        if (text.length() > 512 || text.isEmpty() && photos.isEmpty()) throw new Fail(-1, "content required, at most 512");
        Moment m = new Moment();
        m.id = String.valueOf(nextId++);
        m.author = r.me.uid;
        m.text = text;
        m.location = r.s("location");
        m.lx = r.d("lx");
        m.ly = r.d("ly");
        m.time = now();
        m.photos.addAll(saveAll(photos, r.me.uid, "moments"));
        moments.add(m);
        return obj("moment_id", m.id);
    }

    private Map<String, Object> comment(Req r) {
        Account me = r.me;
        Moment m = moment(r);
        Account at = accounts.get(r.s("at").replaceAll("@.*", ""));
        Comment c = new Comment(String.valueOf(nextId++), me.uid, required(r, "content"), at == null ? "" : at.uid, now());
        m.comments.add(c);
        Set<Account> to = new LinkedHashSet<>();
        to.add(accounts.get(m.author));
        if (at != null) to.add(at);
        to.remove(me);
        for (Account a : to) {
            a.inbox.add(new String[] {m.id, c.id()});
            a.bump("moment");
        }
        return obj("id", c.id());
    }

    private Map<String, Object> inbox(Req r) {
        List<Object> msg = new ArrayList<>();
        for (String[] x : reversed(r.me.inbox)) {
            Moment m = moments.stream().filter(y -> y.id.equals(x[0])).findFirst().orElse(null);
            Comment c = m == null ? null : m.comments.stream().filter(y -> y.id().equals(x[1])).findFirst().orElse(null);
            if (c == null) continue;
            List<Object> photos = new ArrayList<>();
            for (int i = 0; i < m.photos.size(); i++) photos.add(obj("photo_id", m.photos.get(i), "order_id", i + 1));
            Map<String, Object> j = comment(c);
            j.putAll(obj("moment_id", m.id, "date", c.time(), "moment", obj("text", m.text, "photo", photos)));
            msg.add(j);
        }
        return obj("msg", page(msg, r, 15));
    }

    private Moment moment(Req r) {
        for (Moment m : moments) if (m.id.equals(r.s("moment_id"))) return m;
        throw new Fail(-1, "no such moment");
    }

    private Map<String, Object> moment(Moment m, Account v) {
        Account a = accounts.get(m.author);
        List<Object> likers = new ArrayList<>();
        for (String u : newestFirst(m.likes)) {
            Account l = accounts.get(u);
            likers.add(obj("_id", u, "nickname", l.nickname, "headimg", l.headimg, "gender", l.gender));
        }
        return obj("moment_id", m.id, "author", author(a, v), "by", a.uid, "nickname", a.nickname,
                "headimg", a.headimg, "is_vip", a.isVip() ? 1 : 0, "verify_status", a.verifyStatus, "text", m.text,
                "likes", m.likes.size(), "is_liked", m.likes.containsKey(v.uid) ? 1 : 0,
                "comment_count", m.comments.size(), "create_time", m.time, "is_processed", 1,
                "location", m.location, "photo_new", new ArrayList<>(m.photos), "liked_list", likers);
    }

    private Map<String, Object> author(Account a, Account v) {
        return obj("user_id", a.uid, "author_gender", a.gender, "nickname", a.nickname, "is_vip", a.isVip() ? 1 : 0,
                "verify_status", a.verifyStatus, "headimg", a.headimg, "is_followed", v.follows.containsKey(a.uid) ? 1 : 0);
    }

    private Map<String, Object> comment(Comment c) {
        Account by = accounts.get(c.by()), at = accounts.get(c.at());
        Map<String, Object> j = obj("id", c.id(), "by", c.by(), "nickname", by.nickname, "headimg", by.headimg,
                "content", c.content(), "create_time", c.time());
        if (at != null) j.put("at_user", obj("_id", at.uid, "nickname", at.nickname));
        return j;
    }

    // ---- feedback and purchases ----

    private Map<String, Object> feedback(String path, Req r) {
        Account me = r.me;
        if (path.equals("feedback/list")) {
            List<Object> items = new ArrayList<>();
            for (Feedback f : reversed(feedbacks)) if (f.uid.equals(me.uid)) items.add(feedback(f));
            return obj("items", page(items, r, 10));
        }
        if (path.equals("feedback/new")) {
            Feedback f = new Feedback();
            f.id = String.valueOf(nextId++);
            f.uid = me.uid;
            f.content = required(r, "content");
            f.email = r.s("email");
            f.time = now();
            f.photos = saveAll(files(r, "screen_shots"), SUPPORT, "feed_back");
            feedbacks.add(f);
            return obj("_id", f.id);
        }
        Feedback f = feedbacks.stream().filter(x -> x.id.equals(r.s("item_id")) && x.uid.equals(me.uid)).findFirst()
                .orElseThrow(() -> new Fail(-1, "no such feedback"));
        if (path.equals("feedback/detail")) {
            Map<String, Object> item = feedback(f);
            item.put("comments", f.replies);
            return obj("item", item);
        }
        f.replies.add(obj("user_id", Long.parseLong(me.uid), "time", now(), "content", required(r, "content"),
                "photo", saveAll(files(r, "screen_shots"), SUPPORT, "feed_back")));
        f.status = 1;
        return obj();
    }

    Map<String, Object> feedback(Feedback f) {
        return obj("_id", f.id, "status", f.status, "user_id", Long.parseLong(f.uid), "add_time", f.time,
                "content", f.content, "photo", f.photos);
    }

    private Map<String, Object> boost(Req r) {
        String token = r.s("purchase_token"), product = r.s("product_id");
        String[] paid = purchases.get(token);
        if (paid == null || !paid[0].equals(product) || !paid[1].equals(r.s("order_id"))
                || !BOOST_HOURS.containsKey(product)) throw new Fail(-1, "purchase not verified");
        purchases.remove(token);
        Account me = r.me;
        if (BOOST_HOURS.get(product) > 0) {
            me.boostUntil = Math.max(now(), me.boostUntil) + BOOST_HOURS.get(product) * 3600L;
            me.boostType = product;
        }
        return obj();
    }

    private Map<String, Object> subscription(Req r) {
        String data = r.s("purchase_data");
        Integer months = VIP_MONTHS.get(field(data, "productId"));
        String state = field(data, "purchaseState"), pkg = field(data, "packageName");
        if (!verified(data, r.s("signature")) || months == null || !purchases.containsKey(field(data, "purchaseToken"))
                || state != null && !state.equals("0") || pkg != null && !pkg.equals(APP_PACKAGE)) {
            throw new Fail(-1, "purchase not verified");
        }
        purchases.remove(field(data, "purchaseToken"));
        r.me.vipUntil = Math.max(now(), r.me.vipUntil) + months * 30 * 86400L;
        return obj("vip_status", 1);
    }

    /** Play's side: signs the purchase JSON (SHA1withRSA, Base64) and records it as paid. */
    String sign(String purchaseJson) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(play.getPrivate());
            s.update(purchaseJson.getBytes(StandardCharsets.UTF_8));
            purchases.put(field(purchaseJson, "purchaseToken"),
                    new String[] {field(purchaseJson, "productId"), field(purchaseJson, "orderId")});
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean verified(String data, String signature) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(play.getPublic());
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** A string or number member of a flat JSON object, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    // ---- helpers ----

    Map<String, Object> user(Account a, Account v) {
        int vip = a.isVip() ? 1 : 0;
        Map<String, Object> u = obj("uid", a.uid, "_id", a.uid, "nickname", a.nickname, "gender", a.gender,
                "headimg", a.headimg, "birthday", a.birthday, "age", Math.max(0, age(a.birthday)));
        for (String k : Account.ATTRS) u.put(k, a.attrs.getOrDefault(k, 0));
        u.putAll(obj("hobby", a.hobby, "about_me", a.aboutMe, "about_my_match", a.aboutMyMatch, "vip_status", vip,
                "is_vip", vip, "verify_status", a.verifyStatus, "verify_img", a.verifyImg, "is_tester", a.tester ? 1 : 0,
                "common_album", new ArrayList<>(a.commonAlbum), "p_album", new ArrayList<>(a.privateAlbum),
                "last_login_time", a.lastSeen, "is_processed", 1));
        if (!a.country.isEmpty()) u.put("country", places.node("country", a.country, "iso"));
        if (!a.state.isEmpty()) u.put("state", places.node("state", a.state, "country_id"));
        if (!a.city.isEmpty()) u.put("city", places.node("city", a.city, "state_id"));
        if (v != null && v != a) {
            long[] req = a.albumReqsFrom.get(v.uid);
            u.putAll(obj("is_liked", v.likes.containsKey(a.uid) ? 1 : 0, "req_status", req == null ? 0 : req[0],
                    "is_followed", v.follows.containsKey(a.uid) ? 1 : 0,
                    "flirt_enable", a.flirtsFrom.containsKey(v.uid) ? 0 : 1));
            double d = km(v, a);
            if (!Double.isNaN(d)) u.put("distance", d);
        }
        return u;
    }

    Map<String, Object> self(Account a) {
        Map<String, Object> u = user(a, a);
        u.put("badge", new HashMap<>(a.badge));
        u.put("setting", new HashMap<>(a.push));
        return u;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (!a.removed && email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    private static String email(Req r) {
        String e = r.s("email").toLowerCase();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(155, "invalid email");
        return e;
    }

    private static String required(Req r, String k) {
        if (r.s(k).isEmpty()) throw new Fail(-1, k + " required");
        return r.s(k);
    }

    /** The account a parameter names (any "@domain" stripped); 156 when there is none or it is gone. */
    private Account other(Req r, String k) {
        Account a = accounts.get(r.s(k).replaceAll("@.*", ""));
        if (a == null || a.removed || a.suspended) throw new Fail(156, "user does not exist");
        return a;
    }

    private String newToken(Account a) {
        String t = hex(16);
        tokens.put(t, a.uid);
        return t;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static boolean visible(Account a, Account v) {
        return a != null && a != v && !a.removed && !a.suspended && !a.blocks.contains(v.uid) && !v.blocks.contains(a.uid);
    }

    private static boolean online(Account a) {
        return a.lastSeen > now() - ONLINE_SECONDS;
    }

    private static boolean limited(Account me) {
        return !me.isVip() && me.newChats.getOrDefault(now() / 86400, 0) >= DAILY_NEW_CHATS;
    }

    static void befriend(Account a, Account b) {
        a.friends.add(b.uid);
        b.friends.add(a.uid);
    }

    void notify(Account to, Account by, String format) {
        to.events.add(new Event(now(), by.uid, String.format(format, by.nickname)));
        to.bump("notification");
    }

    static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static double km(Account from, Account to) {
        return km(new double[] {from.lx, from.ly}, to.lx, to.ly);
    }

    static double km(double[] at, Account to) {
        return km(at, to.lx, to.ly);
    }

    double km(double[] at, Moment m) {
        Account a = accounts.get(m.author);
        return Double.isNaN(m.lx) || Double.isNaN(m.ly) ? km(at, a.lx, a.ly) : km(at, m.lx, m.ly);
    }

    /** Great-circle distance in km, one decimal; NaN when either point is unknown. */
    static double km(double[] at, double lx, double ly) {
        if (Double.isNaN(at[0] + at[1] + lx + ly)) return Double.NaN;
        double p1 = Math.toRadians(at[1]), p2 = Math.toRadians(ly);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lx - at[0]) / 2), 2);
        return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    static <T> List<T> page(List<T> list, Req r, int perPage) {
        int per = Math.max(1, Math.min(100, r.i("per_page", perPage))), from = (Math.max(1, r.i("page", 1)) - 1) * per;
        return from >= list.size() ? List.of() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + per)));
    }

    static <T> List<T> reversed(List<T> list) {
        List<T> out = new ArrayList<>(list);
        Collections.reverse(out);
        return out;
    }

    static List<String> newestFirst(Map<String, Long> m) {
        return reversed(new ArrayList<>(m.keySet()));
    }

    /** The file part that the text parameter names; the only file part when the name doesn't resolve. */
    private static byte[] file(Req r, String param) {
        byte[] named = r.files.get(r.s(param));
        return named != null || r.files.size() != 1 ? named : r.files.values().iterator().next();
    }

    /** The file parts that the comma list names; every file part when the list resolves to none. */
    private static List<byte[]> files(Req r, String param) {
        List<byte[]> out = new ArrayList<>();
        for (String name : r.list(param)) if (r.files.containsKey(name)) out.add(r.files.get(name));
        if (out.isEmpty()) r.files.keySet().stream().sorted().forEach(k -> out.add(r.files.get(k)));
        return out;
    }

    /** Stores a file as media/User/uid/folder/name.ext and returns the bare name. */
    String save(String uid, String folder, byte[] data, String ext) {
        String name = hex(8);
        try {
            Path dir = Files.createDirectories(media.resolve("User").resolve(uid).resolve(folder));
            Files.write(dir.resolve(name + "." + ext), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    private List<String> saveAll(List<byte[]> files, String uid, String folder) {
        List<String> names = new ArrayList<>();
        for (byte[] f : files) names.add(save(uid, folder, f, "jpg"));
        return names;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object x : c) {
                b.append(sep);
                write(b, x);
                sep = ",";
            }
            b.append(']');
        } else if (o instanceof Double d && (d.isNaN() || d.isInfinite()) || o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            b.append('"');
        }
    }
}
