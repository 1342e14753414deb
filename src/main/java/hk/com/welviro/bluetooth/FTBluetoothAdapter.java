/*
 * Wraps the device's default BluetoothAdapter for one Context: it reports whether the radio is on,
 * launches the system request to turn Bluetooth on, and passes adapter on/off broadcasts to a
 * single listener. State changes reach the listener only between register() and unregister(),
 * which must use the same context. The receiver reads the listener field on every broadcast, so
 * the listener can be set before or after register().
 */
package hk.com.welviro.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import hk.com.welviro.welviro.FTLog;

public class FTBluetoothAdapter {

    /**
     * Request code for the enable request; the activity's result callback can match it. The field
     * is not final, so changing it changes the code that later requests use.
     */
    public static int REQUEST_ENABLE_BT = 1;

    private Context context;

    OnBluetoothStateChangedListener bluetoothStateChangedListner;

    private BluetoothAdapter adaptor;
    private IntentFilter intentFilter;

    public FTBluetoothAdapter (Context context) {

        this.context = context;

        if (adaptor == null) {

            adaptor = BluetoothAdapter.getDefaultAdapter();
            // Matches only ACTION_STATE_CHANGED, the one action the receiver handles.
            intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
    }

    public BluetoothAdapter getAdaptor() {

        return adaptor;
    }

    public boolean isEnabled () {

        // Only STATE_ON counts, so a radio that is still turning on reports false.
        return adaptor.getState() == BluetoothAdapter.STATE_ON;
    }


    public void register () {

        // No state change reaches the listener until this runs.
        this.context.registerReceiver(mReceiver, intentFilter);
    }

    public void requestEnableBluetooth (Activity activity) {

        Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer arrives in the activity's onActivityResult with REQUEST_ENABLE_BT.
        activity.startActivityForResult(turnOn, REQUEST_ENABLE_BT);
    }

    public void setOnBluetoothStateChangedListener(OnBluetoothStateChangedListener listener) {

        // Replaces any earlier listener; null stops notifications because the receiver checks for
        // it.
        bluetoothStateChangedListner = listener;
    }

    public void showEnableBluetoothAlert (Activity activity) {

        Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Uses the same intent and request code as requestEnableBluetooth, so the two results
        // cannot be told apart by code.
        activity.startActivityForResult(turnOn, REQUEST_ENABLE_BT);
    }

    /**
     * The BroadcastReceiver that listens for Bluetooth adapter state changes
     * and notifies the listener when the adapter is turned on or off.
     */
    private final BroadcastReceiver mReceiver =  new BroadcastReceiver() {
        // Reads the adapter's current state instead of the intent's extra; TURNING_ON and
        // TURNING_OFF match neither branch, so nothing is reported for them.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                FTLog log = new FTLog();
                log.p(context, "adaptor.getState() " + String.valueOf(adaptor.getState()));

                if (adaptor.getState() == BluetoothAdapter.STATE_ON) {
                    if (bluetoothStateChangedListner != null) {

                        bluetoothStateChangedListner.onBluetoothStateChanged(true);
                    }

                } else if (adaptor.getState() == BluetoothAdapter.STATE_OFF) {
                    if (bluetoothStateChangedListner != null) {

                        bluetoothStateChangedListner.onBluetoothStateChanged(false);
                    }
                }
            }
        }
    };

    public void unregister () {

        // Android throws IllegalArgumentException if the receiver is not registered at this point.
        this.context.unregisterReceiver(mReceiver);
    }
    public interface OnBluetoothStateChangedListener {

        /**
         * True for STATE_ON, false for STATE_OFF.
         */
        void onBluetoothStateChanged (Boolean enabled);
    }
}
