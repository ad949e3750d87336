/*
 * Shows help steps in a four-page ViewPager with dot indicators and a single button that moves
 * forward. Each page change stores the position and updates the dots and the button text. On the
 * last page the button either opens the section chosen after login, when the fragment was started
 * with help_first_login, or removes this fragment.
 */
package it.upmap.upmap.ui.fragments.help;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.adapters.HelpStepsAdapter;

public class HelpFragment extends BaseNavigationFragment implements ViewPager.OnPageChangeListener {

    // Views
    private FragmentManager mFragmentManager;
    private MainActivity mActivity;
    private ViewPager mViewPager;
    private Button mButtonNextStep;
    /**
     * Zero-based index of the selected page. It is updated only in onPageSelected and starts at 0
     * to match the first page.
     */
    private int mViewPagerPosition = 0;
    private HelpStepsAdapter mViewPagerAdapter;
    /**
     * True only when the arguments carry help_first_login set to true. It decides where the button
     * leads from the last page.
     */
    private boolean mHelpFirstLogin;
    private View help_steps;

    /**
     * Number of pages. The button moves forward while the position is below STEPS - 1 (3), and the
     * button text is keyed to this value.
     */
    private static final int STEPS = 4;

    public HelpFragment() {
    }

    public static HelpFragment newInstance(Bundle args) {
        HelpFragment fragment = new HelpFragment();
        // With null args the fragment has no arguments, so mHelpFirstLogin stays false.
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // Depends on onCreate running while the fragment is attached to a MainActivity. Any other
        // host fails the cast.
        // The pages belong to this fragment, so they go and come back with its pager.
        mFragmentManager = getChildFragmentManager();

        // get arguments
        Bundle arguments = getArguments();
        // An empty bundle is handled the same way as no bundle.
        if (arguments != null && arguments.size() > 0) {
            mHelpFirstLogin = arguments.getBoolean("help_first_login", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_help, container, false);

        // Get Views
        help_steps = layout.findViewById(R.id.help_steps_indicator);
        mViewPager = layout.findViewById(R.id.viewpager_help);
        mButtonNextStep = layout.findViewById(R.id.button_next_step);

        //assign adapter
        mViewPagerAdapter = new HelpStepsAdapter(mFragmentManager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        mButtonNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 0 to 2 move forward one page with animation. At position 3 the button
                // finishes the help instead.
                if (mViewPagerPosition < STEPS - 1) {
                    mViewPager.setCurrentItem(mViewPagerPosition + 1, true);
                } else {
                    // result = true, if this help fragment has been showed on login process
                    if (mHelpFirstLogin) {
                        // Service picks the section id to open, and the other three arguments are
                        // passed as null.
                        int fragmentToShow = Service.getInstance().checkFragmentToShowAfterLogin();
                        mActivity.changeAppSection(fragmentToShow, null, null,null);
                    } else {
                        removeFragment();
                    }
                }
            }
        });

        return layout;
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

        // Hides the toolbar's right button each time the screen resumes.
        enableToolbarRightButton(false);
    }

    @Override
    public void onPause() {
        super.onPause();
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

    private void updateDotsColor(int position) {
        if (help_steps != null) {
            ViewGroup steps = (ViewGroup) help_steps;
            // Each child of the indicator is cast to ImageView. The child whose index equals the
            // page gets the red dot and all others get the white dot.
            for(int i = 0; i < steps.getChildCount(); i++){
                ImageView imageView = (ImageView)steps.getChildAt(i);
                if(i == position)
                    imageView.setImageResource(R.drawable.help_red_dot);
                else
                    imageView.setImageResource(R.drawable.help_white_dot);
            }
        }
    }

    private void updateButtonText(int position) {
        if (mButtonNextStep != null) {
            // Receives the page index plus one. The last page, index 3, becomes 4, which equals
            // STEPS and shows the start text. Pages 0 to 2 become 1 to 3 and show the next text.
            if (position == STEPS) {
                mButtonNextStep.setText(getString(R.string.help_button_text_start));
            } else {
                mButtonNextStep.setText(getString(R.string.help_button_text_next));
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mViewPagerPosition = position;
        updateDotsColor(position);
        // The increment comes after the dots are updated, because the dots use the zero-based
        // index.
        position++;
        updateButtonText(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
