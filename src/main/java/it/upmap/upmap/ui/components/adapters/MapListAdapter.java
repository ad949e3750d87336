/*
 * Displays one list that mixes vehicle header rows and map rows, held in a MapsList of plain
 * objects. getItemViewType marks each element as HEADER when it is a Header and ITEM otherwise,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the element back, so
 * every element that is not a Header must be an AssociatedMapping. Tapping a map row asks Service
 * whether that map suits the current motorcycle and hands the result, together with the map, to
 * ProfileMapsFragment to decide what to do.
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
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMapsFragment;

import java.util.ArrayList;

public class MapListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    // Different types of list items
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    private static final String MAP_ECO = "ECO";
    private static final String MAP_PERF = "PERF";
    private static final String MAP_TERM = "TERM";
    private static final String MAP_ORIG = "ORIG";
    private static final String MAP_CIRCUIT = "CIRCUIT";

    private Context mContext;
    private MainActivity mActivity;
    /**
     * Read directly for the row count and for binding, so it must not be null.
     */
    private MapsList mItems;
    private ProfileMapsFragment mProfileMapsFragment;


    public MapListAdapter(MainActivity activity, Context context, MapsList items,
                          ProfileMapsFragment profileMapsFragment) {

        this.mActivity = activity;
        this.mContext = context;
        this.mItems = items;
        this.mProfileMapsFragment = profileMapsFragment;
    }

    /*
     * This method needs to be overridden as it is abstract in the parent class (RecyclerView.Adapter)
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so a header position always gets the header layout.
        if (viewType == HEADER) {
            View headerView = LayoutInflater.from(mContext).inflate(
                    R.layout.fragment_profile_map_list_row_header, parent, false);
            MappingHeaderViewHolder headerViewHolder = new MappingHeaderViewHolder(headerView);
            return headerViewHolder;
        } else {
            View view = LayoutInflater.from(this.mContext).inflate(
                    R.layout.fragment_profile_map_list_row_content, parent, false);
            MappingContentViewHolder contentViewHolder = new MappingContentViewHolder(view);
            return contentViewHolder;
        }
    }

    public class MappingContentViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView mLeftIcon;
        public TextView mTextViewTitle;
        public ImageView mRightIcon;

        public MappingContentViewHolder(View itemView)
        {
            super(itemView);

            mLeftIcon = (ImageView) itemView.findViewById(R.id.imageView_leftRowIcon);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.textView_title);
            mRightIcon = (ImageView) itemView.findViewById(R.id.imageView_rightRowIcon);
        }
    }

    public class MappingHeaderViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImgView;
        public TextView mTextViewTitle;
        public TextView mTextViewDetail;

        public MappingHeaderViewHolder(View v) {
            super(v);

            mImgView = (ImageView) v.findViewById(R.id.imageView_mapHeaderIcon);
            mTextViewTitle = (TextView) v.findViewById(R.id.textView_mapHeader);
            mTextViewDetail = (TextView) v.findViewById(R.id.textView_mapHeaderDetail);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof MappingHeaderViewHolder) {
            MappingHeaderViewHolder header = (MappingHeaderViewHolder) holder;
            // The cast holds only because the holder type was chosen from this same element in
            // getItemViewType.
            Header headerItem = (Header) mItems.get(position);

            header.mImgView.setImageResource(R.drawable.ic_moto_style);
            header.mTextViewTitle.setText(headerItem.getTitle());
            header.mTextViewDetail.setText(headerItem.getDetail());
        }
        else {
            MappingContentViewHolder content = (MappingContentViewHolder) holder;
            final AssociatedMapping mCurrentMapping = (AssociatedMapping) mItems.get(position);
            int iconId;

            // The map type names the icon: a mapType of ECO looks up a drawable named eco in the
            // app package. getIdentifier returns 0 when no such drawable exists.
            iconId = mActivity.getResources().getIdentifier(
                    mCurrentMapping.mapType.toLowerCase(), "drawable", mActivity.getPackageName());

            content.mLeftIcon.setImageResource(iconId);
            content.mTextViewTitle.setText(mCurrentMapping.mappingName);

            // Installed maps show a check mark and the others a download icon.
            if(mCurrentMapping.isInstalled)
                content.mRightIcon.setImageResource(R.drawable.ic_check_white_24dp);
            else
                content.mRightIcon.setImageResource(R.drawable.download);

            // A new listener is set on every bind, so a recycled row always acts on the map it
            // currently shows; the final local lets the listener capture that map.
            content.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CompatibilityCheck compatibilityCheck = Service.getInstance().mapIsCompatibleWithCurrentMotorcycle(mCurrentMapping);
                    mProfileMapsFragment.manageMapOperation(compatibilityCheck, mCurrentMapping);
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        if (mItems.get(position) instanceof Header)
            return HEADER;
        else
            return ITEM;
    }


    /**
     * Elements are Header or AssociatedMapping objects in display order; get returns Object, so
     * callers cast according to the element's type.
     */
    public static class MapsList extends ArrayList<Object>{
        @Override
        public boolean add(Object o) {
            return super.add(o);
        }

        @Override
        public Object get(int index) {
            return super.get(index);
        }

        /**
         * Matches headers by itemId rather than by identity, so a new Header with an id already in
         * the list counts as present. Callers can use this to skip adding a second header for the
         * same vehicle.
         */
        public boolean containsHeader(Header header) {
            for (Object o : this) {
                if (o instanceof Header && header.getItemId().equals(((Header) o).getItemId())) {
                    return true;
                }
            }
            return false;
        }

        public boolean isHeader(Object o) {
            if(o instanceof Header)
                return true;
            else
                return false;
        }
    }


    /**
     * Row data for a header: an id used in duplicate checks, a title, and a brand and model
     * supplied separately through setVehicleInfo.
     */
    public static class Header {

        private String vehicleBrand;
        private String vehicleModel;
        private String title;
        private String itemId;

        public Header(String itemId, String title) {

            this.itemId = itemId;
            this.title = title;
        }

        /**
         * Puts the brand first and the title in brackets: brand A and title B give "A (B)". The
         * brand comes from setVehicleInfo.
         */
        public String getTitle() {
            return vehicleBrand + " (" + title + ")";
        }

        public String getDetail() {
            return  vehicleModel;
        }

        public String getItemId() {
            return itemId;
        }

        /**
         * Takes the model first and the brand second, the reverse of the field order, so check the
         * argument order when calling it.
         */
        public void setVehicleInfo(String vehicleModel, String vehicleBrand) {
            this.vehicleBrand = vehicleBrand;
            this.vehicleModel = vehicleModel;
        }
    }
}
