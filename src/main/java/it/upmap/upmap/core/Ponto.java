package it.upmap.upmap.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * JavaScript bridge of the app's web pages. The constructor attaches the interface "PontoProtocol"
 * to the WebView: a page calls PontoProtocol.request(execContext, className, methodName, params,
 * callbackId, async); the bridge creates the module class className of the given package with its
 * (Context) constructor, calls methodName(String params) on the main thread and answers the page with
 * Ponto.response({"type", "params", "callbackId"}), type 0 for a completed call and 1 for an error.
 */
public class Ponto {
    private static final String TAG = Ponto.class.getSimpleName();

    public static final String JS_INTERFACE_NAME = "PontoProtocol";
    private static final int RESPONSE_COMPLETE = 0;
    private static final int RESPONSE_ERROR = 1;

    private final WebView mWebView;
    private final String mClassPackage;
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Ponto(WebView webView, String classPackage) {
        mWebView = webView;
        mContext = webView.getContext();
        // module classes are named relative to the package
        mClassPackage = classPackage.endsWith(".") ? classPackage : classPackage + ".";
        mWebView.addJavascriptInterface(new PontoProtocol(), JS_INTERFACE_NAME);
    }

    private void respond(final int type, final Object params, final String callbackId) {
        if (callbackId == null) {
            return;
        }
        JSONObject response = new JSONObject();
        try {
            response.put("type", type);
            response.put("params", params == null ? JSONObject.NULL : params);
            response.put("callbackId", callbackId);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build the response: " + e.getMessage());
            return;
        }
        final String script = "javascript:Ponto.response(" + JSONObject.quote(response.toString()) + ")";
        // the WebView may only be used on the main thread
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(script);
            }
        });
    }

    private class PontoProtocol {

        @JavascriptInterface
        public void request(String execContext, final String className, final String methodName, final String params, final String callbackId, boolean async) {
            // the page calls on the WebView's own thread; the modules act on the app's screens, on the main thread
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> moduleClass = Class.forName(mClassPackage + className);
                        Object module = moduleClass.getConstructor(Context.class).newInstance(mContext);
                        Method method = moduleClass.getMethod(methodName, String.class);
                        Object result = method.invoke(module, params);
                        respond(RESPONSE_COMPLETE, result, callbackId);
                    } catch (Exception e) {
                        Log.e(TAG, "Request " + className + "." + methodName + " failed: " + e);
                        respond(RESPONSE_ERROR, String.valueOf(e), callbackId);
                    }
                }
            });
        }
    }
}
