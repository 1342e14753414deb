/*
 * Shows the scan results and lets the user begin updating. Update Now is enabled only when at
 * least one device is UPDATE_AVAILABLE, and its click opens the update screen, which queues
 * exactly those devices. Bluetooth turning off shows the blocking alert.
 */
package au.com.cybeza.vibrancelabrary.DFU.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.R;

public class VibranceDFUScanFinishedActivity extends VibranceBaseDFUActivity {


    /**
     * Clickability is set directly; the alpha change is posted to the UI thread (0.5 when
     * disabled, 1.0 when enabled).
     */
    private void enableUpdateNow(final Boolean enable){

        final Button updateNowButton = findViewById(R.id.light_dfu_scan_finished_button_update_now);

        updateNowButton.setClickable(enable);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(enable) {
                    updateNowButton.setAlpha(1.0f);
                }else {
                    updateNowButton.setAlpha(0.5f);
                }
            }
        });
    }

    public void updateDidClicked(View view){
        nextActiviy(VibranceDFUActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfuscan_finished);
        setUpListView();

        // Disabled first, then enabled at the first UPDATE_AVAILABLE device found.
        enableUpdateNow(false);
        for (int i = 0; i < dataBase.count(); i++){
            if(vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.UPDATE_AVAILABLE){
                enableUpdateNow(true);
                break;
            }
        }
    }

    @Override
    public void onBluetoothOff(){
        bluetoothDisabledAlert();
    }

}
