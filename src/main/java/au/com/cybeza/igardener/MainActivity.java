/*
 * Main menu that asks for runtime permissions and opens the module screens. On start it requests
 * fine location and then write external storage. The storage request comes straight away if
 * location is already granted, or from onRequestPermissionsResult once the location request is
 * answered, granted or not. Button handlers set the target module's static enable flag before
 * starting it. The public static isError flag is reset in onCreate, and any code that sets it true
 * makes this screen finish on its next resume.
 */
package au.com.cybeza.igardener;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import au.com.cybeza.holmanlightlabrary.LightHome;
import au.com.cybeza.holmanlightlabrary.LightMainActivity;
import au.com.cybeza.igardener.iWater.CheckDataBaseActivity.CheckDataBaseActivity;
import au.com.cybeza.vibrancelabrary.VibranceHome;
import au.com.cybeza.vibrancelabrary.VibranceLoadingActivity;

public class MainActivity extends AppCompatActivity {

    public static Boolean isError;

    private void loadLocationPermissions(){
        // Below Lollipop neither permission is checked, because the storage step is only reached
        // through this one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            Boolean permissionGranted;
            if (permissionCheck == PackageManager.PERMISSION_GRANTED){
                permissionGranted = true;
            }else{
                permissionGranted = false;
            }

            if (permissionGranted){
                Log.i("loadPermissions: ", "permissionGranted");
                loadWriteExternalStoragePermissions();
            }
            else {
                // onRequestPermissionsResult matches request code 200 to continue to the storage
                // step.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        200);
            }
        }
    }

    private void loadWriteExternalStoragePermissions(){
        // Runtime permissions start at Marshmallow, so on older versions this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Boolean permissionGranted;
            if (permissionCheck == PackageManager.PERMISSION_GRANTED){
                permissionGranted = true;
            }else{
                permissionGranted = false;
            }

            if (permissionGranted){
                Log.i("loadPermissions: ", "permissionGranted");
            }
            else {
                // Code 201 has no case in onRequestPermissionsResult, so its answer ends the
                // chain.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        201);
            }
        }
    }

    public void buttonBBQ(View view) {
    }

    public void buttonGrowHouse(View view) {
    }

    public void buttonIWater(View view) {
        Intent intent = new Intent(getApplicationContext(), CheckDataBaseActivity.class);

        startActivityForResult(intent, 1);
    }

    public void buttonIWeather(View view) {
    }

    public void buttonLightNew(View view) {
        // Sets the new light module's static flag before opening its loading screen;
        // buttonLightOld does the same with LightHome.
        VibranceHome.enable = true;
        Intent intent = new Intent(getApplicationContext(), VibranceLoadingActivity.class);
        startActivityForResult(intent, 1);
    }

    public void buttonLightOld(View view) {
        LightHome.enable = true;
        Intent intent = new Intent(getApplicationContext(), LightMainActivity.class);

        startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        isError = false;

        loadLocationPermissions();
        setVersionAndCopyRightText();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadWriteExternalStoragePermissions();

                } else {

                    if (this != null){
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // now, user has denied permission (but not permanently!)
                        }
                        // Storage is requested whether or not location was refused, so a denial
                        // does not stop the chain.
                        loadWriteExternalStoragePermissions();
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isError is static, so a value set while other screens were in front is seen here on
        // return.
        if (isError) {
            finish();
        }
    }

    public void setVersionAndCopyRightText() {
        CustomerTextView versionText = findViewById(R.id.customerTextView_menu_version);
        CustomerTextView copyrightText = findViewById(R.id.customerTextView_menu_copyright);

        String versionString = "Version: 2.7.249 ( " + String.valueOf(249) + " )";
        // These views pass their text through letter spacing, so both labels show spaced out.
        versionText.setText(versionString);
        copyrightText.setText("\u00a9 2017 Acme Corp. All Rights Reserved.");
    }
}
