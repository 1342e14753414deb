/*
 * Builds each list row from a device title and the shared status entry at the same position. The
 * status becomes a subtitle string and a color: red for not connected and failed, blue for
 * updating, green for updated, white otherwise. A failed row adds its stored error code in
 * brackets, and a NO_ACTION row shows neither title nor subtitle.
 */
package au.com.cybeza.vibrancelabrary.DFU.Activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.R;

import java.util.ArrayList;

public class VibranceDFUAdaptor extends ArrayAdapter<String> {
    private final String TAG = getClass().getSimpleName();
    private final Context context;
    /**
     * Same order as the database, so a position here also indexes the status and error arrays.
     */
    private ArrayList<String> title;

    public VibranceDFUAdaptor(Context context,ArrayList<String> title) {
        super(context, R.layout.list_item_vibrance_edit_my_light, title);
        this.context = context;
        this.title = title;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a fresh row rather than reusing convertView, so each row starts from
        // the layout's defaults.
        View rowView = inflater.inflate(R.layout.list_item_vibrance_dfu,
                parent, false);

        TextView textViewTitle = rowView.findViewById(R.id.textView_title);
        TextView textViewSubTitle = rowView.findViewById(R.id.textView_subtitle);

        textViewTitle.setText(title.get(position));

        VibranceDFUStatus vibranceDFUStatus = VibranceDFUStatus.sharedInstance();

        // White text and the "scanning" string remain for any status the switch does not list.
        int textColor = R.color.white;


        String text = context.getResources().getString(R.string.dfu_status_scanning);

        // Read from the shared object at draw time, so notifyDataSetChanged always shows the
        // latest statuses.
        switch (vibranceDFUStatus.status[position]){
            case NOT_CONNECTED:
                text = context.getResources().getString(R.string.dfu_status_not_connected);
                textColor = R.color.dfu_text_red;
                break;
            case SCANNING:
                text = context.getResources().getString(R.string.dfu_status_scanning);
                break;
            case UPDATE_AVAILABLE:
                text = context.getResources().getString(R.string.dfu_status_update_available);
                break;

            case UPDATING:
                text = context.getResources().getString(R.string.dfu_status_updating);
                textColor = R.color.dfu_text_blue;
                break;

            case UPDATED:
                text = context.getResources().getString(R.string.dfu_status_updated);
                textColor = R.color.dfu_text_green;
                break;

            case UPDATE_FAILED:
                // For example, error 4001 displays as the failed text followed by " [4001]".
                text = context.getResources().getString(R.string.dfu_status_update_failed) + " [" + String.valueOf(vibranceDFUStatus.error[position]) + "]";
                textColor = R.color.dfu_text_red;
                break;

            case WAITING_FOR_UPDATE:
                text = context.getResources().getString(R.string.dfu_status_waiting_for_update);
                break;

            case NO_ACTION:
                text = "";
                // The title is cleared too, so the row appears blank.
                textViewTitle.setText("");
                break;

        }

        textViewSubTitle.setText(text);
        // textColor holds a resource id and is turned into an actual color here.
        textViewSubTitle.setTextColor(ContextCompat.getColor(context, textColor));
        return rowView;
    }
}
