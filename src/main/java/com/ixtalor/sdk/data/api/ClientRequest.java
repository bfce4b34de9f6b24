/*
 * Sends form-encoded POST requests and delivers their results. post runs the HTTP call and the
 * callback's prepare step on a pool thread, then hands onSuccess or onError, followed by
 * onFinished, to the main looper. getUpdateResult posts to HostConstants.update and offers a
 * download when the server reports a newer version. JsonCallback supplies JSON parsing and default
 * error handling.
 */
package com.ixtalor.sdk.data.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.thread.DefaultPoolExecutor;
import com.ixtalor.core.util.FileHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求: 表单POST在后台线程执行, prepare也在后台, 其余回调在主线程
 */
public class ClientRequest {
    private static final ClientRequest INSTANCE = new ClientRequest();
    /**
     * Bound to the main looper, so every Runnable posted to it runs on the UI thread, whichever
     * pool thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ClientRequest with() {
        return INSTANCE;
    }

    public <R> void post(final String url, final Map<String, String> params,
                         final Callback.PrepareCallback<String, R> callback) {
        DefaultPoolExecutor.getDefault().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // prepare runs here on the worker thread, so a parsing failure inside it is
                    // caught below in the same way as a network failure.
                    final R result = callback.prepare(request(url, params));
                    // onFinished runs after onSuccess in the same Runnable. An exception thrown by
                    // onSuccess happens on the main thread and is not routed to onError.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                            callback.onFinished();
                        }
                    });
                } catch (final Throwable ex) {
                    // Because Throwable is caught, I/O errors, non-200 statuses and parsing errors
                    // all reach onError with isOnCallback set to false.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, false);
                            callback.onFinished();
                        }
                    });
                }
            }
        });
    }

    /**
     * 检查版本更新: 服务端版本比当前版本新时提示下载
     */
    public void getUpdateResult(final Activity activity) {
        final String version = XTApiManager.with().getVersion();
        Map<String, String> params = new HashMap<>();
        params.put("version", version);
        post(HostConstants.update, params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                final JSONObject data = result.optJSONObject("data");
                // Does nothing unless code is 1, data is present and the server version compares
                // newer than the current one.
                if (result.optInt("code") != 1 || data == null || !isNewerVersion(data.optString("version"), version)) {
                    return;
                }
                new MsgAlertDialog.Builder()
                        .setTitle("版本更新")
                        .setMessage("发现新版本" + data.optString("version") + "，是否立即更新？")
                        .setOnConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the url from the response with ACTION_VIEW, so whichever
                                // app handles that link takes over.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))));
                            }
                        })
                        .show(activity.getFragmentManager());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Replaces JsonCallback's onError so that a failed update check is only logged and
                // shows no toast.
                LogHelper.e("检查更新失败：" + ex.getMessage());
            }
        });
    }

    /**
     * 按点分隔的数字逐段比较, 如2.2.0比2.1.12新
     */
    private static boolean isNewerVersion(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        // Loops over the longer version. A missing segment counts as 0, so "1.2" and "1.2.0"
        // compare as equal and the result is false.
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                // The first segment that differs decides, compared as integers. For "1.10" against
                // "1.9", 10 > 9 gives true, where a plain text comparison would not.
                return latestPart > currentPart;
            }
        }
        return false;
    }

    private String request(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Joins key=value pairs with '&' in the map's iteration order. Each key and value is
        // URL-encoded as UTF-8.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows ten seconds for connecting and ten for reading. A timeout arrives as an
            // IOException in post's catch.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, becomes an IOException that
            // carries the status code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return FileHelper.readFileContent(url, connection.getInputStream());
        } finally {
            // The disconnect runs whether reading the response succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * 以JSON解析返回结果, 网络异常时提示
     */
    public abstract static class JsonCallback implements Callback.PrepareCallback<String, JSONObject> {
        @Override
        public JSONObject prepare(String rawData) throws Throwable {
            // A response that is not a JSON object throws here, on the worker thread, and so
            // reaches onError.
            return new JSONObject(rawData);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            LogHelper.e("网络异常：" + ex.getMessage());
            ToastHelper.show("网络异常");
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            onError(cex, false);
        }

        @Override
        public void onFinished() {
        }
    }
}
