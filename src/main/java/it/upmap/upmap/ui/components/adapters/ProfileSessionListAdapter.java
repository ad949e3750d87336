/*
 * Shows a list of recorded tracks as rows with the formatted timestamp, a brand and model line,
 * the start and end addresses, and a duration taken from the TrackManager singleton. The adapter
 * keeps its own list: the constructor fills it and refreshData replaces its contents. Taps on a
 * row or on its remove button pass the track id to an optional listener. setEditMode shows or
 * hides the remove button on every row by rebinding them all.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.TrackManager;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Track;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class ProfileSessionListAdapter extends RecyclerView.Adapter<ProfileSessionListAdapter.SessionContentViewHolder> {

    /**
     * Separate list owned by the adapter; changes to the caller's list show up only after
     * refreshData.
     */
    private List<Track> mList;
    private BaseNavigationFragment mParentFragment;
    private Context mContext;
    /**
     * Starts false, so remove buttons stay hidden until setEditMode(true) is called.
     */
    private boolean mEditMode = false;
    private MainActivity mActivity;

    /**
     * May be null; both click handlers check it at click time, so the listener can be set before
     * or after rows are bound.
     */
    private OnProfileSessionListAdapterListener mListener;

    public class SessionContentViewHolder extends RecyclerView.ViewHolder {

        public TextView mHeaderTitle;
        public TextView mHeaderDescription;
        public TextView mStartAddress;
        public TextView mFinishAddress;
        public TextView mTimer;
        public Button mRemoveButton;

        public SessionContentViewHolder(View view) {
            super(view);
            this.mHeaderTitle = (TextView) view.findViewById(R.id.fragment_profile_session_list_row_content_header_title);
            this.mHeaderDescription = (TextView) view.findViewById(R.id.fragment_profile_session_list_row_content_header_description);
            this.mStartAddress = (TextView) view.findViewById(R.id.fragment_profile_session_list_row_content_start_address);
            this.mFinishAddress = (TextView) view.findViewById(R.id.fragment_profile_session_list_row_content_finish_address);
            this.mTimer = (TextView) view.findViewById(R.id.fragment_profile_session_list_row_content_time);
            this.mRemoveButton = (Button) view.findViewById(R.id.fragment_profile_session_list_row_content_header_remove_button);
        }
    }

    public ProfileSessionListAdapter(Context context, List<Track> list, BaseNavigationFragment fragment, MainActivity activity) {
        this.mParentFragment = fragment;
        this.mContext = context;
        // Copies the references into a new list, so the Track objects themselves are shared with
        // the caller. The argument must not be null, or the loop throws.
        this.mList = new ArrayList<>();
        for (Track item : list) {
            this.mList.add(item);
        }
        this.mActivity = activity;
    }

    @Override
    public SessionContentViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(this.mContext)
                                      .inflate(R.layout.fragment_profile_session_list_row_content, parent, false);

        SessionContentViewHolder holder = new SessionContentViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(SessionContentViewHolder holder, int position) {
        // Final so the two anonymous click listeners can capture it. Each bind installs fresh
        // listeners, which replace those left on a recycled holder by its previous item.
        final Track mCurrentEntry = this.mList.get(position);

        String dateTimeString = Utility.getDateTimefromTimeStamp(mCurrentEntry.getTimestamp());
        // For example, brand "X" and model "Y" give "X - Y", shown in the description view while
        // the date-time goes into the title view.
        String title = String.format("%s - %s", mCurrentEntry.getBrandName(), mCurrentEntry.getModelName());
        String startAddress = mCurrentEntry.getStartAddress();
        String finishAddress = mCurrentEntry.getEndAddress();
        String duration = TrackManager.sharedInstance()
                                      .getTrackDuration(mCurrentEntry);

        holder.mHeaderTitle.setText(dateTimeString);
        holder.mHeaderDescription.setText(title);
        holder.mStartAddress.setText(startAddress);
        holder.mFinishAddress.setText(finishAddress);
        holder.mTimer.setText(duration);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(mCurrentEntry.getId());
                }
            }
        });

        // Both branches set the visibility because a recycled holder keeps whatever visibility its
        // previous bind gave it.
        if (this.mEditMode) {
            holder.mRemoveButton.setVisibility(View.VISIBLE);
        } else {
            holder.mRemoveButton.setVisibility(View.GONE);
        }

        // Attached even when the button is GONE; a GONE view gets no clicks, so removal is only
        // reachable in edit mode.
        holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemRemoveClick(mCurrentEntry.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    public void setOnProfileSessionListAdapterListener(OnProfileSessionListAdapterListener listener) {
        this.mListener = listener;
    }

    public void setEditMode(boolean enabled) {
        this.mEditMode = enabled;
        // Rebinds every visible row so the edit-mode check in onBindViewHolder runs again with the
        // new flag.
        this.notifyDataSetChanged();

    }

    public void refreshData(List<Track> list) {
        // Clears and refills the adapter's own list rather than keeping the argument, so it stays
        // separate from the caller's list.
        this.mList.clear();

        this.mList.addAll(list);

        this.notifyDataSetChanged();
    }

    public interface OnProfileSessionListAdapterListener {

        void onItemClick(Long trackID);

        void onItemRemoveClick(Long trackID);
    }
}
