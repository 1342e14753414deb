/*
 * Turns a list of tracks into list rows that show each track's title.
 */
package au.com.cybeza.vibrancelabrary.Music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.R;

import java.util.ArrayList;

public class VibranceMusicListAdaptor extends ArrayAdapter<VibranceAudio> {

    private final String TAG = getClass().getSimpleName();

    private final Context context;

    private ArrayList<VibranceAudio> song;

    public VibranceAudioPlayer lightAudioPlayer;

    public VibranceMusicListAdaptor(Context context, ArrayList<VibranceAudio> song) {
        super(context, R.layout.list_item_vibrance_misic_list, song);
        this.context = context;
        this.song = song;
    }

    /**
     * Each call inflates a new row from the item layout and fills only its title from the track at
     * position. Position indexes song, the same list handed to the ArrayAdapter constructor that
     * the list counts.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_vibrance_misic_list, parent, false);

        TextView musicTitle = rowView.findViewById(R.id.textView_music_list_item_title);
        musicTitle.setText(song.get(position).getTitle());

        return rowView;
    }
}
