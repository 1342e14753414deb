/*
 * Shared lifecycle handling for the app's screens. onCreate fetches the shared database and device
 * link, and onResume restarts the link when the database holds entries. onPause followed by onStop
 * decides whether the app has left the foreground. The flags are static, so a pause in one screen
 * and a resume or stop in another act on the same state.
 */
package au.com.cybeza.vibrancelabrary.Support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.Bluetooth.Vibrance;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;

import hk.com.welviro.welviro.FTLog;

public class BaseActivity extends AppCompatActivity {

    public VibranceDataBase dataBase;
    public Vibrance vibrance;
    //Status judgement
    public static  Boolean isDismissing=false;
    public static  Boolean isInBackground=false;
    /**
     * Back presses are ignored while this is false; onCreate sets it true.
     */
    public static Boolean shouldAllowBack = false;
    public static Boolean isHomeClicked=false;
    @Override
    public void onBackPressed () {
        if (shouldAllowBack) {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrance_main);
        shouldAllowBack = true;
        dataBase = VibranceDataBase.shareLightDataBase(getApplicationContext());
        vibrance = Vibrance.sharedInstance(getApplicationContext());
    }
    @Override
    protected void onPause(){
        super.onPause();
        isDismissing=true;
        new FTLog().p(this,"");
    }
    @Override
    protected void onResume(){
        super.onResume();
        new FTLog().p(this,"");
        isDismissing=false;
        isInBackground=false;
        if(vibrance != null){
            // With a count of 0 nothing is started and the link stays idle.
            if(dataBase.count() > 0){
                new FTLog().p(this,"vibrance.start()");
                vibrance.start();
            }
        }
        isHomeClicked=false;
    }
    @Override
    protected void onStop(){
        super.onStop();
        // The app left the foreground. The link is stopped and, unless Home was pressed, the whole
        // task is finished. A screen recreated for a configuration change has not left it.
        if(isDismissing && !isChangingConfigurations()){
            isInBackground=true;
            if(vibrance != null)vibrance.stop();
            if(!isHomeClicked)   finishAffinity();
        }
        new FTLog().p(this,"onStop: isBackground = "+isInBackground);
    }
}
