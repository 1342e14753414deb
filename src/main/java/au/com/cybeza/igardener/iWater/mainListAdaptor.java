/*
 * Builds the main screen's rows from a list of iWaterDevice. Entries of type TYPE_NO_DEVICE or
 * TYPE_FINDING show a placeholder row. A "No Device" row has an add button that calls the
 * registered ListItemAddButtonOnClickListener; "Finding New Device" hides it. Other entries show
 * name, model, icon, signal image and power images. The DC image blinks when powerDC is in 0 to
 * 74, and status text and colors follow deviceStatus. The first row gets a highlight background.
 */
package au.com.cybeza.igardener.iWater;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.cybeza.igardener.CustomerTextView;
import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;

import java.util.ArrayList;

public class mainListAdaptor extends ArrayAdapter<iWaterDevice> {
    private final Context context;
    /**
     * The same list passed to super. When the owner changes it and calls notifyDataSetChanged, the
     * change reaches both the adapter's count and these rows.
     */
    private final ArrayList<iWaterDevice> device;
    public float initialMovableLayoutX;
    public float totalButtonWidth;
    float oldPositionX;
    DataBase dataBaseMainAdaptor;
    DashBoardStatus dashBoardStatusAdaptor;
    private final int maxCountOfItem = 8;
    ListItemAddButtonOnClickListener listItemAddButtonOnClickListener;

    public mainListAdaptor(Context context, ArrayList<iWaterDevice> values) {
        super(context, R.layout.list_item_iwater_main, values);

        this.context = context;
        this.device = values;
        dashBoardStatusAdaptor = DashBoardStatus
                .shareDashBoardStatus(DashBoardStatus.DASHBOARD_STATUS.NORMAL);
        // A separate DataBase instance used only for the last-update text. Its iWaterDevices list
        // is indexed by this adapter's position, so both lists must be in the same order and at
        // least as long.
        dataBaseMainAdaptor = new DataBase(context);

        // 180 dp converted to pixels for the current screen; at a density of 2.0 that is 360 px.
        totalButtonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                180, context.getResources().getDisplayMetrics());
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are inflated fresh each time, so a setting made for one position never carries over
        // to another row.
        View rowView = inflater.inflate(R.layout.list_item_iwater_main, parent, false);

        rowView.bringToFront();

        LinearLayout iWaterMainListItemNew = rowView.findViewById(R.id.iWaterMainListItemNew);

        if (this.device.get(position).type == iWaterMainActivity.TYPE_FINDING || this.device.get(position).type == iWaterMainActivity.TYPE_NO_DEVICE) {
            // placeholder row: no device yet, or still searching for one
            iWaterMainListItemNew.setVisibility(View.VISIBLE);

            CustomerTextView iWaterMainListItemNewTextView = rowView
                    .findViewById(R.id.iWaterMainListItemNewTextView);
            ImageButton iWaterMainListItemNewImageButton = rowView
                    .findViewById(R.id.iWaterMainListItemNewImageButton);

            if (this.device.get(position).type == iWaterMainActivity.TYPE_NO_DEVICE) {
                iWaterMainListItemNewTextView.setText("No Device");
                iWaterMainListItemNewImageButton.setVisibility(View.VISIBLE);
                iWaterMainListItemNewImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time. It must be set through
                        // setlistItemAddButtonOnClickListener before the user taps, or the tap
                        // throws a NullPointerException.
                        listItemAddButtonOnClickListener.addButtonOnClickListener();
                    }
                });

            } else {
                iWaterMainListItemNewTextView.setText("Finding New Device");
                iWaterMainListItemNewImageButton.setVisibility(View.INVISIBLE);
            }

        } else {
            iWaterDevice currentDevice = this.device.get(position);

            iWaterMainListItemNew.setVisibility(View.INVISIBLE);

            LinearLayout iWaterMainListViewLinearLayout = rowView
                    .findViewById(R.id.iWaterMainListViewMovableLinearLayout);

            // Only the first row gets the selected background; the others keep the layout's
            // default.
            if (position == 0) {
                iWaterMainListViewLinearLayout.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.list_item_main_selected_bg));
            }

            CustomerTextView customDeviceName = rowView
                    .findViewById(R.id.textViewCustomDeviceName);
            customDeviceName.setText(currentDevice.customName);

            CustomerTextView customDeviceModel = rowView
                    .findViewById(R.id.textViewDeviceModel);
            customDeviceModel.setText(String.valueOf(currentDevice.model));

            ImageView customDeviceImage = rowView
                    .findViewById(R.id.imageViewDeviceIcon);
            customDeviceImage.setImageResource(currentDevice.icon);

            ImageView RSSIIma = rowView.findViewById(R.id.imageViewSignal);
            RSSIIma.setImageResource(currentDevice.RSSIImageSource());

            ImageView imDC = rowView.findViewById(R.id.imageViewPowerDC);
            imDC.setBackgroundResource(currentDevice.imageDC);
            // Fades from opaque to transparent in 500 ms and then reverses, repeating without end,
            // which gives a one-second blink cycle.
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500); //You can manage the blinking time with this parameter
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);

            // 00 is zero. A powerDC of 74 blinks, while 75 or any negative value clears the
            // animation instead.
            if (currentDevice.powerDC >= 00 && currentDevice.powerDC < 75) {
                imDC.startAnimation(anim);
            } else {
                imDC.clearAnimation();

            }

            ImageView imAC = rowView.findViewById(R.id.imageViewPowerAC);
            imAC.setBackgroundResource(currentDevice.imageAC);

            CustomerTextView customDeviceStatus = rowView
                    .findViewById(R.id.textViewCustomDeviceStatus);

            // All three colors start black. Only DEVICE_STATUS_UPDATE_FAILED recolors the name and
            // model too. A status outside the four cases leaves the layout's status text but still
            // applies black.
            int statusTextColor = context.getResources().getColor(R.color.black);
            int titleTextColor = context.getResources().getColor(R.color.black);
            int modelTextColor = context.getResources().getColor(R.color.black);

            switch (this.device.get(position).deviceStatus) {
                case iWaterDevice.DEVICE_STATUS_NEW_DEVICE:
                    customDeviceStatus.setFont(context, "fonts/helvetica-normal.ttf");
                    customDeviceStatus.setText("New Device");

                    statusTextColor = context.getResources().getColor(R.color.black);

                    break;
                case iWaterDevice.DEVICE_STATUS_REQUIRES_UPDATE:

                    customDeviceStatus.setFont(context, "fonts/helvetica-Bold.ttf");
                    customDeviceStatus.setText("*** Requires Update Now ***");

                    statusTextColor = context.getResources().getColor(R.color.blue);

                    break;

                case iWaterDevice.DEVICE_STATUS_LAST_UPDATE:
                    customDeviceStatus.setFont(context, "fonts/helvetica-normal.ttf");
                    // The date comes from the DataBase list at this row's position, not from
                    // currentDevice.
                    customDeviceStatus.setText("Last Update " + dataBaseMainAdaptor.iWaterDevices.get(position).lastUpdate);

                    statusTextColor = context.getResources().getColor(R.color.black);

                    break;
                case iWaterDevice.DEVICE_STATUS_UPDATE_FAILED:
                    customDeviceStatus.setFont(context, "fonts/helvetica-normal.ttf");
                    customDeviceStatus.setText("Update has failed");

                    statusTextColor = context.getResources().getColor(R.color.failed_orange);
                    titleTextColor = context.getResources().getColor(R.color.failed_orange);
                    modelTextColor = context.getResources().getColor(R.color.failed_orange);
                    break;
            }

            customDeviceStatus.setTextColor(statusTextColor);
            customDeviceName.setTextColor(titleTextColor);
            customDeviceModel.setTextColor(modelTextColor);

        }

        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates, so refresh behaves as in ArrayAdapter.
        super.notifyDataSetChanged();
    }

    public void setlistItemAddButtonOnClickListener(ListItemAddButtonOnClickListener listener) {
        this.listItemAddButtonOnClickListener = listener;
    }

    /**
     * Lets the owner react to the add button on a "No Device" row without the adapter knowing what
     * adding involves.
     */
    public interface ListItemAddButtonOnClickListener {
        void addButtonOnClickListener();
    }

}
