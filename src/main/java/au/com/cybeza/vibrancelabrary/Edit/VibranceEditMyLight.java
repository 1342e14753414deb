/*
 * Shows the editing screen for the light selected in the shared VibranceDataBase. The screen has a
 * five-row list whose rows open the name, colour or flash screens, and a warning panel shown when
 * the light's fwVersion is not VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION. onCreate fetches
 * the database and sets the warning, while the list and its adaptor are rebuilt in onResume and
 * onPause so the rows reflect changes made on the screens it opens. ParameterPasser.isDeleteing
 * makes onResume close this screen instead.
 */
package au.com.cybeza.vibrancelabrary.Edit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.com.cybeza.vibrancelabrary.Color.VibranceColorActivity;
import au.com.cybeza.vibrancelabrary.Flash.VibranceFlashActivity;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpActivity;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpData;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDeviceInfo;
import au.com.cybeza.vibrancelabrary.Support.ParameterPasser;
import au.com.cybeza.vibrancelabrary.Timer.VibranceTimerActivity;
import au.com.cybeza.vibrancelabrary.VibranceConfigActivity;

import java.util.ArrayList;

public class VibranceEditMyLight extends BaseActivity {
    private VibranceEditMyLightAdaptor adaptor;
    private final String TAG = getClass().getSimpleName();
    private VibranceDataBase dataBase;

    private void setDFUWarning() {
        LinearLayout linearLayout = this.findViewById(R.id.vibrance_edit_my_light_view_warning);
        // The warning uses the same test as the click handler: when the firmware is not the
        // latest, only the Name row opens.
        if (this.dataBase.deviceInfos[this.dataBase.editingDevice].fwVersion == VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
            linearLayout.setVisibility(View.INVISIBLE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setUpListView() {
        // info is captured here, and the list is rebuilt on every resume, so the click handler
        // always uses the device at editingDevice as of the latest rebuild.
        final VibranceDeviceInfo info = this.dataBase.deviceInfos[this.dataBase.editingDevice];
        final ListView listView = this.findViewById(R.id.listView_edit_my_light);
        // Row order matters: the click switch here and the adaptor's getView both choose behaviour
        // by position 0 to 4.
        ArrayList<String> list = new ArrayList<String>();
        list.add("Name");
        list.add("Type");
        list.add("Output Colour");
        list.add("Output Level");
        list.add("Fx (Auto Effects)");


        this.adaptor = new VibranceEditMyLightAdaptor(this, list);
        listView.setAdapter(this.adaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                switch (position) {
                    case 0: {
                        intent = new Intent(getApplicationContext(), VibranceConfigActivity.class);
                        break;
                    }
                    // Output Colour opens only for RGB lights; otherwise intent stays null and the
                    // tap is ignored. Positions 1 (Type) and 3 (Output Level) never set an intent.
                    case 2: {
                        if (info.type == VibranceIdentifier.TYPE_RGB) {
                            intent = new Intent(getApplicationContext(), VibranceColorActivity.class);
                        }
                        break;
                    }
                    case 4: {
                        intent = new Intent(getApplicationContext(), VibranceFlashActivity.class);
                        break;
                    }
                    case 5: {
                        intent = new Intent(getApplicationContext(), VibranceTimerActivity.class);
                        break;
                    }
                }
                if (intent != null) {
                    // On older firmware only the Name row (position 0) opens; e.g. tapping Fx on
                    // such a light does nothing.
                    if (VibranceEditMyLight.this.dataBase.deviceInfos[VibranceEditMyLight.this.dataBase.editingDevice].fwVersion == VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                        startActivity(intent);
                    } else if (position == 0) {
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Only closes the screen, exactly as doneDidClick does.
     */
    public void cancelDidClick(View view) {
        this.finish();
    }

    public void doneDidClick(View view) {
        this.finish();
    }

    public void helpDidClick(View view) {
        // The help index is set before startActivity, so it is already in place when the help
        // screen starts.
        VibranceHelpData.shareHelpData().setHelpIndex(VibranceHelpData.HELP_INDEX_EDIT_MY_LIGHT);
        Intent intent = new Intent(this.getApplicationContext(), VibranceHelpActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vibrance_edit_my_light);
        this.dataBase = VibranceDataBase.shareLightDataBase(this);

        this.setDFUWarning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Rebuilds the list here too, unless a delete is in progress.
        if (ParameterPasser.isDeleteing == false) {
            Log.i(TAG, "onPause: ");
            this.setUpListView();
            this.adaptor.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While isDeleteing is true, the screen closes at once and does not read the device entry
        // again.
        if (ParameterPasser.isDeleteing == true) {
            this.finish();
        } else {
            Log.i(TAG, "onResume: ");
            this.setUpListView();
            this.adaptor.notifyDataSetChanged();
        }
    }
}
