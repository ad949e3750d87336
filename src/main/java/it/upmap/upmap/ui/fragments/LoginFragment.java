/*
 * Shows the login screen and signs a user in by one of three routes: email and password, Google,
 * or Facebook. Email and password go to Service.apiLogin. The Google and Facebook routes first get
 * a provider token, then ask Service.checkIfSocialUserExists whether an account exists. A
 * "Forbidden" reply opens a social registration web view, while a JSONObject reply has its "token"
 * stored through Utility.saveUserLogin. Each successful route ends in downloadUserData, which
 * downloads the main JSON with the stored token and moves the activity to the help section marked
 * as first login. The login button is enabled only while both text watchers report a valid email
 * and a non-empty password.
 */
package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own buttons, and receives Google API client connection failures because
 * prepareGoogleSignIn registers it as the auto-manage listener.
 */
public class LoginFragment extends BaseNavigationFragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Keys for the extras given to the social registration web view. Both the Google and Facebook
     * routes fill them with the provider's user id and token, next to a "typeAuthentication" of
     * "GOO" or "FAC".
     */
    public static final String BUNDLE_ACCOUNT_USER_ID = "bundle_account_user_id";
    public static final String BUNDLE_ACCOUNT_USER_TOKEN = "bundle_account_user_token";

    /**
     * Request code for the Google sign-in activity. onActivityResult compares against it to send
     * that result to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 1;
    private static final String TAG = LoginFragment.class.getSimpleName();

    private MainActivity mActivity;
    /**
     * Read from the "new_registration_token" argument. When it is non-empty, onCreateView
     * downloads user data at once and onResume skips the Facebook logout.
     */
    private String mNewRegistrationToken;
    private String mFragmentTitle;
    private String mEmailAddress;
    /**
     * Filled from the password field in signIn and passed to apiLogin.
     */
    private char[] mPassword;

    /**
     * Set by the two text watchers on every change. updateUI enables the login button only when
     * both are true.
     */
    private boolean mIsValidEmail = false, mIsValidPassword = false;

    private EditText mEditTextEmailAddress, mEditTextPassword;
    private Button mButtonLogin;
    private SignInButton mButtonGoogleSignIn;
    private LoginButton mButtonFacebookSignIn;
    /**
     * Created in onCreate so it exists before onCreateView registers the Facebook callback.
     * onActivityResult forwards every result to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Built in prepareGoogleSignIn each time the view is created, and released in onPause.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Kept in a field so the asynchronous apiLogin listener in signIn can dismiss the dialog it
     * opened.
     */
    private SweetAlertDialog loadingDialog;

    /**
     * Arguments are attached only when non-null. A bundle with "new_registration_token" makes the
     * fragment fetch user data when its view is built.
     */
    public static LoginFragment newInstance(Bundle args) {
        LoginFragment fragment = new LoginFragment();
        if(args != null) fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity, or this cast throws ClassCastException. Later steps use
        // it for navigation and section tracking.
        mActivity = (MainActivity) getActivity();
        mFragmentTitle = mActivity.getString(R.string.toolbar_title_login);

        Bundle args = getArguments();
        // Empty arguments are skipped, so in that case the token stays null and the normal login
        // flow applies.
        if(args != null && args.size() > 0) {
            mNewRegistrationToken = args.getString("new_registration_token");
        }


        mCallbackManager = CallbackManager.Factory.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mEditTextEmailAddress = (EditText) view.findViewById(R.id.editText_emailAddress);
        mEditTextPassword = (EditText) view.findViewById(R.id.editText_password);
        Button buttonCreateNewAccount = (Button) view.findViewById(R.id.button_createNewAccount);
        TextView textViewForgottenPassword = (TextView) view.findViewById(R.id.textView_forgottenPassword);
        mButtonLogin = (Button) view.findViewById(R.id.button_login);
        mButtonGoogleSignIn = (SignInButton) view.findViewById(R.id.button_googleSignIn);
        mButtonFacebookSignIn = (LoginButton) view.findViewById(R.id.button_facebookSignIn);

        // Both buttons are restyled here, before listeners are attached.
        changeFacebookButton();
        changeGoogleButton();

        // If using in a fragment
        mButtonFacebookSignIn.setFragment(this);
        // The email permission is requested because retrieveFacebookUser reads the "email" field
        // and treats its absence as an auth failure.
        mButtonFacebookSignIn.setReadPermissions("email");

        mButtonGoogleSignIn.setOnClickListener(this);
        mButtonLogin.setOnClickListener(this);
        // Starts disabled, since both validity flags start false. Only the text watchers can
        // enable it.
        mButtonLogin.setEnabled(false);
        buttonCreateNewAccount.setOnClickListener(this);
        textViewForgottenPassword.setOnClickListener(this);

        mEditTextEmailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-checks the whole email text, then refreshes the button state.
                mIsValidEmail = Utility.isValidEmail(s);
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mIsValidPassword = Utility.isPasswordNotEmpty(s);
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Arriving with a registration token skips the form: user data is downloaded right away
        // with whatever token is already stored.
        if (!TextUtils.isEmpty(mNewRegistrationToken)) {
            downloadUserData();
        }

        // Must run before any click on the Google button, because startGoogleSignIn builds its
        // intent from mGoogleApiClient.
        prepareGoogleSignIn();

        // Callback registration
        mButtonFacebookSignIn.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                retrieveFacebookUser(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                // A cancelled Facebook login does nothing, while an error shows the generic
                // auth-failed message.
                showErrorMessage(getString(R.string.error_auth_failed));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onResume() {
        super.onResume();

        // Set activity current section
        mActivity.setCurrentAppSection(MainActivity.AppSection.LOGIN);

        // Removing current user credentials
        if (TextUtils.isEmpty(mNewRegistrationToken)) {
            // Outside the registration-token case, any earlier Facebook session is ended each time
            // the login screen resumes.
            Service.getInstance().facebookLogout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping auto-management before disconnecting frees the activity's auto-managed slot, so
        // a later prepareGoogleSignIn can register a new auto-managed client on the same activity.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onDetach() {
        super.onDetach();


    }

    @Override
    public void onClick(View view) {
        // Forgotten password and new account both open web-view sections with no extras. Ids not
        // listed here are ignored.
        switch (view.getId()) {
            case R.id.button_login:
                signIn();
                break;
            case R.id.textView_forgottenPassword:
                mActivity.changeAppSection(R.string.tag_fragment_forgotten_password_web_view, null, null, null);
                break;
            case R.id.button_createNewAccount:
                mActivity.changeAppSection(R.string.tag_fragment_create_new_account_web_view, null, null, null);
                break;

            case R.id.button_googleSignIn:
                startGoogleSignIn();
                break;
            default:
                break;
        }
    }

    private void updateUI() {
        if (mIsValidEmail && mIsValidPassword) {
            mButtonLogin.setEnabled(true);
        } else {
            mButtonLogin.setEnabled(false);
        }
    }

    /**
     * Starts an email login with the current field contents behind a loading dialog.
     */
    private void signIn() {
        mEmailAddress = mEditTextEmailAddress.getText().toString();
        mPassword = mEditTextPassword.getText().toString().toCharArray();
        loadingDialog = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.alert_loginInProgress));
        loadingDialog.show();

        // On failure a "Forbidden" message is replaced by the localized invalid-user text, and
        // other messages are shown as received. On success downloadUserData reads the stored
        // token, and does nothing if none is stored.
        Service.getInstance().apiLogin(mEmailAddress, mPassword, new ServiceOperation.OnServiceOperationListener() {
            @Override
            public void OnServiceOperationComplete(boolean isSuccessed, String message, Object result) {
                loadingDialog.dismiss();
                if (!isSuccessed) {
                    if (message.equals("Forbidden"))
                        message = getString(R.string.alert_invalid_user);

                    // Displaying error dialog
                    Utility.getDefaultMessageDialog(mActivity, getView(), message).show();
                } else {
                    downloadUserData();
                }
            }
        });
    }

    /**
     * Runs only when both the stored token and the system language are non-empty, and otherwise
     * returns silently with no dialog. On success it opens the help section with help_first_login
     * set to true. On failure it shows the message and logs out of Facebook. Both branches end by
     * dismissing the dialog.
     */
    private void downloadUserData() {
        String token;

        String language = Utility.getSystemLanguage(false);

        token = Utility.getStoredToken();

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language)) {
            final SweetAlertDialog loadingDialog = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.loading_loadingGenericMessage));
            loadingDialog.show();
            Service.getInstance().downloadMainJson(token, language, false, new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(boolean isSuccessed, String message, Object result) {

                    if (isSuccessed) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("help_first_login", true);
                        mActivity.changeAppSection(R.string.tag_fragment_help, extras, null, null);
                    } else {
                        Utility.getDefaultMessageDialog(mActivity, getView(), message).show();
                        Service.getInstance().facebookLogout();
                    }
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Shared end point of the Google and Facebook routes once the server token has been saved.
     */
    private void postSignInOperations() {
        downloadUserData();
    }

    private void prepareGoogleSignIn() {
        // The sign-in options ask for the profile and email, and the email is needed later for
        // GoogleAuthUtil.getToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .build();

        // Auto-management ties the client's connection to the activity's lifecycle and sends
        // failures to onConnectionFailed in this fragment.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .enableAutoManage(mActivity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google request code is handled here. Every result, including that one, is then
        // passed to the Facebook callback manager, which reacts only to its own requests.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // A failed sign-in surfaces as ApiException from getResult. Its status code is logged
            // and the auth-failed message shown.
            GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);

            completeSignIn(signInAccount);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            showErrorMessage(getString(R.string.error_auth_failed));
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Reached through the auto-manage registration whenever the Google client cannot connect.
        showErrorMessage(getString(R.string.error_connection_failed));
    }

    /**
     * Google route. A null account does nothing. The account id is captured as final for use in
     * the nested callbacks.
     */
    private void completeSignIn(GoogleSignInAccount account) {
        if(account != null) {
            final String userId = account.getId();

            // GoogleAuthUtil.getToken blocks and must not run on the main thread. A failure leaves
            // token null, and onPostExecute then shows the auth-failed message.
            new AsyncTask<Void, Void, Void>() {
                String token;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Requests an OAuth2 token for the profile scope tied to the account's
                        // email. Either exception is only printed, which leaves token null.
                        token = GoogleAuthUtil.getToken(getContext(), account.getEmail(), "oauth2:https://www.googleapis.com/auth/userinfo.profile");
                    } catch (GoogleAuthException | IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    if (!TextUtils.isEmpty(token)) {
                        final SweetAlertDialog loadingDialog = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.alert_loginInProgress));
                        loadingDialog.show();

                        // Routing on the server reply: "Forbidden" means no account exists, so the
                        // registration web view opens with the id, token and "GOO". A JSONObject
                        // result means the user exists, and its token is saved.
                        Service.getInstance().checkIfSocialUserExists(token, userId, "GOO",
                                new ServiceOperation.OnServiceOperationListener() {
                            @Override
                            public void OnServiceOperationComplete(boolean isSuccessed, String message, Object result) {
                                if (!isSuccessed && message.equals("Forbidden")) {
                                    Bundle extras = new Bundle();
                                    extras.putString(BUNDLE_ACCOUNT_USER_ID, userId);
                                    extras.putString(BUNDLE_ACCOUNT_USER_TOKEN, token);
                                    extras.putString("typeAuthentication", "GOO");

                                    // Open web view fragment
                                    mActivity.changeAppSection(R.string.tag_fragment_create_new_account_from_social_web_view, extras, null, null);
                                } else if (isSuccessed && result.getClass() == JSONObject.class) {
                                    // The token is saved on a background thread, and
                                    // postSignInOperations runs in onPostExecute, after the save,
                                    // so downloadUserData can read it. If "token" is missing,
                                    // nothing is saved and downloadUserData uses whatever token
                                    // was stored before.
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            JSONObject jsonToken = (JSONObject) result;
                                            try {
                                                if (jsonToken.has("token"))
                                                    Utility.saveUserLogin(jsonToken.getString("token"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            postSignInOperations();
                                        }
                                    }.execute();
                                } else {
                                    // Any other failure (network, server error) signs nobody in.
                                    showErrorMessage(getString(R.string.error_auth_failed));
                                }
                                // Dismissed after every branch, even while the background save may
                                // still be running.
                                loadingDialog.dismiss();
                            }
                        });
                    } else {
                        showErrorMessage(getString(R.string.error_auth_failed));
                    }
                }
            }.execute();
        }
    }

    private void showErrorMessage(String message) {
        Utility.getDefaultMessageDialog(mActivity, getView(), message).show();
    }

    /**
     * Facebook route. A Graph "me" request asks for id, name and email, and its callback passes
     * the id and email with the access token to the Facebook completeSignIn.
     */
    private void retrieveFacebookUser(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            AccessToken userToken = loginResult.getAccessToken();
                            // getString throws if the user did not grant the email permission. The
                            // exception is logged, the auth-failed message shown and no login continues.
                            String userEmail = object.getString("email");
                            String userId = object.getString("id");

                            completeSignIn(userToken, userId, userEmail);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                            showErrorMessage(getString(R.string.error_auth_failed));
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Requires a non-null token and a non-empty id and email, and otherwise does nothing. The
     * server reply is routed as in the Google route, with "FAC". Here a failure other than
     * "Forbidden" shows no message and only dismisses the dialog.
     */
    private void completeSignIn(AccessToken userToken, String userId, String userEmail) {
        if(userToken != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userEmail)) {
            final String accessToken = userToken.getToken();

            final SweetAlertDialog loadingDialog = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.alert_loginInProgress));
            loadingDialog.show();

            Service.getInstance().checkIfSocialUserExists(accessToken, userId, "FAC",
                    new ServiceOperation.OnServiceOperationListener() {
                        @Override
                        public void OnServiceOperationComplete(boolean isSuccessed, String message, Object result) {
                            if (!isSuccessed && message.equals("Forbidden")) {
                                Bundle extras = new Bundle();
                                extras.putString(BUNDLE_ACCOUNT_USER_ID, userId);
                                extras.putString(BUNDLE_ACCOUNT_USER_TOKEN, accessToken);
                                extras.putString("typeAuthentication", "FAC");

                                // Open web view fragment
                                mActivity.changeAppSection(R.string.tag_fragment_create_new_account_from_social_web_view, extras, null, null);
                            } else if (isSuccessed && result.getClass() == JSONObject.class){

                                // The token is saved in the background, then postSignInOperations
                                // runs afterwards on the main thread, as in the Google route.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        JSONObject jsonToken = (JSONObject) result;
                                        try {
                                            if (jsonToken.has("token"))
                                                Utility.saveUserLogin(jsonToken.getString("token"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        postSignInOperations();
                                    }
                                }.execute();
                            }
                            loadingDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Replaces the Facebook button's icon with a larger copy and sets its own padding. The
     * two-argument getDrawable is used only from Lollipop (API 21) on.
     */
    private void changeFacebookButton() {
        Drawable drawable;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = mActivity.getResources().getDrawable(R.drawable.com_facebook_button_icon);
        } else {
            drawable = mActivity.getResources().getDrawable(R.drawable.com_facebook_button_icon, null);
        }

        // scale it to fit
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() * 1.45f), (int)(drawable.getIntrinsicHeight() * 1.45f));
        mButtonFacebookSignIn.setCompoundDrawables(drawable, null, null, null);
        mButtonFacebookSignIn.setCompoundDrawablePadding(mActivity.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        // Right padding is set to 0. Left, top and bottom come from dimension resources.
        mButtonFacebookSignIn.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                mActivity.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0,
                mActivity.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));

        mButtonFacebookSignIn.setGravity(Gravity.START);
        mButtonFacebookSignIn.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Walks only the direct children of the Google button and sets the localized label on every
     * TextView child found.
     */
    private void changeGoogleButton() {

        for(int i = 0; i < mButtonGoogleSignIn.getChildCount(); i++) {

            View v = mButtonGoogleSignIn.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(getString(R.string.fragment_login_button_google));
                tv.setGravity(Gravity.START);
                tv.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
    }

}
