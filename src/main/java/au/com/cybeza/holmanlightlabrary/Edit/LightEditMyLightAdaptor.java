/*
 * Builds each row of the edit-my-light list: a fixed title from the list passed in, plus a
 * subtitle, colour circle or arrow taken from the LightDeviceInfo at the database's editingIndex.
 * What a row shows depends only on its position, matching the order in which the activity adds
 * titles and routes taps. A new row is inflated on every call, so any visibility a case does not
 * set stays as the layout declares it. Rows 2 and 6 read editingLightInfo rather than the array
 * entry.
 */
package au.com.cybeza.holmanlightlabrary.Edit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cybeza.holmanlightlabrary.Color.LightColorAdaptor;
import au.com.cybeza.holmanlightlabrary.R;
import au.com.cybeza.vibrancelabrary.Support.CustomView.TopCircleView;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;

import java.util.ArrayList;

public class LightEditMyLightAdaptor extends ArrayAdapter<String> {

    private final String TAG = this.getClass().getSimpleName();

    private final Context context;
    private ArrayList<String> title;
    /**
     * The shared database instance. getView looks up the editing slot on each call, so rows follow
     * the current editingIndex.
     */
    private LightDataBase dataBase;

    public LightEditMyLightAdaptor(Context c, ArrayList<String> t) {
        super(c, R.layout.list_item_edit_my_light, t);

        context = c;
        title = t;

        dataBase = LightDataBase.shareLightDataBase(c);
    }

    @Override
    public View getView(int pos, View covertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not used and a fresh row is inflated each time, so visibility set for one
        // row never carries over to another.
        View rowView = inflater.inflate(R.layout.list_item_edit_my_light, parent, false);
        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[dataBase.editingIndex];

        TextView titleLabel = rowView.findViewById(R.id.textView_title);
        TextView subTitleLabel = rowView.findViewById(R.id.textView_sub_title);
        TopCircleView topCircleView = rowView.findViewById(R.id.topCircleView_last_color);
        ImageView arrowImageView = rowView.findViewById(R.id.imageView_arrow);

        titleLabel.setText(title.get(pos));

        String subTitle = "";
        // Default circle colour from the stored device entry. Only row 2 shows the circle, and it
        // overrides this colour.
        topCircleView.setCircleColor(LightColorAdaptor.colorDataToColor(dataBase.lightDeviceInfos[dataBase.editingIndex].lastColor));

        switch (pos) {
            case 0:
                subTitleLabel.setVisibility(View.VISIBLE);
                subTitle = deviceInfo.name;
                topCircleView.setVisibility(View.INVISIBLE);
                subTitleLabel.setVisibility(View.VISIBLE);
                break;
            case 1:
                topCircleView.setVisibility(View.INVISIBLE);
                subTitleLabel.setVisibility(View.VISIBLE);
                // Any type other than 1 is labelled white.
                subTitle = deviceInfo.type == 1 ? "Colour" : "white";
                break;
            case 2:
                subTitleLabel.setVisibility(View.INVISIBLE);
                topCircleView.setVisibility(View.VISIBLE);
                // Type 1 shows its last colour and an arrow, matching the activity's tap-to-colour
                // route. Other types show a plain white circle with no arrow.
                if (deviceInfo.type == 1) {
                    topCircleView.setCircleColor(LightColorAdaptor.colorDataToColor(dataBase.editingLightInfo.lastColor));
                } else {
                    topCircleView.setCircleColor(Color.WHITE);
                }

                if (deviceInfo.type == 1)
                    arrowImageView.setVisibility(View.VISIBLE);
                else
                    arrowImageView.setVisibility(View.INVISIBLE);
                break;
            case 3:
                topCircleView.setVisibility(View.INVISIBLE);
                subTitleLabel.setVisibility(View.VISIBLE);
                arrowImageView.setVisibility(View.INVISIBLE);
                // Brightness is shown as a raw percentage, for example 75 gives "75%".
                subTitle = String.valueOf(deviceInfo.brightness) + "%";
                break;
            case 4:
                topCircleView.setVisibility(View.INVISIBLE);
                subTitleLabel.setVisibility(View.VISIBLE);
                subTitle = deviceInfo.flashSwitch == 1 ? "Enable" : "Disable";
                break;
            case 5:
                topCircleView.setVisibility(View.INVISIBLE);
                subTitleLabel.setVisibility(View.VISIBLE);
                // For type 1 the timer is shown as not available, with no arrow. Any other type
                // shows the arrow and the timerSwitch state.
                if (deviceInfo.type == 1) {
                    subTitle = "Not Available";
                    arrowImageView.setVisibility(View.INVISIBLE);
                } else {
                    arrowImageView.setVisibility(View.VISIBLE);
                    subTitle = deviceInfo.timerSwitch == 1 ? "Enable" : "Disable";
                }
                break;
            case 6:
                arrowImageView.setVisibility(View.INVISIBLE);
                topCircleView.setVisibility(View.INVISIBLE);
                subTitleLabel.setVisibility(View.VISIBLE);
                // On and Off times are drawn in white when the timer is enabled and in the list
                // title colour otherwise.
                if (deviceInfo.timerSwitch == 1)
                    subTitleLabel.setTextColor(context.getResources().getColor(R.color.white));
                else
                    subTitleLabel.setTextColor(context.getResources().getColor(R.color.list_view_title_color));

                // %02d zero-pads each part, so hour 7 and minute 5 give "07:05".
                subTitle = String.format("%02d", dataBase.editingLightInfo.onHour) + ":" + String.format("%02d", dataBase.editingLightInfo.onMin);
                break;
            case 7:
                arrowImageView.setVisibility(View.INVISIBLE);
                topCircleView.setVisibility(View.INVISIBLE);
                subTitleLabel.setVisibility(View.VISIBLE);
                if (deviceInfo.timerSwitch == 1)
                    subTitleLabel.setTextColor(context.getResources().getColor(R.color.white));
                else
                    subTitleLabel.setTextColor(context.getResources().getColor(R.color.list_view_title_color));
                subTitle = String.format("%02d", deviceInfo.offHour) + ":" + String.format("%02d", deviceInfo.offMin);
                break;
        }


        // For row 2 subTitle is still empty, and its label is hidden anyway.
        subTitleLabel.setText(subTitle);

        return rowView;
    }
}
