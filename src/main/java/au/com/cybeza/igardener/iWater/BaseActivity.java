package au.com.cybeza.igardener.iWater;

import android.support.v7.app.AppCompatActivity;

/**
 * The activity that the iWater screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}
