/*
 * Shows a loading bar that a Handler advances by 2 every 10 ms; at 100 the screen closes itself
 * and opens VibranceMainActivity.
 */
package au.com.cybeza.vibrancelabrary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

public class VibranceLoadingActivity extends AppCompatActivity {
    private Handler mHandler;
    private int mInterval = 10;
    int progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrance_loading);
        progress = 0;
        mHandler = new Handler();
        startProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopProgress();
    }
    Runnable updatePorgress = new Runnable() {
        @Override
        public void run() {

            // Steps of 2 reach 100 after 50 runs, about half a second at the 10 ms interval.
            progress=progress+2;
            ProgressBar p = findViewById(R.id.light_loading_progressBar);
            p.setProgress(progress);

            if(progress<100) {
                mHandler.postDelayed(updatePorgress, mInterval);
            }else
            {
                stopProgress();
                VibranceLoadingActivity.this.finish();
                Intent intent = new Intent(VibranceLoadingActivity .this, VibranceMainActivity.class);
                startActivity(intent);
            }

        }
    };
    // Start the loading progress.
    void startProgress() {

        // The first step runs at once on the calling thread; later ones come from mHandler.
        updatePorgress.run();
    }

    // Stop the loading progress.
     void stopProgress(){
        // Removing pending runs in onDestroy keeps the handler from updating the bar or opening
        // the main screen after this one is gone.
        mHandler.removeCallbacks(updatePorgress);

    }
}
