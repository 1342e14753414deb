/*
 * Lets the user name, review and delete the device at dataBase.editingDevice, where an index equal
 * to dataBase.count() means a device being added rather than one already stored. onCreate reads
 * the entry and fills the screen. Done writes the edited name back, then inserts or updates the
 * record, and sends a new device whose firmware is not the latest to the DFU screen. Delete goes
 * through a confirmation dialog: for a connected device it asks vibrance to delete, and the
 * listener set in setVibranceDelete turns the reply into local removal or a second, offline
 * dialog.
 */
package au.com.cybeza.vibrancelabrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUActivity;
import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpActivity;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpData;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.Vibrance;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibranceInitialor;
import au.com.cybeza.vibrancelabrary.Support.ParameterPasser;

import hk.com.welviro.welviro.FTLog;

/**
 * [VibranceConfigActivity] The implements of screen : config.
 */

public class VibranceConfigActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private Button cancelButton, doneButton;
    private EditText editTextName;
    private int tempType;
    private String tempName;
    private int MAX_NAME_CHAR_LENGHT = 17;
    private void initialButtons() {
        cancelButton = findViewById(R.id.button_config_cancel);
        doneButton = findViewById(R.id.button_config_done);
    }
    /**
     * Relies on tempName already read in onCreate; a null name would throw a NullPointerException
     * at length().
     */
    private void setRename() {
        editTextName = findViewById(R.id.editText_name);
        editTextName.setText(tempName);
        // Set the cursor at end of text.
        editTextName.setSelection(tempName.length());

    }

    private void setFirmwareVersion(int fwVersion) {
        TextView versionTextView = findViewById(R.id.vibrance_config_textview_firmware_version);
        versionTextView.setText("Firmware version : " + String.valueOf(fwVersion));
    }

    private void setVibranceDelete() {
        // SUCCESS removes the record and closes the screen, while NOT_CONNECTED and TIMEOUT both
        // fall back to the out-of-range dialog, so the user can still delete locally; any other
        // status is ignored.
        vibrance.setOnVibranceDeleteListener(new Vibrance.OnVibranceDeleteListener() {
            @Override
            public void onVibranceDeleteStatus(final VibranceInitialor.VIBRANCE_DELETE_STATUS deleteStatus) {
                // The status comes on the Bluetooth or the timer's thread; the screen is changed on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        switch (deleteStatus) {
                            case SUCCESS:
                                deleteDataAndBack();
                                break;
                            case NOT_CONNECTED:
                                confirmDeleteWithoutConnectedToDeivce();
                                break;
                            case TIMEOUT:
                                confirmDeleteWithoutConnectedToDeivce();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    /* choose current editing pin type. */
    private void showType() {
        TextView typeTextView = findViewById(R.id.textView_type);
        // Any type other than TYPE_RGB, unknown values included, is shown as the 2 pin white type.
        if (dataBase.deviceInfos[dataBase.editingDevice].type == VibranceIdentifier.TYPE_RGB) {
            typeTextView.setText("Colour (4 pin)");
        } else {
            typeTextView.setText("White (2 pin)");
        }
    }
    // Confirm delete to the device that paired with the app.
    private void confirmDeleteWithConnectedToDeivce() {
        // The Material alert theme is used only from Lollipop on; older systems get the default
        // dialog theme.
        AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(this);
        builder.setTitle("Warning").setMessage("Confirm to delete?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // A new entry has no stored record to remove, so nothing is sent. This
                        // only asks the device to delete; the stored record is removed later, when
                        // the listener receives SUCCESS.
                        if(dataBase.count() != dataBase.editingDevice )
                        {
                            vibrance.deleteAtIndex(dataBase.editingDevice);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // Do Nothing at all
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    // Confirm delete to the device that is not paired with the app.
    private void confirmDeleteWithoutConnectedToDeivce() {
        AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(this);
        builder.setTitle("Warning").setMessage("Device out of Bluetooth range.If you delete it then reconnecting will require a hardware reset. Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // Here the record is removed locally without any message to the device.
                        // onClick already runs on the UI thread, where runOnUiThread executes the
                        // Runnable at once.
                        if(dataBase.count() != dataBase.editingDevice )
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    deleteDataAndBack();
                                }
                            });


                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // Do Nothing at all
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    // Delete the selected data and back to the main view.
    private void deleteDataAndBack() {
        // Runs only after a confirmed delete, either from the listener on SUCCESS or from the
        // offline dialog.
        dataBase.deleteDeviceAtIndex(dataBase.editingDevice);
        vibrance.resetConnector();
        vibrance.stop();
        ParameterPasser.isDeleteing = true;
        finish();
    }


    public void deleteDidClick(View view) {

        // Only stored entries can be deleted; for a new one, whose index equals count, the click
        // does nothing. areConnected() is indexed like the database, so with editingDevice 2 the
        // connection state at element 2 picks the dialog.
        if (dataBase.editingDevice < dataBase.count()) {
            if (vibrance.areConnected()[dataBase.editingDevice]) {
                confirmDeleteWithConnectedToDeivce();
            } else {
                confirmDeleteWithoutConnectedToDeivce();
            }
        }
    }

    // Click "Done"
    // For a new device whose firmware is not version 9, start the DFU setup view.
    public void doneDidClick(View view) {

        // The name is copied before branching so that insert and update both see it; its length is
        // not checked here.
        dataBase.deviceInfos[dataBase.editingDevice].name = editTextName.getText().toString();

        new FTLog().p(this,"dataBase.count() : " + String.valueOf(dataBase.count()) + " , " + "dataBase.editingDevice : " + String.valueOf(dataBase.editingDevice));

        // Example: with three stored devices, editingDevice 3 marks the new one.
        if (dataBase.count() == dataBase.editingDevice) { /* insert new device */
            new FTLog().e("dataBase.deviceInfos[" + String.valueOf(dataBase.editingDevice) + "].mac : " + dataBase.deviceInfos[dataBase.editingDevice].mac);
            vibrance.stop(); // stop scaning.

            // The insert result is only logged, so the flow below continues even if the insert
            // fails.
            Boolean isInsertDeviceSuccessful = dataBase.insertDevice();
            // Go to DFU setup
            if (dataBase.deviceInfos[dataBase.editingDevice].fwVersion != VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                // Any version other than the latest, older or newer, leads here; the shared DFU
                // status is set for this index before the DFU screen starts.
                VibranceDFUStatus.sharedInstance().setOneStatusOnlyAtIndex(dataBase.editingDevice);
                isHomeClicked = true;
                finish();
                startActivity(new Intent(getApplicationContext(),VibranceDFUActivity.class));

            } else {
                finish();
            }
            new FTLog().p(this,"Is insert new deivce to database successful ? " + isInsertDeviceSuccessful);

        } else {
            // For an existing entry the edited name is saved through updateInfos.
            dataBase.updateInfos(); /* update old device */
            finish();
            new FTLog().p(this,"Update to database and leave");
        }
    }
    public void helpDidClick(View view) {
        // The help screen reads its page from this shared object, so the index must be set before
        // that screen starts.
        VibranceHelpData.shareHelpData().setHelpIndex(VibranceHelpData.HELP_INDEX_CONFIG);
        startActivity(new Intent(getApplicationContext(),VibranceHelpActivity.class));
    }
    // Click Cancel
    public void cancelDidClick(View view) {
        // Nothing is saved, because the edited text only reaches deviceInfos in doneDidClick.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // dataBase.editingDevice must be set before this screen opens, and deviceInfos must hold
        // an entry at that index even when it equals count.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrance_config);

        initialButtons();

        // Record the initial value of pin type and name , only once at creating time.
        tempType = dataBase.deviceInfos[dataBase.editingDevice].type;
        tempName = dataBase.deviceInfos[dataBase.editingDevice].name;

        /* The editing pin is new, make the cancel button can not click. */
        if (dataBase.count() == dataBase.editingDevice) {
            // With Cancel disabled, shouldAllowBack cleared and Delete doing nothing for new
            // entries, Done is the button left for leaving this screen.
            cancelButton.setEnabled(false);
            shouldAllowBack = false;
        }
        // Config the text Edit Cursor.
        setRename();
        setFirmwareVersion(dataBase.deviceInfos[dataBase.editingDevice].fwVersion);

        // Show what kind pin type is recorded in database.
        showType();
        // Set listener to control what should happen when deletion what is finished handle.
        setVibranceDelete();
    }

}
