/*
 * Builds the profile menu screen: a header with the user's name and edit and log-out buttons, a
 * list of rows that switch the hosting MainActivity to profile sub-sections, and a footer with the
 * main motorcycle's brand and model. On the first visible resume it downloads the main JSON and
 * clears the stored map info tables. It then refetches map info one associated mapping per request
 * through getMapInfo, and updateMapInfo(false) ends the chain. That final step dismisses the
 * shared loading dialog, marks the profile as updated, may show the update notifier and may jump
 * to the maps section. The video gallery row is enabled or disabled on each resume, depending on
 * whether the video folder holds any entries.
 */
package it.upmap.upmap.ui.fragments.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.MapInfo;
import it.upmap.upmap.model.MapInfoLanguages;
import it.upmap.upmap.model.MapInfoVersions;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.User;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;

import java.io.File;
import java.util.List;

public class ProfileFragment extends BaseBluetoothFragment implements View.OnClickListener {
    private ImageButton mButtonProfileHeaderLogOut, mButtonProfileHeaderModify;
    private LinearLayout mLinearLayoutProfileListVideoGallery;
    private TextView mTextViewProfileHeaderUserName;
    private MainActivity mActivity;
    private Context mContext;
    private Storage mStorage;
    /**
     * Colour ints resolved once in onCreate and applied to the video gallery row's label when it
     * is switched between the enabled and disabled states.
     */
    private int mEnabledItemTextColor, mDisabledItemTextColor;
    /**
     * mNewMapFromStore comes from the "new_map_from_store" argument and is cleared in onPause.
     * profileAlreadyUpdated is set only when the map info chain finishes, so later resumes of the
     * same instance skip the download.
     */
    private boolean mNewMapFromStore = false, profileAlreadyUpdated = false;
    /**
     * True when the last successful service call returned a non-null result object; it is read
     * when the refresh ends to decide whether showUpdateNotifierDialog runs.
     */
    private boolean mNewUpdateAvailable = false;
    /**
     * Created and shown before a request starts, and dismissed either on failure or by
     * updateMapInfo(false); the same field is shared by onResume and updateUserData.
     */
    private SweetAlertDialog dialogLoadProfile = null;

    /**
     * With null args no arguments are set, so onCreate finds none and mNewMapFromStore stays
     * false.
     */
    public static ProfileFragment newInstance(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here. The activity is kept for every section change in onClick.
        mActivity = (MainActivity) getActivity();
        mContext = getContext();
        mStorage = new Storage();
        mEnabledItemTextColor = ContextCompat.getColor(mContext, R.color.profile_list_text_color);
        mDisabledItemTextColor = ContextCompat.getColor(mContext, R.color.profile_list_disabled_item);

        Bundle args = getArguments();
        if (args != null) {
            // An empty bundle is skipped, and getBoolean falls back to false when the key is
            // absent.
            if (args.size() > 0) {
                mNewMapFromStore = args.getBoolean("new_map_from_store", false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        View layoutProfileHeader = view.findViewById(R.id.layout_profile_header);
        View footerLayout = view.findViewById(R.id.main_menu_footer);
        View layoutProfileList = view.findViewById(R.id.layout_profile_list);

        mTextViewProfileHeaderUserName = (TextView) layoutProfileHeader.findViewById(R.id.textView_profileHeaderUserName);
        mButtonProfileHeaderModify = (ImageButton) layoutProfileHeader.findViewById(R.id.button_profileHeaderModify);
        mButtonProfileHeaderLogOut = (ImageButton) layoutProfileHeader.findViewById(R.id.button_profileHeaderLogOut);

        LinearLayout linearLayoutProfileListMoto = (LinearLayout) layoutProfileList.findViewById(R.id.linearLayout_profileListMoto);
        LinearLayout linearLayoutProfileListDevices = (LinearLayout) layoutProfileList.findViewById(R.id.linearLayout_profileListDevices);
        LinearLayout linearLayoutProfileListMaps = (LinearLayout) layoutProfileList.findViewById(R.id.linearLayout_profileListMaps);
        LinearLayout linearLayoutProfileListDashboard = (LinearLayout) layoutProfileList.findViewById(R.id.linearLayout_profileListDashboard);
        mLinearLayoutProfileListVideoGallery = (LinearLayout) layoutProfileList.findViewById(R.id.linearLayout_profileListVideoGallery);
        LinearLayout linearLayoutProfileListSettings = (LinearLayout) layoutProfileList.findViewById(R.id.linearLayout_profileListSettings);
        LinearLayout linearLayoutProfileListSession = (LinearLayout) layoutProfileList.findViewById(R.id.linearLayout_profileListSession);

        TextView textViewMotoModel = (TextView) footerLayout.findViewById(R.id.textView_motoModel);
        TextView textViewMotoBrand = (TextView) footerLayout.findViewById(R.id.textView_motoBrand);

        // Both values must be present for the footer texts to be set; if either is null the
        // layout's own texts stay.
        Brand mainMotorcycleBrand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model mainMotorcycleModel = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
        if (mainMotorcycleBrand != null && mainMotorcycleModel != null) {
            textViewMotoModel.setText(mainMotorcycleModel.description);
            textViewMotoBrand.setText(mainMotorcycleBrand.description);
        }

        // All nine clickable views share this fragment as listener, and onClick tells them apart
        // by view id.
        mButtonProfileHeaderLogOut.setOnClickListener(this);
        mButtonProfileHeaderModify.setOnClickListener(this);
        linearLayoutProfileListMoto.setOnClickListener(this);
        linearLayoutProfileListDevices.setOnClickListener(this);
        linearLayoutProfileListMaps.setOnClickListener(this);
        linearLayoutProfileListDashboard.setOnClickListener(this);
        mLinearLayoutProfileListVideoGallery.setOnClickListener(this);
        linearLayoutProfileListSettings.setOnClickListener(this);
        linearLayoutProfileListSession.setOnClickListener(this);

        initFooterInfo(footerLayout);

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

        // The download and the header refresh run only while the fragment is marked visible to the
        // user; the video gallery row below is refreshed on every resume.
        if (getUserVisibleHint()) {
            if (!profileAlreadyUpdated) {
                final String token = Utility.getStoredToken();
                final String language = Utility.getSystemLanguage(false);

                // Without a stored token or a language no dialog is shown and no download starts;
                // the header is still filled from stored users.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language)) {
                    dialogLoadProfile = Utility.getDefaultLoadingDialog(getActivity(), getString(R.string.loading_loadingGenericMessage));
                    dialogLoadProfile.show();

                    // mNewMapFromStore is passed as read at this moment; the callback later reads
                    // the field again in updateMapInfo(false).
                    Service.getInstance().downloadMainJson(token, language, mNewMapFromStore, new ServiceOperation.OnServiceOperationListener() {
                        @Override
                        public void OnServiceOperationComplete(boolean result, String description, Object resultObject) {
                            // Profile left (or the activity recreated) meanwhile: its view and dialogs are gone.
                            if (getView() == null) {
                                return;
                            }
                            // On success the dialog stays open and updateMapInfo(true) starts the
                            // map info reload, which dismisses it at its end; on failure the
                            // dialog is dismissed after the message dialog is shown.
                            if (result) {
                                if (resultObject != null) {
                                    mNewUpdateAvailable = true;
                                } else {
                                    mNewUpdateAvailable = false;
                                }

                                updateMapInfo(true);
                            } else {
                                Utility.getDefaultMessageDialog(mActivity, getView(), description).show();
                                dialogLoadProfile.dismiss();
                            }
                        }
                    });
                }
            }

            // Runs right away, not after the download completes, so the name reflects whatever
            // user list the service holds at resume time.
            updateUI();
        }

        updateVideoGalleryUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here means a map info chain that finishes after the fragment is paused
        // does not redirect to the maps section. It also means a later tap on the maps row
        // forwards false.
        mNewMapFromStore = false;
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

    @Override
    public void onClick(View v) {
        // Every branch except log-out and modify first records the section with
        // setCurrentAppSection and then calls changeAppSection; the dashboard branch only changes
        // section.
        switch (v.getId()) {
            case R.id.button_profileHeaderLogOut:
                logOut();
                break;

            case R.id.button_profileHeaderModify:
                updateUserProfile();
                break;

            case R.id.linearLayout_profileListMoto:
                mActivity.setCurrentAppSection(MainActivity.AppSection.PROFILE_MOTORCYCLES);
                mActivity.changeAppSection(R.string.tag_fragment_profile_moto, null, null, null);
                break;

            case R.id.linearLayout_profileListDevices:
                mActivity.setCurrentAppSection(MainActivity.AppSection.PROFILE_DEVICES);
                mActivity.changeAppSection(R.string.tag_fragment_profile_devices, null, null, null);
                break;

            case R.id.linearLayout_profileListMaps:
                mActivity.setCurrentAppSection(MainActivity.AppSection.PROFILE_MAPS);

                Bundle bundle = new Bundle();
                // Forwards the store flag so the maps section knows a new map came from the store;
                // the flag is false after any pause.
                bundle.putBoolean("new_map_from_store", mNewMapFromStore);
                mActivity.changeAppSection(R.string.tag_fragment_profile_maps, bundle, null, null);
                break;

            case R.id.linearLayout_profileListDashboard:
                mActivity.changeAppSection(R.string.tag_fragment_profile_dashboard, null, null, null);
                break;

            case R.id.linearLayout_profileListVideoGallery:
                mActivity.setCurrentAppSection(MainActivity.AppSection.PROFILE_VIDEO_GALLERY);
                mActivity.changeAppSection(R.string.tag_fragment_profile_video_gallery, null, null, null);
                break;

            case R.id.linearLayout_profileListSettings:
                mActivity.setCurrentAppSection(MainActivity.AppSection.PROFILE_SETTING);
                mActivity.changeAppSection(R.string.tag_fragment_profile_settings, null, null, null);
                break;

            case R.id.linearLayout_profileListSession:
                mActivity.setCurrentAppSection(MainActivity.AppSection.PROFILE_SESSION);
                mActivity.changeAppSection(R.string.tag_fragment_profile_sessions, null, null, null);
                break;
        }
    }

    private void logOut() {
        Service.getInstance().startLogOutOperations();
    }

    /**
     * Only the first user in the service's list is shown; a null or empty list leaves the header
     * text unchanged.
     */
    private void updateUI() {
        List<User> allUsers = Service.getInstance().getUsers();

        if (allUsers != null) {
            if (allUsers.size() > 0) {
                User user = allUsers.get(0);
                String userName = user.userName;

                mTextViewProfileHeaderUserName.setText(userName);
            }
        }
    }

    /**
     * Opens the profile-edit web view section, passing the stored token and system language;
     * nothing happens if either is empty.
     */
    private void updateUserProfile() {
        String token = Utility.getStoredToken();
        String language = Utility.getSystemLanguage(false);
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language)) {
            mActivity.changeAppSection(R.string.tag_fragment_main_menu_profile_modify_web_view, null, token, language);
        }
    }


    /**
     * Same flow as the download in onResume, but it calls apiProfileLight with its own loading
     * message. On failure it dismisses the dialog before showing the message.
     */
    private void updateUserData() {
        String token = Utility.getStoredToken();
        String language = Utility.getSystemLanguage(false);
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language)) {
            dialogLoadProfile = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.loading_updatingInfo));
            dialogLoadProfile.show();

            Service.getInstance().apiProfileLight(token, language, new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(boolean result, String description, Object resultObject) {
                    // as in onResume: no view, no answer to show
                    if (getView() == null) {
                        return;
                    }
                    if (result) {
                        if (resultObject != null) {
                            mNewUpdateAvailable = true;
                        } else {
                            mNewUpdateAvailable = false;
                        }

                        updateMapInfo(true);
                    } else {
                        dialogLoadProfile.dismiss();

                        Utility.getDefaultMessageDialog(mActivity, getView(), description).show();
                    }
                }
            });
        }
    }

    /**
     * With reload true it wipes all MapInfo, MapInfoVersions and MapInfoLanguages rows and lets
     * getMapInfo rebuild them. With reload false it is the terminal step of the chain, and it
     * relies on dialogLoadProfile having been set by the flow that started the refresh.
     */
    private void updateMapInfo(boolean reload) {
        if (reload) {
            SugarRecord.deleteAll(MapInfo.class);
            SugarRecord.deleteAll(MapInfoVersions.class);
            SugarRecord.deleteAll(MapInfoLanguages.class);

            getMapInfo();
        } else {
            dialogLoadProfile.dismiss();
            // Set before the notifier and the redirect, so returning to this fragment later does
            // not start another download.
            profileAlreadyUpdated = true;

            if (mNewUpdateAvailable) {
                showUpdateNotifierDialog();
            }

            // The redirect to the maps section happens only when the refresh completes while the
            // store flag is still set, that is, before onPause cleared it.
            if (mNewMapFromStore) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("new_map_from_store", mNewMapFromStore);
                mActivity.changeAppSection(R.string.tag_fragment_profile_maps, bundle, null, null);
            }
        }
    }

    /**
     * Each call reads the associated mappings and stored MapInfo again from the service, so
     * recursion sees rows stored by the previous request. Every path that does not start a request
     * ends in updateMapInfo(false).
     */
    private void getMapInfo() {
        String token = Utility.getStoredToken();
        String language = Utility.getSystemLanguage(false);
        int numberOfMap;

        // Declared final because the anonymous listener below needs it; the listener itself uses
        // allMapInfo, whose size is the count before this request.
        final List<AssociatedMapping> allAssociatedMappings = Service.getInstance().getAssociatedMappings();

        if (allAssociatedMappings != null) {
            if (allAssociatedMappings.size() > 0) {
                List<MapInfo> allMapInfo = Service.getInstance().getAllMapInfo();

                if (allMapInfo != null) {
                    // With 2 mappings and 2 stored MapInfo rows the fetch below is skipped and the
                    // chain ends; more stored rows than mappings also ends it.
                    numberOfMap = allAssociatedMappings.size();

                    if (allMapInfo.size() < numberOfMap) {
                        // The index works out to allMapInfo.size(), so this fetches the first
                        // associated mapping that has no MapInfo yet, in list order. With 3
                        // mappings and 1 stored MapInfo it requests the mapping at index 1. The
                        // callback calls getMapInfo() again once a row was stored, so one mapping
                        // is fetched per round until the counts match; a fetch that stores none
                        // ends the refresh.
                        Service.getInstance().apiGetMappingInfoFromId(String.valueOf(allAssociatedMappings.get(numberOfMap - (numberOfMap - allMapInfo.size())).mappingId), token, language, new ServiceOperation.OnServiceOperationListener() {
                            @Override
                            public void OnServiceOperationComplete(boolean result, String description, Object resultObject) {
                                // A fetch that stored no row (failed, or nothing to store) would
                                // otherwise be asked again forever.
                                if (Service.getInstance().getAllMapInfo().size() > allMapInfo.size()) {
                                    getMapInfo();
                                } else {
                                    updateMapInfo(false);
                                }
                            }
                        });
                    } else {
                        updateMapInfo(false);
                    }
                } else {
                    updateMapInfo(false);
                }
            } else {
                updateMapInfo(false);
            }
        } else {
            updateMapInfo(false);
        }
    }

    /**
     * Uses the Storage created in onCreate and the gallery row found in onCreateView, so it must
     * run after both; onResume satisfies that.
     */
    private void updateVideoGalleryUI() {
        if (mStorage != null) {
            ImageView imageViewProfileListVideoGallery = (ImageView) mLinearLayoutProfileListVideoGallery.findViewById(R.id.imageView_profileListVideoGallery);
            TextView textViewProfileListVideoGallery = (TextView) mLinearLayoutProfileListVideoGallery.findViewById(R.id.textView_profileListVideoGallery);
            ImageView imageViewProfileListVideoGalleryOpen = (ImageView) mLinearLayoutProfileListVideoGallery.findViewById(R.id.imageView_profileListVideoGalleryOpen);

            // The path comes from Storage.getDirVideo(); only an existing directory is listed.
            File videoFolder = new File(mStorage.getDirVideo());
            if (videoFolder.exists() && videoFolder.isDirectory()) {
                // listFiles counts every entry, subfolders included, and returns null when the
                // folder cannot be read; that null case is treated like an empty folder.
                File[] allVideo = videoFolder.listFiles();

                if (allVideo != null) {
                    if (allVideo.length > 0) {
                        // The enabled state uses the camera_on icon, the normal text colour and a
                        // visible open arrow, and the row accepts clicks again.
                        imageViewProfileListVideoGallery.setImageResource(R.drawable.camera_on);
                        textViewProfileListVideoGallery.setTextColor(mEnabledItemTextColor);
                        imageViewProfileListVideoGalleryOpen.setVisibility(View.VISIBLE);
                        mLinearLayoutProfileListVideoGallery.setEnabled(true);
                    } else {
                        imageViewProfileListVideoGallery.setImageResource(R.drawable.camera_off);
                        textViewProfileListVideoGallery.setTextColor(mDisabledItemTextColor);
                        imageViewProfileListVideoGalleryOpen.setVisibility(View.GONE);
                        // A disabled row does not deliver clicks, so the gallery section cannot be
                        // opened while there are no videos.
                        mLinearLayoutProfileListVideoGallery.setEnabled(false);
                    }
                } else {
                    imageViewProfileListVideoGallery.setImageResource(R.drawable.camera_off);
                    textViewProfileListVideoGallery.setTextColor(mDisabledItemTextColor);
                    imageViewProfileListVideoGalleryOpen.setVisibility(View.GONE);
                    mLinearLayoutProfileListVideoGallery.setEnabled(false);
                }
            } else {
                // A missing path, or a path that is a regular file rather than a folder, gets the
                // same disabled look as an empty folder.
                imageViewProfileListVideoGallery.setImageResource(R.drawable.camera_off);
                textViewProfileListVideoGallery.setTextColor(mDisabledItemTextColor);
                imageViewProfileListVideoGalleryOpen.setVisibility(View.GONE);
                mLinearLayoutProfileListVideoGallery.setEnabled(false);
            }
        }
    }
}
