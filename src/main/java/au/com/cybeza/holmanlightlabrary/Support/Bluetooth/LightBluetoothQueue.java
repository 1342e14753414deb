/*
 * Keeps pending Bluetooth requests in first-in, first-out order and passes each one, when
 * processed, to a listener that carries it out. Adding an item processes it at once only while
 * bluetoothProcessing is false; otherwise it waits until the owner calls processBluetoothQueue
 * again, usually from a timer. bluetoothProcessing is set when an item is taken and is cleared
 * only when processBluetoothQueue finds the queue empty.
 */
package au.com.cybeza.holmanlightlabrary.Support.Bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.LinkedList;
import java.util.Queue;

/**
 > Should be used with care, ensure that there is a check in place to trigger the next queue entry
 */
public class LightBluetoothQueue {
    private final String TAG = getClass().getSimpleName();
    public boolean bluetoothProcessing = false;
    private Queue<BluetoothQueueItem> txQueue = new LinkedList<>();
    OnQueueListener queuelistener;
    private enum TxQueueItemType {
        SubscribeCharacteristic,
        ReadCharacteristic,
        WriteCharacteristic
    }

    /**
     * One request; only the fields its type needs are filled in.
     */
    private class BluetoothQueueItem {
        BluetoothGattCharacteristic characteristic;
        boolean enabled;
        byte[] dataToWrite;
        public TxQueueItemType type;
    }

    private void addToTxQueue(BluetoothQueueItem item) {
        txQueue.add(item);

        // The first item added while idle is dispatched immediately, which sets
        // bluetoothProcessing; items added after that wait for the next processBluetoothQueue
        // call.
        if (!bluetoothProcessing) {
            processBluetoothQueue();
        }
    }

    public boolean isClear(){
        return txQueue.size()<=0;
    }
    /**
     * Takes exactly one item per call and dispatches it by type. If no listener is set, the item
     * is removed and nothing happens.
     */
    public void processBluetoothQueue() {
        if (txQueue.size() <= 0) {
            bluetoothProcessing = false;
            return;
        }

        bluetoothProcessing = true;
        // The item is removed before dispatch, so it is not retried by this queue.
        BluetoothQueueItem item = txQueue.remove();
        switch (item.type) {
            case WriteCharacteristic:
                if (queuelistener != null){
                    queuelistener.OnQueueWriteListener(item.dataToWrite);
                }
                break;
            case SubscribeCharacteristic:
                if (queuelistener != null){
                    queuelistener.OnQueueSubscribeListener(item.characteristic, item.enabled);
                }
                break;
            case ReadCharacteristic:
                if (queuelistener != null){
                    queuelistener.OnQueueReadListener();
                }
        }
    }

    public void queueRequestCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        BluetoothQueueItem item = new BluetoothQueueItem();
        item.characteristic = characteristic;
        item.type = TxQueueItemType.ReadCharacteristic;
        addToTxQueue(item);
    }

    public void queueSetNotificationForCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothQueueItem item = new BluetoothQueueItem();
        item.characteristic = characteristic;
        item.enabled = enable;
        item.type = TxQueueItemType.SubscribeCharacteristic;
        addToTxQueue(item);
    }

    public void queueWriteDataToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        BluetoothQueueItem item = new BluetoothQueueItem();
        item.characteristic = characteristic;
        item.dataToWrite = data;
        item.type = TxQueueItemType.WriteCharacteristic;
        addToTxQueue(item);
    }

    public void setOnQueueListener(OnQueueListener listener){
        queuelistener = listener;
    }

    public interface OnQueueListener {
        void OnQueueReadListener();
        void OnQueueSubscribeListener(BluetoothGattCharacteristic characteristic, boolean enabled);
        void OnQueueWriteListener(byte[] data);
    }
}
