/*
 * Serialises Bluetooth GATT requests. Each queue call wraps a read, notification or write request
 * in an item and appends it to a FIFO. The head item is dispatched to the OnQueueListener only
 * while nothing else is being processed. The listener's owner must call processBluetoothQueue
 * after each request completes so the next item is dispatched. Once the queue is empty,
 * bluetoothProcessing is reset, so the next add dispatches at once. Of the item fields, only the
 * write data is passed to the listener.
 */
package au.com.cybeza.vibrancelabrary.Support.Bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.LinkedList;
import java.util.Queue;

public class VibranceBluetoothQueue {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * True from the dispatch of an item until processBluetoothQueue finds the queue empty or clear
     * runs.
     */
    public boolean bluetoothProcessing = false;

    private enum TxQueueItemType {
        SubscribeCharacteristic,
        ReadCharacteristic,
        WriteCharacteristic
    }

    private class BluetoothQueueItem {
        public TxQueueItemType type;
        BluetoothGattCharacteristic characteristic;
        byte[] dataToWrite;
        boolean enabled;
    }

    private Queue<BluetoothQueueItem> txQueue = new LinkedList<>();

    public boolean isClear() {
        return this.txQueue.size() <= 0;
    }

    public void clear() {
        this.bluetoothProcessing = false;
        this.txQueue.clear();
    }

    public void processBluetoothQueue() {
        BluetoothQueueItem item;
        int count = txQueue.size();

        if (count <= 0) {
            bluetoothProcessing = false;
            return;
        }

        // The queue is marked busy before the listener runs, so an add made from inside the
        // callback only queues its item.
        bluetoothProcessing = true;
        // The item is removed before dispatch. With no listener set it is still consumed, and the
        // queue stays busy until the next processBluetoothQueue call.
        item = txQueue.remove();

        switch (item.type) {
            case ReadCharacteristic:
                if (queuelistener != null) queuelistener.OnQueueReadListener();
                break;
            case WriteCharacteristic:
                if (queuelistener != null) queuelistener.OnQueueWriteListener(item.dataToWrite);
                break;
            case SubscribeCharacteristic:
                if (queuelistener != null) queuelistener.OnQueueSubscribeListener();
                break;
        }
    }
    OnQueueListener queuelistener;
    public interface OnQueueListener{
        void OnQueueReadListener();
        void OnQueueWriteListener(byte[] data);
        void OnQueueSubscribeListener();
    }

    private void addToTxQueue(BluetoothQueueItem item) {
        this.txQueue.add(item);
        // Example: adding A and then B with nothing in progress dispatches A at once. B waits
        // until processBluetoothQueue is called again.
        if (!this.bluetoothProcessing) {
            processBluetoothQueue();
        }
    }

    public void queueRequestCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        BluetoothQueueItem item = new BluetoothQueueItem();
        item.characteristic = characteristic;
        item.type = TxQueueItemType.ReadCharacteristic;

        addToTxQueue(item);
    }

    public void queueSetNotificationForCharacteristic(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothQueueItem item = new BluetoothQueueItem();
        item.characteristic = characteristic;
        item.enabled = enabled;
        item.type = TxQueueItemType.SubscribeCharacteristic;
        addToTxQueue(item);
    }

    public void queueWriteDataToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] dataToWrite) {
        BluetoothQueueItem item = new BluetoothQueueItem();
        item.characteristic = characteristic;
        item.dataToWrite = dataToWrite;
        item.type = TxQueueItemType.WriteCharacteristic;
        addToTxQueue(item);
    }

    public void setOnQueueListener(OnQueueListener listener) {
        queuelistener = listener;
    }


}
