/*
 * Walks the user through a five-point error-recovery checklist, one point at a time, and then lets
 * them restart the configuration wizard or close it. currentPosition is shared by onResume,
 * onClick and moveNewPosition. Each call to moveNewPosition advances it by one, greys out
 * everything and re-enables only what that position allows. onResume sets it back to 0 and
 * advances it, so every return to the screen starts over at point 1 with the footer disabled. The
 * views bound in onCreateView must exist before onResume touches them.
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

public class ErrorProcedureFragment extends BaseNavigationFragment implements View.OnClickListener {

    // Views
    private TextView mPoint1TextView;
    private Button mPoint1DoneButton;
    private TextView mPoint2TextView;
    private Button mPoint2DoneButton;
    private TextView mPoint3TextView;
    private Button mPoint3DoneButton;
    private TextView mPoint4TextView;
    private Button mPoint4DoneButton;
    private TextView mPoint5TextView;
    private Button mPoint5DoneButton;

    private TextView mFooterTitle;
    private Button mConfirmButton;
    private Button mCancelButton;

    // Banco
    private MainActivity mActivity;
    /**
     * 0 before the first advance, 1 to 5 while that point is active, and 6 once all points are
     * done and the footer is enabled.
     */
    private int currentPosition = 0;
    /**
     * Alpha for greyed-out views; ALPHA_ENABLE below marks active or completed ones.
     */
    private static final float ALPHA_DISABLE = 0.2f;
    private static final float ALPHA_ENABLE = 0.9f;

    public ErrorProcedureFragment() {
        // Required empty public constructor
    }

    public static ErrorProcedureFragment newInstance() {
        return new ErrorProcedureFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity; the reference is used only to switch app section on
        // confirm.
        mActivity = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every done button and both footer buttons share this fragment as click listener, and
        // onClick tells them apart by id.
        View view = inflater.inflate(R.layout.fragment_error_procedure, container, false);

        mPoint1TextView = (TextView) view.findViewById(R.id.fragment_error_procedure_point1);
        mPoint1DoneButton = (Button) view.findViewById(R.id.fragment_error_procedure_point1_done);
        mPoint1DoneButton.setOnClickListener(this);

        mPoint2TextView = (TextView) view.findViewById(R.id.fragment_error_procedure_point2);
        mPoint2DoneButton = (Button) view.findViewById(R.id.fragment_error_procedure_point2_done);
        mPoint2DoneButton.setOnClickListener(this);

        mPoint3TextView = (TextView) view.findViewById(R.id.fragment_error_procedure_point3);
        mPoint3DoneButton = (Button) view.findViewById(R.id.fragment_error_procedure_point3_done);
        mPoint3DoneButton.setOnClickListener(this);

        mPoint4TextView = (TextView) view.findViewById(R.id.fragment_error_procedure_point4);
        mPoint4DoneButton = (Button) view.findViewById(R.id.fragment_error_procedure_point4_done);
        mPoint4DoneButton.setOnClickListener(this);

        mPoint5TextView = (TextView) view.findViewById(R.id.fragment_error_procedure_point5);
        mPoint5DoneButton = (Button) view.findViewById(R.id.fragment_error_procedure_point5_done);
        mPoint5DoneButton.setOnClickListener(this);

        mFooterTitle = (TextView) view.findViewById(R.id.fragment_error_procedure_footer_title);
        mConfirmButton = (Button) view.findViewById(R.id.fragment_error_procedure_footer_ok_button);
        mCancelButton = (Button) view.findViewById(R.id.fragment_error_procedure_footer_cancel_button);
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // BACK_BUTTON_ENABLED is a static field of MainActivity, so the value is shared across the
        // app rather than held per fragment. This fragment never sets it back to true.
        MainActivity.BACK_BUTTON_ENABLED = false;
        // Hides the left navigation image through the navigation manager inherited from
        // BaseNavigationFragment.
        mFragmentNavigationManager.hideLeftButtonImage();

        // Disabilito il footer
        mFooterTitle.setAlpha(ALPHA_DISABLE);
        mConfirmButton.setEnabled(false);
        mConfirmButton.setAlpha(ALPHA_DISABLE);
        mCancelButton.setEnabled(false);
        mCancelButton.setAlpha(ALPHA_DISABLE);

        // Resetting to 0 before advancing means the first call lands on 1. For example, after any
        // resume the screen shows only point 1 active, even if the user had reached point 4
        // before.
        currentPosition = 0;
        moveNewPosition();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // The five done buttons behave alike: each just advances the position. Only the current
        // point's button is visible and enabled, so the click always comes from the point being
        // completed.
        switch (view.getId()){

            case R.id.fragment_error_procedure_point1_done:
                moveNewPosition();
                break;

            case R.id.fragment_error_procedure_point2_done:
                moveNewPosition();
                break;

            case R.id.fragment_error_procedure_point3_done:
                moveNewPosition();
                break;

            case R.id.fragment_error_procedure_point4_done:
                moveNewPosition();
                break;

            case R.id.fragment_error_procedure_point5_done:
                moveNewPosition();
                break;

            case R.id.fragment_error_procedure_footer_ok_button:
                // Confirm restarts the configuration wizard from its first step.
                mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_01, null, null, null);
                break;

            case R.id.fragment_error_procedure_footer_cancel_button:
                showCloseWizardDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Greys out all five point texts and makes all five done buttons transparent, disabled and
     * invisible. moveNewPosition calls it first, so no button from an earlier point stays
     * clickable. The footer is left as it is.
     */
    private void disableAllPoint() {

        // Disabilito il punto 1
        mPoint1TextView.setAlpha(ALPHA_DISABLE);
        mPoint1DoneButton.setAlpha(ALPHA_DISABLE);
        mPoint1DoneButton.setEnabled(false);
        mPoint1DoneButton.setVisibility(View.INVISIBLE);

        // Disabilito punto 2
        mPoint2TextView.setAlpha(ALPHA_DISABLE);
        mPoint2DoneButton.setAlpha(ALPHA_DISABLE);
        mPoint2DoneButton.setEnabled(false);
        mPoint2DoneButton.setVisibility(View.INVISIBLE);

        // Disabilito punto 3
        mPoint3TextView.setAlpha(ALPHA_DISABLE);
        mPoint3DoneButton.setAlpha(ALPHA_DISABLE);
        mPoint3DoneButton.setEnabled(false);
        mPoint3DoneButton.setVisibility(View.INVISIBLE);

        // Disabilito punto 4
        mPoint4TextView.setAlpha(ALPHA_DISABLE);
        mPoint4DoneButton.setAlpha(ALPHA_DISABLE);
        mPoint4DoneButton.setEnabled(false);
        mPoint4DoneButton.setVisibility(View.INVISIBLE);

        // Disabilito punto 5
        mPoint5TextView.setAlpha(ALPHA_DISABLE);
        mPoint5DoneButton.setAlpha(ALPHA_DISABLE);
        mPoint5DoneButton.setEnabled(false);
        mPoint5DoneButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Increments first, then rebuilds the state from scratch. Texts of every point up to the
     * current one get full alpha, but only the current point's done button is shown and enabled.
     * For example, at position 3 the texts of points 1 to 3 are bright and only the point-3 button
     * is visible.
     */
    private void moveNewPosition() {
        currentPosition++;

        disableAllPoint();

        switch (currentPosition) {

            case 1:
                // Enable Punto 1
                mPoint1TextView.setAlpha(ALPHA_ENABLE);
                mPoint1DoneButton.setAlpha(ALPHA_ENABLE);
                mPoint1DoneButton.setEnabled(true);
                mPoint1DoneButton.setVisibility(View.VISIBLE);
                break;

            case 2:
                // Enable Punto 1
                mPoint1TextView.setAlpha(ALPHA_ENABLE);
                // Enable punto 2
                mPoint2TextView.setAlpha(ALPHA_ENABLE);
                mPoint2DoneButton.setAlpha(ALPHA_ENABLE);
                mPoint2DoneButton.setEnabled(true);
                mPoint2DoneButton.setVisibility(View.VISIBLE);
                break;

            case 3:
                // Enable Punto 1
                mPoint1TextView.setAlpha(ALPHA_ENABLE);
                // Enable punto 2
                mPoint2TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 3
                mPoint3TextView.setAlpha(ALPHA_ENABLE);
                mPoint3DoneButton.setAlpha(ALPHA_ENABLE);
                mPoint3DoneButton.setEnabled(true);
                mPoint3DoneButton.setVisibility(View.VISIBLE);
                break;

            case 4:
                // Enable Punto 1
                mPoint1TextView.setAlpha(ALPHA_ENABLE);
                // Enable punto 2
                mPoint2TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 3
                mPoint3TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 4
                mPoint4TextView.setAlpha(ALPHA_ENABLE);
                mPoint4DoneButton.setAlpha(ALPHA_ENABLE);
                mPoint4DoneButton.setEnabled(true);
                mPoint4DoneButton.setVisibility(View.VISIBLE);
                break;

            case 5:
                // Enable Punto 1
                mPoint1TextView.setAlpha(ALPHA_ENABLE);
                // Enable punto 2
                mPoint2TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 3
                mPoint3TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 4
                mPoint4TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 5
                mPoint5TextView.setAlpha(ALPHA_ENABLE);
                mPoint5DoneButton.setAlpha(ALPHA_ENABLE);
                mPoint5DoneButton.setEnabled(true);
                mPoint5DoneButton.setVisibility(View.VISIBLE);
                break;

            // Reached after the fifth done tap (positions 1 to 5 take five taps to get to 6). All
            // five texts are bright, no done button is visible, and the footer's title, confirm
            // and cancel become active.
            case 6:
                // Enable Punto 1
                mPoint1TextView.setAlpha(ALPHA_ENABLE);
                // Enable punto 2
                mPoint2TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 3
                mPoint3TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 4
                mPoint4TextView.setAlpha(ALPHA_ENABLE);
                // Enable Punto 5
                mPoint5TextView.setAlpha(ALPHA_ENABLE);

                // Abilito il footer
                mFooterTitle.setAlpha(ALPHA_ENABLE);
                mConfirmButton.setEnabled(true);
                mConfirmButton.setAlpha(ALPHA_ENABLE);
                mCancelButton.setEnabled(true);
                mCancelButton.setAlpha(ALPHA_ENABLE);
                break;

            // Any other value leaves all points greyed; disableAllPoint already ran above, and the
            // footer keeps whatever state it had.
            default:
                disableAllPoint();
                break;
        }
    }
}
