/*
 * Sends the app's HTTP requests through a shared instance that holds one asynchronous and one
 * blocking client with the same default headers. request resolves the URL, sets the timeout,
 * builds an optional loading dialog, attaches the session token and hands off to doGet or doPost.
 * Those two refuse to send when VpnChecker disallows requests. Each call gets its own
 * ResponseHandler, which shows and hides the dialog, parses the body as JSON and routes it to the
 * callback's success or error method, logging out or posting an event for some error codes.
 */
package com.altavel.dating.bbw.wink.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import cz.msebera.android.httpclient.Header;

import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.data.Padding;
import com.altavel.dating.bbw.wink.presentation.activity.SuspendActivity;
import com.altavel.dating.bbw.wink.presentation.view.dialog.LoadingDialog;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Created lazily by getInstance; the constructor is also public, so other instances with their
     * own clients can exist.
     */
    private static ApiClient instance;

    private AsyncHttpClient asyncClient;

    private SyncHttpClient syncClient;

    /**
     * Both clients carry the same app type, device id and version headers, so requests look alike
     * whichever client sends them.
     */
    public ApiClient() {
        asyncClient = new AsyncHttpClient();
        asyncClient.addHeader("X-APP-TYPE", "2");
        asyncClient.addHeader("X-Device", BBWinkApp.getDeviceIdProvider().getDeviceId());

        String appVer = AppHelper.getAppVersionName(BBWinkApp.getAppContext());
        asyncClient.addHeader("X-APP-VERSION", appVer);

        syncClient = new SyncHttpClient();
        syncClient.addHeader("X-APP-TYPE", "2");
        syncClient.addHeader("X-Device", BBWinkApp.getDeviceIdProvider().getDeviceId());
        syncClient.addHeader("X-APP-VERSION", appVer);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private static String buildUrl(String path) {
        // Absolute URLs pass through unchanged. A relative path such as "base/upload_img" gets the
        // base from the bbwink.api system property, or the built-in default, put in front of it.
        if (!(path.startsWith("http://") || path.startsWith("https://"))) {
            path = System.getProperty("bbwink.api", "https://backend.example/v5/") + path;
        }
        return path;
    }

    private void doGet(final LoadingDialog loading, String url, RequestParams params, ApiCallback callback) {
        // When requests are blocked, the callback gets error_code 100 at once and nothing is sent;
        // org.json accepts the single-quoted literal.
        if (!VpnChecker.getInstance().canRequest()) {
            if (callback != null) {
                try {
                    callback.onError(new JSONObject("{'error_code': 100}"));
                } catch (JSONException jsonException) {
                    // ignore
                }
            }
            return;
        }

        ResponseHandler responseHandler = new ResponseHandler(loading, url, callback);
        // The library's handler switches to synchronous mode when it is created on a thread
        // without a Looper, so calls from background threads use the blocking client and return
        // only after the response is handled.
        if (responseHandler.getUseSynchronousMode()) {
            syncClient.get(url, params, responseHandler);
        } else {
            asyncClient.get(url, params, responseHandler);
        }
    }

    private void doPost(final LoadingDialog loading, String url, RequestParams params,
                        ApiCallback callback) {
        // Same blocking rule and error_code 100 result as doGet.
        if (!VpnChecker.getInstance().canRequest()) {
            if (callback != null) {
                try {
                    callback.onError(new JSONObject("{'error_code': 100}"));
                } catch (JSONException jsonException) {
                    // ignore
                }
            }
            return;
        }

        ResponseHandler responseHandler = new ResponseHandler(loading, url, callback);
        if (responseHandler.getUseSynchronousMode()) {
            syncClient.post(url, params, responseHandler);
        } else {
            asyncClient.post(url, params, responseHandler);
        }
    }

    /**
     * No context means no loading dialog is shown.
     */
    public void postWithoutContext(String url, RequestParams params,
                                   ApiCallback callback) {
        postWithMethod(null, url, "POST", params, callback);
    }

    public void postWithContext(Context context, String url,
                                RequestParams params, ApiCallback callback) {
        postWithMethod(context, url, "POST", params, callback);
    }

    public void postWithMethod(Context context, String url, String method,
                               RequestParams params, ApiCallback callback) {
        request(context, 0, 0, url, method, params, callback);
    }

    public void request(Context context, int loadingLayoutId, int loadingStyleId, String url,
                        String method, RequestParams params, ApiCallback callback) {
        url = buildUrl(url);

        Uri.parse(url);
        Log.i("networkApi", "Network request for " + url);
        // Image uploads get 60 seconds and everything else 30. The value is stored on the shared
        // clients and stays until the next request sets it again.
        if(url.equals(buildUrl("base/upload_img"))) {
            asyncClient.setTimeout(60 * 1000);
            syncClient.setTimeout(60 * 1000);
        } else {
            asyncClient.setTimeout(30 * 1000);
            syncClient.setTimeout(30 * 1000);
        }

        LoadingDialog loading = null;
        if (context != null) {
            // A zero layout or style id falls back to the dialog's default constructor.
            if(loadingLayoutId == 0 || loadingStyleId == 0) {
                loading = new LoadingDialog(context);
            } else {
                loading = new LoadingDialog(context, loadingLayoutId, loadingStyleId);
            }

        }
        // The token header is added only when a token exists, and it stays on the shared clients
        // for later requests.
        if (!AppHelper.isEmptyValue(AuthTokenStore.getToken())) {
            asyncClient.addHeader("X-TOKEN", AuthTokenStore.getToken());
            syncClient.addHeader("X-TOKEN", AuthTokenStore.getToken());
        }

        // Any method other than exactly "POST" is sent as GET.
        if (method.equals("POST")) {
            doPost(loading, url, params, callback);
        } else {
            doGet(loading, url, params, callback);
        }
    }

    public AsyncHttpClient getAsyncClient() {
        return asyncClient;
    }

    public interface ApiCallback {
        void onSuccess2(JSONObject object);
        void onError(JSONObject object);
    }

    /**
     * Per-request handler that ties a response back to its own dialog and callback.
     */
    private class ResponseHandler extends TextHttpResponseHandler {
        private String requestUrl = "";
        private ApiCallback callback;
        private LoadingDialog loading;

        public ResponseHandler(LoadingDialog loading, String url, ApiCallback callback) {
            requestUrl = url;
            this.callback = callback;
            this.loading = loading;
        }

        @Override
        public void onStart() {
            // Exceptions from showing the dialog are swallowed, so the request goes on without it.
            if (loading != null && !loading.isShowing()) {
                try {
                    loading.show();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        /**
         * The argument is not used. Nulling the field makes later calls do nothing, which matters
         * because onSuccess may go on to call onFailure.
         */
        private void dismissLoading(final String decodeJsonObject) {
            if (loading != null) {
                try {
                    loading.dismiss();
                } catch (Exception e) {
                    // Ignore
                }

                loading = null;
            }
        }

        @Override
        public void onCancel() {
            dismissLoading(null);
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, String content) {
            dismissLoading(content);
            try {
                Log.i("networkApiResponse", "requestUrl: " + requestUrl + " " + content);
                JSONObject object = new JSONObject(content);

                // An error_code field means an error. Otherwise a code field equal to 1 means
                // success and any other code means an error, and a body with neither field counts
                // as success.
                if (object.has("error_code")) {
                    int errorCode = object.optInt("error_code");
                    // error 999 is posted as an event
                    if (999 == errorCode) {
                        EventBus.getDefault().post(new Padding());
                        return;
                    }

                    // error 106 forced logout for session not valid
                    if (106 == errorCode) {

                        // Code 106 logs out only while a token is stored, then still reports the
                        // error to the callback.
                        if (!AppHelper.isEmptyValue(AuthTokenStore.getToken()))
                            BBWinkApp.getSessionManager().logout(null, false, null);

                    } else if (107 == errorCode) {
                        // Code 107 logs out toward SuspendActivity and skips the callback.
                        BBWinkApp.getSessionManager().logout(null, false, SuspendActivity.class);
                        return;
                    }
                    if (callback != null) {
                        callback.onError(object);
                    }
                } else if (object.has("code")) {
                    if (1 == object.optInt("code")) {
                        if (callback != null) {
                            callback.onSuccess2(object);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(object);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess2(object);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not JSON is passed to onFailure with status -1, so the callback
                // receives error_code 100 with the parse message.
                onFailure(-1, arg1, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(int arg0, Header[] arg1, String content,
                              Throwable arg3) {
            dismissLoading(content);

            JSONObject object;
            // Every failure, whatever the HTTP status, becomes error_code 100. Its error_message
            // is the body, or the throwable's message if the body is empty; with no callback,
            // nothing is built.
            if (callback != null) {
                object = new JSONObject();
                Log.i("networkApiError", "requestUrl: " + requestUrl + " " + content);
                try {
                    object.put("error_code", 100);
                    if (AppHelper.isEmptyValue(content)) {
                        content = (arg3 != null) ? arg3.getLocalizedMessage() : "";
                    }
                    object.put("error_message", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onError(object);
            }
        }
    }
}
