/*
 * Shows the stats of one recorded track and, depending on a launch flag, either lets the user
 * confirm its finish address and save it, or share a screenshot of the screen. newInstance packs
 * the flag and track id into the arguments, and onCreate reads them back. onViewCreated binds the
 * views and calls initialize, which fills the labels, starts the gauge and lean-angle animations
 * and wires the buttons. In save mode the finish address comes from FetchAddressIntentService
 * through AddressResultReceiver or from the edit dialog, and both paths end in setFinishAddress.
 * Until onClickSave hands that address to TrackManager, mDeleteTempTrack stays set and doBack
 * deletes the track.
 */
package it.upmap.upmap.ui.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.core.TrackManager;
import it.upmap.upmap.location.FetchAddressIntentService;
import it.upmap.upmap.location.LocationManager;
import it.upmap.upmap.model.Track;
import it.upmap.upmap.ui.SessionDetailActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class SessionDetailFragment extends Fragment implements SessionDetailActivity.OnBackPressedListener {

    private static final String ARG_SAVE = "arg_save";
    private static final String ARG_TRACK_ID = "arg_track_id";

    /**
     * Launch mode read from the arguments: true means the track was just recorded and awaits a
     * finish address and saving, false means it is only viewed and can be shared.
     */
    private boolean mArgSave;
    /**
     * Id of the track to show; initialize does nothing unless it is above zero, and 0 is what
     * onCreate reads when the argument is absent.
     */
    private Long mArgTrackId;
    private LinearLayout mSearchContentLayout;
    private Button mSaveButton;
    private TextView mStartAddressTextView;
    private TextView mFinishAddressTextView;
    private Button mAddressSearchButton;
    private Button mAddressEditButton;
    private TextView mTotalTimeTextView;
    private TextView mSpeedTextView;
    private TextView mSpeedUnitTextView;
    private ProgressBar mSpeedProgressBar;
    private ImageView mSxAngleImageView;
    private TextView mSxAngleTextView;
    private ImageView mRxAngleImageView;
    private TextView mRxAngleTextView;
    private FrameLayout mViewRoot;
    private RelativeLayout mLogoContainerLayout;

    /**
     * Finish address chosen for saving, changed only through setFinishAddress; onClickSave and the
     * edit dialog treat null or empty as no address.
     */
    private String mFinishAddress = "";

    /**
     * Told when the track has been saved; only setOnSessionDetailListener sets it and onDetach
     * clears it, so every use checks it for null.
     */
    private OnSessionDetailListener mListener;
    private Intent mShareIntent;
    protected Location mLastLocation;
    private AddressResultReceiver mResultReceiver;
    /**
     * True while a just-recorded track is unsaved, so leaving the screen through doBack deletes
     * it; set from mArgSave in initialize and cleared by a successful save.
     */
    private boolean mDeleteTempTrack = false;

    /**
     * Supplies the folder that onShare writes its screenshot into.
     */
    private Storage mStorage;

    public SessionDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mArgSave = getArguments().getBoolean(ARG_SAVE, false);
            mArgTrackId = getArguments().getLong(ARG_TRACK_ID, 0);
        }

        mStorage = new Storage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_detail, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewRoot = (FrameLayout) view.findViewById(R.id.fragment_session_detail_root);
        mStartAddressTextView = (TextView) view.findViewById(R.id.fragment_session_detail_start_address_textview);
        mFinishAddressTextView= (TextView) view.findViewById(R.id.fragment_session_detail_finish_address_textview);
        mAddressSearchButton = (Button) view.findViewById(R.id.fragment_session_detail_button_search);
        mAddressEditButton = (Button) view.findViewById(R.id.fragment_session_detail_button_edit);
        mTotalTimeTextView = (TextView) view.findViewById(R.id.fragment_session_detail_total_time_textview);
        mSpeedTextView = (TextView) view.findViewById(R.id.fragment_session_detail_speed_textview);
        mSpeedUnitTextView = (TextView) view.findViewById(R.id.fragment_session_detail_speed_unit_textview);
        mSpeedProgressBar = (ProgressBar) view.findViewById(R.id.fragment_session_detail_progressbar);
        mSxAngleImageView = (ImageView) view.findViewById(R.id.fragment_session_detail_moto_sx);
        mSxAngleTextView = (TextView) view.findViewById(R.id.fragment_session_detail_moto_sx_value);
        mRxAngleImageView = (ImageView) view.findViewById(R.id.fragment_session_detail_moto_rx);
        mRxAngleTextView = (TextView) view.findViewById(R.id.fragment_session_detail_moto_rx_value);
        mSaveButton =  (Button) view.findViewById(R.id.fragment_session_detail_action_button_save);
        mSearchContentLayout = (LinearLayout) view.findViewById(R.id.fragment_session_detail_search_content);
        mLogoContainerLayout = (RelativeLayout) view.findViewById(R.id.fragment_session_detail_logo_container);

        // Runs only after every view field above is bound, since initialize writes to them.
        initialize();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called by the hosting activity on back press; returns true in every case, after removing the
     * track if it is still an unsaved temporary one.
     */
    @Override public boolean doBack() {

        if (mDeleteTempTrack) {
            TrackManager.sharedInstance().deleteTrackById(mArgTrackId);
        }
        return true;
    }

    private void initialize() {
        if (mArgTrackId > 0) {

            // A track opened for saving counts as temporary until onClickSave succeeds.
            mDeleteTempTrack = mArgSave;
            final Track trackModel = TrackManager.sharedInstance().getTrackFromId(mArgTrackId);

            // Save button
            mSaveButton.setOnClickListener(new View.OnClickListener() {
                // One button serves both modes: it saves in save mode and shares a screenshot
                // otherwise.
                @Override public void onClick(View view) {
                    if (mArgSave) {
                        onClickSave();
                    } else {
                        onShare();
                    }
                }
            });

            if (mArgSave) {
                mSaveButton.setText(R.string.session_detail_button_save);
                // Starts the address lookup for the current location at once, so the finish
                // address can arrive without the user pressing search.
                startIntentService();
                mAddressSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onClickSearch();
                    }
                });
                mAddressEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onClickEdit();
                    }
                });
            } else {
                mSaveButton.setText(R.string.session_detail_button_share);
                // View mode hides and disables the address search and edit controls, so the finish
                // address shown is the one stored with the track.
                mSearchContentLayout.setVisibility(View.GONE);
                mAddressSearchButton.setEnabled(false);
                mAddressEditButton.setEnabled(false);
                mAddressSearchButton.setVisibility(View.GONE);
                mAddressEditButton.setVisibility(View.GONE);
            }

            // Start address
            mStartAddressTextView.setText(trackModel.getStartAddress());

            // Finish address
            mFinishAddressTextView.setText(trackModel.getEndAddress());

            // Total time
            mTotalTimeTextView.setText(TrackManager.sharedInstance().getTrackDuration(trackModel));

            // Speed
            String speedValue = trackModel.getMaxSpeed() == null ? "" : trackModel.getMaxSpeed().toString();
            String speedUnit = trackModel.getSpeedUnit() == null ? "" : trackModel.getSpeedUnit();
            mSpeedTextView.setText(speedValue);
            mSpeedUnitTextView.setText(speedUnit);

            // Whole units of the maximum speed; a missing value counts as 0.
            long maxSpeed = 0;
            if (trackModel.getMaxSpeed() != null) {
                maxSpeed = trackModel.getMaxSpeed().longValue();
            }
            // Scales the speed onto the gauge at 70 steps per 350 units with integer division: 175
            // gives 70*175/350 = 35 and 100 gives 20. Any speed above 350 gives more than 70, and
            // the next line then uses 72.
            int progress = (int)(70 * maxSpeed /350);
            if (progress > 70) progress = 72;
            mSpeedProgressBar.setProgress(progress);
            // Animates the bar from 0 up to the same value set just above, over two seconds.
            ObjectAnimator animation = ObjectAnimator.ofInt(mSpeedProgressBar, "progress", 0, progress);
            animation.setDuration(2000);
            animation.start();

            // X and Y angles
            double maxSxAngle = 0;
            if (trackModel.getMaxSxAngle() != null) {
                maxSxAngle = trackModel.getMaxSxAngle();
            }
            double maxRxAngle = 0;
            if (trackModel.getMaxRxAngle() != null) {
                maxRxAngle = trackModel.getMaxRxAngle();
            }
            // Labels show the magnitude with one decimal in a fixed English locale, so the
            // separator is always a dot: -32.46 becomes "32.5°".
            mSxAngleTextView.setText(String.format(Locale.ENGLISH, "%.1f°", Math.abs(maxSxAngle)));
            mRxAngleTextView.setText(String.format(Locale.ENGLISH, "%.1f°", Math.abs(maxRxAngle)));

            // The images keep the sign: each is turned by the negated angle, so 32.46 rotates it
            // by -32.46 degrees, and the two are shifted 20 pixels apart, left and right.
            mSxAngleImageView.animate().rotation((float)-maxSxAngle).translationY(10).translationX(-20).setDuration(1000).start();
            mRxAngleImageView.animate().rotation((float)-maxRxAngle).translationY(10).translationX(20).setDuration(1000).start();
        }
    }

    /**
     * Stores the address even when it is null or empty, which onClickSave then refuses; the label
     * only changes for a non-empty value and otherwise keeps its earlier text.
     */
    private void setFinishAddress(String address) {
        mFinishAddress = address;
        if (mFinishAddress != null && mFinishAddress.length() > 0) {
            mFinishAddressTextView.setText(mFinishAddress);
        }
    }

    private void onClickSearch() {
        startIntentService();
    }

    private void onClickEdit() {
        showEditDialog();
    }

    private void onClickSave() {
        // An empty or missing finish address blocks saving and shows a snackbar instead.
        if (mFinishAddress != null && mFinishAddress.length() > 0) {
            TrackManager.sharedInstance().setfinishAddress(mFinishAddress);
            // Clearing the flag keeps doBack from deleting the track that was just saved.
            mDeleteTempTrack = false;
            if ( mListener != null ) {
                mListener.onClose();
            }
        } else {
            Snackbar.make(mFinishAddressTextView, R.string.dashboard_msg_arrivonotfound, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the bitmap's memory size in bytes, using the call that each API level offers. Before
     * Honeycomb MR1 it is row bytes times height, e.g. 4320 x 1920 = 8,294,400 for a
     * 1080-pixel-wide ARGB_8888 image. Before KitKat it is getByteCount; from KitKat on it is
     * getAllocationByteCount, which can exceed the pixel data when the bitmap's memory is reused.
     */
    public static int sizeOf(Bitmap data) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return data.getByteCount();
        }

        return data.getAllocationByteCount();
    }

    /**
     * Captures the whole screen as a JPEG and offers it through the system share chooser. The logo
     * container is shown only while the drawing cache is built, so that it appears in the image,
     * and is then hidden again. tsaved stays false on any I/O error, so the user gets a toast.
     */
    private void onShare() {

        mLogoContainerLayout.setVisibility(View.VISIBLE);

        boolean tsaved = false;
        OutputStream os;
        try {
            if (mViewRoot == null) return;
            mViewRoot.setDrawingCacheEnabled(true);
            mViewRoot.buildDrawingCache(true);
            // The cached bitmap belongs to the view and is released by destroyDrawingCache below,
            // so it must be written to file before that.
            Bitmap bitmap = mViewRoot.getDrawingCache();

            Track currentTrack = TrackManager.sharedInstance().getTrackFromId(mArgTrackId);
            if (currentTrack == null) return;

            // The file name falls back to a fixed title when the track has no timestamp and
            // otherwise uses the timestamp's text, so sharing the same track again reuses the same
            // file name.
            String title = "UpMap";
            if (currentTrack.getTimestamp() != null) {
                title = currentTrack.getTimestamp().toString();
            }

            File photo = new File(mStorage.getDirVideoImages() + title + ".jpg");
            photo.createNewFile();
            os = new FileOutputStream(photo);
            try {
                // Quality 100 is the least compressed JPEG; the stream is closed in finally even
                // if compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
            } finally {
                os.close();
            }

            ContentValues values = new ContentValues();
            values.put("datetaken", System.currentTimeMillis());
            values.put("mime_type", "image/jpeg");
            values.put("_data", photo.getAbsolutePath());
            values.put("title", title);
            values.put("_display_name", photo.getName());
            values.put("height", bitmap.getHeight());
            values.put("width", bitmap.getWidth());
            values.put("_size", sizeOf(bitmap));

            // The image is shared as a content URI from the app's FileProvider authority, so the
            // receiving app reads it through a content URI rather than a file path.
            Uri uri = FileProvider.getUriForFile(getContext(), "it.upmap.upmap.fileprovider", photo);
            shareDocument(uri, photo.getName());

            tsaved = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Turns the cache off and frees its bitmap, then hides the logo again so the visible
        // screen returns to its normal look.
        mViewRoot.setDrawingCacheEnabled(false);
        mViewRoot.destroyDrawingCache();

        mLogoContainerLayout.setVisibility(View.INVISIBLE);

        if(!tsaved) {
            Toast.makeText(getActivity(), "An error has occurred! Please try again.", Toast.LENGTH_SHORT).show();
        }
        return;
    }

    private void shareDocument(Uri path, String fileName) {
        mShareIntent = new Intent();
        mShareIntent.setAction(Intent.ACTION_SEND);
        mShareIntent.setType("image/jpeg");
        mShareIntent.putExtra(Intent.EXTRA_STREAM, path);
        // Wraps the send intent in a chooser titled with the share label, so the user picks the
        // target app each time.
        startActivity(Intent.createChooser(mShareIntent, getResources().getText(R.string.session_detail_button_share)));
    }

    /**
     * Shows a dialog prefilled with the current finish address. Confirming with non-empty text
     * replaces the address through setFinishAddress, while confirming an empty field or cancelling
     * leaves it as it was.
     */
    private void showEditDialog() {

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.alert_dialog_whit_input, null);

        TextView alertTitle = (TextView) dialogView.findViewById(R.id.alert_dialog_input_title);
        TextView alertMessage = (TextView) dialogView.findViewById(R.id.alert_dialog_input_description);
        final EditText alertEditText = (EditText) dialogView.findViewById(R.id.alert_dialog_input_input);

        alertTitle.setText(getResources().getString(R.string.dashboard_countdown_edit_alert_title));
        alertMessage.setText(getResources().getString(R.string.dashboard_countdown_edit_alert_message));
        alertEditText.setHint(getResources().getString(R.string.dashboard_countdown_edit_alert_placeholder));
        if (mFinishAddress != null && mFinishAddress.length() > 0) {
            alertEditText.setText(mFinishAddress);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.dashboard_countdown_edit_alert_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if (alertEditText.getText().toString().length() > 0) {
                                    setFinishAddress(alertEditText.getText().toString());
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.dashboard_countdown_edit_alert_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /*
    * Location events
     */
    protected void startIntentService() {
        // Reads the last known location from the shared LocationManager; when there is none, no
        // lookup is started and the address stays as it was.
        mLastLocation =  LocationManager.getLocationManagerInstance().getCurrentLocation();
        // A Handler made without arguments binds to the calling thread's looper, which is the main
        // thread for both callers, so results arrive where views can be touched.
        mResultReceiver = new AddressResultReceiver(new Handler());
        if (mLastLocation != null) {
            Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
            // Receiver and location travel to FetchAddressIntentService as extras under these
            // keys.
            intent.putExtra("it.upmap.upmap.RECEIVER", mResultReceiver);
            intent.putExtra("it.upmap.upmap.LOCATION_DATA_EXTRA", mLastLocation);
            getActivity().startService(intent);
        }
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         *  Receives data sent from FetchAddressIntentService and updates the finish address.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Display the address string
            String mAddressOutput = resultData.getString("it.upmap.upmap.RESULT_DATA_KEY");
            Log.d("COUNT_DOWN","Address: " + mAddressOutput);
            // Only a success result becomes the finish address; any other code carries a message
            // under the same key, and that message is shown as a toast.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                setFinishAddress(mAddressOutput);
            } else if (getContext() != null) {
                // a result that arrives once the screen is left has nowhere to show
                Toast.makeText(getContext(), mAddressOutput, Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
    * Instance
     */
    public static SessionDetailFragment newInstance(boolean save, Long trackId) {
        // Packs mode and track id into the arguments that onCreate reads, so they survive the
        // system recreating the fragment.
        SessionDetailFragment fragment = new SessionDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SAVE, save);
        args.putLong(ARG_TRACK_ID, trackId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnSessionDetailListener(OnSessionDetailListener listener) {
        mListener = listener;
    }

    /**
     * OnSessionDetailListener
     */

    public interface OnSessionDetailListener {
        /**
         * Called after a successful save in onClickSave.
         */
        void onClose();
    }

}
