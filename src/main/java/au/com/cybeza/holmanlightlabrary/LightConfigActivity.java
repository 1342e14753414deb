package au.com.cybeza.holmanlightlabrary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetooth;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;

/**
 * Name and type of the light at dataBase.editingIndex. An index equal to count() is a light just
 * found by scanning, which Done inserts; a lower index is a saved light, which Done updates and
 * Delete removes. Nothing is stored before Done or Delete, so Cancel discards the edits.
 */
public class LightConfigActivity extends AppCompatActivity {

    private LightBluetooth holmanLight;
    private LightDataBase  dataBase;

    private EditText nameEditText;
    /**
     * The button at index i stands for type i + 1, which is also its tag.
     */
    private Button[] typeButtons = new Button[2];
    /**
     * Pending type: 1 is a colour light, 2 a white light.
     */
    private int type;

    private void setTypeButtons() {
        for (int i = 0; i < typeButtons.length; i++) {
            typeButtons[i].setSelected(type == i + 1);
        }
    }

    public void cancelDidClick(View view) {
        // A new light is let go, so that a later scan can find and connect it again.
        if (dataBase.editingIndex == dataBase.count()) {
            holmanLight.lightBluetoothConnections[dataBase.editingIndex].disConnect();
        }
        finish();
    }

    public void deleteDidClick(View view) {
        // The connection slots are shifted while count() still includes this light, so the
        // shift must come before the row is deleted.
        holmanLight.lightBluetoothConnections[dataBase.editingIndex].disConnect();
        holmanLight.refreshBluetoothConnectionIndex();
        dataBase.deleteDevice();

        // The edit screen underneath still points at the deleted slot, so both screens close and
        // the main screen comes back.
        Intent intent = new Intent(getApplicationContext(), LightMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void doneDidClick(View view) {
        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[dataBase.editingIndex];
        String name = nameEditText.getText().toString();
        deviceInfo.type = type;

        // insertDevice reads the new light from slot count(), which is the editing index here.
        if (dataBase.editingIndex == dataBase.count()) {
            deviceInfo.name = name;
            dataBase.insertDevice();
        } else {
            dataBase.updateCustomName(name);
            dataBase.updateLightSetting();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_config);

        dataBase = LightDataBase.shareLightDataBase(this);
        holmanLight = LightBluetooth.sharedInstance(this);

        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[dataBase.editingIndex];
        type = deviceInfo.type;

        nameEditText = findViewById(R.id.editText_light_name);
        nameEditText.setText(deviceInfo.name);
        nameEditText.setSelection(deviceInfo.name.length());

        typeButtons[0] = findViewById(R.id.button_light_type_colour);
        typeButtons[1] = findViewById(R.id.button_light_type_white);
        setTypeButtons();

        // A light that is not saved yet has nothing to delete.
        if (dataBase.editingIndex == dataBase.count()) {
            findViewById(R.id.button_light_delete).setEnabled(false);
        }
    }

    public void typeDidClick(View view) {
        type = Integer.valueOf((String) view.getTag());
        setTypeButtons();
    }
}
