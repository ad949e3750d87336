/*
 * Shows a page in a WebView in one of three modes chosen by an argument: a local HTML file read
 * from disk, an external URL loaded over the network, or an HTML string passed in directly. The
 * factory methods store the mode and the source in the fragment arguments. onViewCreated
 * configures the WebView, installs a WebViewClient and reads the mode into mType, mUrl and
 * showProgressDialog. onResume then starts the load through reloadWebView for as long as
 * mDidLoadUrl is false. The client callbacks, a watchdog thread and showErrorMessage share the
 * flags mWebViewError and mTimeoutError, and the retry dialog calls reloadWebView again.
 */
package it.upmap.upmap.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Ponto;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

public class WebViewFragment extends BaseNavigationFragment {
    private static final String TAG = WebViewFragment.class.getCanonicalName();

    /**
     * Bundle keys written by the factory methods and read back in onViewCreated and
     * addDefaultParameters.
     */
    private static final String ARG_TYPE = "WEBVIEW_TYPE";
    private static final String ARG_URL = "WEBVIEW_URL";
    private static final String ARG_TAG = "FRAGMENT_TAG";
    private static final String ARG_SESSION_ID = "SESSION_ID";
    private static final String ARG_PRESENTATION_ID = "PRESENTATION_ID";
    private static final String ARG_FACULTY_ID = "FACULTY_ID";

    /**
     * Mode values that the switches in onViewCreated and reloadWebView compare against; on a new
     * instance, any other value leaves mUrl null, so nothing is loaded.
     */
    public static final int WEBVIEW_TYPE_BUNDLE = 0;
    public static final int WEBVIEW_TYPE_EXTERNAL = 1;
    public static final int WEBVIEW_TYPE_EMBEDDED = 2;

    private static final String RAND_URL_PARAM = "rand";
    private static final String PONTO_MODULES_PACKAGE = "it.upmap.upmap.core";

    /**
     * Watchdog delay in milliseconds (60000 ms is 60 s); it is armed only when showProgressDialog
     * is true, which only the external mode sets.
     */
    private static final int TIMEOUT = 60000;

    private View mWaitView;

    private WebView mWebView;
    private ImageView mWaitImage;
    private ProgressBar mWaitProgress;

    private String mUrl;
    private int mType;
    private int mFragmentTag;

    private Ponto mPonto;

    /**
     * Set by onReceivedError or by the watchdog, cleared at every page start, and read in
     * onPageFinished to choose between showing the page and showing the retry dialog.
     */
    private boolean mWebViewError;
    /**
     * Keeps a second dialog from stacking on one that is already open; both dialog buttons clear
     * it again.
     */
    private boolean mShowingErrorMessage = false;
    /**
     * Becomes true only after a page finishes without error; onResume loads only while it is
     * false, and onDestroyView clears it so a recreated view loads again.
     */
    private boolean mDidLoadUrl = false;

    /**
     * True from a page start until that page finishes; a waking watchdog stops the load only while
     * it is still true.
     */
    private boolean mTimeoutError;
    /**
     * Counts page starts so each watchdog can tell whether its own load is still the current one.
     */
    private int mLoadCount;


    /**
     * Create a new instance of the WebViewFragment
     *
     * @param type The type of the WebView (External-embedded-bundled)
     * @param url  The URL to load.
     * @param tag  The tag of the Fragment, which saves in the arguments of the Fragment
     * @return The generated Fragment.
     */
    public static WebViewFragment newInstance(int type, String url, int tag) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, type);
        bundle.putString(ARG_URL, url);
        bundle.putInt(ARG_TAG, tag);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Create a new instance of the WebViewFragment that also stores
     * the session id, presentation id and faculty id in its arguments.
     *
     * @param type           The type of the WebView (External-embedded-bundled)
     * @param url            The URL to load.
     * @param fragmentTitle  The title of the fragment (not stored).
     * @param sessionId      The id of the session linked to the webview, if present.
     * @param presentationId The id of the presentation linked to the webview, if present.
     * @param facultyId      The id of the faculty linked to the webview, if present.
     * @return The created WebViewFragment
     */
    public static WebViewFragment newInstance(int type, String url, String fragmentTitle, String sessionId, String presentationId, String facultyId) {
        // Does not store ARG_TAG, so onViewCreated reads the default 0 into mFragmentTag;
        // fragmentTitle is not used.
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, type);
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_SESSION_ID, sessionId);
        bundle.putString(ARG_PRESENTATION_ID, presentationId);
        bundle.putString(ARG_FACULTY_ID, facultyId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Chosen per mode in onViewCreated: true only for external pages, where it turns on the wait
     * views and the timeout watchdog.
     */
    boolean showProgressDialog;

    /**
     * Gathers the last update time, the auth token (with "guest" as the default), the default
     * locale, the app version and the three ids from the arguments into local variables.
     */
    private void addDefaultParameters() {
        String lastUpdate;
        long date = App.getSharedPreferences().getLong("lastUpdate", -1);
        // The stored default of -1 means no update time was saved, so lastUpdate is formatted only
        // for a positive timestamp.
        if (date > 0) {
            lastUpdate = Utility.convertDateToStringISO8601Formatted(new Date(date));
        }

        String token = App.getSharedPreferences().getString("authToken", "guest");

        String lang = Locale.getDefault().toString();

        String appVersion = Utility.getAppVersionDescription();

        String presentationID, sessionID, facultyID;

        // Only the second factory writes these keys, so for fragments made by the first one the ""
        // defaults are returned.
        presentationID = getArguments().getString(ARG_PRESENTATION_ID, "");
        sessionID = getArguments().getString(ARG_SESSION_ID, "");
        facultyID = getArguments().getString(ARG_FACULTY_ID, "");
    }

    /**
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // links the WebView and the wait views to the corresponding layout view components
        mWebView = (WebView) view.findViewById(R.id.fragmentWebView_webView);
        mWaitImage = (ImageView) view.findViewById(R.id.fragmentWebView_icon);
        mWaitProgress = (ProgressBar) view.findViewById(R.id.fragmentWebView_progress);
        mWaitView = view.findViewById(R.id.fragmentWebView_view);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // These file-URL settings exist only from API 16; they are turned on just for bundle mode,
        // whose page is itself loaded from a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            boolean localBundle = getArguments().getInt(ARG_TYPE) == WEBVIEW_TYPE_BUNDLE;
            mWebView.getSettings().setAllowFileAccessFromFileURLs(localBundle);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(localBundle);
        }

        // Built from the configured WebView and the package name in PONTO_MODULES_PACKAGE.
        mPonto = new Ponto(mWebView, PONTO_MODULES_PACKAGE);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "WebView started loading: " + url);

                // Each start arms the timeout and clears the error flag, so a failure from an
                // earlier load cannot mark this one as failed.
                mTimeoutError = true;
                mWebViewError = false;
                // The watchdog acts only for its own load, not for a later one that re-armed the flag.
                final int load = ++mLoadCount;

                if (showProgressDialog) {
                    mWaitImage.setVisibility(View.VISIBLE);
                    mWaitProgress.setVisibility(View.VISIBLE);
                    mWaitView.setVisibility(View.VISIBLE);

                    // stops loading if the page has not finished within TIMEOUT
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(TIMEOUT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Example: load 1 starts and mLoadCount becomes 1, then load 2 starts
                            // within the 60 s and it becomes 2; when the first thread wakes, 1 !=
                            // 2, so it does nothing. The stop is posted to the WebView because
                            // WebView calls must run on the UI thread.
                            if (mTimeoutError && load == mLoadCount) {
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.stopLoading();
                                        // Marks the load as failed so that onPageFinished shows
                                        // the retry dialog instead of revealing a partial page.
                                        mWebViewError = true;
                                    }
                                });
                            }

                        }
                    }).start();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing this disarms any pending watchdog for the load that just finished.
                mTimeoutError = false;
                if (showProgressDialog) {
                    mWaitImage.setVisibility(View.GONE);
                    mWaitProgress.setVisibility(View.GONE);
                    mWaitView.setVisibility(View.GONE);
                }

                // mDidLoadUrl is set only on success, so a failed load is tried again on the next
                // onResume.
                if (mWebViewError) {
                    showErrorMessage();
                } else {
                    changeWebViewVisibility(true);
                    mDidLoadUrl = true;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hides the WebView so the browser's own error page is not shown; the flag set
                // below is acted on in onPageFinished.
                changeWebViewVisibility(false);

                mWebViewError = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto and tel links open an intent instead of navigating. split(":")[1] keeps
                // the text between the first and second colon, e.g. "tel:+39123" gives "+39123".
                // Returning true stops the WebView from loading the link, while false lets it load
                // any other URL itself.
                if (url.startsWith("mailto:")) {
                    Utility.openMailIntent(url.split(":")[1], null, getActivity());
                    return true;
                } else if (url.startsWith("tel:")) {
                    Utility.openPhoneIntent(url.split(":")[1], getActivity());
                    return true;
                }

                return false;
            }
        });
        mType = getArguments().getInt(ARG_TYPE);
        String url = getArguments().getString(ARG_URL);
        mFragmentTag = getArguments().getInt(ARG_TAG);

        // For embedded mode the url argument holds HTML markup, which reloadWebView passes as page
        // data rather than as an address.
        switch (mType) {
            case WEBVIEW_TYPE_BUNDLE:
                mUrl = url;
                showProgressDialog = false;
                break;

            case WEBVIEW_TYPE_EXTERNAL:
                mUrl = url;
                addDefaultParameters();
                showProgressDialog = true;
                break;

            case WEBVIEW_TYPE_EMBEDDED:
                mUrl = url;
                showProgressDialog = false;
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flags are reset so a recreated view starts a fresh load. The client is detached
        // before stopLoading, so stopping triggers none of this fragment's callbacks.
        mWebViewError = false;
        mDidLoadUrl = false;

        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity act = getActivity();
        if (act != null) {
            // While the fragment is resumed, the window resizes for the keyboard so page inputs
            // stay visible; onPause sets it back to SOFT_INPUT_ADJUST_NOTHING.
            act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Repeats on each resume until a load succeeds. concatenateParametersToUrl returns the URL
        // as given, so mUrl keeps its value.
        if (!mDidLoadUrl && mUrl != null) {
            mUrl = concatenateParametersToUrl(mUrl);
            reloadWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard before leaving so it does not stay open over the next screen.
        closeKeyboard();

        Activity act = getActivity();
        if (act != null) {
            act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Does nothing when the fragment is detached or no view has focus, because hiding needs the
     * focused view's window token.
     */
    private void closeKeyboard() {
        Activity act = getActivity();
        if (act != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = act.getCurrentFocus();
            if (v != null)
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reads the file line by line with the platform default charset and adds '\n' after every
     * line, the last one included. It returns null on any IOException, such as a missing file,
     * which reloadWebView treats as an error.
     */
    private String getHtmlString(String path) {
        String filestring = null;
        FileInputStream instream = null;
        try {
            instream = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder total = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            reader.close();
            filestring = total.toString();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return filestring;
    }

    /**
     * Loads mUrl according to mType and shows the retry dialog when a bundle file cannot be read
     * or no network is available. The retry button calls this method again.
     */
    private void reloadWebView() {
        boolean error = false;
        if (mUrl != null) {
            switch (mType) {
                case WEBVIEW_TYPE_BUNDLE: /* url: local file path */
                    String html = getHtmlString(mUrl);
                    // A missing or unreadable file shows the retry dialog, not a blank page.
                    if (html != null) {
                        // The base URL is built from the file path, so relative links in the page
                        // resolve against that file's location.
                        mWebView.loadDataWithBaseURL("file:///" + mUrl, html, "text/html", "UTF-8", null);
                    } else {
                        error = true;
                    }
                    break;

                case WEBVIEW_TYPE_EXTERNAL: /* url: full external url */
                    // Without an active network, the dialog appears at once instead of waiting for
                    // a WebView error or the timeout.
                    if (isNetworkAvailable()) {
                        mWebView.loadUrl(mUrl);
                    } else {
                        error = true;
                    }
                    break;

                case WEBVIEW_TYPE_EMBEDDED:
                    // The HTML string in mUrl is rendered against the service's default base URL,
                    // which relative links in it resolve against.
                    mWebView.loadDataWithBaseURL(Service.getInstance().getDefaultWebViewBaseUrl(), mUrl, "text/html", "UTF-8", null);
                    break;
            }
        }

        if (error) {
            showErrorMessage();
        }
    }

    /**
     * Requires an attached activity for its resources and dialog. Cancel clears the guard and
     * leaves through the activity's back navigation; Retry clears the guard and calls
     * reloadWebView, which may open this dialog again.
     */
    private void showErrorMessage() {
        if (!mShowingErrorMessage) {
            mShowingErrorMessage = true;

            String message = getActivity().getResources().getString(R.string.loading_webViewError);
            String retry = getActivity().getResources().getString(R.string.button_retry);
            String cancel = getActivity().getResources().getString(R.string.button_cancel);

            new SweetAlertDialog(getActivity())
                    .setTitleText(getString(R.string.app_name))
                    .setContentText(message)
                    .setCancelText(cancel)
                    .setConfirmText(retry)
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            mShowingErrorMessage = false;
                            sweetAlertDialog.dismiss();
                            Activity act = getActivity();
                            if (act != null) {
                                act.onBackPressed();
                            }
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();

                            mShowingErrorMessage = false;
                            reloadWebView();
                        }
                    })
                    .show();
        }
    }

    /**
     * Runs through runOnUiThread so it can be called from any thread; it needs the fragment to be
     * attached, because getActivity() is dereferenced.
     */
    private void changeWebViewVisibility(final boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visibility = visible ? View.VISIBLE : View.GONE;
                mWebView.setVisibility(visibility);
            }
        });
    }

    /**
     * Returns false when detached or when there is no active network; a network that is still
     * connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        Activity act = getActivity();
        if (act != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Returns url unchanged.
     */
    private String concatenateParametersToUrl(String url) {
        return url;
    }
}
