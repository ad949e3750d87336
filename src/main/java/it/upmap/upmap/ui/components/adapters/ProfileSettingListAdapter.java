/*
 * Shows profile setting items, each with a title, a description, a label and a radio group with
 * one button per option. The model stores resource names, and these are turned into string
 * resources through getIdentifier when a row is bound. When the user picks an option, the other
 * buttons in that row are unchecked and the choice is saved through the Service singleton. The
 * save reads the stored ProfileSetting, sets every value of the item at the row's position to "0"
 * and the chosen one to "1", then writes the whole setting back. This works only if adapter
 * positions line up with the stored items' order.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.ProfileSetting;
import it.upmap.upmap.model.ProfileSettingItem;
import it.upmap.upmap.model.ProfileSettingItemValue;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class ProfileSettingListAdapter extends RecyclerView.Adapter<ProfileSettingListAdapter.SettingContentViewHolder> {

    /**
     * Filled by copying the constructor's list; saveValue does not update it and indexes the
     * stored setting by position instead.
     */
    private List<ProfileSettingItem> mList;
    private BaseNavigationFragment mParentFragment;
    private Context mContext;
    private MainActivity mActivity;

    public class SettingContentViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextViewSettingHeaderTitle;
        public TextView mTextViewSettingHeaderDescription;
        public TextView mTextViewSettingLabel;
        /**
         * Its buttons are created in code on every bind. clearRadioGroup does the unchecking
         * explicitly through the buttons' integer tags.
         */
        private RadioGroup mItemRadioGroup;

        public SettingContentViewHolder(View view) {
            super(view);

            mTextViewSettingHeaderTitle = (TextView) view.findViewById(R.id.textView_settingHeaderItem);
            mTextViewSettingHeaderDescription = (TextView) view.findViewById(R.id.textView_settingHeaderDescription);
            mTextViewSettingLabel = (TextView) view.findViewById(R.id.fragmentProfileSettingList_label);
            mItemRadioGroup = (RadioGroup) view.findViewById(R.id.fragmentProfileSettingList_multiValue);

        }
    }

    public ProfileSettingListAdapter(Context context, List<ProfileSettingItem> list, BaseNavigationFragment fragment, MainActivity activity) {
        this.mParentFragment = fragment;
        this.mContext = context;
        this.mList = new ArrayList<>();
        for (ProfileSettingItem item : list) {
            this.mList.add(item);
        }
        this.mActivity = activity;
    }

    @Override
    public SettingContentViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(this.mContext)
                                      .inflate(R.layout.fragment_profile_setting_list_row_content, parent, false);

        SettingContentViewHolder holder = new SettingContentViewHolder(itemView);

        return holder;
    }

    @Override
    public void onBindViewHolder(final SettingContentViewHolder holder, final int position) {

        final ProfileSettingItem mCurrentEntry = this.mList.get(position);
        // If a name has no matching string resource, getIdentifier returns 0 and getString then
        // throws Resources.NotFoundException, so every name, description, label and option name
        // must match a string resource.
        String name = mContext.getString(mContext.getResources()
                                                 .getIdentifier(mCurrentEntry.name, "string", mContext.getPackageName()));
        String desc = mContext.getString(mContext.getResources()
                                                 .getIdentifier(mCurrentEntry.description, "string", mContext.getPackageName()));
        String label = mContext.getString(mContext.getResources()
                                                  .getIdentifier(mCurrentEntry.label, "string", mContext.getPackageName()));

        holder.mTextViewSettingHeaderTitle.setText(name);
        holder.mTextViewSettingHeaderDescription.setText(desc);
        holder.mTextViewSettingLabel.setText(label);

        // a recycled holder still carries the buttons of its previous item
        holder.mItemRadioGroup.removeAllViews();

        // add items in radio group
        for (int i = 0; i < mCurrentEntry.items.size(); i++) {
            // Builds one button per option value. The loop index i becomes the button's tag and
            // its option index.
            final ProfileSettingItemValue settingItemValue = mCurrentEntry.items.get(i);
            final RadioButton rb = new RadioButton(mContext);
            rb.setTypeface(Typeface.SANS_SERIF);
            rb.setTextSize(14.0f);
            rb.setEllipsize(TextUtils.TruncateAt.END);

            // Context.getColor exists only from API 23; older versions fall back to
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rb.setTextColor(mContext.getColor(R.color.white));
            } else {
                rb.setTextColor(mContext.getResources().getColor(R.color.white));
            }

            int resource = mContext.getResources()
                                   .getIdentifier(settingItemValue.name, "string", mContext.getPackageName());
            rb.setText(mContext.getString(resource));

            // The tint is applied only on API 23 and up, so older devices keep the default button
            // tint. It is gray when the button is disabled and white when enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final ColorStateList colorStates = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled}, //disabled
                                new int[]{android.R.attr.state_enabled} //enabled
                        },
                        new int[]{
                                Color.GRAY, //disabled
                                Color.WHITE //enabled
                        }
                );

                rb.setButtonTintList(colorStates); //set the color tint list
                rb.invalidate();
            }

            // The tag lets the click handler and clearRadioGroup find a button's option index
            // without view ids.
            rb.setTag(i);
            rb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RadioButton radioButton = (RadioButton) v;
                    // A RadioButton stays checked after a click, including a click on one that was
                    // already checked, so the same choice can be saved again.
                    boolean isChecked = radioButton.isChecked();
                    int itemIndex = (int) v.getTag();

                    if (isChecked) {
                        // Unchecks the siblings, then saves, then checks this button again so it
                        // stays the only checked one in the row.
                        clearRadioGroup(holder.mItemRadioGroup, itemIndex);
                        // position is the row index captured when the row was bound; saveValue
                        // uses it as the index into the stored setting's items.
                        saveValue(position, itemIndex);
                        radioButton.setChecked(true);
                    }
                }
            });

            // A value of "1" (case ignored) marks the selected option. Any other value leaves the
            // new button unchecked, since removeAllViews already dropped the old buttons.
            if (settingItemValue.value.equalsIgnoreCase("1"))
                rb.setChecked(true);

            holder.mItemRadioGroup.addView(rb);
        }
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    // private methods
    private void saveValue(int keyTag, int valueTag) {
        // Reads a fresh copy from storage on every save. For example, row 2 and option 1 set all
        // values of stored item 2 to "0", then set that item's option 1 to "1", then write the
        // whole setting back.
        ProfileSetting newProfileSetting = Service.getInstance().getProfileSettingFromStorage();
        ProfileSettingItem item = newProfileSetting.items.get(keyTag);
        item.setAllValueAt("0");
        ProfileSettingItemValue itemValue = item.items.get(valueTag);
        itemValue.value = "1";
        Service.getInstance().setProfileSettingsInStorage(newProfileSetting);
    }

    private void clearRadioGroup(RadioGroup radioGroup, int pos) {
        // Every child is a RadioButton with an Integer tag, because onBindViewHolder adds only
        // those, so the casts hold.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            int radioTag = (int) radioButton.getTag();
            if (radioTag != pos) {
                radioButton.setChecked(false);
            }

        }
    }
}
