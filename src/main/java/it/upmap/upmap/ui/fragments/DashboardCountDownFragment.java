/*
 * Runs a countdown screen in four steps: get a start address, confirm it, choose a duration, then
 * count down. The address comes from a background reverse-geocoding service that answers through a
 * ResultReceiver, or the user types it into a dialog. Each accepted address is stored in mAddress
 * and TrackManager and unlocks the Go button. Each setStepN method enables or dims the same set of
 * controls to match one stage. onAttach must supply the host listener before onViewCreated binds
 * the views and calls initialize, which wires clicks, selects 10 seconds, shows step 1 and starts
 * the first address lookup.
 */
package it.upmap.upmap.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.upmap.upmap.R;
import it.upmap.upmap.core.TrackManager;
import it.upmap.upmap.location.FetchAddressIntentService;
import it.upmap.upmap.location.LocationManager;

/**
 * The hosting activity must implement OnDashboardCountDownListener or attaching fails; it receives
 * the close and finish events.
 */
public class DashboardCountDownFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so every use checks for null: the timer or a click
     * can outlive the attachment.
     */
    private OnDashboardCountDownListener mListener;

    /**
     * Snapshot read from LocationManager on each lookup; null means no lookup was started.
     */
    protected Location mLastLocation;
    private AddressResultReceiver mResultReceiver;
    /**
     * Holds whatever setAddressText last received, even null or empty; only a non-empty value is
     * shown, stored or used to pre-fill the edit dialog.
     */
    private String mAddress;
    /**
     * Set only through setTimerDuration, to 5, 10 or 15 from the buttons; clickStart multiplies it
     * by 1000 to get milliseconds.
     */
    private int mTimerDuration; // in secondi

    private RelativeLayout mCloseInfoContainer;
    private Button mCloseButton;
    private ImageButton mInfoButton;
    private TextView mAddressTextView;
    private LinearLayout mActionContainer;
    private Button mActionEditButton;
    private Button mActionGoButton;
    private Button mActionSearchButton;
    private RelativeLayout mProgressContainer;
    private ProgressBar mCountdownProgress;
    private TextView mCountdownTextView;
    private LinearLayout mTimeContainer;
    private Button mTime1Button;
    private Button mTime2Button;
    private Button mTime3Button;
    private Button mStartButton;

    public DashboardCountDownFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no parameters and sets no arguments, so the fragment keeps no state beyond what it
     * builds in onViewCreated.
     */
    public static DashboardCountDownFragment newInstance() {
        DashboardCountDownFragment fragment = new DashboardCountDownFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard_count_down, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCloseInfoContainer = view.findViewById(R.id.fragment_dashboard_countdown_info_container);
        mCloseButton = view.findViewById(R.id.fragment_dashboard_countdown_close_button);
        mInfoButton = view.findViewById(R.id.fragment_dashboard_countdown_info_button);
        mAddressTextView = view.findViewById(R.id.fragment_dashboard_countdown_address_textview);
        mActionContainer = view.findViewById(R.id.fragment_dashboard_countdown_action_container);
        mActionEditButton = view.findViewById(R.id.fragment_dashboard_countdown_action_edit);
        mActionGoButton = view.findViewById(R.id.fragment_dashboard_countdown_action_go);
        mActionSearchButton = view.findViewById(R.id.fragment_dashboard_countdown_action_search);
        mProgressContainer = view.findViewById(R.id.fragment_dashboard_countdown_progressbar_container);
        mCountdownProgress = view.findViewById(R.id.fragment_dashboard_countdown_progressbar);
        mCountdownTextView = view.findViewById(R.id.fragment_dashboard_countdown_progress_textview);
        mTimeContainer = view.findViewById(R.id.fragment_dashboard_countdown_time_container);
        mTime1Button= view.findViewById(R.id.fragment_dashboard_countdown_time_1);
        mTime2Button= view.findViewById(R.id.fragment_dashboard_countdown_time_2);
        mTime3Button= view.findViewById(R.id.fragment_dashboard_countdown_time_3);
        mStartButton = view.findViewById(R.id.fragment_dashboard_countdown_action_start);

        // Must run after every findViewById above, since initialize and the step methods use these
        // fields directly.
        initialize();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnDashboardCountDownListener) {
            mListener = (OnDashboardCountDownListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * One listener serves every button, dispatching on view id; the three time buttons map to 5,
     * 10 and 15 seconds.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fragment_dashboard_countdown_close_button:
                clickClose();
                break;

            case R.id.fragment_dashboard_countdown_info_button:
                clickInfo();
                break;

            case R.id.fragment_dashboard_countdown_action_edit:
                clickEdit();
                break;

            case R.id.fragment_dashboard_countdown_action_go:
                clickGo();
                break;

            case R.id.fragment_dashboard_countdown_action_search:
                clickSearch();
                break;

            case R.id.fragment_dashboard_countdown_action_start:
                clickStart();
                break;

            case R.id.fragment_dashboard_countdown_time_1:
                setTimerDuration(5);
                break;

            case R.id.fragment_dashboard_countdown_time_2:
                setTimerDuration(10);
                break;

            case R.id.fragment_dashboard_countdown_time_3:
                setTimerDuration(15);
                break;
        }
    }

    private void initialize(){
        // Giving the root a listener makes it clickable, so taps on empty areas are consumed here
        // instead of reaching views underneath the fragment.
        this.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Block click
            }
        });

        mCloseButton.setOnClickListener(this);
        mInfoButton.setOnClickListener(this);
        mActionEditButton.setOnClickListener(this);
        mActionGoButton.setOnClickListener(this);
        mActionSearchButton.setOnClickListener(this);
        mTime1Button.setOnClickListener(this);
        mTime2Button.setOnClickListener(this);
        mTime3Button.setOnClickListener(this);
        mStartButton.setOnClickListener(this);

        // Picks the middle duration first so a label and a highlighted button exist even while
        // step 1 keeps the time buttons disabled.
        setTimerDuration(10);
        setStep1();
        // Started last, after the listeners and step state are in place, because its result calls
        // setAddressText and moves to step 2.
        startIntentService();
    }

    /**
     * A fresh receiver replaces the old one on every call. With no current location it returns
     * without starting the service, so the screen stays in step 1 until the user types an address.
     */
    protected void startIntentService() {
        mLastLocation = LocationManager.getLocationManagerInstance().getCurrentLocation();
        // The Handler is created on the calling thread, here the main thread, so onReceiveResult
        // is posted there and may touch views.
        mResultReceiver = new AddressResultReceiver(new Handler());
        if (mLastLocation == null) {
            return;
        }

        Intent intent = new Intent(this.getActivity(), FetchAddressIntentService.class);
        // These extra keys must match the ones FetchAddressIntentService reads, or it gets no
        // receiver or location.
        intent.putExtra("it.upmap.upmap.RECEIVER", mResultReceiver);
        intent.putExtra("it.upmap.upmap.LOCATION_DATA_EXTRA", mLastLocation);
        this.getActivity().startService(intent);
    }

    /**
     * mAddress is overwritten first. Only a non-empty address updates the label, TrackManager's
     * start address and the step; null or empty changes nothing else.
     */
    private void setAddressText(String address) {
        mAddress = address;
        if (mAddress != null && mAddress.length() > 0) {
            mAddressTextView.setText(mAddress);
            TrackManager.sharedInstance().setStartAddress(mAddress);
            setStep2();
        }
    }

    private void setTimerDuration(int seconds){
        mTimerDuration = seconds;
        // Selected button at full opacity, the other two at 0.6. Any other value leaves the alphas
        // as they were but still reaches the label.
        switch (mTimerDuration) {
            case 5:
                mTime1Button.setAlpha(1.f);
                mTime2Button.setAlpha(0.6f);
                mTime3Button.setAlpha(0.6f);
                break;

            case 10:
                mTime1Button.setAlpha(0.6f);
                mTime2Button.setAlpha(1.f);
                mTime3Button.setAlpha(0.6f);
                break;

            case 15:
                mTime1Button.setAlpha(0.6f);
                mTime2Button.setAlpha(0.6f);
                mTime3Button.setAlpha(1.f);
                break;
        }
        // The label shows the chosen total seconds until the countdown starts overwriting it.
        setTimeTextValue(mTimerDuration);
    }

    private void setTimeTextValue(int nuberOfSecond){
        mCountdownTextView.setText(String.valueOf(nuberOfSecond));
    }

    private void clickClose(){
        if (mListener != null) {
            mListener.onClickClose();
        }
    }

    private void clickInfo(){
        // Shows a fixed placeholder message only; it changes no state.
        Toast.makeText(this.getActivity(), "Info: Coming soon...", Toast.LENGTH_LONG).show();
    }

    /**
     * Drops back to step 1 first, disabling Go. Only a confirmed non-empty entry in the dialog
     * moves to step 2; cancelling leaves step 1.
     */
    private void clickEdit(){
        setStep1();
        showEditDialog();
    }

    /**
     * Step 3 unlocks the duration buttons and Start while keeping the address controls usable.
     */
    private void clickGo(){
        setStep3();
    }

    private void clickSearch(){
        if (LocationManager.getLocationManagerInstance() == null) return;
        // Without a platform Geocoder the service cannot resolve an address, so a toast is shown
        // and the current step is kept.
        if (!Geocoder.isPresent()) {
            Toast.makeText(this.getActivity(), "No Geocoder", Toast.LENGTH_LONG).show();
            return;
        }
        // The result is posted to the main thread's Handler, so it runs after this method returns:
        // setStep1 goes first, then a successful result moves on to step 2.
        startIntentService();
        setStep1();
    }

    private void clickStart(){
        setStep4();
        // The bar works in milliseconds, e.g. 10 s gives max 10000.
        mCountdownProgress.setMax(mTimerDuration*1000);
        // The 1 ms interval asks for updates as often as the main thread can deliver them; the
        // real tick spacing is larger.
        new CountDownTimer(mTimerDuration*1000, 1) {

            public void onTick(long millisUntilFinished) {
                int duration = mTimerDuration*1000;
                int tick = (int)millisUntilFinished;
                // Elapsed time fills the bar: with 10000 ms total and 7300 left, progress is 2700
                // and the label shows 7300/1000 = 7, truncated.
                int timeProgress = duration - tick;
                mCountdownProgress.setProgress(timeProgress);
                setTimeTextValue(tick/1000);
            }

            public void onFinish() {
                // The last onTick usually comes before zero, so the bar is forced full and the
                // label to 0 before notifying the host.
                mCountdownProgress.setProgress(mCountdownProgress.getMax());
                setTimeTextValue(0);
                if (mListener != null) {
                    mListener.onCountFinish();
                }
            }
        }.start();

    }

    /**
     * Step 1, waiting for an address: edit and search are active, Go is disabled, and the duration
     * row and Start are dimmed to 0.5. Disabling a ViewGroup does not disable its children, so the
     * loop disables each time button.
     */
    private void setStep1(){
        mCloseInfoContainer.setEnabled(true);
        mCloseInfoContainer.setAlpha(1.f);
        mAddressTextView.setEnabled(true);
        mAddressTextView.setAlpha(1.f);
        mActionContainer.setEnabled(true);
        mActionContainer.setAlpha(1.f);
        mActionEditButton.setEnabled(true);
        mActionEditButton.setAlpha(1.f);
        mActionGoButton.setEnabled(false);
        mActionGoButton.setAlpha(0.5f);
        mActionSearchButton.setEnabled(true);
        mActionSearchButton.setAlpha(1.f);
        mProgressContainer.setEnabled(false);
        mProgressContainer.setAlpha(0.5f);
        mTimeContainer.setEnabled(false);
        mTimeContainer.setAlpha(0.5f);
        for (int i=0; i<mTimeContainer.getChildCount(); i++){
            mTimeContainer.getChildAt(i).setEnabled(false);
        }
        mStartButton.setEnabled(false);
        mStartButton.setAlpha(0.5f);
    }

    /**
     * Step 2, address known: identical to step 1 except that Go is enabled.
     */
    private void setStep2(){
        mCloseInfoContainer.setEnabled(true);
        mCloseInfoContainer.setAlpha(1.f);
        mAddressTextView.setEnabled(true);
        mAddressTextView.setAlpha(1.f);
        mActionContainer.setEnabled(true);
        mActionContainer.setAlpha(1.f);
        mActionEditButton.setEnabled(true);
        mActionEditButton.setAlpha(1.f);
        mActionGoButton.setEnabled(true);
        mActionGoButton.setAlpha(1.f);
        mActionSearchButton.setEnabled(true);
        mActionSearchButton.setAlpha(1.f);
        mProgressContainer.setEnabled(false);
        mProgressContainer.setAlpha(0.5f);
        mTimeContainer.setEnabled(false);
        mTimeContainer.setAlpha(0.5f);
        for (int i=0; i<mTimeContainer.getChildCount(); i++){
            mTimeContainer.getChildAt(i).setEnabled(false);
        }
        mStartButton.setEnabled(false);
        mStartButton.setAlpha(0.5f);
    }

    /**
     * Step 3, ready to start: every control is enabled, including each time button through the
     * loop.
     */
    private void setStep3(){
        mCloseInfoContainer.setEnabled(true);
        mCloseInfoContainer.setAlpha(1.f);
        mAddressTextView.setEnabled(true);
        mAddressTextView.setAlpha(1.f);
        mActionContainer.setEnabled(true);
        mActionContainer.setAlpha(1.f);
        mActionEditButton.setEnabled(true);
        mActionEditButton.setAlpha(1.f);
        mActionGoButton.setEnabled(true);
        mActionGoButton.setAlpha(1.f);
        mActionSearchButton.setEnabled(true);
        mActionSearchButton.setAlpha(1.f);
        mProgressContainer.setEnabled(true);
        mProgressContainer.setAlpha(1.f);
        mTimeContainer.setEnabled(true);
        mTimeContainer.setAlpha(1.f);
        for (int i=0; i<mTimeContainer.getChildCount(); i++){
            mTimeContainer.getChildAt(i).setEnabled(true);
        }
        mStartButton.setEnabled(true);
        mStartButton.setAlpha(1.f);
    }

    /**
     * Step 4, countdown running: only the progress area stays active. Close, the address actions,
     * the durations and Start are all disabled, so a second timer cannot be started from this
     * screen.
     */
    private void setStep4(){
        mCloseInfoContainer.setEnabled(false);
        mCloseInfoContainer.setAlpha(0.5f);
        mAddressTextView.setEnabled(false);
        mAddressTextView.setAlpha(0.5f);
        mActionContainer.setEnabled(false);
        mActionContainer.setAlpha(0.5f);
        mActionEditButton.setEnabled(false);
        mActionEditButton.setAlpha(0.5f);
        mActionGoButton.setEnabled(false);
        mActionGoButton.setAlpha(0.5f);
        mActionSearchButton.setEnabled(false);
        mActionSearchButton.setAlpha(0.5f);
        mProgressContainer.setEnabled(true);
        mProgressContainer.setAlpha(1.f);
        mTimeContainer.setEnabled(false);
        mTimeContainer.setAlpha(0.5f);
        for (int i=0; i<mTimeContainer.getChildCount(); i++){
            mTimeContainer.getChildAt(i).setEnabled(false);
        }
        mStartButton.setEnabled(false);
        mStartButton.setAlpha(0.5f);
    }

    /**
     * Inner, non-static class so it can call setAddressText and getContext on the enclosing
     * fragment.
     */
    private class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // The same key carries either the address or, on failure, the message that the toast
            // shows.
            String mAddressOutput = resultData.getString("it.upmap.upmap.RESULT_DATA_KEY");
            Log.d("COUNT_DOWN", "Address: " + mAddressOutput);

            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                // Success goes through setAddressText, which advances to step 2 only for a
                // non-empty address.
                setAddressText(mAddressOutput);
            } else if (getContext() != null) {
                // getContext() is only valid while the fragment is attached, and a result can
                // arrive later: then there is no screen to show the failure on.
                Toast.makeText(getContext(), mAddressOutput, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Implemented by the hosting activity; onClickClose follows the close button and onCountFinish
     * follows the end of the timer.
     */
    public interface OnDashboardCountDownListener {
        void onClickClose();
        void onTick(long milliseconds);
        void onCountFinish();
    }

    private void showEditDialog(){
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_whit_input, null);
        final TextView title = (TextView) dialogView.findViewById(R.id.alert_dialog_input_title);
        final TextView description = (TextView) dialogView.findViewById(R.id.alert_dialog_input_description);
        final EditText input = (EditText) dialogView.findViewById(R.id.alert_dialog_input_input);

        title.setText(this.getResources().getString(R.string.dashboard_countdown_edit_alert_title));
        description.setText(this.getResources().getString(R.string.dashboard_countdown_edit_alert_message));
        input.setHint(this.getResources().getString(R.string.dashboard_countdown_edit_alert_placeholder));

        // Pre-fills the current address so editing starts from it instead of a blank field.
        if (mAddress != null && mAddress.length() > 0) {
            input.setText(mAddress);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity(), R.style.CustomDialogTheme);
        alertDialog.setView(dialogView);
        alertDialog
                .setCancelable(true)
                .setPositiveButton(this.getResources().getString(R.string.dashboard_countdown_edit_alert_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            // An empty entry is ignored, leaving the screen in step 1 with Go
                            // disabled.
                            if (input.getText().toString().length() > 0) {
                                setAddressText(input.getText().toString());
                            }
                        }
                })
                .setNegativeButton(this.getResources().getString(R.string.dashboard_countdown_edit_alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling closes the dialog and keeps the previous address and step.
                        dialog.cancel();
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

}
