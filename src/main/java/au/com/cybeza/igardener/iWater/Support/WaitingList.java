/*
 * Pairs a byte payload with a Bluetooth GATT characteristic as public fields; the constructor
 * stores the array reference without copying it.
 */
package au.com.cybeza.igardener.iWater.Support;

import android.bluetooth.BluetoothGattCharacteristic;

public class WaitingList {
    public byte[] data;
    public BluetoothGattCharacteristic characteristic;
    public WaitingList(byte[] data,BluetoothGattCharacteristic characteristic){
        this.data = data;
        this.characteristic = characteristic;
    }

}
