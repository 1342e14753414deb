/*
 * Checks each stored device's firmware before updating. Every onResume resets all statuses to
 * SCANNING and starts a checking controller over the database macs. onDeviceFound classifies a
 * reported device as UPDATED or UPDATE_AVAILABLE, and once all devices have one of those two
 * statuses it stops the check. onFinished marks devices still scanning as NOT_CONNECTED. Either
 * path enables Next, which leads to the scan-finished screen; pausing aborts the check, and
 * Bluetooth off shows the blocking alert.
 */
package au.com.cybeza.vibrancelabrary.DFU.Activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUCheckingController;
import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.R;

import hk.com.welviro.welviro.FTLog;

public class VibranceDFUScanActivity extends VibranceBaseDFUActivity {


    private VibranceDFUCheckingController vibranceDfuCheckingController;

    /**
     * Enabled means clickable at full opacity; disabled means not clickable and dimmed to half
     * opacity.
     */
    private void enableNext(Boolean enable){

        Button button = findViewById(R.id.light_dfu_button_done);

        button.setClickable(enable);

        if(enable) {
            button.setAlpha(1.0f);
        }else {
            button.setAlpha(0.5f);
        }

    }


    private void setDfuCheckingController(){

        // Macs are in database order; the callbacks match a report to an entry by comparing mac
        // strings.
        String[] macs;
        macs = new String[dataBase.count()];

        for (int i = 0; i < macs.length; i++){
            macs[i] = dataBase.deviceInfos[i].mac;
        }

        // Captured for the log calls made inside the listener.
        final Context activity = this;


        vibranceDfuCheckingController = new VibranceDFUCheckingController(this,macs);
        vibranceDfuCheckingController.setCheckingListener(new VibranceDFUCheckingController.OnCheckingListener() {
            @Override
            public void onFinished() {


                // Devices still SCANNING when the check ends never reported.
                for (int i = 0; i < dataBase.count(); i++){
                    if (vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.SCANNING) {
                        updateStatus(VibranceDFUStatus.Status.NOT_CONNECTED, i);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableNext(true);
                    }
                });
            }

            @Override
            public void onDeviceFound(String macAddress,int fwVersion) {


                new FTLog().p(activity," : " + macAddress + " with FW version : "  + String.valueOf(fwVersion));



                // Set to false if any device, after this report is applied, is neither UPDATED nor
                // UPDATE_AVAILABLE. For example [UPDATED, UPDATE_AVAILABLE, SCANNING] stays
                // unfinished.
                Boolean finished = true;

                for(int i = 0; i < dataBase.count(); i++){

                    new FTLog().p(activity,"Compare mac - " + dataBase.deviceInfos[i].mac + " , " + macAddress + " at index : " + String.valueOf(i));

                    if (dataBase.deviceInfos[i].mac.equals(macAddress)){

                        new FTLog().p(activity," EQUAL at " + String.valueOf(i));

                        // A repeat report for a device already classified returns at once,
                        // skipping both the remaining entries and the finished check.
                        if (vibranceDfuStatus.status[i] != VibranceDFUStatus.Status.SCANNING){
                            return;
                        }


                        // A version of -1 is not stored, and the device is still marked as needing
                        // an update.
                        if (fwVersion != -1) {
                            dataBase.deviceInfos[i].fwVersion = fwVersion;
                            dataBase.updateInfoAtIndex(i);


                            // Only an exact match with the latest version counts as UPDATED; any
                            // other version, lower or higher, is UPDATE_AVAILABLE.
                            if (dataBase.deviceInfos[i].fwVersion == VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION){
                                updateStatus(VibranceDFUStatus.Status.UPDATED,i);
                            } else {
                                updateStatus(VibranceDFUStatus.Status.UPDATE_AVAILABLE,i);
                            }

                        } else {
                            updateStatus(VibranceDFUStatus.Status.UPDATE_AVAILABLE,i);
                        }


                    }

                    if (vibranceDfuStatus.status[i] != VibranceDFUStatus.Status.UPDATED && vibranceDfuStatus.status[i] != VibranceDFUStatus.Status.UPDATE_AVAILABLE) {
                        finished = false;
                    }


                }

                if (finished){
                    new FTLog().p(activity,"ALL DEVICE SCANNED");
                    // The check stops as soon as every device is classified; half a second later
                    // the bar shows 100 and Next is enabled.
                    vibranceDfuCheckingController.abort();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setProgressWithAnimation(100,false);
                                    enableNext(true);
                                }
                            });
                        }
                    },500);

                }

            }

            @Override
            public void onCheckingProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressWithAnimation(progress,false);
                    }
                });

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfuscan);
        // The bar and Next are reset before the controller is created; the list is built last.
        setProgressWithAnimation(0,false);
        enableNext(false);
        setDfuCheckingController();
        setUpListView();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vibranceDfuCheckingController != null) {
            vibranceDfuCheckingController.abort();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts the check from scratch, discarding earlier results.
        for (int i = 0; i < dataBase.count(); i++) {
            updateStatus(VibranceDFUStatus.Status.SCANNING, i);
        }

        setProgressWithAnimation(0,false);

        vibranceDfuCheckingController.start();
    }

    @Override
    public void onBluetoothOff(){
        // Without Bluetooth this screen cannot continue: the alert's only button closes it.
        bluetoothDisabledAlert();
    }

    @Override
    public void cancelDidClicked(View view) {
        // The check is stopped and the controller dropped before the screen closes.
        if (vibranceDfuCheckingController != null) {
            vibranceDfuCheckingController.abort();
            vibranceDfuCheckingController = null;
        }
        super.cancelDidClicked(view);
    }

    @Override
    public void doneDidClicked(View view) {
        if (vibranceDfuCheckingController != null) {
            vibranceDfuCheckingController.abort();
            vibranceDfuCheckingController = null;
        }
        // Next goes to the scan-finished screen.
        nextActiviy(VibranceDFUScanFinishedActivity.class);
    }
}
