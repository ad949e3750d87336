/*
 * Binds a list of models to button rows and highlights the row whose position matches the stored
 * selected position. The caller sets that position with setSelectedBrandPosition. Rows show the
 * new highlight only when they are bound again, so the caller has to notify the adapter after
 * changing the position.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import it.upmap.upmap.R;
import it.upmap.upmap.model.Model;

import java.util.List;

public class ModelsListAdapter extends RecyclerView.Adapter<ModelsListAdapter.ModelsListViewHolder>
{

    private Context mContext;
    private List<Model> mModelsList;
    /**
     * Starts at ListView.INVALID_POSITION, which matches no row, so nothing is highlighted until a
     * position is set.
     */
    private int mSelectedBrandPosition = ListView.INVALID_POSITION;


    public class ModelsListViewHolder extends RecyclerView.ViewHolder
    {
        public Button mButtonModelRow;

        public ModelsListViewHolder(View itemView)
        {
            super(itemView);
            mButtonModelRow = (Button) itemView.findViewById(R.id.button_modelsListRow);
        }
    }


    public ModelsListAdapter(Context context, List<Model> modelsList) {
        mContext = context;
        mModelsList = modelsList;
    }

    @Override
    public ModelsListAdapter.ModelsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(this.mContext).inflate(R.layout.models_list_row, parent, false);
        ModelsListViewHolder modelsListViewHolder = new ModelsListViewHolder(view);
        return modelsListViewHolder;
    }

    @Override
    public void onBindViewHolder(ModelsListAdapter.ModelsListViewHolder holder, final int position) {

        Model model = mModelsList.get(position);

        holder.mButtonModelRow.setText(model.description);

        // Both branches are needed because a recycled button keeps the selected state of the row
        // it showed before.
        if (position == mSelectedBrandPosition)
            holder.mButtonModelRow.setSelected(true);
        else
            holder.mButtonModelRow.setSelected(false);

    }

    @Override
    public int getItemCount() {

        if (mModelsList != null)
            return mModelsList.size();
        else
            return 0;
    }

    /**
     * Only stores the position; it does not trigger a redraw.
     */
    public void setSelectedBrandPosition(int position)
    {
        mSelectedBrandPosition = position;
    }

}
