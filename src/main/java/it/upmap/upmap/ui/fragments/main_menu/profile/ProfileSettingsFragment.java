/*
 * Builds the profile-settings screen. When the view is created, it reads a stored ProfileSetting
 * through Service and shows its items in a vertical RecyclerView backed by
 * ProfileSettingListAdapter; if there are no items, it shows a "not available" message instead.
 * The footer shows the main motorcycle's model and brand descriptions from MainMotorcycleManager,
 * and then the inherited initFooterInfo runs on the same footer view. The host activity and the
 * application context are captured in onCreate and read in onCreateView, which the fragment
 * lifecycle always calls later. The other lifecycle overrides only delegate to super.
 */
package it.upmap.upmap.ui.fragments.main_menu.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.ProfileSetting;
import it.upmap.upmap.model.ProfileSettingItem;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.adapters.ProfileSettingListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProfileSettingsFragment extends BaseBluetoothFragment {
    /**
     * Application context rather than the activity, passed to the layout manager and the list
     * adapter.
     */
    private Context mContext;
    /**
     * Set by casting getActivity(), so hosting this fragment in any activity other than
     * MainActivity throws ClassCastException in onCreate.
     */
    private MainActivity mActivity;

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    /* Lifecycles */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        mContext = mActivity.getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_profile_settings, container, false);
        View motoInfo = layout.findViewById(R.id.main_menu_footer);
        List<ProfileSettingItem> mItems = new ArrayList<>();
        // The message text view sits inside the layout_noDataToShow include, so it is looked up
        // through that container rather than directly on the root layout.
        TextView mTxtNoDataToShow = (TextView)layout.findViewById(R.id.layout_noDataToShow).findViewById(R.id.textView_noDataToShow);

        TextView mModelFooter = (TextView)motoInfo.findViewById(R.id.textView_motoModel);
        TextView mBrandFooter = (TextView)motoInfo.findViewById(R.id.textView_motoBrand);
        Brand brand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model model = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();

        // If either brand or model is missing, both footer texts keep whatever the layout defines;
        // they are never partly filled.
        if (brand != null && model != null) {
            mModelFooter.setText(model.description);
            mBrandFooter.setText(brand.description);
        }

        // The settings are read again from storage each time the view is recreated, so the list
        // reflects the latest stored profile.
        ProfileSetting profile = retrieveProfileSetting();
        mItems = profile.items;
        // Exactly one of the two states is shown: with at least one item the message is hidden and
        // the list is bound; with zero items the list gets no adapter and the message becomes
        // visible.
        if (mItems.size() > 0) {
            mTxtNoDataToShow.setVisibility(View.GONE);

            RecyclerView mRecyclerViewProfileSettings = (RecyclerView)layout.findViewById(R.id.recycler_view_profile_list);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // The adapter also receives this fragment and the activity, so it can call back into
            // them.
            ProfileSettingListAdapter profileSettingListAdapter = new ProfileSettingListAdapter(mContext, mItems, this, mActivity);
            mRecyclerViewProfileSettings.setLayoutManager(mLayoutManager);
            mRecyclerViewProfileSettings.setAdapter(profileSettingListAdapter);
        } else {
            mTxtNoDataToShow.setVisibility(View.VISIBLE);
            // The message view is made visible explicitly because the earlier branch may have set
            // it to GONE on a previous layout of the same view.
            mTxtNoDataToShow.setText(getString(R.string.profile_not_available_moto));
        }

        // footer
        initFooterInfo(motoInfo);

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

    /* Helper Methods */

    private ProfileSetting retrieveProfileSetting() {
        // Delegates to the Service singleton's stored copy; no network request happens here.
        return Service.getInstance().getProfileSettingFromStorage();
    }

}
