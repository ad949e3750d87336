/*
 * A RecyclerView adapter that inflates profile list rows and caches each row's icon and label
 * views. It reports zero items and binds nothing, so the list it backs shows no rows.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.upmap.upmap.R;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileListViewHolder>{

    private Context mContext;

    public ProfileListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ProfileListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_profile_list_row, parent, false);
        return new ProfileListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProfileListViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }


    /**
     * Holds the icon and label views of one row, looked up once when the row is inflated.
     */
    public class ProfileListViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageViewRowIcon;
        private TextView mTextViewLabelIcon;

        public ProfileListViewHolder(View itemView) {
            super(itemView);
            mImageViewRowIcon = (ImageView) itemView.findViewById(R.id.imageView_rowIcon);
            mTextViewLabelIcon = (TextView) itemView.findViewById(R.id.textView_labelIcon);
        }
    }
}
