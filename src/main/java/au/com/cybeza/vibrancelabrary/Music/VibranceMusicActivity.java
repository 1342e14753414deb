package au.com.cybeza.vibrancelabrary.Music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SquareImageButton;

/**
 * Music screen. The play button toggles its selected look and starts the shared player.
 */
public class VibranceMusicActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    VibranceAudioPlayer vibranceAudioPlayer;

    public void cancelDidClick(View view) {
        finish();
    }

    public void doneDidClick(View view) {
        finish();
    }

    public void helpDidClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vibrance_music);
        // All music screens share one player, so the bound state and chosen track carry across
        // activities.
        vibranceAudioPlayer = VibranceAudioPlayer.sharedInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding when this screen goes away.
        vibranceAudioPlayer.unbind();
    }

    /**
     * Runs after onCreate, so the shared player already exists here. The old screen's onDestroy
     * released the binding, so a screen that was bound binds again.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //Get Service Bounded
        if (savedInstanceState.getBoolean("ServiceState")) vibranceAudioPlayer.play();
    }

    /**
     * Saves the bound flag under "ServiceState" so the binding can be restored after the screen
     * is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ServiceState", vibranceAudioPlayer.serviceBound);
        super.onSaveInstanceState(outState);
    }


    public void playDidClick(View view) {
        SquareImageButton playButton = (SquareImageButton) view;
        // The new state is the inverse of the button's current selection.
        boolean playState = !view.isSelected();
        playButton.selected(playState);

        vibranceAudioPlayer.play();
    }

    public void playListDidClick(View view) {

        Intent playListIntent = new Intent(this, VibranceMusicListActivity.class);
        startActivity(playListIntent);

    }
}
