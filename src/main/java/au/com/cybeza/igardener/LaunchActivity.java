/*
 * Shows a splash screen with a hard-coded version label and launch image, then after two seconds
 * closes itself and opens MainActivity.
 */
package au.com.cybeza.igardener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

public class LaunchActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();


    private void autoGoToMainActivity() {
        final Handler autoFinishHandler = new Handler();
        // The runnable is posted with a 2000 ms delay; the launch screen finishes before opening
        // the main screen, so back does not return to it.
        autoFinishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivityForResult(intent, 1);
            }
        }, 2000);
    }

    private void setLaunchIMage() {
        ImageView launch = findViewById(R.id.imageViewLaunch);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.launch);
        launch.setImageBitmap(bitmap);
    }

    private void showVersion() {
        TextView versionText = findViewById(R.id.textViewVersion);
        // The build number 249 appears both in the text and in brackets, and MainActivity builds
        // the same string, so both must change together.
        String versionString = "Version: 2.7.249 ( " + String.valueOf(249) + " )";
        versionText.setText(versionString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        showVersion();
        setLaunchIMage();
        autoGoToMainActivity();
    }

}
