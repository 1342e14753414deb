/*
 * Lets the user pick an auto effect for the light at the database's editingIndex and switch
 * effects on or off. Each choice is sent straight to that light's Bluetooth connection as a live
 * preview. The working selection lives in the adaptor's public flashIndex and switchStatus fields,
 * which both the click handlers and the row drawing read. Done copies those two fields into the
 * stored LightDeviceInfo and calls updateLightSetting. Cancel leaves the stored values alone and
 * resends them to the light to undo the preview.
 */
package au.com.cybeza.holmanlightlabrary.Flash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import au.com.cybeza.holmanlightlabrary.Help.LightHelpActivity;
import au.com.cybeza.holmanlightlabrary.Help.LightHelpData;
import au.com.cybeza.holmanlightlabrary.R;
import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetooth;
import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetoothConnection;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;

import java.util.ArrayList;

public class LightFlashActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Shared Bluetooth instance. Its lightBluetoothConnections array is indexed by the same
     * editingIndex as the database's device list.
     */
    private LightBluetooth        holmanLight;
    private LightDataBase         dataBase;
    private LightFlashAdaptor    adaptor;

    private ImageButton flashSwitch;
    private TextView    flashStatus;

    private void setBluetooth() {
        holmanLight = LightBluetooth.sharedInstance(this);
    }

    private void setSwitch() {
        // Reads the adaptor, so setUpListView must run first. The stored flashSwitch seeds the
        // working on/off state.
        adaptor.switchStatus = dataBase.lightDeviceInfos[dataBase.editingIndex].flashSwitch;

        flashSwitch = findViewById(R.id.imageButton_flash_switch);
        flashStatus = findViewById(R.id.textView_flash_switch_status);

        if (adaptor.switchStatus == 1) {
            flashSwitch.setSelected(true);
            flashStatus.setText(R.string.enable);
        } else {
            flashSwitch.setSelected(false);
            flashStatus.setText(R.string.disable);
        }
    }

    private void setUpListView() {

        ListView listView = findViewById(R.id.listView_flash);
        ArrayList<String> title = new ArrayList<String>();

        // Colour lights (type 1) get seven effects and any other type gets one. Title order must
        // stay in step with the position-to-flashIndex mapping in the click handler and its
        // inverse in LightFlashAdaptor.getView.
        if (dataBase.editingLightInfo.type == 1) {
            title.add("Automatic colour changing");
            title.add("Four colour fade in fade out");
            title.add("Seven colour flash");
            title.add("Random colour flash");
            title.add("Red fade and flash");
            title.add("Green fade and flash");
            title.add("Blue fade and flash");
        } else {
            title.add("White color fades in");
        }

        adaptor = new LightFlashAdaptor(this, title);
        listView.setAdapter(adaptor);

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Taps are ignored while effects are switched off.
                        if (adaptor.switchStatus == 1) {

                            if (dataBase.lightDeviceInfos[dataBase.editingIndex].type == 1) {

                                // List positions map to device effect numbers, skipping 1, which
                                // is used only for non-colour lights. For example, position 0
                                // gives 0, position 3 gives 4 and position 6 gives 7.
                                switch (position) {
                                    case 0:
                                        adaptor.flashIndex = 0;
                                        break;
                                    case 1:
                                        adaptor.flashIndex = 2;
                                        break;
                                    case 2:
                                        adaptor.flashIndex = 3;
                                        break;
                                    case 3:
                                        adaptor.flashIndex = 4;
                                        break;
                                    case 4:
                                        adaptor.flashIndex = 5;
                                        break;
                                    case 5:
                                        adaptor.flashIndex = 6;
                                        break;
                                    case 6:
                                        adaptor.flashIndex = 7;
                                        break;
                                }
                            } else {
                                adaptor.flashIndex = 1;
                            }
                            Log.i(TAG, "flashIndex: " + String.valueOf(adaptor.flashIndex));
                            adaptor.notifyDataSetChanged();
                            // The effect is sent at once but is saved only when Done is pressed.
                            holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendFlashStyle(adaptor.flashIndex);
                        }
                    }
                }
        );
    }

    public void cancelDidClick(View view) {
        // Restores the saved state, not the previewed one. If flash was stored as on, the stored
        // effect is resent; otherwise the light is turned on with its stored last colour.
        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[dataBase.editingIndex];
        if (deviceInfo.flashSwitch == 1) {
            holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendFlashOn(true);
            holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendFlashStyle(deviceInfo.flashIndex);
        } else {
            holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendOn();
            holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendColor(deviceInfo.lastColor);
        }

        finish();
    }

    public void doneDidClick(View view) {
        dataBase.lightDeviceInfos[dataBase.editingIndex].flashSwitch = adaptor.switchStatus;
        dataBase.lightDeviceInfos[dataBase.editingIndex].flashIndex  = adaptor.flashIndex;
        // Writes the edited values to the shared database before closing.
        dataBase.updateLightSetting();
        finish();
    }

    public void helpDidClick(View view) {
        LightHelpData.shareHelpData().setHelpIndex(LightHelpData.HELP_INDEX_FX);

        Intent intent = new Intent(getApplicationContext(), LightHelpActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_flash);

        dataBase = LightDataBase.shareLightDataBase(this);

        TextView nameTextView = findViewById(R.id.textView_flash_name);
        LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[dataBase.editingIndex];
        nameTextView.setText(deviceInfo.name);

        // Order matters: setSwitch reads the adaptor that setUpListView creates, and holmanLight
        // is needed only later by the click handlers.
        setUpListView();
        setSwitch();
        setBluetooth();

    }

    public void switchOnClick(View view) {

        LightBluetoothConnection bluetooth = holmanLight.lightBluetoothConnections[dataBase.editingIndex];

        // The button's selected state is the toggle. It is flipped first and then read to decide
        // which branch runs.
        view.setSelected(!view.isSelected());

        if (view.isSelected()) {
            adaptor.switchStatus = 1;
            flashStatus.setText(R.string.enable);
            // Sends whichever effect the adaptor currently holds, which is the stored one if no
            // row was tapped.
            bluetooth.sendFlashOn(true);
            bluetooth.sendFlashStyle(adaptor.flashIndex);
        } else {
            adaptor.switchStatus = 0;
            flashStatus.setText(R.string.disable);
            // Turning effects off puts the light back into steady output. Colour lights get their
            // stored last colour and other types a fixed Kelvin value, then brightness is resent.
            bluetooth.sendOn();
            if (dataBase.lightDeviceInfos[dataBase.editingIndex].type == 1) {
                bluetooth.sendColor(dataBase.lightDeviceInfos[dataBase.editingIndex].lastColor);
            } else {
                bluetooth.sendKelvin(48);
            }
            bluetooth.sendBrightness();
        }

        // Redraw so the titles and circles pick up the new enabled or disabled look.
        adaptor.notifyDataSetChanged();

    }
}
