/*
 * Holds update status and error codes for four slots in one lazily created shared instance.
 * setOneStatusOnlyAtIndex marks a single slot as UPDATE_AVAILABLE and resets the rest.
 */
package au.com.cybeza.vibrancelabrary.DFU.Bluetooth;

public class VibranceDFUStatus {

    private static VibranceDFUStatus vibranceDfuStatus;

    public enum Status {
        NO_ACTION,

        SCANNING,
        UPDATE_AVAILABLE,
        WAITING_FOR_UPDATE,
        NOT_CONNECTED,

        UPDATED,
        UPDATE_FAILED,

        UPDATING,
    }

    public Status[] status = new Status[4];

    public int[] error = new int[4];

    public VibranceDFUStatus() {
        for (int i = 0; i < status.length; i++) {
            status[i] = Status.NO_ACTION;
            error[i] = 0;
        }
    }

    public static VibranceDFUStatus sharedInstance() {
        if (vibranceDfuStatus == null) {
            vibranceDfuStatus = new VibranceDFUStatus();
        }
        return vibranceDfuStatus;
    }

    public void setOneStatusOnlyAtIndex(int index) {

        // Fresh arrays are assigned, so references to the old arrays held elsewhere keep their old
        // contents.
        status = new VibranceDFUStatus.Status[4];
        error = new int[4];

        for (int i = 0; i < status.length; i++) {
            // An index outside 0–3 leaves all four slots at NO_ACTION.
            if (i == index) {
                status[i] = Status.UPDATE_AVAILABLE;
            } else {
                status[i] = Status.NO_ACTION;
            }
            error[i] = 0;
        }
    }
}
