/*
 * A panel of six image buttons that forwards taps to the hosting activity through
 * OnDashboardActionListener. onAttach requires the activity to implement the interface and throws
 * otherwise. onViewCreated looks up each button and routes its clicks to onClick. onClick maps the
 * camera and record buttons to their own callbacks and the four coloured buttons to
 * onChangeColorClick with an android.graphics.Color value. onDetach clears the listener, and
 * onClick drops any tap that arrives while it is null.
 */
package it.upmap.upmap.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.upmap.upmap.R;

public class DashboardActionFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Holds the host activity; it is set in onAttach and cleared in onDetach.
     */
    private OnDashboardActionListener mListener;

    private ImageView mCameraImageView;
    private ImageView mRecImageView;
    private ImageView mRedImageView;
    private ImageView mYellowImageView;
    private ImageView mGreenImageView;
    private ImageView mBluImageView;

    public DashboardActionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DashboardActionFragment.
     */
    public static DashboardActionFragment newInstance(String param1, String param2) {
        // Storing both values in the arguments Bundle lets them be restored when the framework
        // recreates the fragment; onCreate reads them back.
        DashboardActionFragment fragment = new DashboardActionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are null when the fragment was built with the bare constructor instead of
        // newInstance; in that case both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Only inflates the layout; the button lookups happen in onViewCreated, which runs after this
     * view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_action, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mCameraImageView = view.findViewById(R.id.fragment_dashboard_action_button_camera);
        this.mCameraImageView.setOnClickListener(this);

        this.mRecImageView = view.findViewById(R.id.fragment_dashboard_action_button_rec);
        this.mRecImageView.setOnClickListener(this);

        this.mRedImageView = view.findViewById(R.id.fragment_dashboard_action_red_button);
        this.mRedImageView.setOnClickListener(this);

        this.mYellowImageView = view.findViewById(R.id.fragment_dashboard_action_yellow_button);
        this.mYellowImageView.setOnClickListener(this);

        this.mGreenImageView = view.findViewById(R.id.fragment_dashboard_action_green_button);
        this.mGreenImageView.setOnClickListener(this);

        this.mBluImageView = view.findViewById(R.id.fragment_dashboard_action_blue_button);
        this.mBluImageView.setOnClickListener(this);

    }

    /**
     * Casting here makes a host without the interface fail as soon as the fragment attaches, not
     * on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDashboardActionListener) {
            mListener = (OnDashboardActionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnDashboardActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field drops the fragment's reference to the detached activity; each branch
        // in onClick checks for null before calling it.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Each known id triggers exactly one callback; clicks from any other view fall through
        // with no action.
        switch (v.getId()) {
            case R.id.fragment_dashboard_action_button_camera:
                if (mListener != null) {
                    mListener.onCameraClick();
                }
                break;
            case R.id.fragment_dashboard_action_button_rec:
                if (mListener != null) {
                    mListener.onRecClick();
                }
                break;
            case R.id.fragment_dashboard_action_red_button:
                if (mListener != null) {
                    // Passes an ARGB colour int; for example, Color.RED is opaque red, 0xFFFF0000.
                    mListener.onChangeColorClick(Color.RED);
                }
                break;
            case R.id.fragment_dashboard_action_yellow_button:
                if (mListener != null) {
                    mListener.onChangeColorClick(Color.YELLOW);
                }
                break;
            case R.id.fragment_dashboard_action_green_button:
                if (mListener != null) {
                    mListener.onChangeColorClick(Color.GREEN);
                }
                break;
            case R.id.fragment_dashboard_action_blue_button:
                if (mListener != null) {
                    mListener.onChangeColorClick(Color.BLUE);
                }
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnDashboardActionListener {
        void onCameraClick();
        void onRecClick();
        /**
         * Receives an android.graphics.Color int; this fragment only ever sends RED, YELLOW, GREEN
         * or BLUE.
         */
        void onChangeColorClick(int color);
    }
}
