/*
 * Lists the shared player's tracks and lets the user pick one. The pick is held locally and
 * written to the shared player only on done, while cancel discards it. This screen reads and
 * writes the player's static instance directly and creates it in onCreate if needed.
 */
package au.com.cybeza.vibrancelabrary.Music;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;

public class VibranceMusicListActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Copied from the player in onCreate, so pressing done without tapping a row leaves the
     * player's index unchanged.
     */
    int playingIndex = 0;

    private void setUpListView(){

        ListView listView = findViewById(R.id.listView_music_list);
        // The adaptor gets the player's audioList itself, so a row's position is an index into
        // that list.
        VibranceMusicListAdaptor adaptor = new VibranceMusicListAdaptor(this,VibranceAudioPlayer.vibranceAudioPlayer.audioList);

        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Only records the tap; nothing plays from this screen.
                playingIndex = index;
            }
        });
    }

    public void cancelDidClick(View view) {
        finish();
    }

    public void doneDidClick(View view) {
        // The player uses this index only on its next play call.
        VibranceAudioPlayer.vibranceAudioPlayer.playingIndex = playingIndex;
        finish();
    }

    /**
     * A screen of the module too: like each BaseActivity it tells the music screen below, which
     * it covers, that the module was not left.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.isDismissing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vibrance_music_list);
        // sharedInstance creates the player on first use, so the static field is non-null for the
        // next line and for setUpListView.
        VibranceAudioPlayer.vibranceAudioPlayer = VibranceAudioPlayer.sharedInstance(this);
        playingIndex = VibranceAudioPlayer.vibranceAudioPlayer.playingIndex;
        setUpListView();
    }
}
