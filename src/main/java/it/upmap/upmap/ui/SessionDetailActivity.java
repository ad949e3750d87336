package it.upmap.upmap.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.fragments.SessionDetailFragment;

/**
 * Shows a recorded ride (started from the dashboard when a track finishes, or from the camera
 * after the video is saved) in a SessionDetailFragment, where it is reviewed and saved.
 * Extras: "save_type" (boolean, the track is a new temporary one to save) and "track_id" (Long).
 * The activity closes when the fragment reports the save done, or on Back; Back first lets the
 * fragment drop a temporary track that was not saved.
 */
public class SessionDetailActivity extends AppCompatActivity {

    private static final String EXTRA_SAVE_TYPE = "save_type";
    private static final String EXTRA_TRACK_ID = "track_id";
    private static final String TAG_SESSION_DETAIL_FRAGMENT = "session_detail_fragment";

    /**
     * Implemented by the hosted fragment: handles Back before the activity closes; returns true
     * when it has handled it.
     */
    public interface OnBackPressedListener {
        boolean doBack();
    }

    private OnBackPressedListener mOnBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_detail);

        SessionDetailFragment fragment = null;
        if (savedInstanceState != null) {
            // Re-created: the fragment manager has restored the fragment
            Fragment restored = getSupportFragmentManager().findFragmentByTag(TAG_SESSION_DETAIL_FRAGMENT);
            if (restored instanceof SessionDetailFragment) {
                fragment = (SessionDetailFragment) restored;
            }
        }
        if (fragment == null) {
            boolean saveType = getIntent().getBooleanExtra(EXTRA_SAVE_TYPE, false);
            long trackId = getIntent().getLongExtra(EXTRA_TRACK_ID, 0L);

            fragment = SessionDetailFragment.newInstance(saveType, trackId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_session_detail_container, fragment, TAG_SESSION_DETAIL_FRAGMENT)
                    .commit();
        }

        // The session has been saved: close
        fragment.setOnSessionDetailListener(new SessionDetailFragment.OnSessionDetailListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        mOnBackPressedListener = fragment;
    }

    @Override
    public void onBackPressed() {
        if (mOnBackPressedListener == null || mOnBackPressedListener.doBack()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
