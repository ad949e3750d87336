/*
 * Binds a list of brands to rows that each show one brand's description on a button. The list
 * passed to the constructor is held as is, so later changes to it appear only after the caller
 * notifies the adapter; a null list yields no rows.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.upmap.upmap.R;
import it.upmap.upmap.model.Brand;

import java.util.List;

public class BrandsListAdapter extends RecyclerView.Adapter<BrandsListAdapter.BrandsListViewHolder>
{

    private Context mContext;
    private List<Brand> mBrandsList;

    public class BrandsListViewHolder extends RecyclerView.ViewHolder
    {
        public Button mButtonBrandRow;

        public BrandsListViewHolder(View itemView)
        {
            super(itemView);
            mButtonBrandRow = (Button) itemView.findViewById(R.id.button_brandsListRow);
        }
    }


    public BrandsListAdapter(Context context, List<Brand> brandsList) {
        mContext = context;
        mBrandsList = brandsList;
    }

    @Override
    public BrandsListAdapter.BrandsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with the parent to get its layout params but without attaching, because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.brands_list_row, parent, false);
        BrandsListViewHolder brandsListViewHolder = new BrandsListViewHolder(view);
        return brandsListViewHolder;
    }

    @Override
    public void onBindViewHolder(BrandsListAdapter.BrandsListViewHolder holder, final int position) {

        Brand brand = mBrandsList.get(position);

        // Only the text is set here; this adapter attaches no click handling to the button.
        holder.mButtonBrandRow.setText(brand.description);

    }

    @Override
    public int getItemCount() {

        if (mBrandsList != null)
            return mBrandsList.size();
        else
            return 0;
    }


}
