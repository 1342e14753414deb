/*
 * Shows the music screen from its layout; cancel, done and help each just close it, play flips the
 * tapped button's selection, and the playlist button opens the music list screen on top.
 */
package au.com.cybeza.holmanlightlabrary.Music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import au.com.cybeza.holmanlightlabrary.R;
import au.com.cybeza.vibrancelabrary.Music.VibranceMusicListActivity;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SquareImageButton;

public class LightMusicActivity extends AppCompatActivity {

    public void cancelDidClick(View view){

        this.finish();
    }

    public void doneDidClick(View view){
        this.finish();
    }

    public void helpDidClick(View view){
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_music);
    }

    public void playDidClick(View view){
        SquareImageButton squareImageButton = (SquareImageButton) view;
        // Passes the inverse of the view's current selected flag to the button, so each tap
        // alternates the state.
        squareImageButton.selected(!view.isSelected());
    }

    public void playListDidClick(View view){
        // This screen is not finished here, so leaving the list comes back to it.
        Intent intent = new Intent(getApplicationContext(),VibranceMusicListActivity.class);
        startActivity(intent);
    }
}
