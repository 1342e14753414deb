/*
 * Lets the user pick a lighting effect for the scene being edited on the selected device, switch
 * it on or off and set its speed, previewing each change on the device. The shared
 * VibranceDataBase supplies the device, scene and show through its editingDevice and editingScene
 * indexes. The list adaptor holds the switch state and the chosen effect; list taps and the switch
 * button change them, then redraw the rows. Each preview is sent from a temporary scene copy, so
 * the stored scene changes only when Done is pressed, while Cancel replays the stored scene to
 * undo the previews.
 */
package au.com.cybeza.vibrancelabrary.Flash;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.Help.VibranceHelpActivity;
import au.com.cybeza.vibrancelabrary.Help.VibranceHelpData;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.VibrancePacket;
import au.com.cybeza.vibrancelabrary.Support.CustomView.SliderBar;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDeviceInfo;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class VibranceFlashActivity extends BaseActivity
{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Holds the editing state shared with the list rows: switchStatus (1 on, 0 off) and
     * flashIndex, the chosen effect identifier.
     */
    private VibranceFlashAdaptor adaptor;

    private ImageButton flashSwitch;
    private TextView flashStatus;

    LinearLayout horizontalSlider;
    /**
     * Effect speed in hundredths of a second, since the label divides it by 100; slider moves keep
     * it between 10 and 400.
     */
    private int speed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vibrance_flash);

        dataBase = VibranceDataBase.shareLightDataBase(this);

        TextView flashName = findViewById(R.id.textView_flash_name);
        flashName.setText(dataBase.deviceInfos[dataBase.editingDevice].name);

        // The adaptor must exist before setSwitch runs, because setSwitch writes its switchStatus.
        setUpListView();
        setSwitch();
        setHorizontalSlider();
    }

    /**
     * Toggles the switch button's selected state and copies it into the slider, the status text
     * and adaptor.switchStatus. It then previews the current effect as on or off at the current
     * speed. Finally it redraws the rows so their buttons and text colours follow the new state.
     */
    public void switchOnClick(View view)
    {
        view.setSelected(!view.isSelected());

        setSliderEnable(view.isSelected());

        if(view.isSelected())
        {
            adaptor.switchStatus = 1;
            flashStatus.setText(R.string.enable);
        }
        else
        {
            adaptor.switchStatus = 0;
            flashStatus.setText(R.string.disable);
        }

        write(adaptor.flashIndex, view.isSelected(), speed);

        adaptor.notifyDataSetChanged();
    }

    private void setHorizontalSlider()
    {
        VibranceDeviceInfo deviceInfo = dataBase.deviceInfos[dataBase.editingDevice];
        VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];

        horizontalSlider = findViewById(R.id.view_vibrance_horizontal_slider);
        SeekBar seekBar = horizontalSlider.findViewById(R.id.vibrance_horizontal_SeekBar);
        seekBar.setMax(400);

        // The stored speed is used as it is, without the minimum of 10 that slider moves apply.
        speed = scene.speed;

        // The bar runs inverted: progress 400 means the shortest time.
        int value = 400 - speed;
        seekBar.setProgress(value);
        setThumbValueAndPosition(value);
        final TextView textView = findViewById(R.id.light_textView_speed);
        final DecimalFormat format = new DecimalFormat("#0.00");
        // Example: a stored speed of 150 gives progress 250 and the label 1.50s.
        float t = (float)speed/100;
        textView.setText(format.format(t)+"s");

        final int tag = dataBase.editingDevice;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) //If the value changes
            {
                // While the all-off scene is being edited, moves leave speed and the label
                // unchanged.
                if (dataBase.editingScene == VibranceIdentifier.ALL_OFF)
                {
                    return;
                }

                // Dragging only updates speed and the display; nothing is sent to the device until
                // the touch ends.
                speed = 400 - progress;

                // Example: progress 350 gives speed 50, shown as 0.50s; progress 395 would give 5,
                // which is raised to 10 and shown as 0.10s.
                if(speed < 10){speed = 10;}

                Log.i(TAG, "speed: " + String.valueOf(speed));

                setThumbValueAndPosition(progress);
                float time = (float)speed/100;
                textView.setText(format.format(time)+"s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) //If touched the bar
            {
                if(dataBase.editingScene == VibranceIdentifier.ALL_OFF)
                {
                    return;
                }

                Log.i(TAG, "onStartTrackingTouch: " + String.valueOf(speed));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) //If untouched the bar
            {
                Log.i(TAG, "onStopTrackingTouch: ");
                if(dataBase.editingScene == VibranceIdentifier.ALL_OFF)
                {
                    return;
                }

                // Recomputes speed from the final progress, so the value sent matches where the
                // thumb stopped.
                speed = 400 - seekBar.getProgress();

                if(speed < 10){speed = 10;}

                setThumbValueAndPosition(seekBar.getProgress());

                float time = (float)speed/100;
                textView.setText(format.format(time)+"s");

                // A preview is sent only while the effect is switched on; otherwise the new speed
                // waits for Done or a later switch tap.
                if(adaptor.switchStatus == 1)
                {
                    write(adaptor.flashIndex, true, speed);
                }
            }
        });
    }

    /**
     * Enables or disables the seek bar and recolours the slider bar green or grey, so the slider
     * shows whether the speed can be changed.
     */
    private void setSliderEnable(Boolean enable)
    {
        horizontalSlider = findViewById(R.id.view_vibrance_horizontal_slider);
        SeekBar seekBar = horizontalSlider.findViewById(R.id.vibrance_horizontal_SeekBar);
        SliderBar sliderBar = horizontalSlider.findViewById(R.id.vibrance_horizontal_sliderBar);

        int enableColor = getResources().getColor(R.color.selected_green);
        int disableColor = getResources().getColor(R.color.disable_button_color);

        seekBar.setEnabled(enable);

        if(enable)
        {
            sliderBar.setColor(enableColor);
        }
        else
        {
            sliderBar.setColor(disableColor);
        }
    }

    /**
     * Loads the stored scene's flashSwitch into the adaptor and sets the button, status text and
     * slider to match. Any value other than 1 counts as off.
     */
    private void setSwitch()
    {
        adaptor.switchStatus = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene].flashSwitch;
        flashSwitch = findViewById(R.id.imageButton_flash_switch);
        flashStatus = findViewById(R.id.textView_flash_switch_status);

        if(adaptor.switchStatus == 1)
        {
            flashSwitch.setSelected(true);
            flashStatus.setText(R.string.enable);
            setSliderEnable(true);
        }
        else
        {
            flashSwitch.setSelected(false);
            flashStatus.setText(R.string.disable);
            setSliderEnable(false);
        }
    }

    /**
     * Positions the thumb label and stretches the slider bar for a progress value from 0 to 400.
     * The work is posted to the slider, so it runs later on the UI thread, once the view widths
     * are available.
     */
    private void setThumbValueAndPosition(final int value)
    {
        horizontalSlider.post(new Runnable() {
            @Override
            public void run()
            {
                Log.i(TAG, "value: " + String.valueOf(value));
                TextView textView = horizontalSlider.findViewById(R.id.vibrance_horizontal_thrumb);
                textView.setText("");

                int width = horizontalSlider.getWidth();
                float offset = width - textView.getWidth();
                // Each progress step moves the thumb by the free width divided by 400, so at 400
                // the thumb's right edge meets the slider's right edge. Example: a slider 420 wide
                // with a thumb 20 wide gives 1 pixel per step; value 100 places the thumb at x 100
                // and makes the bar 120 wide, ending at the thumb's right edge.
                float realOffset = offset / 400;
                float posOffset = realOffset * value;
                float x = (width/400) * value;

                SliderBar bar = horizontalSlider.findViewById(R.id.vibrance_horizontal_sliderBar);
                float barOffset = width - x;

                ViewGroup.LayoutParams params = bar.getLayoutParams();
                params.width = (int) (realOffset * value) + textView.getWidth();
                bar.setLayoutParams(params);

                textView.setX(posOffset);
            }
        });
    }

    /**
     * Fills the list with effect names for the device type: six for RGB devices and four for
     * others. The row order must match the position-to-effect switch below and the reverse mapping
     * in the adaptor's getView.
     */
    private void setUpListView()
    {
        ListView listView = findViewById(R.id.listView_flash);
        ArrayList<String> list = new ArrayList<>();

        if(dataBase.deviceInfos[dataBase.editingDevice].type == VibranceIdentifier.TYPE_RGB)
        {
            list.add("Colour Loop");
            list.add("Cross Fade");
            list.add("Random Colour");
            list.add("Random Intensity");
            list.add("Flash");
            list.add("Fade in and zero");
        }
        else
        {
            list.add("Cross Fade");
            list.add("Random Intensity");
            list.add("Flash");
            list.add("Fade in and zero");
        }

        adaptor = new VibranceFlashAdaptor(this, list);
        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Taps are ignored while the effect is switched off.
                if (adaptor.switchStatus == 1)
                {
                    if (dataBase.deviceInfos[dataBase.editingDevice].type == VibranceIdentifier.TYPE_RGB)
                    {
                        // Example: on an RGB device row 1 selects cross fade, while on other
                        // devices row 0 does.
                        switch (position)
                        {
                            case 0:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_COLOR_LOOP;
                                break;
                            case 1:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_CROSS_FADE;
                                break;
                            case 2:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_RANDOM_COLOR;
                                break;
                            case 3:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_RANDOM_INTENSITY;
                                break;
                            case 4:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_FLASH;
                                break;
                            case 5:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_FADE_IN_AND_ZERO;
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        switch (position)
                        {
                            case 0:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_CROSS_FADE;
                                break;
                            case 1:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_RANDOM_INTENSITY;
                                break;
                            case 2:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_FLASH;
                                break;
                            case 3:
                                adaptor.flashIndex = VibranceIdentifier.VIBRANCE_FX_FADE_IN_AND_ZERO;
                                break;
                            default:
                                break;
                        }
                    }

                    Log.i(TAG, "flashIndex: "+String.valueOf(adaptor.flashIndex));

                    // Redraws the rows so the new choice is marked, then previews it as switched
                    // on.
                    adaptor.notifyDataSetChanged();
                    write(adaptor.flashIndex, true, speed);
                }
            }
        });
    }

    /**
     * Sends a preview of the edited scene and leaves the stored scene untouched. A new
     * VibranceScene for the editing scene index takes the given effect, on/off flag and speed. It
     * also takes the stored scene's maximum intensity and its start and stop colours. The scene is
     * packed with the show at the editing scene index and written to the editing device.
     */
    private void write(int index, Boolean enable, int speed)
    {
        VibranceScene copyScene = new VibranceScene(dataBase.editingScene);
        VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
        copyScene.flashIndex = index;

        if(enable)
        {
            copyScene.flashSwitch = 1;
        }
        else
        {
            copyScene.flashSwitch = 0;
        }

        copyScene.maxIntensity = scene.maxIntensity;
        copyScene.speed = speed;
        copyScene.startColor = scene.startColor;
        copyScene.stopColor = scene.stopColor;

        VibranceShow show = dataBase.shows[dataBase.editingScene];
        vibrance.writeAtIndex(dataBase.editingDevice, VibrancePacket.playScene(copyScene, show));
    }

    /**
     * Replays the stored, unchanged scene to undo any previews, then closes without saving.
     */
    public void cancelDidClick(View target)
    {
        VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
        VibranceShow show = dataBase.shows[dataBase.editingScene];
        vibrance.writeAtIndex(dataBase.editingDevice, VibrancePacket.playScene(scene, show));

        finish();
    }

    /**
     * Commits the edited speed, switch state and effect into the stored scene. It saves the scene
     * through updateScene and plays it on the device before closing.
     */
    public void doneDidClick(View target)
    {
        VibranceScene scene = dataBase.scenes[dataBase.editingDevice][dataBase.editingScene];
        scene.speed = speed;
        scene.flashSwitch = adaptor.switchStatus;
        scene.flashIndex = adaptor.flashIndex;

        dataBase.updateScene();

        VibranceShow show = dataBase.shows[dataBase.editingScene];
        vibrance.writeAtIndex(dataBase.editingDevice, VibrancePacket.playScene(scene, show));

        finish();
    }

    /**
     * Sets the shared help data to the effects help index, then opens the help screen.
     */
    public void helpDidClick(View target)
    {
        VibranceHelpData helpData = VibranceHelpData.shareHelpData();
        helpData.setHelpIndex(VibranceHelpData.HELP_INDEX_FX);

        Intent intent = new Intent(getApplicationContext(), VibranceHelpActivity.class);
        startActivity(intent);
    }
}
