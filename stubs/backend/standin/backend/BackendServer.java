// Stand-in for the app's HTTP backend (BACKEND.md): the HTTP server on NanoHTTPD, the media files, the API for tests.
package standin.backend;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Answers the backend's paths under {@link #baseUrl()} (".../v5/") from in-memory state, and serves the files it
 * received under {@link #mediaUrl()} (".../media/User/uid/folder/name.jpg", "_s.jpg" the same bytes, ".amr").
 * Point the app at it with -Dbbwink.api=baseUrl() and -Dbbwink.media=mediaUrl(). All state is guarded by this
 * object's lock.
 */
public class BackendServer {
    /** A mail the server would have sent (no mail goes out): the forgot-password code. */
    public record Mail(String to, String code, String text) {}

    /**
     * For the chat stand-in (stubs/xmpp), which shares the accounts: the chat login of account uid is the password
     * string the app sent to base/sign_up (later new_pwd), compared verbatim by {@link #checkPassword} at login.
     * {@link #friendsOf}, {@link #isBlocked} and {@link #profile} give the contact list's data; {@link #messageSent}
     * reports a delivered chat message (badge, notification).
     */

    private static final Pattern MEDIA =
            Pattern.compile("/media/User/(\\d+)/(headimg|im|moments|feed_back)/([0-9a-f]+)(_s)?\\.(jpg|amr)");

    private static final Pattern BOUNDARY = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"");

    private final Path dir;
    private final Backend backend;
    private NanoHTTPD http;
    private final Map<String, Integer> served = new HashMap<>();

    public BackendServer() throws IOException {
        dir = Files.createTempDirectory("backend-media");
        backend = new Backend(dir);
    }

    /** Listens on 127.0.0.1:port; 0 takes a free port. */
    public BackendServer start(int port) throws IOException {
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return BackendServer.this.serve(session);
            }
        };
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public void stop() throws IOException {
        if (http != null) http.stop();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    public int port() {
        return http.getListeningPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v5/";
    }

    public String mediaUrl() {
        return "http://127.0.0.1:" + port() + "/media/";
    }

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession s) {
        String uri = s.getUri();
        try {
            Matcher m = MEDIA.matcher(uri);
            Path f = m.matches() ? dir.resolve("User").resolve(m.group(1)).resolve(m.group(2))
                    .resolve(m.group(3) + "." + m.group(5)) : null;
            if (f != null && Files.isRegularFile(f)) {
                byte[] b = Files.readAllBytes(f);
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                        m.group(5).equals("jpg") ? "image/jpeg" : "audio/amr", new ByteArrayInputStream(b), b.length);
            }
            if (!uri.startsWith("/v5/")) return notFound();
            Matcher boundary = BOUNDARY.matcher(s.getHeaders().getOrDefault("content-type", ""));
            Map<String, byte[]> files = new HashMap<>();
            if (boundary.find()) {
                int length = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
                multipart(s.getInputStream().readNBytes(length), boundary.group(1), s.getParameters(), files);
            } else if (s.getMethod() == NanoHTTPD.Method.POST) {
                s.parseBody(new HashMap<>());
            }
            Backend.Req r = new Backend.Req(s.getParameters(), files, s.getHeaders().get("x-token"));
            String body;
            synchronized (this) {
                served.merge(uri.substring(4), 1, Integer::sum);
                try {
                    Map<String, Object> out = backend.call(uri.substring(4), r);
                    if (out == null) return notFound();
                    body = Backend.json(out);
                } catch (Backend.Fail e) {
                    body = Backend.json(Backend.obj("error_code", e.code, "error_message", e.getMessage()));
                } catch (RuntimeException e) {
                    body = Backend.json(Backend.obj("error_code", -1, "error_message", String.valueOf(e)));
                }
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", body);
        } catch (IOException | NanoHTTPD.ResponseException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    /** Splits a multipart/form-data body: parts with a filename are files, the others UTF-8 text. */
    private static void multipart(byte[] body, String boundary, Map<String, List<String>> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int head = at + delimiter.length, data = indexOf(body, blank, head), next;
            if (data < 0 || (next = indexOf(body, delimiter, data + 4)) < 0) return;
            String header = new String(body, head, data - head, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(header), file = FILE_NAME.matcher(header);
            byte[] value = Arrays.copyOfRange(body, data + 4, Math.max(data + 4, next - 2));
            if (name.find()) {
                if (file.find()) files.put(name.group(1), value);
                else params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static NanoHTTPD.Response notFound() {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    // ---- for tests ----

    public synchronized Account account(String email) {
        return backend.byEmail(email);
    }

    /** How many requests the path (e.g. "base/sign_in") has had. */
    public synchronized int served(String path) {
        return served.getOrDefault(path, 0);
    }

    public synchronized List<Mail> outbox() {
        return new ArrayList<>(backend.outbox);
    }

    /** Support answers the account's newest feedback; returns its id, or null when it has none. */
    public synchronized String addSupportReply(String uid, String text) {
        for (Backend.Feedback f : Backend.reversed(backend.feedbacks)) {
            if (!f.uid.equals(uid)) continue;
            f.replies.add(Backend.obj("user_id", 1L, "time", Backend.now(), "content", text, "photo", List.of()));
            f.status = 2;
            Account a = backend.accounts.get(uid);
            a.events.add(new Backend.Event(Backend.now(), Backend.SUPPORT, "Support replied to your feedback"));
            a.bump("notification");
            return f.id;
        }
        return null;
    }

    /** The account's feedback threads as feedback/list answers them, newest first. */
    public synchronized List<Map<String, Object>> feedback(String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Backend.Feedback f : Backend.reversed(backend.feedbacks)) if (f.uid.equals(uid)) out.add(backend.feedback(f));
        return out;
    }

    public synchronized List<Map<String, Object>> contactMessages() {
        return new ArrayList<>(backend.contacts);
    }

    public synchronized List<Map<String, Object>> reports() {
        return new ArrayList<>(backend.reports);
    }

    /** A suspended account gets error 107 on every authenticated path and on sign-in. */
    public synchronized void suspend(String uid, boolean suspended) {
        backend.accounts.get(uid).suspended = suspended;
    }

    /** What settings/get_version answers. */
    public synchronized void setVersion(String version, String minVersion, String storeUrl) {
        backend.version = version;
        backend.minVersion = minVersion;
        backend.storeUrl = storeUrl;
    }

    /**
     * Stands in for Play: records the purchase (its purchaseToken, productId, orderId) as paid and returns the
     * Base64 SHA1withRSA signature that android_purchase verifies. boost/purchase accepts a recorded token once.
     */
    public synchronized String signPurchase(String purchaseJson) {
        return backend.sign(purchaseJson);
    }

    // ---- for the chat stand-in ----

    public synchronized boolean checkPassword(String uid, String password) {
        Account a = backend.accounts.get(uid);
        return a != null && !a.removed && !a.suspended && a.password.equals(password);
    }

    /** Chat partners made over HTTP (add_friend, matches, album approvals), less blocked or removed accounts. */
    public synchronized Set<String> friendsOf(String uid) {
        Account a = backend.accounts.get(uid);
        Set<String> out = new LinkedHashSet<>();
        if (a != null) for (String f : a.friends) if (Backend.visible(backend.accounts.get(f), a)) out.add(f);
        return out;
    }

    /** Whether either account blocked the other. */
    public synchronized boolean isBlocked(String uid1, String uid2) {
        Account a = backend.accounts.get(uid1), b = backend.accounts.get(uid2);
        return a != null && b != null && (a.blocks.contains(uid2) || b.blocks.contains(uid1));
    }

    /** The account's profile as base/intro's "user" (nickname, headimg, vip_status, ...), or null. */
    public synchronized Map<String, Object> profile(String uid) {
        Account a = backend.accounts.get(uid);
        return a == null || a.removed ? null : backend.user(a, null);
    }

    public synchronized void messageSent(String fromUid, String toUid) {
        Account from = backend.accounts.get(fromUid), to = backend.accounts.get(toUid);
        if (from == null || to == null || isBlocked(fromUid, toUid)) return;
        to.bump("message");
        backend.notify(to, from, "%s sent you a message");
    }
}
