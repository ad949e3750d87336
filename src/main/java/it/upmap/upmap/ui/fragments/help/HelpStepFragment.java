/*
 * Shows one help page chosen by position. newInstance stores the position in the arguments,
 * onCreate reads it back and clamps it into range, and onCreateView uses that index to pick the
 * image, title and text at the same index of the three arrays. onCreateView relies on onCreate
 * having clamped the index first.
 */
package it.upmap.upmap.ui.fragments.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.upmap.upmap.R;

/**
 * One page of the help walkthrough: an image, a title and a text. The pager, the dots and the
 * button belong to HelpFragment.
 */
public class HelpStepFragment extends Fragment {

    /**
     * Key under which newInstance stores the position and onCreate reads it back.
     */
    private static final String ARG_POSITION = "arg_position";

    /**
     * Page contents by position; HelpStepsAdapter shows four pages (0 to 3).
     */
    private static final int[] STEP_IMAGES = {
            R.drawable.ico_navbar_title,
            R.drawable.ic_moto_style,
            R.drawable.download,
            R.drawable.camera_on
    };
    /**
     * The clamp in onCreate uses this array's length, so the image and description arrays need at
     * least as many entries.
     */
    private static final int[] STEP_TITLES = {
            R.string.help_step_1_title,
            R.string.help_step_2_title,
            R.string.help_step_3_title,
            R.string.help_step_4_title
    };
    private static final int[] STEP_DESCRIPTIONS = {
            R.string.help_step_1_description,
            R.string.help_step_2_description,
            R.string.help_step_3_description,
            R.string.help_step_4_description
    };

    private int mPosition;

    public HelpStepFragment() {
    }

    /**
     * The position goes through the arguments bundle rather than a field, so it is still there
     * when the framework re-creates the fragment.
     */
    public static HelpStepFragment newInstance(int position) {
        HelpStepFragment fragment = new HelpStepFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mPosition stays 0. A stored 7 becomes 3 and a stored -2 becomes 0.
        Bundle args = getArguments();
        if (args != null)
            mPosition = args.getInt(ARG_POSITION, 0);
        // A position outside the pages shows the nearest page.
        mPosition = Math.max(0, Math.min(mPosition, STEP_TITLES.length - 1));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_help_step, container, false);

        ImageView imageViewStep = (ImageView) layout.findViewById(R.id.imageView_helpStep);
        TextView textViewTitle = (TextView) layout.findViewById(R.id.textView_helpStepTitle);
        TextView textViewDescription = (TextView) layout.findViewById(R.id.textView_helpStepDescription);

        // The index is already within 0 to 3 here, so the array lookups cannot go out of bounds.
        imageViewStep.setImageResource(STEP_IMAGES[mPosition]);
        textViewTitle.setText(STEP_TITLES[mPosition]);
        textViewDescription.setText(STEP_DESCRIPTIONS[mPosition]);

        return layout;
    }
}
