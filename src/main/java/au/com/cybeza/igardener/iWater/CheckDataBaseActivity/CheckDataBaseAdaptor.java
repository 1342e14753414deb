/*
 * Supplies a list of titles where each row shows a spinning progress bar until its isTick flag is
 * set, and a tick image after that. Callers set entries of the public isTick array and refresh the
 * list to change a row. isTick is sized from the list at construction, so getView only works for
 * positions that existed then.
 */
package au.com.cybeza.igardener.iWater.CheckDataBaseActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.Support.DataBase.DataBase;

import java.util.ArrayList;

public class CheckDataBaseAdaptor extends ArrayAdapter<String> {
    private final String TAG = this.getClass().getSimpleName();
    private final Context context;
    private ArrayList<String> titles;

    /**
     * Indexed by row position and left all false by the constructor. A later true swaps that row's
     * spinner for the tick on the next redraw.
     */
    public boolean[] isTick;
    private DataBase dataBase;

    public CheckDataBaseAdaptor(Context context, ArrayList<String> values) {
        super(context, R.layout.list_item_checking_data_base, values);
        this.context = context;
        this.titles = values;

        dataBase = DataBase.shareDataBase(context);

        isTick = new boolean[values.size()];
        for (int i = 0; i < isTick.length; i++) {
            isTick[i] = false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is not reused, so each row's
        // visibility is set from isTick alone.
        View rowView = inflater.inflate(R.layout.list_item_checking_data_base, parent, false);

        TextView title = rowView.findViewById(R.id.check_data_base_list_item_text_view_title);
        ProgressBar progressBar = rowView.findViewById(R.id.check_data_base_list_item_progressBar);
        ImageView tick = rowView.findViewById(R.id.check_data_base_list_item_tick);

        title.setText(titles.get(position));

        // Exactly one of the spinner and the tick is visible; the other is made INVISIBLE so the
        // row keeps its layout.
        if (isTick[position]) {
            progressBar.setVisibility(View.INVISIBLE);
            tick.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            tick.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }
}
