package hk.com.welviro.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * FIFO of GATT requests. BluetoothGatt accepts one outstanding request at a time, so reads and
 * acknowledged writes hold the queue until the owner calls next() from the matching callback.
 */
public class FTConnectorQueue {

    private enum TxQueueItemType { SubscribeCharacteristic, ReadCharacteristic, WriteCharacteristic, WriteCharacteristicWithoutResponse }


    /* This object is to facilitate the transfer of information through the Bluetooth queue */
    private class BluetoothQueueItem
    {
        public BluetoothGatt gatt;
        public BluetoothGattCharacteristic characteristic;

        public boolean enabled;
        public TxQueueItemType type;
        public byte[] dataToWrite;
    }

    /**
     * True from the moment an item is started until next() finds the queue empty.
     */
    public boolean bluetoothProcessing = false;       /* Keeps track of if the last queued item is being processed */
    private Queue<BluetoothQueueItem> txQueue = new LinkedList<BluetoothQueueItem>();  /* Stores the Bluetooth callback items as they are created */

    private final String TAG = this.getClass().getSimpleName();



    private void add(BluetoothQueueItem item)
    {
        txQueue.add(item);						/* Add the queue item to the end of the queue */

        // Starts the item at once only when idle; otherwise it waits for the current operation's
        // callback.
        if(!bluetoothProcessing)				/* Process it immediately if not already processing one */
            next();								/* Process the next item in the queue */
    }

    /* CONFIGURE CHARACTERISTIC NOTIFICATION */
    private void notification(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            Boolean success = item.gatt.setCharacteristicNotification(item.characteristic, item.enabled);
            List<BluetoothGattDescriptor> descriptors = item.characteristic.getDescriptors();
            // Every descriptor of the characteristic gets the value, not only the notification
            // one. The writes are issued back to back without waiting for descriptor callbacks.
            for (int i = 0; i < descriptors.size(); i++)
            {
                BluetoothGattDescriptor descriptor = descriptors.get(i);
                if (item.enabled)
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else
                    descriptor.setValue(new byte[] { 0x00, 0x00 });

                success = item.gatt.writeDescriptor(descriptor);
            }
        }
    }

     /* READ CHARACTERISTIC REQUEST */
    private void read(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            item.gatt.readCharacteristic(item.characteristic);
        }
    }


    private void write(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            // The write type is stored on the shared characteristic object, so it must be set
            // before each write.
            item.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            item.characteristic.setValue(item.dataToWrite);
            item.gatt.writeCharacteristic(item.characteristic);
        }
    }

    private void writeWithoutResponse(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            item.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            item.characteristic.setValue(item.dataToWrite);
            item.gatt.writeCharacteristic(item.characteristic);
        }
    }

    public void clear() {
        bluetoothProcessing = false;
        txQueue.clear();
    }

    public int count () {
        return txQueue.size();
    }

    /**
     * Empty means nothing is waiting; an operation already started may still be in flight.
     */
    public boolean isClear () {

        if (txQueue.size() <= 0) {
            return true;
        }
        return false;
    }

    /* Main queue processing method (FIFO) */
    public void next() {

        /* Nothing in the queue */
        if (txQueue.size() <= 0) {

            bluetoothProcessing = false;
        }
        else
        {
            bluetoothProcessing = true;
            BluetoothQueueItem item = txQueue.remove();

            switch (item.type)
            {
                // Notification setup and unacknowledged writes are not waited on, so the queue
                // advances immediately by recursion. A long run of them nests that many calls.
                case SubscribeCharacteristic:
                    notification(item);
                    next();
                    break;
                // Reads and acknowledged writes leave bluetoothProcessing true until the owner
                // calls next().
                case ReadCharacteristic:
                    read(item);
                    break;
                case WriteCharacteristic:
                    write(item);
                    break;
                case WriteCharacteristicWithoutResponse:
                    writeWithoutResponse(item);
                    next();
                    break;
                default:
                    break;
            }
        }
    }

    public void read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        BluetoothQueueItem item = new BluetoothQueueItem();
        item.gatt = gatt;
        item.characteristic = characteristic;
        item.type = TxQueueItemType.ReadCharacteristic;
        add(item);
    }

    public void setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {

        BluetoothQueueItem item = new BluetoothQueueItem();
        item.gatt = gatt;
        item.characteristic = characteristic;
        item.enabled = enable;
        item.type = TxQueueItemType.SubscribeCharacteristic;
        add(item);
    }

    public void write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {

        BluetoothQueueItem item = new BluetoothQueueItem();
        item.gatt = gatt;
        item.characteristic = characteristic;
        item.dataToWrite = value;
        item.type = TxQueueItemType.WriteCharacteristic;
        add(item);
    }

    public void writeWithoutResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {

        BluetoothQueueItem item = new BluetoothQueueItem();
        item.gatt = gatt;
        item.characteristic = characteristic;
        item.dataToWrite = value;
        item.type = TxQueueItemType.WriteCharacteristicWithoutResponse;
        add(item);
    }
}
