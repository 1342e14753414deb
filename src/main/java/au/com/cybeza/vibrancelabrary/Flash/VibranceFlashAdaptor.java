/*
 * Draws the effect list rows, each a title and a round button that marks the chosen effect.
 * flashIndex starts from the stored scene, and switchStatus is set by the activity. The activity
 * writes both fields and calls notifyDataSetChanged. getView maps flashIndex back to a row
 * position, using the same list order the activity builds, and the title colour and marked button
 * follow switchStatus.
 */
package au.com.cybeza.vibrancelabrary.Flash;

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

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;

import java.util.ArrayList;

public class VibranceFlashAdaptor extends ArrayAdapter<String>
{
    private final String TAG = this.getClass().getSimpleName();

    private final Context context;
    private ArrayList<String> title;
    private VibranceDataBase dataBase;

    /**
     * Chosen effect identifier, not a row position.
     */
    public int flashIndex;
    /**
     * 1 when the effect is on, 0 otherwise; it stays 0 until the activity sets it.
     */
    public int switchStatus;

    public VibranceFlashAdaptor(Context context_, ArrayList<String> title_)
    {
        super(context_, R.layout.list_item_vibrance_select_fx, title_);

        this.context = context_;
        this.title = title_;
        dataBase = VibranceDataBase.shareLightDataBase(context_);
        // Reads the same editing indexes as the activity, so the marked row starts at the stored
        // effect.
        flashIndex = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene].flashIndex;
    }

    /**
     * position is the row and flashPosition is the row that flashIndex maps to. The matching row
     * is marked only while switchStatus is 1; otherwise it is unmarked and disabled. Other rows
     * are only unmarked.
     */
    private void setCircle(int position, int flashPosition, Button button)
    {
        Log.i(TAG, "index: " + String.valueOf(flashPosition));
        if(position == flashPosition)
        {
            if(switchStatus == 1)
            {
                button.setSelected(true);
                button.setEnabled(true);
            }
            else
            {
                button.setSelected(false);
                button.setEnabled(false);
            }
        }
        else
        {
            button.setSelected(false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing convertView, so button state
        // that setCircle set for one effect never carries into a redraw for another.
        View rowView = inflater.inflate(R.layout.list_item_vibrance_select_fx, parent, false);
        TextView titleView = rowView.findViewById(R.id.textView_title);
        Button button = rowView.findViewById(R.id.button_flash);
        titleView.setText(title.get(position));

        // Titles are white while the effect is on and use the disabled colour otherwise.
        if(switchStatus == 1)
        {
            titleView.setTextColor(Color.WHITE);
        }
        else
        {
            titleView.setTextColor(ContextCompat.getColor(context, R.color.disable_text_color));
        }

        Log.i(TAG, "flashIndex: "+String.valueOf(flashIndex));

        // Maps flashIndex to its row for the device type. Example: cross fade marks row 1 on an
        // RGB device but row 0 on others, matching the list the activity built. An identifier with
        // no case here, such as colour loop on a non-RGB device, marks no row.
        if(dataBase.deviceInfos[dataBase.editingDevice].type == VibranceIdentifier.TYPE_RGB)
        {
            switch (flashIndex)
            {
                case VibranceIdentifier.VIBRANCE_FX_COLOR_LOOP:
                    setCircle(position, 0, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_CROSS_FADE:
                    setCircle(position, 1, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_RANDOM_COLOR:
                    setCircle(position, 2, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_RANDOM_INTENSITY:
                    setCircle(position, 3, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_FLASH:
                    setCircle(position, 4, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_FADE_IN_AND_ZERO:
                    setCircle(position, 5, button);
                    break;
                default:
                    break;
            }
        }
        else
        {
            switch (flashIndex)
            {
                case VibranceIdentifier.VIBRANCE_FX_CROSS_FADE:
                    setCircle(position, 0, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_RANDOM_INTENSITY:
                    setCircle(position, 1, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_FLASH:
                    setCircle(position, 2, button);
                    break;
                case VibranceIdentifier.VIBRANCE_FX_FADE_IN_AND_ZERO:
                    setCircle(position, 3, button);
                    break;
                default:
                    break;
            }
        }

        return rowView;
    }
}
