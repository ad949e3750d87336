/*
 * Pushes and pops fragments in a single container of one activity and keeps the activity's toolbar
 * in step with the back stack. Each push or pop calls updateToolbarLeftButton, which counts the
 * back-stack entries and shows the back arrow only when there are more than one; the left button
 * click handler reads that state to decide whether to pop. The right button opens settings or,
 * once switched by setToolbarRightButtonAddDevice, starts the device wizard, and boolean flags set
 * by callers decide whether the left and right taps act. An optional OnBackIconPressed listener
 * can take over the back tap instead of the pop.
 */
package it.upmap.upmap.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.ImageDownloader;
import it.upmap.upmap.ui.components.WizardManager;
import it.upmap.upmap.ui.fragments.SettingsFragment;
import it.upmap.upmap.ui.fragments.TermsAndConditionsFragment;

/**
 * A simple Fragment Manager class which encapsulate the logic of navigation
 * trough fragment. Also manage the navigation toolbar built inside the activity
 */
public class FragmentNavigationManager {
    /**
     * Log tag used by the right button click handler.
     */
    private static final String TAG = FragmentNavigationManager.class.getSimpleName();
    private FragmentActivity mActivity;

    private int mFragmentContainerResourceId;

    private FragmentManager mFragmentManager;

    private Toolbar mToolbar;

    private RelativeLayout mToolbarLeftButtonContainer;
    private ImageView mToolbarLeftButton;
    private ImageView mToolbarTitleButton;
    private TextView mToolbarTitleText;
    private LinearLayout mToolbarTitleButtonContainer;
    private ImageButton mToolbarRightButton;
    /**
     * False by default, so the settings right button ignores taps until
     * enableToolbarRightButtonClickListener(true) is called.
     */
    private boolean rightButtonEnabled;
    private boolean titleButtonEnabled;
    private boolean leftButtonEnabled = true;
    /**
     * Set only by updateToolbarLeftButton; true while the back arrow is drawn.
     */
    private boolean showingBackButton;


    /**
     * The activity's layout must already contain the app bar views, because they are looked up
     * here and listeners are attached to them right away; a missing view makes findViewById return
     * null and the listener call throw.
     */
    public FragmentNavigationManager(FragmentActivity activity, int fragmentContainerResourceId, Toolbar toolBar) {
        mActivity = activity;
        mFragmentContainerResourceId = fragmentContainerResourceId;
        this.mToolbar = toolBar;

        mFragmentManager = activity.getSupportFragmentManager();

        mToolbarLeftButtonContainer = (RelativeLayout) activity.findViewById(R.id.appBarMain_btnLeftContainer);
        mToolbarLeftButton = (ImageView) activity.findViewById(R.id.appBarMain_btnLeft);
        mToolbarLeftButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap acts only while the back arrow is showing and the left button has not been
                // hidden; a registered listener then gets the tap instead of the fragment being
                // popped.
                if (mActivity != null && showingBackButton && leftButtonEnabled) {
                    if (mListener != null) {
                        mListener.alertUser();
                    } else {
                        removeFragment();
                    }
                }
            }
        });
        mToolbarTitleButton = (ImageView) activity.findViewById(R.id.appBarMain_btnTitle);
        mToolbarTitleText = (TextView) activity.findViewById(R.id.appBarMain_txtTitle);
        mToolbarTitleButtonContainer = (LinearLayout) activity.findViewById(R.id.appBarMain_btnTitleContainer);
        mToolbarRightButton = (ImageButton) activity.findViewById(R.id.appBarMain_btnRight);

        mToolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Right button tapped. Right button enabled = " + rightButtonEnabled);
                if (rightButtonEnabled) {
                    // Replace the fragment
                    SettingsFragment fragment = SettingsFragment.newInstance();
                    replaceFragment(fragment);
                }
            }
        });

        // Init the title image
        setToolbarTitleImage(null, R.drawable.ico_navbar_title);

        // Init the title behavior
        mToolbarTitleText.setVisibility(View.GONE);
    }

    // <editor-fold desc="Toolbar methods" default-state="collapsed">

    public void enableToolbarTitleButtonClickListener(final Boolean enabled) {
        titleButtonEnabled = enabled;
    }

    public void enableToolbarRightButtonClickListener(final Boolean enabled) {
        rightButtonEnabled = enabled;
    }

    public void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
    }

    public void showToolbar() {
        mToolbar.setVisibility(View.VISIBLE);
    }


    /**
     * Set the title image on the toolbar. If imageURL is not empty use the Url, otherwise use the local resource.
     *
     * @param imageURL The url of the image to download
     * @param resId    The local resource id
     */
    public void setToolbarTitleImage(String imageURL, int resId) {
        // With a non-empty URL the image is loaded through ImageDownloader, which gets a file name
        // derived from the URL and the local resource id as well.
        if (!Utility.isStringEmpty(imageURL))
            ImageDownloader.loadImage(mActivity, mToolbarTitleButton, imageURL, Utility.getFileNameFromUrl(imageURL), resId);
        else
            mToolbarTitleButton.setImageResource(resId);
    }

    public void setToolbarTitleClickListener(View.OnClickListener listener) {
        mToolbarTitleButtonContainer.setOnClickListener(listener);
    }

    public void setToolbarTitleButtonVisible() {
        mToolbarTitleButton.setVisibility(View.VISIBLE);
    }

    public void setToolbarRightButtonAddDevice() {
        mToolbarRightButton.setVisibility(View.VISIBLE);
        mToolbarRightButton.setImageResource(R.drawable.ic_add_white_24dp);
        // This listener replaces the settings one and does not check rightButtonEnabled; the
        // wizard is selected before the terms fragment is pushed.
        mToolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the wizard for linking device
                WizardManager.getWizardManager().setCurrentWizard(WizardManager.Wizard.DEVICE_CONFIGURATION);

                TermsAndConditionsFragment fragment = TermsAndConditionsFragment.newInstance();
                replaceFragment(fragment);
            }
        });
    }

    /**
     * Puts back the info icon and the settings listener that setToolbarRightButtonAddDevice
     * replaced; visibility is left as it was.
     */
    public void restoreRightButtonBehavior() {
        mToolbarRightButton.setImageResource(R.drawable.ic_action_info);
        mToolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightButtonEnabled) {
                    // Replace the fragment
                    SettingsFragment fragment = SettingsFragment.newInstance();
                    replaceFragment(fragment);
                }
            }
        });
    }


    // </editor-fold>

    public void removeFragment() {
        FragmentManager fm = getActivityFragmentManager();
        // The immediate pop finishes synchronously, so updateToolbarLeftButton below already sees
        // the reduced count.
        if (fm != null) fm.popBackStackImmediate();
        updateToolbarLeftButton();
    }

    /**
     * Pops back to the first entry name it finds, trying the given tag, then "profileFragment",
     * then "homeFragment"; flag 0 keeps the found entry on screen. If none is found or tag is
     * null, every entry is popped. With tag "x" absent but "profileFragment" on the stack, the
     * stack ends at the profile entry.
     */
    public void removeAllFragments(String tag) {
        FragmentManager fm = getActivityFragmentManager();
        if (fm != null) {
            boolean found = false;
            if (tag != null) {
                found = fm.popBackStackImmediate(tag, 0);
                if (!found && !tag.equals("profileFragment"))
                    found = fm.popBackStackImmediate("profileFragment", 0);
                if (!found && !tag.equals("homeFragment"))
                    found = fm.popBackStackImmediate("homeFragment", 0);
            }
            if (!found) fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Set to true whether or not anything was popped.
        MainActivity.BACK_BUTTON_ENABLED = true;

        updateToolbarLeftButton();
    }

    public void popToFragment(String tag) {
        removeAllFragments(tag);
    }

    /**
     * @return The number of fragment in the backstack
     */
    public int getNumberOfFragmentInTheBackStack() {
        int backStackEntryCount = 0;
        FragmentManager fm = getActivityFragmentManager();
        if (fm != null) {
            // Flush pending transactions so the back stack count is up to date
            fm.executePendingTransactions();
            backStackEntryCount = fm.getBackStackEntryCount();
        }
        return backStackEntryCount;
    }

    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getActivityFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(mFragmentContainerResourceId, fragment);
            // A null entry name means removeAllFragments cannot pop back to this entry by name;
            // the two-argument version names it.
            transaction.addToBackStack(null);
            transaction.commit();
        }
        updateToolbarLeftButton();
    }

    public void replaceFragment(Fragment fragment, String tag) {
        FragmentManager fm = getActivityFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(mFragmentContainerResourceId, fragment);
            // The name goes on the back-stack entry, not on the fragment, and is what
            // removeAllFragments matches.
            transaction.addToBackStack(tag);
            transaction.commit();
        }
        updateToolbarLeftButton();
    }

    public Fragment getCurrentFragment() {
        FragmentManager fm = getActivityFragmentManager();
        if (fm != null) {
            // Returns null when the back stack is empty, even if the container holds a fragment
            // added without the back stack.
            if (getNumberOfFragmentInTheBackStack() > 0)
                return fm.findFragmentById(mFragmentContainerResourceId);
            else
                return null;
        }
        return null;
    }

    public void setLeftButtonImage(int resourceId) {
        mToolbarLeftButton.setImageResource(resourceId);
    }

    public void showLeftButtonImage() {
        mToolbarLeftButton.setVisibility(View.VISIBLE);
        leftButtonEnabled = true;
    }

    public void hideLeftButtonImage() {
        // INVISIBLE keeps the button's layout space, and clearing leftButtonEnabled makes the
        // container ignore taps even when the back arrow would show.
        mToolbarLeftButton.setVisibility(View.INVISIBLE);
        leftButtonEnabled = false;
    }

    public void showRightButtonImage() {
        mToolbarRightButton.setVisibility(View.VISIBLE);
    }

    public void hideRightButtonImage() {
        mToolbarRightButton.setVisibility(View.INVISIBLE);
    }

    private FragmentManager getActivityFragmentManager() {
        return mFragmentManager;
    }

    private void updateToolbarLeftButton() {
        // The first entry counts as the root screen, so after the first replace (count 1) no arrow
        // shows and after the second (count 2) it does; resource 0 clears the image.
        if (getNumberOfFragmentInTheBackStack() > 1) {
            showingBackButton = true;
            mToolbarLeftButton.setImageResource(R.drawable.ico_freccia_back_white);
        } else {
            showingBackButton = false;
            mToolbarLeftButton.setImageResource(0);
        }
    }

    /**
     * While set, back taps call alertUser and nothing is popped; passing null to setListener
     * brings popping back.
     */
    private OnBackIconPressed mListener;

    public interface OnBackIconPressed {
        void alertUser();
    }

    public void setListener(OnBackIconPressed mListener) {
        this.mListener = mListener;
    }
}
