/*
 * Lets the user pick a colour for the light being edited by rotating a colour-wheel image, and
 * manage eight preset slots. Touches on the wheel turn its rotation angle into a colour value from
 * 0 to 255. That value is shown through LightColorAdaptor on the selected-colour button and sent
 * over the shared LightBluetooth connection chosen by dataBase.editingIndex. While a drag is under
 * way, each write-ready callback resends the latest value. Presets are edited on a local copy and
 * are written back to the shared LightDataBase, together with the last colour and selected slot,
 * only when Done is pressed; Cancel just closes.
 */
package au.com.cybeza.holmanlightlabrary.Color;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.cybeza.holmanlightlabrary.Help.LightHelpActivity;
import au.com.cybeza.holmanlightlabrary.Help.LightHelpData;
import au.com.cybeza.holmanlightlabrary.R;
import au.com.cybeza.holmanlightlabrary.Support.Bluetooth.LightBluetooth;
import au.com.cybeza.vibrancelabrary.Color.Utils;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SquareButton;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDataBase;
import au.com.cybeza.holmanlightlabrary.Support.Database.LightDeviceInfo;

public class LightColorActivity extends AppCompatActivity {
    final private String TAG = getClass().getSimpleName();

    // View
    private ImageView ivColor;
    /**
     * One button per preset slot. setSelectButtonAndPreset and presetDidClick index presets at the
     * same positions as these buttons, so presets needs at least as many entries as there are
     * buttons.
     */
    private SquareButton presetButtons[] = new SquareButton[8];
    private SquareButton selectedColorButton;

    private int rgb[] = new int[3];

    // Palette
    private Matrix matrix = new Matrix();
    /**
     * Current rotation of the wheel in degrees. setColorPicker seeds it from the stored colour,
     * and each ACTION_MOVE replaces it with the finger's angle, so the next move rotates only by
     * the difference.
     */
    private float startAngle;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it gates the resend in
     * OnBlueToothStartWriting.
     */
    private boolean isSendingColor = false;

    // Light Connection
    private LightBluetooth holmanLight;

    // DataBase
    private LightDataBase dataBase;

    /**
     * Colour value on the 0 to 255 scale that LightColorAdaptor reads, not an ARGB colour.
     */
    private int lastColorData = 0;
    /**
     * Index of the highlighted preset button, or -1 when none is; in presets, a -1 entry marks an
     * empty slot.
     */
    private int selectedPreset = 0;
    private int[] presets = new int[8];

    private void setBluetooth() {
        holmanLight = LightBluetooth.sharedInstance(this);
        holmanLight.setOnBlueToothConnectingListener(new LightBluetooth.OnBlueToothConnectListener() {
            @Override
            public void OnBlueToothDataDidRead(BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void OnBlueToothDataDidWrited(BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void OnBlueToothStartWriting(int connectionIndex) {
                // Each time a connection is ready to write during a drag, the newest value is
                // sent, so the light follows the finger rather than getting one write per move
                // event. The edited device's connection is used whatever connectionIndex reports.
                if (isSendingColor) {
                    holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendColor(lastColorData);
                }
            }

            @Override
            public void OnBlueToothDataDidDisconnected(int connectionIndex) {
            }

            @Override
            public void OnBlueToothConnectionFinished(int connectionIndex) {
            }

            @Override
            public void OnBlueToothConnectFailed(int connectionIndex) {
            }
        });
    }

    private void setColorPicker() {
        // Inverse of the 255/360 scaling used on touch. Both operands are int, so the quotient is
        // truncated before it widens to float: a stored value of 100 gives 36000 / 255 = 141, so
        // startAngle is 141.0.
        startAngle = (lastColorData * 360) / 255;
        Log.i(TAG, "startAngle: " + String.valueOf(startAngle));

        ivColor = findViewById(R.id.iv_colorpicker);

        // Touch Listener
        ivColor.setOnTouchListener(onTouchListener);

        // Rotation
        // Apply the start angle once the view has been laid out
        ivColor.post(new Runnable() {
            @Override
            public void run() {
                float centerX = (float) ivColor.getWidth() / 2.0f;
                float centerY = (float) ivColor.getHeight() / 2.0f;

                // Starts from the view's current image matrix so the rotation is added to the
                // transform it already has; ACTION_MOVE reuses the same matrix field.
                matrix.set(ivColor.getImageMatrix());
                matrix.postRotate(startAngle, centerY, centerY);

                ivColor.setImageMatrix(matrix);
            }
        });
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            float centerX = (float) view.getWidth() / 2.0f;
            float centerY = (float) view.getHeight() / 2.0f;

            float angle, dAngle = 0;
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            switch (motionEvent.getAction()) {
                // A new touch clears any preset highlight, since the wheel colour will no longer
                // match a slot, and switches the light on before colours start streaming.
                case MotionEvent.ACTION_DOWN:
                    Log.i(TAG, "onTouch: ACTION_DOWN");

                    if (selectedPreset != -1) {
                        // Setting the border resource replaces the background drawable, so the
                        // slot's fill must be painted again; an empty slot (-1) is left unfilled.
                        presetButtons[selectedPreset].setBackgroundResource(R.drawable.light_round_border_grey);

                        if (presets[selectedPreset] != -1) {
                            GradientDrawable bgShape = (GradientDrawable)presetButtons[selectedPreset].getBackground();
                            bgShape.setColor(LightColorAdaptor.colorDataToColor(presets[selectedPreset]));
                        }
                        selectedPreset = -1;
                    }

                    holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendOn();
                    isSendingColor = true;
                    break;

                case MotionEvent.ACTION_UP:
                    Log.i(TAG, "onTouch: ACTION_UP");
                    // Maps the final angle to the 0 to 255 scale; for example 180 degrees gives
                    // 180 × 0.70833 = 127.5, truncated to 127.
                    lastColorData = (int)(startAngle * 0.7083333333333334); // 255 / 360
                    int color = LightColorAdaptor.colorDataToColor(lastColorData);
                    selectedColorButton.setColor(color);

                    // Clearing the flag stops the callback from resending, and the direct send
                    // below delivers the final value on release.
                    isSendingColor = false;

                    holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendColor(lastColorData);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "startAngle: " + String.valueOf(startAngle));

                    // The wheel is rotated by the change since the previous event, not to the
                    // absolute angle, because the matrix already holds the earlier rotations.
                    angle = Utils.getAngle(centerX, centerY, x, y);

                    dAngle = angle - startAngle;

                    if (Math.abs(dAngle) > 0.0f) {
                        matrix.set(ivColor.getImageMatrix());
                        matrix.postRotate(dAngle, centerY, centerY);
                        ivColor.setImageMatrix(matrix);
                    }

                    // The new angle becomes the baseline for the next move and is also stored as
                    // the view's tag.
                    startAngle = angle;
                    view.setTag(startAngle);

                    lastColorData = (int)(startAngle * 0.7083333333333334); // 255 / 360
                    color = LightColorAdaptor.colorDataToColor(lastColorData);

                    selectedColorButton.setColor(color);
                    break;
                // A cancelled gesture is finished like a release, so the light and the button keep
                // the last dragged colour.
                case MotionEvent.ACTION_CANCEL:
                    Log.i(TAG, "onTouch: ACTION_CANCEL");
                    lastColorData = (int)(startAngle * 0.7083333333333334); // 255 / 360
                    color = LightColorAdaptor.colorDataToColor(lastColorData);
                    selectedColorButton.setColor(color);

                    isSendingColor = false;

                    holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendColor(lastColorData);
                    break;
            }
            return true;
        }
    };

    private void setName() {
        TextView tv;

        tv = findViewById(R.id.textView_color_name);
        tv.setText(dataBase.lightDeviceInfos[dataBase.editingIndex].name);
    }

    private void setSelectButtonAndPreset() {
        // Loads the edited device's stored colour and preset selection before any view reads them.
        LightDeviceInfo info = dataBase.lightDeviceInfos[dataBase.editingIndex];
        lastColorData = info.lastColor;
        selectedPreset = info.selectedPreset;
        // A copy, so presets shifted in selectedColorDidClick reach dataBase.presets only on Done.
        presets = dataBase.presets.clone();

        int color = LightColorAdaptor.colorDataToColor(lastColorData);

        selectedColorButton = findViewById(R.id.button_selected_button);
        selectedColorButton.setColor(color);

        presetButtons[0] = findViewById(R.id.button_preset_0);
        presetButtons[1] = findViewById(R.id.button_preset_1);
        presetButtons[2] = findViewById(R.id.button_preset_2);
        presetButtons[3] = findViewById(R.id.button_preset_3);
        presetButtons[4] = findViewById(R.id.button_preset_4);
        presetButtons[5] = findViewById(R.id.button_preset_5);
        presetButtons[6] = findViewById(R.id.button_preset_6);
        presetButtons[7] = findViewById(R.id.button_preset_7);

        // Empty slots show the screen background colour; the others show their stored value
        // converted to a colour.
        for (int i = 0; i < presetButtons.length; i++) {
            if (presets[i] == -1) {
                presetButtons[i].setColor(ContextCompat.getColor(this, R.color.background_color));
            } else {
                presetButtons[i].setColor(LightColorAdaptor.colorDataToColor(presets[i]));
            }
        }

        // Restores the white highlight for the stored selection; the fill is reapplied because the
        // new border drawable replaced the coloured one.
        if (selectedPreset != -1) {
            presetButtons[selectedPreset].setBackgroundResource(R.drawable.light_round_border_white);
            GradientDrawable bgShape = (GradientDrawable)presetButtons[selectedPreset].getBackground();
            bgShape.setColor(LightColorAdaptor.colorDataToColor(presets[selectedPreset]));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_color);

        // initialize DataBase
        dataBase = LightDataBase.shareLightDataBase(this);

        // Order matters. dataBase must be set before the helpers read editingIndex.
        // setSelectButtonAndPreset must also run before setColorPicker, which derives the wheel's
        // start angle from lastColorData and whose touch listener uses the buttons.
        setBluetooth();
        setName();
        setSelectButtonAndPreset();
        setColorPicker();

    }

    /**
     * Closes without writing to the database; colours already sent to the light during the session
     * are not reverted here.
     */
    public void cancelDidClick(View view) {
        finish();
    }

    public void doneDidClick(View view) {

        // Device settings and presets are saved by separate update calls. The local presets array,
        // including any shifts from selectedColorDidClick, replaces the shared one here.
        dataBase.lightDeviceInfos[dataBase.editingIndex].lastColor = lastColorData;
        dataBase.lightDeviceInfos[dataBase.editingIndex].selectedPreset = selectedPreset;

        dataBase.updateLightSetting();

        dataBase.presets = presets;

        dataBase.updatePreset();

        finish();
    }

    public void helpDidClick(View view) {
        LightHelpData.shareHelpData().setHelpIndex(LightHelpData.HELP_INDEX_COLOR);

        Intent i = new Intent(getApplicationContext(),LightHelpActivity.class);
        startActivity(i);
    }

    public void presetDidClick(View view) {
        boolean isValidColor = false;
        // The button's tag is a string holding its slot index, for example "3" for the fourth
        // preset; a non-numeric tag makes Integer.valueOf throw NumberFormatException.
        int tag = Integer.valueOf((String)view.getTag());

        // Tapping an empty slot does nothing: the highlight is unchanged and nothing is sent.
        if (presets[tag] != -1) {
            isValidColor = true;
        }

        // Validate with database
        if (isValidColor) {
            for (int i = 0; i < presetButtons.length; i++) {
                if (tag == i) {
                    selectedPreset = i;
                    presetButtons[i].setBackgroundResource(R.drawable.light_round_border_white);

                    // The preset becomes the current colour and is queued to the light; startAngle
                    // is not changed, so the wheel keeps its position.
                    holmanLight.lightBluetoothConnections[dataBase.editingIndex].sendColorToQueue(presets[i]);

                    lastColorData = presets[i];
                } else {
                    presetButtons[i].setBackgroundResource(R.drawable.light_round_border_grey);
                }

                // Every button's fill is reapplied because the border resources above replaced the
                // drawables. Empty slots get the background colour, as in setSelectButtonAndPreset.
                GradientDrawable bgShape = (GradientDrawable)presetButtons[i].getBackground();
                if (presets[i] == -1) {
                    bgShape.setColor(ContextCompat.getColor(this, R.color.background_color));
                } else {
                    bgShape.setColor(LightColorAdaptor.colorDataToColor(presets[i]));
                }
            }
        }
    }

    /**
     * Saves the current colour as a new preset in slot 0 and moves the others one slot along,
     * dropping the value in the last slot. The selection is cleared because the slot indices
     * shift.
     */
    public void selectedColorDidClick(View view) {
        if (selectedPreset != -1) {
            presetButtons[selectedPreset].setBackgroundResource(R.drawable.light_round_border_grey);
            selectedPreset = -1;
        }

        // Walking from the end reads presets[i - 1] before it is overwritten, so [A, B, -1, ...]
        // becomes [current, A, B, ...]. Only non-empty slots are repainted.
        for (int i = presets.length - 1; i >= 0; i--) {
            if (i == 0) {
                presets[i] = lastColorData;
            } else {
                presets[i] = presets[i - 1];
            }

            if (presets[i] != -1) {
                GradientDrawable bgShape = (GradientDrawable)presetButtons[i].getBackground();
                bgShape.setColor(LightColorAdaptor.colorDataToColor(presets[i]));
            }
        }
    }
}
