/*
 * Base for every firmware-update screen: onCreate fetches the shared database and the shared
 * per-device status object, then creates a Bluetooth adapter whose off state is passed to the
 * overridable onBluetoothOff hook. The adapter is registered in onResume and unregistered in
 * onPause. Subclasses call setUpListView after setContentView to show one row per database entry.
 * updateStatus writes a device's status, and optionally its error code, into the shared arrays by
 * index, then refreshes that list on the UI thread. Moves between screens go through nextActiviy,
 * and the back button is ignored.
 */
package au.com.cybeza.vibrancelabrary.DFU.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.DFU.View.FTCircleProgressBar;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;

import hk.com.welviro.bluetooth.FTBluetoothAdapter;

import java.util.ArrayList;

public class VibranceBaseDFUActivity extends AppCompatActivity {

    public final String TAG = getClass().getSimpleName();
    /**
     * Set in onCreate by setUpBluetoothAdaptor and null before that, which is why onPause and
     * onResume check it.
     */
    private FTBluetoothAdapter ftBluetoothAdapter;
    public VibranceDFUStatus vibranceDfuStatus;
    public VibranceDataBase dataBase;


    private void setUpBluetoothAdaptor(){
        ftBluetoothAdapter = new FTBluetoothAdapter(this);
        // onBluetoothOff runs at once if Bluetooth is already off when the screen is created, and
        // again each time the listener reports off; an "on" report is ignored.
        if(!ftBluetoothAdapter.isEnabled()){
            onBluetoothOff();
        }
        ftBluetoothAdapter.setOnBluetoothStateChangedListener(new FTBluetoothAdapter.OnBluetoothStateChangedListener() {
            @Override
            public void onBluetoothStateChanged(Boolean on) {
                if (!on) {
                    onBluetoothOff();
                }
            }
        });

    }

    /**
     * Default hook does nothing; subclasses override it, either to abort and move on or to show
     * bluetoothDisabledAlert.
     */
    public void onBluetoothOff(){

        }


    /**
     * Modal alert whose one button closes this screen; back and outside touches cannot dismiss it,
     * so the user has to leave.
     */
    public void bluetoothDisabledAlert(){
        android.support.v7.app.AlertDialog.Builder builder;
        // Material alert theme on Lollipop and later, the builder's default theme on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(this);
        }

        builder
                .setTitle("Warning")
                .setCancelable(false)
                .setMessage("Please turn on bluetooth to start firmware update")
                .setPositiveButton("Back", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }




    /**
     * dataBase and vibranceDfuStatus are assigned before setUpBluetoothAdaptor because
     * onBluetoothOff can fire from inside it, and subclass overrides read both. No layout is set
     * here; each subclass calls setContentView after super.onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataBase = VibranceDataBase.shareLightDataBase(this);
        vibranceDfuStatus = VibranceDFUStatus.sharedInstance();
        setUpBluetoothAdaptor();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(ftBluetoothAdapter != null) {
            ftBluetoothAdapter.unregister();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(ftBluetoothAdapter != null) {
            ftBluetoothAdapter.register();
        }
    }





    @Override
    protected void onStart() {
        super.onStart();

    }


    public void setProgressWithAnimation(int progress, Boolean enableAnimation){

        // Needs a layout that contains vibrance_dfu_progress_bar, and touches views, so call it on
        // the UI thread.
        RelativeLayout relativeLayout = findViewById(R.id.vibrance_dfu_progress_bar);

        TextView progressTextView = relativeLayout.findViewById(R.id.vibrance_progress_bar_text_view_dfu);
        FTCircleProgressBar progressBar = relativeLayout.findViewById(R.id.vibrance_progress_bar_dfu);

        // Text is the plain percentage, e.g. progress 42 shows "42%".
        progressTextView.setText(String.valueOf(progress)+"%");
        progressBar.setProgressWithAnimation(progress,enableAnimation);

    }

    public void cancelDidClicked(View view){

        finish();
    }

    public void doneDidClicked(View view){
        finish();
    }


    /**
     * Finishes this screen before starting the next one, so the flow never stacks screens and none
     * can be returned to.
     */
    public void nextActiviy(Class nextActivity){
        finish();
        Intent intent = new Intent(getApplicationContext(), nextActivity);
        startActivity(intent);

    }

    /**
     * Left empty so that back cannot leave the flow; only the buttons and nextActiviy change
     * screens.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }


    /**
     * Titles follow database order, so a row's position is the same index the adaptor uses in the
     * status and error arrays. Must run after setContentView.
     */
    public void setUpListView(){
        ListView listView = findViewById(R.id.vibrance_list_view_dfu);

        ArrayList<String> titleStrings = new ArrayList<>();

        for(int i = 0; i < dataBase.count(); i++) {
            titleStrings.add(dataBase.deviceInfos[i].name);
        }
        Log.i(TAG, "setUpListView: titles " + String.valueOf(titleStrings.size()));

        // Kept in a field so updateList can refresh the rows later.
        adaptor = new VibranceDFUAdaptor(this,titleStrings);
        listView.setAdapter(adaptor);
    }

    private VibranceDFUAdaptor adaptor;

    /**
     * Can be called from any thread. Before setUpListView has run there is no list yet to refresh.
     */
    public void updateList(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * index is a database position and must lie inside the status array; the refresh goes through
     * updateList, so this can be called from a background thread.
     */
    public void updateStatus(VibranceDFUStatus.Status status, int index){

        vibranceDfuStatus.status[index] = status;
        updateList();
    }


    /**
     * Same as above, and also stores the error code that a failed row shows in brackets.
     */
    public void updateStatus(VibranceDFUStatus.Status status, int index, int error){

        vibranceDfuStatus.status[index] = status;
        vibranceDfuStatus.error[index] = error;
        updateList();
    }
}
