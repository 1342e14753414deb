/*
 * Draws each effect row as a title plus a circle button, marking the chosen effect and greying the
 * titles while effects are off. It reads its public flashIndex and switchStatus fields, which the
 * activity changes before calling notifyDataSetChanged. switchStatus starts at 0 until the
 * activity's setSwitch assigns it.
 */
package au.com.cybeza.holmanlightlabrary.Flash;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import au.com.cybeza.holmanlightlabrary.R;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;

import java.util.ArrayList;

public class LightFlashAdaptor extends ArrayAdapter<String> {

    private final String TAG = this.getClass().getSimpleName();

    private final Context context;
    private ArrayList<String> title;
    private LightDataBase dataBase;
    public int flashIndex;
    public int switchStatus;

    public LightFlashAdaptor(Context c, ArrayList<String> t) {
        super(c, R.layout.list_item_select_fx, t);

        context = c;
        title = t;

        dataBase = LightDataBase.shareLightDataBase(c);
        // Starts from the stored effect, so the saved choice is marked when the screen opens.
        flashIndex = dataBase.lightDeviceInfos[dataBase.editingIndex].flashIndex;
    }

    /**
     * Only the row matching position is selected, and that row is enabled or disabled along with
     * the switch. All other rows are just deselected and keep the layout's enabled state.
     */
    private void setCircle(int pos, int position, Button button) {
        if (pos == position) {
            if (switchStatus == 1) {
                button.setSelected(true);
                button.setEnabled(true);
            } else {
                button.setSelected(false);
                button.setEnabled(false);
            }
        } else {
            button.setSelected(false);
        }
    }

    @Override
    public View getView(int pos, View covertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_select_fx, parent, false);

        TextView titleLabel = rowView.findViewById(R.id.textView_title);
        Button circleButton = rowView.findViewById(R.id.button_flash);

        titleLabel.setText(title.get(pos));

        // Titles are white while effects are on and use the disabled text colour otherwise.
        if (switchStatus == 1)
            titleLabel.setTextColor(Color.WHITE);
        else
            titleLabel.setTextColor(ContextCompat.getColor(context, R.color.disable_text_color));


        Log.i(TAG, "getView: "+String.valueOf(flashIndex));
        if (dataBase.lightDeviceInfos[dataBase.editingIndex].type == 1) {
            // Inverse of the activity's mapping: flashIndex 0 marks row 0, values 2 to 7 mark rows
            // 1 to 6, and 1 marks no row on a colour light.
            switch (flashIndex) {
                case 0:
                    setCircle(pos, 0, circleButton);
                    break;
                case 1:
                    break;
                case 2:
                    setCircle(pos, 1, circleButton);
                    break;
                case 3:
                    setCircle(pos, 2, circleButton);
                    break;
                case 4:
                    setCircle(pos, 3, circleButton);
                    break;
                case 5:
                    setCircle(pos, 4, circleButton);
                    break;
                case 6:
                    setCircle(pos, 5, circleButton);
                    break;
                case 7:
                    setCircle(pos, 6, circleButton);
                    break;
            }
        } else {
            // Non-colour lights have a single row, which is always treated as the chosen one.
            setCircle(pos, 0, circleButton);
        }
        return rowView;
    }
}
