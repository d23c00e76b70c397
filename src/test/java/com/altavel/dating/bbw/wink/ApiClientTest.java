/*
 * Drives ApiClient.postWithoutContext and checks how it sorts answers into success and error
 * callbacks. Some requests go to the standin backend by path. Others go to a throwaway local
 * HttpServer that returns a fixed body with status 200. The call helper records the callbacks in a
 * two-slot array, and each test polls that array with Host.waitUntil because answers arrive
 * asynchronously. Started screens are read back from Robolectric's application shadow.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.altavel.dating.bbw.wink.data.Padding;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.altavel.dating.bbw.wink.presentation.activity.SuspendActivity;
import com.altavel.dating.bbw.wink.presentation.activity.WelcomeActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.Standins;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** ApiClient's answer rules: error_code 106 and 107, the silent 999, a body that isn't JSON, a failed transport. */
@RunWith(StandinRunner.class)
public class ApiClientTest {
    /**
     * Set by serve for the tests that need a fixed answer. It stays null otherwise, which is why
     * tearDown checks it before stopping.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        Host.closeAll();
    }

    @Test
    public void expiredSessionLogsOutToWelcomeAndReportsTheError() {
        // The backend has no session for this token, and the test expects base/refresh to come
        // back through onError with error_code 106.
        AuthTokenStore.saveToken("expired-token");
        JSONObject[] got = call("base/refresh");
        Host.waitUntil("answer", () -> got[1] != null);
        assertEquals(106, got[1].optInt("error_code"));
        // The 106 answer also clears the stored token and starts the welcome screen.
        assertTrue(AppHelper.isEmptyValue(AuthTokenStore.getToken()));
        assertEquals(WelcomeActivity.class.getName(), startedScreen());
    }

    @Test
    public void suspendedAccountGoesToSuspendWithoutAnswer() {
        String token = Host.member("api.sue@example.com", "secret12", 1, "Sue");
        // A real token for a suspended account: the client opens the suspend screen, clears the
        // token and calls neither callback.
        Standins.backend().suspend(Standins.backend().account("api.sue@example.com").uid, true);
        AuthTokenStore.saveToken(token);
        JSONObject[] got = call("base/refresh");
        // peekNextStartedActivity leaves the intent in place, so startedScreen can still take it
        // afterwards.
        Host.waitUntil("suspension", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(SuspendActivity.class.getName(), startedScreen());
        assertTrue(AppHelper.isEmptyValue(AuthTokenStore.getToken()));
        assertNull(got[0]);
        assertNull(got[1]);
    }

    @Test
    public void code999IsOnlyAnEvent() {
        // Error 999 is expected to reach the app only as a Padding event on the default EventBus,
        // with no callback.
        PaddingWatcher watcher = new PaddingWatcher();
        EventBus.getDefault().register(watcher);
        JSONObject[] got = call(serve("{\"error_code\":999}"));
        Host.waitUntil("event", () -> watcher.seen > 0);
        // Unregistered before the assertions, so the default bus keeps no reference to this
        // watcher once the test ends.
        EventBus.getDefault().unregister(watcher);
        assertNull(got[0]);
        assertNull(got[1]);
    }

    @Test
    public void bodyThatIsNotJsonIsANetworkError() {
        // An HTTP 200 whose body isn't JSON still lands in onError, as error_code 100, and never
        // in onSuccess2.
        JSONObject[] got = call(serve("<html>Service Unavailable</html>"));
        Host.waitUntil("answer", () -> got[1] != null);
        assertEquals(100, got[1].optInt("error_code"));
        assertNull(got[0]);
    }

    @Test
    public void failedTransportIsANetworkError() {
        // The server is stopped after its URL is taken, so the request fails at the connection. It
        // must still give error_code 100 with a non-empty error_message.
        String url = serve("{}");
        server.stop(0);
        JSONObject[] got = call(url);
        Host.waitUntil("answer", () -> got[1] != null);
        assertEquals(100, got[1].optInt("error_code"));
        assertTrue(got[1].optString("error_message").length() > 0);
    }

    public static class PaddingWatcher {
        /**
         * Volatile because the count is written by the thread that delivers the event and read by
         * the polling loop in the test.
         */
        volatile int seen;

        @Subscribe
        public void onPadding(Padding event) {
            seen++;
        }
    }

    /** Posts to the path (or URL) as the app's screens do; [0] gets a success, [1] an error. */
    private static JSONObject[] call(String url) {
        // An array so the anonymous callback can fill slots the caller still holds. The slots stay
        // null until the asynchronous answer arrives.
        JSONObject[] got = new JSONObject[2];
        ApiClient.getInstance().postWithoutContext(url, new RequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess2(JSONObject object) {
                got[0] = object;
            }

            @Override
            public void onError(JSONObject object) {
                got[1] = object;
            }
        });
        return got;
    }

    /** A server that answers every request with HTTP 200 and this body; returns its URL. */
    private String serve(String body) {
        try {
            // Port 0 lets the system pick a free port, which is read back when the URL is built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        server.createContext("/", exchange -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The fixed length b.length is sent before the body, and close ends the exchange.
            // Every path under "/" gets the same answer.
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        server.start();
        // A full URL rather than a path, so the client posts here and not to the backend.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v5/any";
    }

    private static String startedScreen() {
        // getNextStartedActivity takes the intent off the queue, so each call reports the next
        // screen started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
