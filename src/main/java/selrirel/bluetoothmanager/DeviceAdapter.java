/*
 * Turns a list of Bluetooth devices into rows showing each device's name and address. When a
 * cancel-bond listener is registered, each row also shows a button that reports its device to that
 * listener. getView inflates a row only when no recycled view is given and caches its child views
 * in a ViewHolder kept as the view's tag. bindView then fills the row.
 */
package selrirel.bluetoothmanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 蓝牙设备列表适配器类
 */
public class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
    private final int mResourceId;      // 列表项布局资源ID
    private final List<BluetoothDevice> devices;    // 蓝牙设备列表
    private OnCancelBondListener mCancelBondListener = null;
    public DeviceAdapter(Context context, int resource, List<BluetoothDevice> objects) {
        super(context, resource, objects);
        mResourceId = resource;
        this.devices = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        ViewHolder holder;

        // A recycled convertView already holds the inflated layout and its holder, so only a null
        // one pays for inflation and the findViewById lookups.
        if (convertView == null) {
            view = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(mResourceId, view, true);
            holder = new ViewHolder();
            holder.txtName = view.findViewById(R.id.txtDeviceName);
            holder.txtAddress = view.findViewById(R.id.txtDeviceAddress);
            holder.btnCancelBond = view.findViewById(R.id.btnCancelBond);
            view.setTag(holder);
        } else {
            // The cast relies on every recycled view having been built here as a LinearLayout
            // wrapper around the inflated layout.
            view = (LinearLayout) convertView;
            holder = (ViewHolder) view.getTag();
        }

        bindView(holder, position);
        return view;
    }

    public void bindView(ViewHolder holder, int position) {
        final BluetoothDevice device = getItem(position);
        holder.txtName.setText(device.getName());
        holder.txtAddress.setText(device.getAddress());

        // Visibility and the click handler are reset on every bind because rows are recycled. The
        // click captures the device read at bind time, so a rebound row reports its new device.
        if(mCancelBondListener != null) {
            holder.btnCancelBond.setVisibility(View.VISIBLE);
            holder.btnCancelBond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCancelBondListener.onCancelBond(device);
                }
            });
        }
        else{
            holder.btnCancelBond.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder {
        public TextView txtName;
        public TextView txtAddress;
        public Button btnCancelBond;
    }

    public interface OnCancelBondListener {
        void onCancelBond(BluetoothDevice btDevice);
    }

    /**
     * Does not refresh the list, so rows already drawn keep their button state until they are
     * bound again.
     */
    public void setOnCancelBondListener(OnCancelBondListener listener){
        mCancelBondListener = listener;
    }
}
