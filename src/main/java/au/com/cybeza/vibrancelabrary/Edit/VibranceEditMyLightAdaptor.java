/*
 * Renders each row of the edit-my-light list from the shared VibranceDataBase, reading the device
 * at editingDevice and its scene at editingScene afresh for every row. For each position, getView
 * chooses whether the row shows a text subtitle or a colour circle and whether the arrow is
 * visible, then writes the subtitle text last. The row titles come from the list the activity
 * passes in, so the positions here line up with that activity's click handler.
 */
package au.com.cybeza.vibrancelabrary.Edit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.CustomView.TopCircleView;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDeviceInfo;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;

import java.util.ArrayList;

public class VibranceEditMyLightAdaptor extends ArrayAdapter<String> {
    private final String TAG = this.getClass().getSimpleName();

    private final Context context;
    private ArrayList<String> title;
    private VibranceDataBase dataBase;

    public VibranceEditMyLightAdaptor(Context context, ArrayList<String> title) {
        super(context, R.layout.list_item_vibrance_edit_my_light, title);
        this.context = context;
        this.title = title;
        this.dataBase = VibranceDataBase.shareLightDataBase(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so no visibility set
        // for one row carries over to another.
        View rowView = layoutInflater.inflate(R.layout.list_item_vibrance_edit_my_light, parent, false);

        final VibranceDeviceInfo info = this.dataBase.deviceInfos[this.dataBase.editingDevice];
        // Scenes are indexed by device, then by scene; editingScene must be a valid index for the
        // editing device.
        final VibranceScene scene = this.dataBase.scenes[this.dataBase.editingDevice][this.dataBase.editingScene];

        TextView textViewTitle = rowView.findViewById(R.id.textView_title);
        TextView textViewSubTitle = rowView.findViewById(R.id.textView_sub_title);
        TopCircleView topCircleView = rowView.findViewById(R.id.topCircleView_last_color);
        ImageView imageViewArrow = rowView.findViewById(R.id.imageView_arrow);

        textViewTitle.setText(this.title.get(position));
        String out = "";
        // Sets a default circle colour; only row 2 shows the circle, and it sets the colour again.
        topCircleView.setCircleColor(scene.startColor.javaColor);
        switch (position) {
            case 0: {
                textViewSubTitle.setVisibility(View.VISIBLE);
                out = info.name;
                topCircleView.setVisibility(View.INVISIBLE);
                textViewSubTitle.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                topCircleView.setVisibility(View.INVISIBLE);
                textViewSubTitle.setVisibility(View.VISIBLE);
                imageViewArrow.setVisibility(View.INVISIBLE);
                // Type is shown but cannot be tapped, hence the hidden arrow.
                out = info.type==VibranceIdentifier.TYPE_RGB ? "Colour" : "White";
                break;
            }
            case 2: {
                textViewSubTitle.setVisibility(View.INVISIBLE);
                topCircleView.setVisibility(View.VISIBLE);
                // Non-RGB lights show a white swatch and no arrow, matching the activity, which
                // opens the colour screen only for RGB lights.
                if(info.type==VibranceIdentifier.TYPE_RGB) {
                    topCircleView.setCircleColor(scene.startColor.javaColor);
                } else {
                    topCircleView.setCircleColor(Color.WHITE);
                }
                if(info.type==VibranceIdentifier.TYPE_RGB) {
                    imageViewArrow.setVisibility(View.VISIBLE);
                } else {
                    imageViewArrow.setVisibility(View.INVISIBLE);
                }

                break;
            }
            case 3: {
                topCircleView.setVisibility(View.INVISIBLE);
                textViewSubTitle.setVisibility(View.VISIBLE);
                imageViewArrow.setVisibility(View.INVISIBLE);
                // maxIntensity on a 0..255 scale becomes a whole percent by truncation; e.g. 128
                // gives 50.196, shown as "50%", and 255 gives "100%".
                out = String.valueOf((int)((scene.maxIntensity/255.0f)*100))+"%";
                break;
            }
            case 4: {
                topCircleView.setVisibility(View.INVISIBLE);
                textViewSubTitle.setVisibility(View.VISIBLE);
                // Only a flashSwitch of exactly 1 reads as enabled; any other value shows
                // "Disable".
                out = scene.flashSwitch==1?"Enable":"Disable";
                break;
            }
            default: {
                break;
            }
        }
        // Row 2 leaves out empty, and its subtitle is hidden anyway.
        textViewSubTitle.setText(out);
        return rowView;
    }
}
