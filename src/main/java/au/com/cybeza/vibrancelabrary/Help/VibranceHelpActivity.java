/*
 * Shows the help screen: a WebView loads the page path held by the shared help data, a text view
 * shows this app's version name and code, and buttons close the screen, email a bug report with
 * the log file attached, or open the online PDF manual in another app. Version details are read
 * from the package manager each time they are needed.
 */
package au.com.cybeza.vibrancelabrary.Help;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.cybeza.vibrancelabrary.R;
import au.com.cybeza.vibrancelabrary.Support.BaseActivity;

import hk.com.welviro.welviro.FTLog;

import java.io.File;

public class VibranceHelpActivity extends BaseActivity {

    /**
     * Looks up this app's own package and writes "Version: name (code)" into the help text view.
     * If the lookup fails, the defaults are shown instead, e.g. "Version:  (-1)".
     */
    private void getVersionInfo() {
        int verCode = -1;
        String verName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verName = pInfo.versionName;
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView textView = findViewById(R.id.textView_help);
        String text = String.format("Version: %s (%d)", verName,verCode);

        textView.setText(text);
    }

    //==== Interface Methods ===============================================================
    public void cancelOnClicked(View view) {
        finish();
    }

    /**
     * Builds a send intent that carries the log file as a stream, along with the support address,
     * a subject, and a body. The body lists app version, SDK level, release and device model, and
     * ends after "Report:" so the user can type there. A failed version lookup leaves the version
     * blank.
     */
    public void emailOnClicked(View view) {

        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String androidReleaseVersion = android.os.Build.VERSION.RELEASE;
        int androidVersionCode = Build.VERSION.SDK_INT;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        FTLog ftLog = new FTLog();
        File logFile = ftLog.getLogFile(this);

        Uri theUri;
        // From API 23 the file goes out as a FileProvider content URI. Its authority is the
        // package name plus ".fileprovider" and must match the provider declared for the app, or
        // getUriForFile throws. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= 23) {
            String authority = getPackageName() + ".fileprovider";

            theUri = FileProvider.getUriForFile(this, authority, logFile);
        }else{
            theUri = Uri.fromFile(logFile);
        }
        grantUriPermission(getPackageName(), theUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent emailSelectorIntent = new Intent(Intent.ACTION_SEND)
                .setDataAndType(theUri, "text/plain")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailSelectorIntent.setType("vnd.android.cursor.dir/email");

        String emailAddress[] = new String[1];
        emailAddress[0] = "info@lighting.example";

        Intent emailIntent = emailSelectorIntent
                .putExtra(Intent.EXTRA_EMAIL, emailAddress)
                .putExtra(Intent.EXTRA_STREAM, theUri)
                .putExtra(Intent.EXTRA_SUBJECT, "iGardener Light 2018 Bug Report")
                .putExtra(Intent.EXTRA_TEXT, "App version : " + versionName +
                        "\n\nAndroid SDK: " + androidVersionCode +
                        " ( android " + androidReleaseVersion + " )" +
                        "\n\nModel : " + manufacturer + " " + model +
                        "\n\nReport:\n\n");
        // The chooser lets the user pick which app sends the mail.
        startActivity(Intent.createChooser(emailIntent, "Send bug report by email"));
    }

    public void manualOnClicked(View view) {
        String manualPathString = "https://www.lighting.example/Manuals/Lighting-2018-ANDROID.pdf";

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(manualPathString));
        startActivity(pdfIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vibrance_help);

        // The page comes from the shared help data, so a caller selects it with setHelpIndex on
        // that instance before starting this screen. Without that, the first topic is shown.
        VibranceHelpData helpData = VibranceHelpData.shareHelpData();

        WebView webView = findViewById(R.id.webView_help);
        webView.loadUrl(helpData.helpPathString);

        // This runs after setContentView because the text view has to exist before it is looked
        // up.
        getVersionInfo();
    }

}
