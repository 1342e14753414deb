/*
 * Loads into its web view whatever path the shared HelpData holds when the screen is created. The
 * page must therefore be chosen before this screen starts, and a later change does not reload it.
 * The back button only finishes the screen.
 */
package au.com.cybeza.igardener.iWater.Help;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import au.com.cybeza.igardener.R;
import au.com.cybeza.igardener.iWater.BaseActivity;

/**
 * Shows the bundled help page chosen by the last HelpData.setHelpIndex call.
 */
public class HelpActivity extends BaseActivity {

    public void buttonHelpBackOnClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iwater_help);

        WebView webView = findViewById(R.id.webViewHelp);
        webView.loadUrl(HelpData.shareHelpData().helpPathString);
    }
}
