/*
 * Shows the stored sessions (tracks) with an "n / 5" counter, an edit-mode toggle, and per-item
 * open and delete actions. onCreateView fills mDataset from Service and installs a
 * ProfileSessionListAdapter. The adapter's listener opens SessionDetailFragment, or deletes a
 * track through TrackManager and reloads the list and counter. The edit icon's tag stores the
 * current edit mode as a Boolean, which onClickEdit flips and passes to the adapter. The counter
 * and the adapter share mDataset.
 */
package it.upmap.upmap.ui.fragments.main_menu.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.TrackManager;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.Track;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.adapters.ProfileSessionListAdapter;
import it.upmap.upmap.ui.fragments.SessionDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class ProfileSessionsFragment extends BaseBluetoothFragment {

    private MainActivity mActivity;
    private Context mContext;

    private ImageView mEditImageView;
    private TextView mNumberSectionTextView;

    /**
     * The same list object is given to the adapter and refilled in place after a deletion, so the
     * adapter and the counter always read the same contents.
     */
    private List<Track> mDataset;

    /**
     * This stays null when there were no sessions at view creation; onClickEdit checks for that.
     */
    private ProfileSessionListAdapter mProfileSessionListAdapter;

    private FragmentManager mFragmentManager;

    public static ProfileSessionsFragment newInstance() {
        return new ProfileSessionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity)getActivity();
        mContext = mActivity.getApplicationContext();
        mFragmentManager = mActivity.getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_sessions, container, false);
        View mainMenuFooterView = view.findViewById(R.id.main_menu_footer);

        mDataset = new ArrayList<>();
        mNumberSectionTextView = (TextView) view.findViewById(R.id.textView_profileHeaderNumberSessions);
        mEditImageView = (ImageView)view.findViewById(R.id.imageView_profileHeaderModifyImageView);
        // The tag starts as false; onClickEdit unboxes it, so it must be set before any click can
        // arrive.
        mEditImageView.setTag(false);
        mEditImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEdit();
            }
        });

        TextView mTextViewNoDataToShow = (TextView)view.findViewById(R.id.layout_noDataToShow).findViewById(R.id.textView_noDataToShow);
        TextView mTextViewMotoModel = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoModel);
        TextView mTextViewMotoBrand = (TextView)mainMenuFooterView.findViewById(R.id.textView_motoBrand);

        // set main motorcycle info
        Brand mainBrand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model mainModel = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
        if (mainBrand != null && mainModel != null) {
            mTextViewMotoModel.setText(mainModel.description);
            mTextViewMotoBrand.setText(mainBrand.description);
        }

        // retrieve data
        mDataset.addAll(retrieveTracks());
        // With no sessions the adapter is never created, which makes edit clicks do nothing.
        if (mDataset.size() > 0) {

            // hide "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.GONE);

            // create adapter
            RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_profile_list);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
            ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            mProfileSessionListAdapter = new ProfileSessionListAdapter(mContext, mDataset, this, mActivity);
            // Both callbacks receive the track id of the row that was acted on.
            mProfileSessionListAdapter.setOnProfileSessionListAdapterListener(new ProfileSessionListAdapter.OnProfileSessionListAdapterListener() {
                @Override
                public void onItemClick(Long trackId) {
                    openDetail(trackId);
                }

                @Override
                public void onItemRemoveClick(Long trackId) {
                    // After deleting, the list is reloaded from Service instead of removing the
                    // item locally, so it matches the stored sessions. The counter is then updated
                    // from the refilled list.
                    TrackManager.sharedInstance().deleteTrackById(trackId);
                    mDataset.clear();
                    mDataset.addAll(retrieveTracks());
                    mProfileSessionListAdapter.refreshData(mDataset);
                    setNumSessionText();
                }
            });

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mProfileSessionListAdapter);

        } else {

            // show "no data to show" text view
            mTextViewNoDataToShow.setVisibility(View.VISIBLE);
            // The empty case uses the generic "no data found" string rather than one specific to
            // sessions.
            mTextViewNoDataToShow.setText(getString(R.string.configure_no_data_found));
        }

        // This runs in both branches, so the counter shows "0 / 5" when there are no sessions.
        setNumSessionText();

        // footer info
        initFooterInfo(mainMenuFooterView);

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

    // Private methods

    private List<Track> retrieveTracks() {
        return Service.getInstance().getSessions();
    }

    /**
     * Replaces the content of the sessions detail container with the session's detail and adds the
     * change to the back stack, so Back returns to the list.
     */
    private void openDetail(Long trackId) {
        SessionDetailFragment mSessionDetailFragment = SessionDetailFragment.newInstance(false, trackId);
        String tag = mSessionDetailFragment.getClass().getSimpleName();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.fragment_profile_sessions_detail_container, mSessionDetailFragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Toggles edit mode only when an adapter exists. For example, tag false and a click give tag
     * true and adapter edit mode true; a second click turns both back to false.
     */
    private void onClickEdit() {
        boolean isEditMode = (Boolean)mEditImageView.getTag();
        if (mProfileSessionListAdapter != null) {
            mEditImageView.setTag(!isEditMode);
            mProfileSessionListAdapter.setEditMode(!isEditMode);
        }
    }

    /**
     * Formats the session count over a fixed denominator of 5; for example, 3 tracks give "3 / 5"
     * and an empty list gives "0 / 5".
     */
    private void setNumSessionText() {
        String textTitle = "0 / 5";
        if (mDataset.size() > 0) {
            textTitle = mDataset.size() + " / 5";
        }
        mNumberSectionTextView.setText(textTitle);
    }
}
