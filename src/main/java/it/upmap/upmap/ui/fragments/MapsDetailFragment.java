/*
 * newInstance puts the serializable CompatibilityCheck and the mapping id into the arguments.
 * onCreate reads them back and loads the mapping from Service. onCreateView fills the detail from
 * the mapping, and takes the name and description from the catalogue records Service holds for the
 * same id. Install either prepares WizardManager (wizard type, data bundle, mapping) and switches
 * MainActivity to the first wizard step, or shows an error dialog chosen by the check's error
 * code. Close pops the fragment off the back stack.
 */
package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.model.MapInfo;
import it.upmap.upmap.model.MapInfoLanguages;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * Detail of one of the user's maps, shown over the maps list of the profile. When the map is
 * compatible with the connected motorcycle, "Install" starts the map installation wizard;
 * otherwise it explains why it cannot be installed.
 */
public class MapsDetailFragment extends BaseNavigationFragment implements View.OnClickListener {

    /**
     * The CompatibilityCheck is Serializable, so it is stored whole in the arguments.
     */
    private static final String ARG_COMPATIBILITY_CHECK = "arg_compatibility_check";
    /**
     * AssociatedMapping is not Serializable, so only its id travels in the arguments and the
     * record is read back from the database.
     */
    private static final String ARG_MAPPING_ID = "arg_mapping_id";

    /**
     * Used for the package name in the icon lookup and to switch the app section after Install.
     */
    private MainActivity mActivity;
    private CompatibilityCheck mCompatibilityCheck;
    /**
     * Stays null when no mapping was passed or Service returns none; the view then shows the
     * default name with Install disabled.
     */
    private AssociatedMapping mMapping;

    public static MapsDetailFragment newInstance(CompatibilityCheck compatibilityCheck, AssociatedMapping associatedMapping) {
        MapsDetailFragment fragment = new MapsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COMPATIBILITY_CHECK, compatibilityCheck);
        // Without a mapping no id is stored, and onCreate leaves mMapping null.
        if (associatedMapping != null)
            args.putString(ARG_MAPPING_ID, String.valueOf(associatedMapping.mappingId));
        fragment.setArguments(args);
        return fragment;
    }

    public MapsDetailFragment() {
    }

    /* Lifecycles */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity; the cast throws ClassCastException otherwise.
        mActivity = (MainActivity) getActivity();

        Bundle args = getArguments();
        if (args != null) {
            // The mapping is read back from the database every time the fragment is created,
            // including after re-creation, so it reflects the stored record at that moment.
            mCompatibilityCheck = (CompatibilityCheck) args.getSerializable(ARG_COMPATIBILITY_CHECK);
            String mappingId = args.getString(ARG_MAPPING_ID);
            // isEmpty covers both a missing key (null) and an empty id.
            if (!TextUtils.isEmpty(mappingId))
                mMapping = Service.getInstance().getAssociatedMapping(mappingId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_maps_detail, container, false);

        ImageView imageViewMapType = (ImageView) layout.findViewById(R.id.imageView_mapsDetailType);
        TextView textViewName = (TextView) layout.findViewById(R.id.textView_mapsDetailName);
        TextView textViewType = (TextView) layout.findViewById(R.id.textView_mapsDetailType);
        TextView textViewCurrentVersion = (TextView) layout.findViewById(R.id.textView_mapsDetailCurrentVersion);
        TextView textViewLastVersion = (TextView) layout.findViewById(R.id.textView_mapsDetailLastVersion);
        TextView textViewInstalled = (TextView) layout.findViewById(R.id.textView_mapsDetailInstalled);
        TextView textViewDescription = (TextView) layout.findViewById(R.id.textView_mapsDetailDescription);
        Button buttonInstall = (Button) layout.findViewById(R.id.button_mapsDetailInstall);
        Button buttonClose = (Button) layout.findViewById(R.id.button_mapsDetailClose);

        // Both buttons go to onClick, which dispatches on the view id.
        buttonInstall.setOnClickListener(this);
        buttonClose.setOnClickListener(this);

        if (mMapping != null) {
            // Same icon as the maps list: the drawable named after the lower-case map type.
            if (mMapping.mapType != null) {
                // getIdentifier looks the drawable up by name at run time and returns 0 if none
                // has that name. Example: map type "Race" looks up the drawable "race".
                int iconId = getResources().getIdentifier(mMapping.mapType.toLowerCase(), "drawable", mActivity.getPackageName());
                imageViewMapType.setImageResource(iconId);
                textViewType.setText(mMapping.mapType);
            }
            textViewName.setText(mMapping.mappingName);
            // valueOrDefault shows the default text when a version is null or empty.
            textViewCurrentVersion.setText(getString(R.string.maps_detail_current_version, valueOrDefault(mMapping.currentVersion)));
            textViewLastVersion.setText(getString(R.string.maps_detail_last_version, valueOrDefault(mMapping.lastVersion)));
            textViewInstalled.setText(mMapping.isInstalled ? R.string.maps_detail_installed : R.string.maps_detail_not_installed);

            // Catalogue details downloaded by the profile: the language texts first, the mapping
            // itself as fallback.
            String name = null;
            String description = null;
            // Both catalogue records are looked up by the same mappingId, and either may be null.
            MapInfoLanguages mapInfoLanguages = Service.getInstance().getMapInfoLanguagesFromID(mMapping.mappingId);
            if (mapInfoLanguages != null) {
                name = mapInfoLanguages.name;
                description = mapInfoLanguages.description;
            }
            MapInfo mapInfo = Service.getInstance().getMapInfoFromID(mMapping.mappingId);
            if (mapInfo != null) {
                // Only fields the language record left empty are filled in. Example: a language
                // record with a name but no description keeps its name and takes MapInfo's
                // description.
                if (TextUtils.isEmpty(name))
                    name = mapInfo.name;
                if (TextUtils.isEmpty(description))
                    description = mapInfo.description;
            }
            // The mapping's own name wins; the catalogue name is used only when the mapping has
            // none.
            if (TextUtils.isEmpty(mMapping.mappingName) && !TextUtils.isEmpty(name))
                textViewName.setText(name);
            // With no description from either record, the layout's own text stays.
            if (!TextUtils.isEmpty(description))
                textViewDescription.setText(description);
        } else {
            textViewName.setText(getString(R.string.default_value));
            // With no mapping, Install is disabled, and installMapping also returns early on its
            // own.
            buttonInstall.setEnabled(false);
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /* View Implementation */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_mapsDetailInstall:
                installMapping();
                break;

            case R.id.button_mapsDetailClose:
                // Asynchronous pop, which is enough here because nothing runs after it.
                getFragmentManager().popBackStack();
                break;
        }
    }

    /* Helper Methods */

    private void installMapping() {
        // Nothing to install without both the mapping and the check result.
        if (mMapping == null || mCompatibilityCheck == null)
            return;

        if (mCompatibilityCheck.isCheckSuccessfullyCompleted()) {
            // All WizardManager state is set before changeAppSection opens step 01.
            WizardManager.getWizardManager().setCurrentWizard(WizardManager.Wizard.MAP_INSTALLATION);

            // passing wizard custom data: step 02 downloads the binary by name, step 03 sends
            // the mapping id to the server.
            Bundle mBundleWizard = new Bundle();
            // The two keys must match the ones the wizard steps read back from the temporary
            // bundle.
            mBundleWizard.putString("bundle_binary_name", mMapping.lastMappingBinaryName);
            mBundleWizard.putInt("bundle_mapping_id", mMapping.mappingId);
            WizardManager.getWizardManager().setTemporaryBundle(mBundleWizard);
            // Step 01 checks this mapping against the connected motorcycle again.
            WizardManager.getWizardManager().setMappingToUpdate(mMapping);

            // The detail is closed first, so Back from the wizard returns to the maps list.
            getFragmentManager().popBackStackImmediate();
            // The wizard takes its data from WizardManager, so no extra values are passed.
            mActivity.changeAppSection(R.string.tag_fragment_install_or_restore_map_01, null, null, null);
        } else {
            // Only codes 0 and 1 have texts; any other code shows nothing.
            String dialogTitle = "", dialogContent = "", dialogAbort = "";
            // The three texts start empty, and each case fills all three from its own string
            // resources.
            switch (mCompatibilityCheck.getErrorCode()) {
                case CompatibilityCheck.MAP_NOT_COMPATIBLE:
                    dialogTitle = getString(R.string.dialog_error_incompatible_map_title);
                    dialogContent = getString(R.string.dialog_error_incompatible_map_content);
                    dialogAbort = getString(R.string.dialog_error_incompatible_map_abort);
                    break;
                case CompatibilityCheck.WRAPPER_NOT_CONSISTENT:
                    dialogTitle = getString(R.string.dialog_error_wrapper_map_title);
                    dialogContent = getString(R.string.dialog_error_wrapper_map_content);
                    dialogAbort = getString(R.string.dialog_error_wrapper_map_abort);
                    break;
            }
            showErrorMessage(dialogTitle, dialogContent, dialogAbort);
        }
    }

    /**
     * Example: null or "" gives the default string, while "1.2" is returned unchanged.
     */
    private String valueOrDefault(String value) {
        return TextUtils.isEmpty(value) ? getString(R.string.default_value) : value;
    }

}
