/*
 * AsyncTask whose background step logs a message and returns the newVersion field as its result,
 * ignoring the passed parameters.
 */
package au.com.cybeza.igardener.iWater.Support;

import android.os.AsyncTask;
import android.util.Log;

public class VersionChecker extends AsyncTask<String, String, String> {
    private final String TAG = this.getClass().getSimpleName();

    String newVersion;

    @Override
    protected String doInBackground(String... params) {
        Log.i(TAG, "doInBackground: ");
        return newVersion;
    }
}
