/*
 * A process-wide facade over a VibranceInitialor. sharedInstance hands out one instance, and the
 * public methods forward their calls straight to the initialor. The initialor's single listener is
 * split into three caller-registered listeners: one for connection events, one for delete status
 * and one for continuous-write data. Each listener has to be set before the initialor raises the
 * matching event, because the forwarding callbacks call it directly.
 */
package au.com.cybeza.vibrancelabrary.Support.Bluetooth;

import android.content.Context;
import android.os.Build;

public class Vibrance {
    /**
     * Filled on the first sharedInstance call; later calls return it and ignore their context
     * argument.
     */
    private static Vibrance vibrance;
    private Context context;
    private VibranceInitialor vibranceInitialor;
    //CallBacks
    OnVibranceListener listener;
    public interface OnVibranceListener{
        Boolean onVibranceConnectFinished(int index,int type,int passcode,int fwVersion);
        void onVibranceDisconnected(int indexOfProblemDevice);
    }

    OnVibranceDeleteListener deleteListener;
    public interface OnVibranceDeleteListener{
        void onVibranceDeleteStatus(VibranceInitialor.VIBRANCE_DELETE_STATUS status);
    }

    OnVibranceWritingContinuousListener vibranceWritingContinuousListener;
    public interface OnVibranceWritingContinuousListener{
        byte[] onContinuouslyWritingAtIndex(int index);
    }


    //metheds

    public static Vibrance sharedInstance(Context context){
        // The context of the first caller is the one kept; BaseActivity passes the application
        // context.
        if(vibrance == null){
            vibrance = new Vibrance(context);
        }
        return vibrance;
    }

    /**
     * The public constructor builds a new initialor on every call, separate from the shared
     * instance.
     */
    public Vibrance(Context context) {
        this.context = context;
        this.vibranceInitialor = new VibranceInitialor(context);
        // Each event reads the listener field when the event fires, so replacing a listener
        // affects only the events that follow.
        vibranceInitialor.setOnVibranceInitialorListener(new VibranceInitialor.OnVibranceInitialorListener() {
            @Override
            public byte[] onContinuouslyWritingAtIndex(int index) {
                return vibranceWritingContinuousListener.onContinuouslyWritingAtIndex(index);
            }

            @Override
            public void onVibranceDeleteStatus(VibranceInitialor.VIBRANCE_DELETE_STATUS status) {
                deleteListener.onVibranceDeleteStatus(status);
            }

            @Override
            public Boolean onVibranceConnectFinished(int index, int type, int passcode, int fwVersion) {
                // The connection listener's Boolean result is handed back to the initialor
                // unchanged.
                return listener.onVibranceConnectFinished(index,type,passcode,fwVersion);
            }

            @Override
            public void onVibranceDisconnected(int indexOfProblemDevice) {
                listener.onVibranceDisconnected(indexOfProblemDevice);
            }
        });
    }

    public Boolean[] areConnected(){
        return vibranceInitialor.areConnected();
    }

    public void deleteAtIndex(int index){
        vibranceInitialor.deleteAtIndex(index);
    }
    public void resetConnector(){
        vibranceInitialor.resetConnector();
    }

    public void setOnBlueToothConnectingListener(OnVibranceListener listener) {
        this.listener = listener;
    }
    public void setOnVibranceDeleteListener(OnVibranceDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnVibranceWritingContinuousListener(OnVibranceWritingContinuousListener listener) {
        this.vibranceWritingContinuousListener = listener;
    }

    public void start(){
        vibranceInitialor.start();
    }



    public void startWriteContinuouslyAtIndex(int index){
        vibranceInitialor.startWriteContinuouslyAtIndex(index);
    }
    public void stop(){
        vibranceInitialor.stop();
    }


    public void stopWriteContinuouslyAtIndex(int index){
        vibranceInitialor.stopWriteContinuouslyAtIndex(index);
    }


    public void writeAll(byte[] data){
        vibranceInitialor.writeAll(data);
    }


    public void writeAtIndex(int index,byte[] data){
        vibranceInitialor.writeAtIndex(index,data);
    }

    private boolean isHuawei(){
        return Build.MANUFACTURER.equals("HUAWEI");
    }
}
