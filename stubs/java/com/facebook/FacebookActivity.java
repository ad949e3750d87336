// Stand-in for the Facebook SDK's FacebookActivity, the login and share dialogs of the Facebook
// app. It shows nothing and answers at once from FacebookStandInAccount, the way the user's
// Facebook would:
// - login (ACTION_LOGIN): with an account, RESULT_OK with its token and user id, granting the
//   read permissions asked for ("email" only when the account has an e-mail); without one, the
//   user closes the dialog: RESULT_CANCELED.
// - share (ACTION_SHARE): with an account, the content is posted (kept as the last shared content)
//   and the result is RESULT_OK; without one, RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FacebookActivity extends Activity {

    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final String ACTION_SHARE = "com.facebook.standin.SHARE";

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_GRANTED_PERMISSIONS = "granted_permissions";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_SHARE_CALL_ID = "share_call_id";
    public static final String EXTRA_SHARE_MODE = "share_mode";

    private static final String TAG = "FacebookActivity";

    private static final Map<String, SharePhotoContent> sAttachments = new HashMap<>();
    private static SharePhotoContent sLastSharedContent;

    /** Keeps the content of a share call until the dialog takes it; returns the call id. */
    public static synchronized String putAttachment(SharePhotoContent content) {
        String callId = UUID.randomUUID().toString();
        sAttachments.put(callId, content);
        return callId;
    }

    private static synchronized SharePhotoContent takeAttachment(String callId) {
        return callId == null ? null : sAttachments.remove(callId);
    }

    /** The content last posted through the share dialog, or null. */
    public static synchronized SharePhotoContent getLastSharedContent() {
        return sLastSharedContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String action = request != null ? request.getAction() : null;
        FacebookStandInAccount account = FacebookStandInAccount.get();

        if (ACTION_LOGIN.equals(action)) {
            if (account == null) {
                setResult(RESULT_CANCELED);
            } else {
                ArrayList<String> asked = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
                List<String> granted = new ArrayList<>();
                granted.add("public_profile");
                if (asked != null) {
                    for (String permission : asked) {
                        if (granted.contains(permission)) continue;
                        if (!permission.equals("email") || account.email != null) granted.add(permission);
                    }
                }
                Intent result = new Intent();
                result.putExtra(EXTRA_ACCESS_TOKEN, account.token);
                result.putExtra(EXTRA_USER_ID, account.id);
                result.putExtra(EXTRA_GRANTED_PERMISSIONS, granted.toArray(new String[0]));
                setResult(RESULT_OK, result);
            }
        } else if (ACTION_SHARE.equals(action)) {
            SharePhotoContent content = takeAttachment(request.getStringExtra(EXTRA_SHARE_CALL_ID));
            if (account == null || content == null) {
                setResult(RESULT_CANCELED);
            } else {
                synchronized (FacebookActivity.class) {
                    sLastSharedContent = content;
                }
                Log.d(TAG, "Posted " + content.getPhotos().size() + " photo(s) for user " + account.id);
                setResult(RESULT_OK);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
