/*
 * Lets the user choose the start color of the scene being edited on one device, using a rotatable
 * color wheel, eight preset slots or a white button, and previews each choice on the device over
 * Bluetooth. onCreate has to wire the views in order: setSelectButtonAndPreset creates stColor,
 * and setColorPicker and setWhiteButton then read it. stColor holds the current color; every input
 * updates it, and write or the continuous-write listener turns it into a playScene packet that
 * keeps the stored scene's other settings. doneDidClick stores the result and calls updateScene
 * and updatePreset, while cancelDidClick resends the stored scene before finishing.
 */
package au.com.cybeza.vibrancelabrary.Color;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.Help.VibranceHelpActivity;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpData;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.Vibrance;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibrancePacket;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SquareButton;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;

/**
 * color activity, has preset button and color picker plus the selected color button
 */
public class VibranceColorActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    final int COUNT_OF_PRESET_BUTTON = 8;
    private SquareButton[] presetButtons = new SquareButton[COUNT_OF_PRESET_BUTTON];
    private LinearLayout[] presetViews = new LinearLayout[COUNT_OF_PRESET_BUTTON];
    private SquareButton selectedColorButton;
    private LinearLayout whiteButtonView;
    private STColor stColor;
    /**
     * Shared by moveWheel and the touch listener, so drag rotations build on the last rotation set
     * by either one.
     */
    private Matrix matrix = new Matrix();
    private ImageView ivColor;
    /**
     * Current wheel angle; the next ACTION_MOVE rotates the wheel by the difference from this
     * value.
     */
    private float startAngle;
    private int selectedPreset = 0; /** selectedPreset: 0-7: selected preset, -1: none selected */
    /**
     * A slot whose hexColor is -1 is empty and is drawn black.
     */
    private STColor[] presets = new STColor[COUNT_OF_PRESET_BUTTON];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrance_color);
        setName();
        setSelectButtonAndPreset();
        setColorPicker();
        setWhiteButton();
        // Once ACTION_DOWN starts continuous writing, this is called for each packet. It rebuilds
        // the scene from the current stColor each time, so the device tracks the wheel while it
        // turns. It copies the same fields as write.
        vibrance.setOnVibranceWritingContinuousListener(new Vibrance.OnVibranceWritingContinuousListener() {
            @Override
            public byte[] onContinuouslyWritingAtIndex(int index) {

                VibranceScene scene = new VibranceScene(dataBase.editingScene);
                VibranceScene sceneState = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
                scene.flashIndex = sceneState.flashIndex;
                scene.flashSwitch = sceneState.flashSwitch;
                scene.maxIntensity = sceneState.maxIntensity;
                scene.speed = sceneState.speed;
                scene.startColor = stColor;
                VibranceShow show = dataBase.shows[dataBase.editingScene];
                return  VibrancePacket.playScene(scene,show);
            }
        });
    }

    /**
     * Applies preset slot preset (0 to 7): it marks that slot selected, sets stColor to the
     * preset's color, turns the wheel to match and sends the color.
     */
    public void presetDidClick(int preset) {
        Log.i(TAG, "click preset: " + String.valueOf(preset));
        // preset is empty
        if(presets[preset].hexColor == -1) return;

        // Every slot is repainted, not only the clicked one, so whichever slot was highlighted
        // before goes back to grey.
        for (int i = 0; i < presetButtons.length; i++) {
            if(preset == i){
                selectedPreset = i;
                presetViews[i].setBackgroundResource(R.drawable.vibrance_round_border_white);
                stColor.setHexColor(presets[i].hexColor);
            } else {
                presetViews[i].setBackgroundResource(R.drawable.vibrance_round_border_grey);
            }
            GradientDrawable drawable = (GradientDrawable)presetButtons[i].getBackground();
            if(presets[i].hexColor == -1){
                drawable.setColor(getResources().getColor(R.color.black));
            } else {
                drawable.setColor(presets[i].javaColor);
            }
        }
        // The wheel is turned to the preset's color angle so that a later drag starts from the
        // color now shown.
        moveWheel();
        write(stColor);
    }

    /**
     * Saves the current color into preset slot 0 and pushes the older presets down one slot.
     */
    public void selectedColorDidClick(View view){
        whiteButtonSetSelect(false);
        // White (0xffffff) is set by the white button and is not on the wheel, so it is kept; any
        // other color is taken again from the wheel angle.
        if(stColor.hexColor != 0xffffff){
            stColor.setHexColor(Utils.getColorByAngle(startAngle));
        }
        if(selectedPreset != -1) {
            presetViews[selectedPreset].setBackgroundResource(R.drawable.vibrance_round_border_grey);
            selectedPreset = -1;
        }
        // The loop runs from the end so each slot copies its neighbour before that neighbour is
        // overwritten. For example, [A,B,C,D,E,F,G,H] becomes [current,A,B,C,D,E,F,G], and H is
        // dropped.
        for (int i = presets.length - 1; i >= 0; i--) {
            if(i == 0){
                presets[i].setHexColor(stColor.hexColor);
                Log.i(TAG, "selectedColorDidClick: R:"+String.valueOf(stColor.red)+" G:" + String.valueOf(stColor.green) + " B:" +String.valueOf(stColor.blue));
            } else {
                presets[i].setHexColor(presets[i-1].hexColor);
            }
            // Empty slots (-1) keep their current look.
            if(presets[i].hexColor != -1) {
                GradientDrawable drawable = (GradientDrawable) presetButtons[i].getBackground();
                drawable.setColor(presets[i].javaColor);
            }
        }

    }

    /**
     * Turns the color wheel with the finger and maps its angle to a color.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float cx = view.getWidth()/2.0f;
            float cy = view.getHeight()/2.0f;
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i(TAG, "onTouch: ACTION_DOWN");
                    whiteButtonSetSelect(false);
                    cancelPreset();

                    VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
                    // From here until ACTION_UP or ACTION_CANCEL, packets come from the
                    // continuous-write listener set in onCreate.
                    vibrance.startWriteContinuouslyAtIndex(dataBase.editingDevice);
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "MotionEvent.ACTION_MOVE - startAngle: " + String.valueOf(startAngle));
                    float angle = Utils.getAngle(cx, cy, x, y);
                    // The delta is relative to the previous event. For example, a startAngle of 30
                    // and a touch angle of 45 rotate the image 15 degrees about its centre.
                    float deltaRotation = angle - startAngle;
                    if(Math.abs(deltaRotation) > 0)
                    {
                        matrix.set(ivColor.getImageMatrix());
                        matrix.postRotate(deltaRotation, cx ,cy);
                        ivColor.setImageMatrix(matrix);
                    }

                    // Storing the new angle makes the next move rotate only by the change since
                    // this event.
                    startAngle = angle;
                    view.setTag(Float.valueOf(startAngle));
                    stColor.setHexColor(Utils.getColorByAngle(startAngle));
                    selectedColorButton.setColor(stColor.javaColor);
                    break;

                case MotionEvent.ACTION_UP:
                    Log.i(TAG, "onTouch: ACTION_UP");
                    stColor.setHexColor(Utils.getColorByAngle(startAngle));
                    selectedColorButton.setColor(stColor.javaColor);
                    // Continuous writing stops first, and then one last write sends the final
                    // color.
                    vibrance.stopWriteContinuouslyAtIndex(dataBase.editingDevice);
                    write(stColor);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.i(TAG, "onTouch: ACTION_CANCEL");
                    stColor.hexColor = Utils.getColorByAngle(startAngle);
                    selectedColorButton.setColor(stColor.javaColor);
                    vibrance.stopWriteContinuouslyAtIndex(dataBase.editingDevice);
                    write(stColor);
                    break;
                default:
                    break;
            }
            // Returning true consumes ACTION_DOWN, so this view keeps receiving the MOVE and UP
            // events of the drag.
            return true;
        }
    };

    /**
     * Clears any preset highlight and sets selectedPreset to -1, so a color picked from the wheel
     * or the white button is not tied to a slot.
     */
    private void cancelPreset(){
        if(selectedPreset != -1){
            presetViews[selectedPreset].setBackgroundResource(R.drawable.vibrance_round_border_grey);
            if(presets[selectedPreset].hexColor != -1) {
                GradientDrawable drawable = (GradientDrawable) presetButtons[selectedPreset].getBackground();
                drawable.setColor(presets[selectedPreset].javaColor);
            }
            selectedPreset = -1;
        }
    }

    /**
     * The matrix is reset before rotating, so the wheel ends up at the color's absolute angle
     * instead of adding to an earlier rotation.
     */
    private void moveWheel(){
        matrix.reset();
        ivColor.setImageMatrix(matrix);
        startAngle = Utils.getAngleFromColor(stColor.hexColor);
        float cx = ivColor.getWidth() / 2f;
        float cy = ivColor.getHeight() / 2f;
        matrix.set(ivColor.getImageMatrix());
        // The pivot is the view centre, which is 0,0 until layout; this is why setColorPicker
        // calls this method through post.
        matrix.postRotate(startAngle, cx, cy);
        ivColor.setImageMatrix(matrix);
    }

    private void setColorPicker() {
        // stColor must already be set by setSelectButtonAndPreset.
        startAngle = Utils.getAngleFromColor(stColor.hexColor);
        ivColor = findViewById(R.id.iv_colorpicker);
        ivColor.setOnTouchListener(onTouchListener);
        // post delays moveWheel until the view has been laid out and has a real width and height.
        ivColor.post(new Runnable() {
            @Override
            public void run() {
                moveWheel();
            }
        });
    }

    /**
     * Shows the edited device's name.
     */
    private void setName() {
        TextView nameTextView = findViewById(R.id.textView_color_name);
        nameTextView.setText(dataBase.deviceInfos[dataBase.editingDevice].name);
    }

    private void setSelectButtonAndPreset(){

        presetViews[0] = findViewById(R.id.button_preset_0);
        presetViews[1] = findViewById(R.id.button_preset_1);
        presetViews[2] = findViewById(R.id.button_preset_2);
        presetViews[3] = findViewById(R.id.button_preset_3);
        presetViews[4] = findViewById(R.id.button_preset_4);
        presetViews[5] = findViewById(R.id.button_preset_5);
        presetViews[6] = findViewById(R.id.button_preset_6);
        presetViews[7] = findViewById(R.id.button_preset_7);

        VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
        // A new STColor is built from the scene's color, so edits do not change scene.startColor
        // until doneDidClick.
        stColor = new STColor(scene.startColor.hexColor);
        selectedPreset = scene.selectedPreset;
        // Presets are shared by all scenes and come from dataBase.
        presets = dataBase.presets;

        selectedColorButton = findViewById(R.id.button_selected_button);

        Log.i(TAG, "setSelectButtonAndPreset: R:"+String.valueOf(stColor.red)+" G:" + String.valueOf(stColor.green) + " B:" +String.valueOf(stColor.blue));

        selectedColorButton.setColor(stColor.javaColor);

        // COUNT_OF_PRESET_BUTTON matches the eight preset views found above.
        for(int i =0; i< COUNT_OF_PRESET_BUTTON; i++) {
            // Each preset view contains a SquareButton with the same id, so the button is looked
            // up inside its own view.
            presetButtons[i] = (SquareButton) presetViews[i].findViewById(R.id.button_preset);
        }

        for (int i = 0; i < presetButtons.length; i++) {
            presetViews[i].setBackgroundResource(R.drawable.vibrance_round_border_grey);

            final int finalI = i;
            presetButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presetDidClick(finalI);
                    // presetDidClick has already sent the color; this only clears the white
                    // button's border.
                    whiteButtonSetSelect(false);
                }
            });
            GradientDrawable drawable = (GradientDrawable)presetButtons[i].getBackground();
            // An empty slot gets a black fill.
            if(presets[i].hexColor == -1){
                presetButtons[i].setColor(R.color.background_color);
                drawable.setColor(getResources().getColor(R.color.black));
            } else {
                presetButtons[i].setColor(presets[i].javaColor);
                drawable.setColor(presets[i].javaColor);
                Log.i(TAG, "preset:" + String.valueOf(i) + " javaColor:  r:" + String.valueOf(presets[i].red) + " g:" + String.valueOf(presets[i].green) + " b:" + String.valueOf(presets[i].blue));
            }
        }

        // selected preset
        if(selectedPreset != -1) {
            // The stored preset choice is restored as the white border.
            presetViews[selectedPreset].setBackgroundResource(R.drawable.vibrance_round_border_white);
            GradientDrawable drawable = (GradientDrawable)presetButtons[selectedPreset].getBackground();
            drawable.setColor(presets[selectedPreset].javaColor);
        }
    }

    private void setWhiteButton(){
        whiteButtonView = findViewById(R.id.vibrance_colour_selector_white_button);
        SquareButton whiteButton = whiteButtonView.findViewById(R.id.button_preset);

        whiteButtonView.setBackgroundResource(R.drawable.vibrance_round_border_grey);
        whiteButton.setColor(Color.WHITE);

        // 16777215 is 0xffffff, the value the white button sets, so the button starts highlighted
        // only when the color is white and no preset is selected.
        if(stColor.hexColor == 16777215 && selectedPreset == -1) whiteButtonSetSelect(true);

        whiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any preset before selecting white, so only one choice is highlighted.
                cancelPreset();
                whiteButtonSetSelect(true);
                stColor.setHexColor(16777215);
                selectedColorButton.setColor(stColor.javaColor);
                write(stColor);
            }
        });
    }

    /**
     * Changes only the border of the white button; the color is set by the callers.
     */
    private void whiteButtonSetSelect(Boolean onOff){
        if(onOff){
            whiteButtonView.setBackgroundResource(R.drawable.vibrance_round_border_white);
        } else {
            whiteButtonView.setBackgroundResource(R.drawable.vibrance_round_border_grey);
        }
    }

    /**
     * Sends a preview. It builds a fresh scene with the stored flash, intensity and speed settings
     * and the given color, so the stored scene stays unchanged.
     */
    private void write(STColor startColor){
        VibranceScene scene = new VibranceScene(dataBase.editingScene);
        VibranceScene sceneState = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
        scene.flashIndex = sceneState.flashIndex;
        scene.flashSwitch = sceneState.flashSwitch;
        scene.maxIntensity = sceneState.maxIntensity;
        scene.speed = sceneState.speed;
        scene.startColor = startColor;
        VibranceShow show = dataBase.shows[dataBase.editingScene];
        vibrance.writeAtIndex(dataBase.editingDevice, VibrancePacket.playScene(scene, show));
    }

    /**
     * Resends the stored scene, so the device drops the previewed color and goes back to its saved
     * state.
     */
    public void cancelDidClick(View view) {
        VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
        VibranceShow show = dataBase.shows[dataBase.editingScene];
        vibrance.writeAtIndex(dataBase.editingDevice, VibrancePacket.playScene(scene, show));
        finish();
    }

    /**
     * Writes the chosen color and preset index into the stored scene, saves the scene and the
     * presets, then plays the saved scene on the device.
     */
    public void doneDidClick(View view) {
        VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
        scene.startColor = stColor;
        scene.selectedPreset = selectedPreset;
        dataBase.updateScene();

        dataBase.presets = presets;
        dataBase.updatePreset();

        VibranceShow show = dataBase.shows[dataBase.editingScene];
        vibrance.writeAtIndex(dataBase.editingDevice, VibrancePacket.playScene(scene, show));

        finish();
    }

    public void helpDidClick(View view) {
        // Sets which help page to show before opening the help screen.
        VibranceHelpData.shareHelpData().setHelpIndex(VibranceHelpData.HELP_INDEX_COLOR);
        startActivity(new Intent(getApplicationContext(), VibranceHelpActivity.class));
    }
}
