package au.com.cybeza.holmanlightlabrary.Help;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import au.com.cybeza.holmanlightlabrary.R;

/**
 * Shows the help page chosen by the last LightHelpData.setHelpIndex call, so callers set the index
 * before starting this screen.
 */
public class LightHelpActivity extends AppCompatActivity {

    public void cancelDidClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_help);

        WebView webView = findViewById(R.id.webView_light_help);
        webView.loadUrl(LightHelpData.shareHelpData().helpPathString);
    }
}
