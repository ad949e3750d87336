/*
 * Lists the recorded videos found in the storage video directory and opens a tapped video in
 * another app. On each onResume, if that directory exists, it shows a loading dialog and scans the
 * directory with AsyncVideoRetrieveTask. When the scan finishes, it installs a VideoListAdapter
 * and a click listener, both built on that scan's array. A tap turns the file into a content URI
 * through FileProvider, grants read and write access to every activity that can view it, and
 * starts a chooser. The recycler view created in onCreateView is shared with the resume callback,
 * which relies on onCreateView having run first.
 */
package it.upmap.upmap.ui.fragments.main_menu.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.AsyncVideoRetrieveTask;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.RecyclerViewClickListener;
import it.upmap.upmap.ui.components.VideoFile;
import it.upmap.upmap.ui.components.adapters.VideoListAdapter;

import java.io.File;
import java.util.List;

public class ProfileVideoGalleryFragment extends BaseBluetoothFragment {
    private Context mContext;
    private MainActivity mActivity;
    /**
     * Created in onCreateView with only a layout manager; it gets its adapter later, in the scan
     * callback.
     */
    private RecyclerView mRecyclerViewVideoList;
    private RecyclerView.OnItemTouchListener mItemTouchListener;
    /**
     * Source of the video directory path scanned on each resume.
     */
    private Storage mStorage;

    public static ProfileVideoGalleryFragment newInstance() {
        return new ProfileVideoGalleryFragment();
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
        mContext = getContext();
        mStorage = new Storage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_profile_video_gallery, container, false);
        View motoInfo = layout.findViewById(R.id.main_menu_footer);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerViewVideoList = (RecyclerView) layout.findViewById(R.id.recycler_view_profile_video_list);
        mRecyclerViewVideoList.setLayoutManager(mLayoutManager);

        TextView mMotoModel = (TextView)motoInfo.findViewById(R.id.textView_motoModel);
        TextView mMotoBrandView = (TextView)motoInfo.findViewById(R.id.textView_motoBrand);
        Brand brand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
        Model model = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
        if (brand != null && model != null) {
            mMotoModel.setText(model.description);
            mMotoBrandView.setText(brand.description);
        }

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
        // The directory is checked again on every resume, so coming back from the video player or
        // another screen rescans and picks up new recordings.
        final File dir = new File(mStorage.getDirVideo());
        // When the directory is missing or is not a directory, no dialog or scan happens, and the
        // list keeps whatever adapter it already had (none on first display).
        if (dir.exists() && dir.isDirectory()) {
            final SweetAlertDialog dialog = Utility.getDefaultLoadingDialog(mContext, getString(R.string.profile_video_gallery_dialog_content));
            dialog.show();
            AsyncVideoRetrieveTask task = new AsyncVideoRetrieveTask(new AsyncVideoRetrieveTask.OnAsyncVideoRetrieve() {
                @Override
                public void onVideoListRetrieved(final VideoFile[] videos) {
                    // The loading dialog is closed before the list is swapped, one dialog for each
                    // scan.
                    dialog.dismissWithAnimation();
                    VideoListAdapter mListAdapter = new VideoListAdapter(mContext, videos);
                    mRecyclerViewVideoList.setAdapter(mListAdapter);
                    // Each resume replaces the touch listener of the previous one, which indexes
                    // that scan's array.
                    mRecyclerViewVideoList.removeOnItemTouchListener(mItemTouchListener);
                    mRecyclerViewVideoList.addOnItemTouchListener(mItemTouchListener = new RecyclerViewClickListener(mContext, new RecyclerViewClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // The position indexes the same videos array that built the adapter,
                            // so rows and files line up; a later scan replaces both together.
                            File videoFile = videos[position].getFile();
                            // A tap on an entry whose file has gone or is not a regular file does
                            // nothing.
                            if (videoFile != null && videoFile.isFile()) {
                                Context context = getContext();
                                // The authority string must match a FileProvider declared by the
                                // app; otherwise getUriForFile throws IllegalArgumentException.
                                Uri videoUri = FileProvider.getUriForFile(context, "it.upmap.upmap.fileprovider", videoFile);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(videoUri, "video/*");
                                // These flags cover whichever activity finally receives the
                                // intent; the explicit grants below add each resolvable handler by
                                // package name.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // Only activities matching the default category are queried, which
                                // is the set that can receive an implicit ACTION_VIEW.
                                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    context.grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                // The activity reference was captured in onCreate; the launch is
                                // skipped if it is null.
                                if (mActivity != null) {
                                    // The chooser title reuses the session "share" string
                                    // resource.
                                    mActivity.startActivity(Intent.createChooser(intent, getResources().getText(R.string.session_detail_button_share)));
                                }
                            }
                        }
                    }));
                }
            });
            // The directory is handed to the task, which delivers the VideoFile array back through
            // onVideoListRetrieved.
            task.execute(dir);
        }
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

}
