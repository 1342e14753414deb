/*
 * Final screen of the flow: lists each device's outcome and shows a large icon and message that
 * read complete unless at least one device ended UPDATE_FAILED, in which case they switch to the
 * abort icon and the incomplete text.
 */
package au.com.cybeza.vibrancelabrary.DFU.Activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.DFU.Bluetooth.VibranceDFUStatus;
import au.com.cybeza.vibrancelabrary.R;

public class VibranceDFUFinishedActivity extends VibranceBaseDFUActivity {



    /**
     * Starts from the complete state and switches at the first failure; any other status,
     * including NOT_CONNECTED, still counts as complete.
     */
    private void setStatusOnView(){
        ImageView status = findViewById(R.id.vibrance_dfu_finished_imageview_big_status_icon);
        TextView text = findViewById(R.id.vibrance_dfu_finished_textview_status);
        status.setImageResource(R.drawable.dfu_tick);
        text.setText(getResources().getString(R.string.dfu_finished_complete));

        for (int i = 0; i < dataBase.count(); i++){
            if (vibranceDfuStatus.status[i] == VibranceDFUStatus.Status.UPDATE_FAILED){
                status.setImageResource(R.drawable.dfu_abort);
                text.setText(getResources().getString(R.string.dfu_finished_incomplete));
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfufinished);
        setUpListView();
        setStatusOnView();
    }
}
