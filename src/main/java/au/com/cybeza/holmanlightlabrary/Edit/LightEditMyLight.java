/*
 * Shows the settings summary for the light at the database's editingIndex as an eight-row list,
 * and sends each row tap to the screen that edits that setting. The list and its adaptor are
 * rebuilt in onResume, so values a child screen saved to the shared LightDataBase show on return.
 * The adaptor reads the same editing slot, so editingIndex must be set before this activity
 * starts. Cancel and done only finish; nothing is saved here.
 */
package au.com.cybeza.holmanlightlabrary.Edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.cybeza.holmanlightlabrary.Color.LightColorActivity;
import au.com.cybeza.holmanlightlabrary.Flash.LightFlashActivity;
import au.com.cybeza.holmanlightlabrary.Help.LightHelpActivity;
import au.com.cybeza.holmanlightlabrary.Help.LightHelpData;
import au.com.cybeza.holmanlightlabrary.LightConfigActivity;
import au.com.cybeza.holmanlightlabrary.R;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;
import au.com.cybeza.holmanlightlabrary.Timer.LightTimerActivity;

import java.util.ArrayList;

public class LightEditMyLight extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    private LightDataBase     dataBase;
    private LightEditMyLightAdaptor adaptor;

    private void setUpListView() {

        // Captured once per list build. The click handler keeps using this object until the next
        // resume rebuilds the list.
        final LightDeviceInfo deviceInfo = dataBase.lightDeviceInfos[dataBase.editingIndex];
        ListView listView = findViewById(R.id.listView_edit_my_light);
        // Row order is fixed. The click switch below and the adaptor's getView both key on these
        // positions, so inserting or reordering a title shifts every mapped action.
        ArrayList<String> title = new ArrayList<String>();
        title.add("Name");
        title.add("Type");
        title.add("Output Colour");
        title.add("Output Level");
        title.add("Fx (Auto Effects)");
        title.add("Timer");
        title.add("On");
        title.add("Off");

        adaptor = new LightEditMyLightAdaptor(this, title);
        listView.setAdapter(adaptor);

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent intent = null;

                        // Positions 3, 6 and 7 have no case and leave intent null, so tapping them
                        // does nothing. Rows 2 and 5 open a screen only when the type matches:
                        // colour for type 1, timer for type 2.
                        switch (position) {
                            case 0:
                                intent = new Intent(getApplicationContext(), LightConfigActivity.class);
                                break;
                            case 1:
                                intent = new Intent(getApplicationContext(), LightConfigActivity.class);
                                break;
                            case 2:
                                if (deviceInfo.type == 1)
                                    intent = new Intent(getApplicationContext(), LightColorActivity.class);
                                break;
                            case 4:
                                intent = new Intent(getApplicationContext(), LightFlashActivity.class);
                                break;
                            case 5:
                                if (deviceInfo.type == 2) {
                                    intent = new Intent(getApplicationContext(), LightTimerActivity.class);
                                }
                                break;
                        }


                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
        );
    }

    public void cancelDidClick(View view) {
        finish();
    }

    public void doneDidClick(View view) {
        finish();
    }

    public void helpDidClick(View view) {

        // The topic is set on the shared help data before launching, so the help screen opens on
        // the edit-my-light entry.
        LightHelpData.shareHelpData().setHelpIndex(LightHelpData.HELP_INDEX_EDIT_MY_LIGHT);

        Intent intent = new Intent(getApplicationContext(), LightHelpActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_edit_my_light);

        dataBase = LightDataBase.shareLightDataBase(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Done on every resume rather than once in onCreate, so returning from a child activity
        // re-reads the database. notifyDataSetChanged then redraws the newly attached adaptor.
        setUpListView();
        adaptor.notifyDataSetChanged();
    }
}
