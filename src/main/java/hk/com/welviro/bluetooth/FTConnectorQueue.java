package hk.com.welviro.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.LinkedList;
import java.util.List;

/**
 * FIFO of GATT requests. BluetoothGatt accepts one outstanding request at a time, so every request
 * the stack takes holds the queue until the owner calls next() from the matching callback.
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
        public int descriptorsWritten;
    }

    /**
     * True from the moment an item is started until next() finds the queue empty.
     */
    public boolean bluetoothProcessing = false;       /* Keeps track of if the last queued item is being processed */
    private LinkedList<BluetoothQueueItem> txQueue = new LinkedList<BluetoothQueueItem>();  /* Stores the Bluetooth callback items as they are created */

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
    private boolean notification(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            Boolean success = item.gatt.setCharacteristicNotification(item.characteristic, item.enabled);
            List<BluetoothGattDescriptor> descriptors = item.characteristic.getDescriptors();
            // Every descriptor of the characteristic gets the value, not only the notification
            // one, one per call: while some are left the item goes back to the head of the queue,
            // so each descriptor write waits for the callback of the one before.
            if (item.descriptorsWritten < descriptors.size())
            {
                BluetoothGattDescriptor descriptor = descriptors.get(item.descriptorsWritten++);
                if (item.enabled)
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else
                    descriptor.setValue(new byte[] { 0x00, 0x00 });

                if (item.descriptorsWritten < descriptors.size())
                    txQueue.addFirst(item);
                success = item.gatt.writeDescriptor(descriptor);
                return success;
            }
        }
        return false;
    }

     /* READ CHARACTERISTIC REQUEST */
    private boolean read(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            return item.gatt.readCharacteristic(item.characteristic);
        }
        return false;
    }


    private boolean write(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            // The write type is stored on the shared characteristic object, so it must be set
            // before each write.
            item.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            item.characteristic.setValue(item.dataToWrite);
            return item.gatt.writeCharacteristic(item.characteristic);
        }
        return false;
    }

    private boolean writeWithoutResponse(BluetoothQueueItem item)
    {
        if ((item != null) && (item.gatt != null) && (item.characteristic != null))
        {
            item.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            item.characteristic.setValue(item.dataToWrite);
            return item.gatt.writeCharacteristic(item.characteristic);
        }
        return false;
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
                // A request the stack took leaves bluetoothProcessing true until the owner calls
                // next() from its callback; unacknowledged writes get one too. A request that was
                // not issued or that the stack refused gets none, so the queue advances at once by
                // recursion. A long run of them nests that many calls.
                case SubscribeCharacteristic:
                    if (!notification(item)) next();
                    break;
                case ReadCharacteristic:
                    if (!read(item)) next();
                    break;
                case WriteCharacteristic:
                    if (!write(item)) next();
                    break;
                case WriteCharacteristicWithoutResponse:
                    if (!writeWithoutResponse(item)) next();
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
