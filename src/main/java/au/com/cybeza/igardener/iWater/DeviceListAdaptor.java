/*
 * Renders the device info rows as a list, each row showing a title and a subtitle. It keeps the
 * list it was given, which is the activity's own list, so edits made there appear after
 * notifyDataSetChanged. It reads each item's header flag to choose the title size.
 */
package au.com.cybeza.igardener.iWater;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;

import java.util.ArrayList;

public class DeviceListAdaptor extends ArrayAdapter<DeviceInfoItem> {

    private final Context context;
    private final ArrayList<DeviceInfoItem> deviceInfoItems;

    public DeviceListAdaptor(Context context, ArrayList<DeviceInfoItem> items){
        super(context, R.layout.list_item_devices_info, items);
        this.context = context;
        this.deviceInfoItems = items;
    }

    /**
     * Inflates a new row on every call without reusing convertView, then fills both texts from the
     * item at this position. Header rows get an 18sp title and other rows 14sp. The position must
     * be within the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_devices_info, parent, false);
        CustomerTextView textViewTile = rowView.findViewById(R.id.customerTextViewDeviceInfoTitle);
        CustomerTextView textViewSubTitle = rowView.findViewById(R.id.customerTextViewDeviceInfoSubTitle);
        textViewTile.setText(deviceInfoItems.get(position).title);
        textViewSubTitle.setText(deviceInfoItems.get(position).subTitle);
        if (deviceInfoItems.get(position).isTopTitle){
            textViewTile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        }else{
            textViewTile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        }

        return rowView;

    }
}
