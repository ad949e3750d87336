/*
 * Shows discovered Bluetooth devices as a list of name buttons and remembers one selected device.
 * Each bound button carries its BluetoothDevice in its tag. setCurrentSelectedDeviceView reads
 * that tag from a tapped row, and onBindViewHolder compares each row's device with the remembered
 * one, so the highlight follows the device as rows are recycled.
 */
package it.upmap.upmap.ui.components.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.upmap.upmap.R;

import java.util.List;

public class BluetoothDiscoveredDevicesAdapter extends RecyclerView.Adapter<BluetoothDiscoveredDevicesAdapter.ViewHolder>
{


    private List<BluetoothDevice> mDevices = null;
    private Button mCurrentSelectedDeviceView;
    /**
     * Outlives list refreshes, so a new list that contains an equal device shows that device
     * selected again.
     */
    private BluetoothDevice mCurrentSelectedDevice;


    public void updateDataSet(List<BluetoothDevice> devices)  {

        // A null list drops the selection: the highlight is cleared and the device is forgotten. A
        // non-null list keeps the current selection.
        if (devices == null && mCurrentSelectedDeviceView != null)
            mCurrentSelectedDeviceView.setSelected(false);
        if (devices == null) mCurrentSelectedDevice = null;

        mDevices = devices;
        this.notifyDataSetChanged();
    }

    /**
     * Expects a row view already bound by onBindViewHolder, since the device is read from the
     * button's tag. The previously tracked button is unhighlighted first, so only one tracked
     * button stays selected.
     */
    public void setCurrentSelectedDeviceView(View view)
    {
        if (mCurrentSelectedDeviceView != null)
            mCurrentSelectedDeviceView.setSelected(false);

        mCurrentSelectedDeviceView = (Button) view.findViewById(R.id.discoveredDeviceRow_btnName);
        mCurrentSelectedDeviceView.setSelected(true);
        mCurrentSelectedDevice = (BluetoothDevice) mCurrentSelectedDeviceView.getTag();

    }





    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public Button btnName;
        public ViewHolder(View itemView)
        {
            super(itemView);
            btnName = (Button) itemView.findViewById(R.id.discoveredDeviceRow_btnName);
        }
    }


    @Override
    public BluetoothDiscoveredDevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View deviceRowView = inflater.inflate(R.layout.discovered_device_row, parent, false);

        // Return a new holder instance
        BluetoothDiscoveredDevicesAdapter.ViewHolder viewHolder = new BluetoothDiscoveredDevicesAdapter.ViewHolder(deviceRowView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BluetoothDiscoveredDevicesAdapter.ViewHolder holder, int position) {

        BluetoothDevice deviceItem = mDevices.get(position);

        holder.btnName.setText(deviceItem.getName());
        // A recycled button shows the selection of the device it now holds.
        holder.btnName.setTag(deviceItem);
        holder.btnName.setSelected(deviceItem.equals(mCurrentSelectedDevice));
        // Keeps the button now showing the selection so that the next selection change can
        // unhighlight it.
        if (holder.btnName.isSelected()) mCurrentSelectedDeviceView = holder.btnName;
    }

    @Override
    public int getItemCount() {
        return (mDevices != null ? mDevices.size() : 0);
    }

    public BluetoothDevice getItem(int position)
    {
        // Returns null when no list is set; positions outside a set list fail in List.get.
        if (mDevices != null)
            return mDevices.get(position);

        return null;
    }

}
