package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

/**
 * A wizard step that only tells the rider what to do (steps 03 to 06): its layout with the step
 * dots filled up to its index, Forward to the next step and Back to the close-wizard dialog.
 */
public abstract class ConfigurationWizardInfoStepFragment extends BaseNavigationFragment implements View.OnClickListener {
    private final int mIndex;
    private final int mLayout;
    private final int mStepsId;
    private final int mForwardId;
    private final int mBackId;
    private final int mNextTag;
    private MainActivity mActivity;

    protected ConfigurationWizardInfoStepFragment(int index, int layout, int stepsId, int forwardId, int backId, int nextTag) {
        mIndex = index;
        mLayout = layout;
        mStepsId = stepsId;
        mForwardId = forwardId;
        mBackId = backId;
        mNextTag = nextTag;
    }

    /* Lifecycles */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // Turns off the base fragment's automatic Bluetooth scan while the wizard runs.
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(mLayout, container, false);

        ViewGroup wizardStepsGroup = (ViewGroup) layout.findViewById(mStepsId);
        LinearLayout mLayoutDots = (LinearLayout) wizardStepsGroup.getChildAt(0);
        // Fills the dots up to this step's own.
        for (int i = 0; i < mIndex; i++) {
            ImageView imageView = (ImageView) mLayoutDots.getChildAt(i);
            imageView.setImageResource(R.drawable.white_filled_dot);
        }

        layout.findViewById(mForwardId).setOnClickListener(this);
        layout.findViewById(mBackId).setOnClickListener(this);
        return layout;
    }

    /* View Implementation */

    @Override
    public void onClick(View v) {
        if (v.getId() == mForwardId) {
            mActivity.changeAppSection(mNextTag, null, null, null);
        } else if (v.getId() == mBackId) {
            showCloseWizardDialog();
        }
    }
}
