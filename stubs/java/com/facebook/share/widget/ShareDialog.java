// Stand-in for the Facebook SDK's ShareDialog: show() opens the Facebook share dialog (the
// stand-in com.facebook.FacebookActivity) with the content; the photos are handed over through
// FacebookActivity's attachment store, because bitmaps do not fit in an Intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    /** Request code of the share dialog; distinct from the login's. */
    public static final int SHARE_REQUEST_CODE = 0xface + 1;

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void show(SharePhotoContent content, Mode mode) {
        if (content == null) return;
        Intent intent = new Intent(mActivity, FacebookActivity.class);
        intent.setAction(FacebookActivity.ACTION_SHARE);
        intent.putExtra(FacebookActivity.EXTRA_SHARE_CALL_ID, FacebookActivity.putAttachment(content));
        intent.putExtra(FacebookActivity.EXTRA_SHARE_MODE, (mode != null ? mode : Mode.AUTOMATIC).name());
        mActivity.startActivityForResult(intent, SHARE_REQUEST_CODE);
    }
}
