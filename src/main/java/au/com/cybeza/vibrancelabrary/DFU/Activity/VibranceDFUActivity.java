/*
 * Updates the devices one at a time. onCreate turns each UPDATE_AVAILABLE entry into
 * WAITING_FOR_UPDATE, and start() takes the first waiting one, marks it UPDATING and, one second
 * later, runs a controller with the firmware package chosen by device type. The controller's
 * finish and fail callbacks record the result and then call start() again after a delay; when none
 * are left waiting, the finished screen opens. index names the device in progress and is read by
 * those callbacks. The controller's pause and resume, and the keep-screen-on flag, follow onPause
 * and onResume.
 */
package au.com.cybeza.vibrancelabrary.DFU.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUController;
import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDeviceInfo;

import hk.com.briridor.stdfulibrary.Support.DFU.DFUErrorCode;
import hk.com.welviro.welviro.FTLog;

public class VibranceDFUActivity extends VibranceBaseDFUActivity {

    protected PowerManager.WakeLock mWakeLock;
    private VibranceDFUController dfuController;
    /**
     * Bound to the main looper, so delayed steps run on the UI thread; onBluetoothOff clears its
     * queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Database position of the device now updating; start() sets it, and the listener callbacks
     * use it to record the result.
     */
    private int index;

    /**
     * Returns true when a waiting device was found and its update scheduled, false when none
     * remain. The scan begins at 0, so with statuses [UPDATED, UPDATE_FAILED, WAITING_FOR_UPDATE]
     * it picks index 2.
     */
    private Boolean start(){

        for (int i = 0; i < dataBase.count(); i++){
            if (vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.WAITING_FOR_UPDATE){
                index = i;

                // Posted through runOnUiThread so the bar reset happens on the UI thread whichever
                // thread calls start().
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressWithAnimation(0,false);
                    }
                });

                updateStatus(VibranceDFUStatus.Status.UPDATING,i);
                // Captured before the delay so the posted runnable uses this device's mac.
                final VibranceDeviceInfo vibranceDeviceInfo = dataBase.deviceInfos[i];

                // One-second pause before the transfer begins; removed by onBluetoothOff if
                // Bluetooth drops first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDFUWithUUID(vibranceDeviceInfo.mac);
                    }
                },1000);

                return true;
            }
        }
        return false;
    }



    /**
     * Receives the device's mac from start(); the package is chosen from the type of the entry at
     * index.
     */
    private void startDFUWithUUID(String uuid){

        if (dfuController != null) {
            dfuController = null;
        }

        // The RGB package is the starting value; only TYPE_WW switches to the WW package, and
        // every other type keeps RGB.
        int zipResID = R.raw.dfu_0271_v9_rgb;

        switch (dataBase.deviceInfos[index].type){
            case VibranceIdentifier.TYPE_WW:
                zipResID = R.raw.dfu_0271_v9_ww;
                new FTLog().p(this,"Ready DFU WW ZIP File : " + String.valueOf(zipResID));
                break;
            case VibranceIdentifier.TYPE_RGB:
                new FTLog().p(this,"Ready DFU RGB ZIP File : " + String.valueOf(zipResID));
                break;
            default:
                zipResID = R.raw.dfu_0271_v9_rgb;
                new FTLog().p(this,"Ready DFU OTHER ZIP File : " + String.valueOf(zipResID));
        }

        dfuController = new VibranceDFUController(this,uuid,zipResID);
        dfuController.setDFUListener(new VibranceDFUController.OnDFUListener() {
            @Override
            public void onDFUFinished() {
                // On success the entry is marked UPDATED, given the latest firmware version number
                // and saved through updateInfos.
                updateStatus(VibranceDFUStatus.Status.UPDATED,index);
                dataBase.deviceInfos[index].fwVersion = VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION;
                dataBase.updateInfos();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressWithAnimation(100,false);
                    }
                });

                // After two seconds it moves on to the next waiting device, or to the finished
                // screen when start() finds none.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!start()){
                            nextActiviy(VibranceDFUFinishedActivity.class);
                        }
                    }
                },2000);
            }

            @Override
            public void onDFUFailed(int error) {
                // The error code is kept for the failed row, and one second later the next device
                // is tried, so a single failure does not halt the queue.
                updateStatus(VibranceDFUStatus.Status.UPDATE_FAILED,index,error);


                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!start()){
                            nextActiviy(VibranceDFUFinishedActivity.class);
                        }
                    }
                },1000);


            }

            @Override
            public void onDFUProgress(final int progress) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressWithAnimation(progress,false);
                    }
                });
            }
        });
        dfuController.start();
    }

    /**
     * Every device still waiting or updating is marked failed with 4001, and so is one still
     * UPDATE_AVAILABLE when Bluetooth is already off as the screen opens (onCreate then queues and
     * starts nothing). The finished screen will therefore report incomplete.
     */
    public void onBluetoothOff(){

        // Stops the running transfer, if there is one.
        if (dfuController != null) {
            dfuController.abort();
        }
        // The delayed start of a transfer or of the next device must not run after this.
        handler.removeCallbacksAndMessages(null);
        // Moves index past the last device, so it no longer names the device that was updating.
        index = dataBase.count();

        for (int i = 0; i < dataBase.count(); i++){
            if (vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.WAITING_FOR_UPDATE || vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.UPDATING
                    || vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.UPDATE_AVAILABLE){
                updateStatus(VibranceDFUStatus.Status.UPDATE_FAILED,i,DFUErrorCode.DFU_ERROR_CODE_BLUETOOTH_DISABLED);
            }
        }

        // The finished screen shows the incomplete result because of the failures recorded above.
        nextActiviy(VibranceDFUFinishedActivity.class);


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built before statuses change; each updateStatus below refreshes it.
        setContentView(R.layout.activity_dfu);
        setUpListView();

        // Only WAITING_FOR_UPDATE entries are taken by start(), so this step decides which devices
        // get updated.
        for (int i = 0; i < dataBase.count(); i++){
            if (vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.UPDATE_AVAILABLE){
                new FTLog().p(this, "updateStatus");
                updateStatus(VibranceDFUStatus.Status.WAITING_FOR_UPDATE,i);
            }
        }

        // If nothing is waiting, start() returns false here and nothing is scheduled.
        start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dfuController != null) {
            // Pauses the running transfer while the screen is hidden; onResume resumes it.
            dfuController.pause();
        }
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dfuController != null) {
            dfuController.resume();
        }
        // Keeps the display awake while this screen is visible; onPause clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



    @Override
    protected void onStart() {
        super.onStart();
        new FTLog().p(this,"ON START");
    }

}
