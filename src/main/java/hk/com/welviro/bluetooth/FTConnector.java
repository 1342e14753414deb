/*
 * Keeps one BLE GATT connection to a device and the single service named by the uuid string,
 * moving through DISCONNECTED, CONNECTING, CONNECTED and DISCONNECTING. connectToDevice posts the
 * connect to the main looper. The GATT callback then marks the link connected, runs service
 * discovery, looks up the service, creates an FTConnectorQueue, subscribes to the characteristics
 * the listener names and reports success 300 ms later. read, write, writeWithoutResponse and
 * setNotification act only while the status is CONNECTED and the service was found, and they go
 * through the queue. The read, write and descriptor callbacks advance the queue. When the link
 * drops without disConnect, the listener is asked whether to reconnect.
 */
package hk.com.welviro.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import hk.com.welviro.welviro.FTConverter;
import hk.com.welviro.welviro.FTLog;

import java.util.List;
import java.util.UUID;

public class FTConnector {

    /**
     * connectToDevice starts a connection only in DISCONNECTED; the GATT callbacks and public
     * requests mostly act only in CONNECTED.
     */
    private enum FT_CONNECTOR_STATUS {

        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING;
    }

    private Context context;
    /**
     * UUID string of the one service looked up after discovery; UUID.fromString throws
     * IllegalArgumentException there if it is malformed.
     */
    private String uuid;

    /**
     * Created once the service is found, then cleared and set to null when the link goes down.
     */
    private FTConnectorQueue queue;

    private BluetoothDevice bluetoothDevice;
    /**
     * Set by connectToDevice; the link-down callback closes it and sets it to null.
     */
    private BluetoothGatt mGatt;
    /**
     * Set after discovery; the request methods do nothing while it is null.
     */
    private BluetoothGattService service;

    OnFTConnectorRunningListener connectinglistener;

    private FT_CONNECTOR_STATUS ftConnectorStatus;

    /**
     * Posts the delayed success notification to the main looper.
     */
    private Handler mHandler;
    /**
     * Drives the continuous-writing loop; stopContinuousWriting sets it to null and
     * startContinuousWritingWithInterval creates a new one.
     */
    private Handler sendDataHandler;
    private Runnable sendDataRunnable;
    private Runnable keepConnectionRunnable;

    private int FailDiscoverServiceTimes;


    /**
     * The connector starts in DISCONNECTED so that the first connectToDevice can proceed.
     */
    public FTConnector(Context context, String uuid) {

        this.uuid = uuid;
        this.context = context;

        sendDataHandler = new Handler(Looper.getMainLooper());
        mHandler = new Handler(Looper.getMainLooper());
        updateStatus(FT_CONNECTOR_STATUS.DISCONNECTED);
        FailDiscoverServiceTimes=0;
    }

    /**
     * Except for onFTConnectorConnectSuccessful, which is posted to the main looper, these methods
     * are called from the thread that delivers the GATT callbacks.
     */
    public interface OnFTConnectorRunningListener {

        void onFTConnectorDisconnected();

        /**
         * return: an array of string contains the UUID of the characterisitcs to enable/ receive the notification. Return null for not require any notification
         */
        String[] onFTConnectorSetNotification();

        /**
         * This is controlled by setNotification done by default.
         *
         * @param characteristic
         */
        void onFTConnectorCharacteristicChanged(BluetoothGattCharacteristic characteristic);

        void onFTConnectorConnectSuccessful();

        /**
         * Asked only when the link drops while the status is not DISCONNECTING; true reconnects to
         * the same device.
         */
        Boolean isReconnectOnFTConnectorDisconnectedUnexpectly();

        void onFTConnectorConnectFailed();

        /**
         * Called on each tick of the continuous-writing loop; the returned bytes are written
         * without response.
         */
        byte[] onFTConnectorWritingContinuousValue();

        void onFTConnectorDidRead(BluetoothGattCharacteristic characteristic);

        void onFTConnectorDidWrited(BluetoothGattCharacteristic characteristic);
    }


    /**
     * The status is null only on the call from the constructor, so only that call takes the first
     * branch.
     */
    private void updateStatus (FT_CONNECTOR_STATUS ftConnectorStatus) {

        if ( this.ftConnectorStatus == null ) {
            new FTLog().p(context, " init status to " + ftConnectorStatus.name());
        }else {

            new FTLog().p(context, " update status from " + this.ftConnectorStatus.name() + " to " + ftConnectorStatus.name());
        }

        this.ftConnectorStatus = ftConnectorStatus;
    }

    /**
     * A new callback object is made for each connect; all of them share this connector's fields.
     */
    private BluetoothGattCallback gattCallback() {

        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {

                new FTLog().p(context, "Status: " + status + " newState: " + newState);

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Setting CONNECTED before discovery lets onServicesDiscovered pass its
                        // status check.
                        updateStatus(FT_CONNECTOR_STATUS.CONNECTED);

                        try {
                            // Waits 600 ms before starting discovery, which blocks the thread that
                            // delivers this callback for that time.
                            Thread.sleep(600);
                            new FTLog().p(context, "Attempting to start service discovery:" + gatt.discoverServices());
                        } catch (InterruptedException e) {e.printStackTrace();}
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:

                        // Drops all per-connection state before deciding what to report; any
                        // requests still waiting in the queue are discarded.
                        new FTLog().p(context, "DISCONNECT WITH CODE " + String.valueOf(status));
                        if (service != null) {
                            service = null;
                        }

                        if ( queue != null ) {

                            queue.clear();
                            queue = null;
                        }

                        new FTLog().p(context, "disconnected to : " + bluetoothDevice.getName());
                        mGatt.close();
                        mGatt = null;
                        bluetoothDevice = null;

                        // Only disConnect, called while CONNECTED, sets DISCONNECTING, so this
                        // branch is the requested disconnect.
                        if (ftConnectorStatus == FT_CONNECTOR_STATUS.DISCONNECTING) {

                            updateStatus(FT_CONNECTOR_STATUS.DISCONNECTED);

                            new FTLog().p(context, "change from disconnecting to disconnected : " + gatt.getDevice().getName());

                            if (connectinglistener != null) {
                                connectinglistener.onFTConnectorDisconnected();
                            }

                        } else {

                            // CONNECTING here means the connect attempt itself failed.
                            Boolean attemptFailed = ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTING;
                            updateStatus(FT_CONNECTOR_STATUS.DISCONNECTED);

                            // bluetoothDevice was set to null above, so the device for a reconnect
                            // is taken from the callback's gatt.
                            BluetoothDevice device = gatt.getDevice();

                            // Example: an attempt fails during CONNECTING and the listener answers
                            // false, so onFTConnectorConnectFailed runs; a drop while CONNECTED
                            // with false runs onFTConnectorDisconnected; with no listener nothing
                            // more happens.
                            Boolean reconnect = false;
                            if (connectinglistener != null)
                                reconnect = connectinglistener.isReconnectOnFTConnectorDisconnectedUnexpectly();

                            // Status is already DISCONNECTED here, which connectToDevice requires.
                            // Without a reconnect the listener is told that the link is gone.
                            if (reconnect) connectToDevice(device);
                            else if (connectinglistener != null && attemptFailed) connectinglistener.onFTConnectorConnectFailed();
                            else if (connectinglistener != null) connectinglistener.onFTConnectorDisconnected();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                new FTLog().p(context, gatt.getDevice().getAddress());

                // A result that arrives after disConnect has moved the status away from CONNECTED
                // is dropped.
                if (ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

                    List<BluetoothGattService> services = gatt.getServices();

                    for (int i = 0; i < services.size(); i++) {

                        BluetoothGattService service = services.get(i);
                        new FTLog().p(context, "discovered service :" + service.getUuid().toString());
                    }

                    // Sets the field; the loop's local variable above only shadows it for logging.
                    service = gatt.getService(UUID.fromString(uuid));

                    if (service == null) {

                        // disConnect sets DISCONNECTING, so the resulting link-down callback is
                        // taken as requested and triggers no reconnect.
                        disConnect();

                        if (connectinglistener != null) {
                            connectinglistener.onFTConnectorConnectFailed();
                        }

                    } else {

                        // A new queue for each connection; it must exist before the subscriptions
                        // below enqueue into it.
                        queue = new FTConnectorQueue();

                        if (connectinglistener != null) {

                            String[] notifications = connectinglistener.onFTConnectorSetNotification();

                            if (notifications != null && notifications.length > 0) {

                                for (int i=0; i < notifications.length; i++) {

                                    String uuid = notifications[i];

                                    // setNotification passes its own checks here because the
                                    // service is set and the status is CONNECTED; the first
                                    // subscription starts at once and the rest wait for descriptor
                                    // callbacks.
                                    setNotification(uuid, true);
                                }
                            }
                        }

                        // Success is reported after 300 ms on the main looper without waiting for
                        // the queued subscriptions to finish.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (connectinglistener != null) connectinglistener.onFTConnectorConnectSuccessful();

                            }
                        }, 300);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {

                if (ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

                    new FTLog().p(context, characteristic.toString() + ", status : " + String.valueOf(status));

                    // The queue advances before the listener runs, so requests the listener queues
                    // go behind any that are already waiting.
                    queue.next();

                    if (connectinglistener != null) {

                        connectinglistener.onFTConnectorDidRead(characteristic);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {

                if (ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

                    new FTLog().p(context, gatt.getDevice().getAddress() + " , with value : " + FTConverter.bytesToHex(characteristic.getValue()));

                    if (connectinglistener != null) {
                        connectinglistener.onFTConnectorDidWrited(characteristic);
                    }

                    // The queue advances after the listener runs, so writes queued in
                    // onFTConnectorDidWrited are only appended while the queue is busy and then go
                    // out in order.
                    queue.next();
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                // A subscription's descriptor write holds the queue until this callback.
                if (ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

                    queue.next();
                }
            }

            // Notifications are not queued requests, so this callback neither checks the status
            // nor touches the queue.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {

                new FTLog().p(context, FTConverter.bytesToHex(characteristic.getValue()));

                if (connectinglistener != null) {

                    connectinglistener.onFTConnectorCharacteristicChanged(characteristic);
                }
            }
        };
    }

    /**
     * The status is checked when the posted runnable runs, not when this is called; a call in any
     * other status is dropped without notice. autoConnect is false.
     */
    public void connectToDevice(final BluetoothDevice device) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (ftConnectorStatus == FT_CONNECTOR_STATUS.DISCONNECTED) {

                    updateStatus(FT_CONNECTOR_STATUS.CONNECTING);

                    new FTLog().p(context, "connecting to : " + device.getName());

                    bluetoothDevice = device;
                    // The overload that takes a transport exists from API 23, so older systems use
                    // the three-argument form.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        mGatt = bluetoothDevice.connectGatt(context, false, gattCallback());
                    } else {
                        mGatt = bluetoothDevice.connectGatt(context, false, gattCallback(), BluetoothDevice.TRANSPORT_LE);
                    }
                }
            }
        });
    }

    /**
     * The first branch sets DISCONNECTED before the second check, so at most one branch runs; in
     * DISCONNECTED or DISCONNECTING the call does nothing.
     */
    public void disConnect() {

        if (ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTING) {

            updateStatus(FT_CONNECTOR_STATUS.DISCONNECTED);

            if (mGatt != null) {

                mGatt.disconnect();
                mGatt.close();
            }
        }

        if (ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

            // Marks the coming link-down callback as requested; that callback then closes the GATT
            // and reports onFTConnectorDisconnected.
            updateStatus(FT_CONNECTOR_STATUS.DISCONNECTING);

            if (mGatt != null) {

                mGatt.disconnect();
            }
        }
    }

    /**
     * next() removes an item before issuing it, so this returns true while one request is still
     * waiting for its callback.
     */
    public Boolean queueIsClear () {

        return queue.isClear();
    }


    /**
     * Ignored unless CONNECTED with the service found. An unknown UUID gives a null
     * characteristic, and the queue then skips that item.
     */
    public void read(String uuid) {

        if (service != null && ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));

            new FTLog().p(context, uuid);
            queue.read(mGatt, characteristic);
        }
    }

    public void setNotification(String uuid, boolean enable) {

        if (service != null && ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));

            new FTLog().p(context, uuid + " , " + String.valueOf(enable));
            queue.setNotification(mGatt, characteristic, enable);
        }
    }

    /**
     * Starts only with a listener set, no loop already running and the status CONNECTED. The first
     * write comes after one interval; with interval 100 the writes fall near 100, 200 and 300 ms.
     */
    public void startContinuousWritingWithInterval(final int interval, final String characteristicUuid) {

        if (connectinglistener != null && sendDataRunnable == null && ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

            sendDataHandler = new Handler(Looper.getMainLooper());
            sendDataRunnable = new Runnable() {

                @Override
                public void run() {

                    if (connectinglistener != null) {

                        byte[] value = connectinglistener.onFTConnectorWritingContinuousValue();

                        writeWithoutResponse(characteristicUuid, value);
                    }

                    // Reschedules itself even after the link is gone; writeWithoutResponse then
                    // does nothing until stopContinuousWriting ends the loop.
                    sendDataHandler.postDelayed(this, interval);
                }
            };

            sendDataHandler.postDelayed(sendDataRunnable, interval);
        }
    }

    public void stopContinuousWriting() {

        // Stops the loop whatever the status, also after the link has dropped.
        if (sendDataRunnable != null && sendDataHandler != null) {

            // Removes every pending post on this handler. Setting both fields to null lets a later
            // start run again.
            sendDataHandler.removeCallbacksAndMessages(null);
            sendDataHandler = null;
            sendDataRunnable = null;
        }
    }

    /**
     * A write with response; onCharacteristicWrite advances the queue when it arrives.
     */
    public void write(String uuid, byte[] value) {

        if (service != null && ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));

            new FTLog().p(context, uuid + " , " + FTConverter.bytesToHex(value));
            queue.write(mGatt, characteristic, value);
        }
    }

    /**
     * Like write, the queue waits for the write callback, which the stack also sends for this
     * write type, before the next item starts.
     */
    public void writeWithoutResponse(String uuid, byte[] value) {

        if (service != null && ftConnectorStatus == FT_CONNECTOR_STATUS.CONNECTED) {

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));

            new FTLog().p(context, uuid + " , " + FTConverter.bytesToHex(value));
            queue.writeWithoutResponse(mGatt, characteristic, value);
        }
    }

    /**
     * Replaces any earlier listener; the callbacks read the field each time, so the change takes
     * effect at once.
     */
    public void setFTConnectorListener(OnFTConnectorRunningListener listener) {

        connectinglistener = listener;
    }
}
