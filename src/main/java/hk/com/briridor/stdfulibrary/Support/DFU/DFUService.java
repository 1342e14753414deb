package hk.com.briridor.stdfulibrary.Support.DFU;

import android.app.Activity;

import au.com.cybeza.vibrancelabrary.DFU.Activity.VibranceDFUActivity;
import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that updates a light's firmware. Its notification opens the DFU screen.
 */
public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return VibranceDFUActivity.class;
    }
}
