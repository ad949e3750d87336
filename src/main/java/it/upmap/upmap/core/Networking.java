package it.upmap.upmap.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP access to the backend over android-async-http. Requests run on the client's thread pool and
 * every callback is delivered on the main thread.
 *
 * Operation codes: 1 DeviceToken (the web service), then user operations: 2 Login, 3 Profile,
 * 4 Brands, 5 Models, 6 Mappings, 10 GetFirmwareByDeviceTypeBrand, 14 Mapping.
 */
public class Networking {
    private static final String TAG = Networking.class.getSimpleName();

    private final Context mContext;
    private final AsyncHttpClient mClient;
    private final Handler mMainHandler;

    public Networking(Context context) {
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        mClient = new AsyncHttpClient();
        // the value is in milliseconds
        mClient.setTimeout(Config.GENERIC_TIMEOUT_REQUEST_IN_MILLISECONDS);
    }

    /**
     * Returns the url of an operation code, or null for an unknown code.
     */
    public static String getOperationUrl(int operation) {
        switch (operation) {
            case 1: return Config.webService.DeviceToken.getUrl();
            case 2: return Config.userOperations.Login.getUrl();
            case 3: return Config.userOperations.Profile.getUrl();
            case 4: return Config.userOperations.Brands.getUrl();
            case 5: return Config.userOperations.Models.getUrl();
            case 6: return Config.userOperations.Mappings.getUrl();
            case 10: return Config.userOperations.GetFirmwareByDeviceTypeBrand.getUrl();
            case 14: return Config.userOperations.Mapping.getUrl();
            default: return null;
        }
    }

    public void httpGETWithNetworkOperation(int operation, RequestParams params, NetworkingOperation.OnNetworkingOperationListener listener) {
        String url = getOperationUrl(operation);
        if (url == null) {
            unknownOperation(operation, listener);
        } else {
            httpGETWithNetworkOperation(url, params, listener);
        }
    }

    /**
     * GET on the url of the operation followed by "/" and the given path suffix (e.g. an id).
     */
    public void httpGETWithNetworkOperation(int operation, RequestParams params, String pathSuffix, NetworkingOperation.OnNetworkingOperationListener listener) {
        String url = getOperationUrl(operation);
        if (url == null) {
            unknownOperation(operation, listener);
        } else {
            httpGETWithNetworkOperation(url + "/" + pathSuffix, params, listener);
        }
    }

    public void httpGETWithNetworkOperation(final String url, final RequestParams params, final NetworkingOperation.OnNetworkingOperationListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "GET " + url);
                mClient.get(mContext, url, params, new JsonResponseHandler(listener));
            }
        });
    }

    public void httpPOSTWithNetworkOperation(int operation, RequestParams params, NetworkingOperation.OnNetworkingOperationListener listener) {
        String url = getOperationUrl(operation);
        if (url == null) {
            unknownOperation(operation, listener);
        } else {
            httpPOSTWithNetworkOperation(url, params, listener);
        }
    }

    public void httpPOSTWithNetworkOperation(final String url, final RequestParams params, final NetworkingOperation.OnNetworkingOperationListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "POST " + url);
                mClient.post(mContext, url, params, new JsonResponseHandler(listener));
            }
        });
    }

    /**
     * Downloads the body of a GET into a temporary file in the cache folder. On success the result
     * is that File; progress is reported while the body arrives.
     */
    public void httpGETFile(final String url, final RequestParams params, final NetworkingOperation.OnNetworkingOperationListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "GET file " + url);
                // created on the main thread, so its callbacks are posted to the main looper
                mClient.get(mContext, url, params, new FileAsyncHttpResponseHandler(mContext) {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        if (listener != null && totalSize > 0) {
                            listener.OnNetworkingOperationProgress(bytesWritten, totalSize);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        if (listener != null) {
                            listener.OnNetworkingOperationComplete(true, file, null, statusCode);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        deleteTargetFile();
                        if (listener != null) {
                            listener.OnNetworkingOperationComplete(false, null, getErrorMessage(throwable), statusCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels every request in flight; their listeners are not called.
     */
    public void stopAllDownloads() {
        mClient.cancelAllRequests(true);
    }

    // Private methods

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private void unknownOperation(final int operation, final NetworkingOperation.OnNetworkingOperationListener listener) {
        Log.e(TAG, "Unknown operation code " + operation);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnNetworkingOperationComplete(false, null, "Unknown operation " + operation, 0);
                }
            }
        });
    }

    private static String getErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // for an HTTP error this is the reason phrase, e.g. "Forbidden"
        String message = throwable.getMessage();
        return message != null ? message : throwable.toString();
    }

    /**
     * Parses a body: "[" gives a JSONArray, "{" a JSONObject, an empty body an empty JSONObject;
     * any other text (or JSON that does not parse) is given as the String itself.
     */
    private static Object parseBody(byte[] body) {
        String text = "";
        if (body != null) {
            try {
                text = new String(body, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                text = new String(body).trim();
            }
        }
        try {
            if (text.isEmpty()) {
                return new JSONObject();
            } else if (text.startsWith("[")) {
                return new JSONArray(text);
            } else if (text.startsWith("{")) {
                return new JSONObject(text);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON in the response: " + e.getMessage());
        }
        return text;
    }

    private static class JsonResponseHandler extends AsyncHttpResponseHandler {
        private final NetworkingOperation.OnNetworkingOperationListener mListener;

        JsonResponseHandler(NetworkingOperation.OnNetworkingOperationListener listener) {
            super(Looper.getMainLooper());
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (mListener != null) {
                mListener.OnNetworkingOperationComplete(true, parseBody(responseBody), null, statusCode);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (mListener != null) {
                // a JSON error body is passed on; otherwise there is no result
                Object result = null;
                if (responseBody != null && responseBody.length > 0) {
                    Object parsed = parseBody(responseBody);
                    if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                        result = parsed;
                    }
                }
                mListener.OnNetworkingOperationComplete(false, result, getErrorMessage(error), statusCode);
            }
        }
    }
}
