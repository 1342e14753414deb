/*
 * Checks which devices in a given address list are reachable over Bluetooth, either as normal
 * devices that advertise a firmware version or as devices stuck in bootloader mode. start launches
 * two things at once: a 20000 ms scan for the normal service, and a DFURecovery run. When recovery
 * reports finished, a 10000 ms scan for the DFU service begins. Every hit from either scan goes to
 * the listener through onDeviceFound. The whole check ends when the normal scan finishes: abort
 * stops all three parts, and only then is onFinished sent.
 */
package au.com.cybeza.vibrancelabrary.DFU.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;

import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTLog;
import hk.com.briridor.stdfulibrary.Support.DFU.DFUIdentify;
import hk.com.briridor.stdfulibrary.Support.DFU.DFURecovery;

public class VibranceDFUCheckingController {

    private FTScanner dfuBootLoaderDeviceScanner;
    private FTScanner fwScanner;

    /**
     * Must run to completion before the bootloader scan starts, because that scan is only started
     * from this object's finished callback.
     */
    private DFURecovery recovery;

    /**
     * Guards start and abort, so repeated calls to either have no effect until the other one runs.
     */
    private Boolean isStarted = false;

    /**
     * May stay null; every call through it is null-checked.
     */
    OnCheckingListener listener;

    public VibranceDFUCheckingController(Context context, String[] addressList) {
        setFwScanner(context);
        setBootloaderFinder(context, addressList);
    }

    /*
     Setup and listener
     */

    private void setBootloaderFinder(final Context context, final String[] macAddresses) {
        recovery = new DFURecovery(context);
        recovery.setDFURecoveringListener(new DFURecovery.OnDFURecoveringListener() {
            @Override
            public void onDFURecoveringFinished() {
                // Bootloader devices are only searched for after recovery, with a 10000 ms limit.
                // The check still ends when the normal scan finishes.
                dfuBootLoaderDeviceScanner.startWithTimeout(10000);
            }

            @Override
            public void onDFURecoveringProgress(int progress) {

            }
        });

        dfuBootLoaderDeviceScanner = new FTScanner(context, DFUIdentify.DFU_SERVICE_UUID);
        dfuBootLoaderDeviceScanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {

                new FTLog().p(context, "Found Bootloader Device - " + device.getName() + " , " + device.getAddress());

                // The bootloader advertises with the last address byte of the device incremented by one
                for (int i = 0; i < macAddresses.length; i++) {
                    String mac = macAddresses[i];
                    // Reads the last two characters as a hex byte, for example "…:E5" gives 0xE5 =
                    // 229, which becomes 230 and then "…:E6".
                    int macInt = Integer.parseInt(mac.substring(mac.getBytes().length - 2,
                            mac.getBytes().length),
                            16);
                    macInt = macInt + 1;
                    // Wraps the increment within one byte: "…:FF" becomes 0x100, which is reset to
                    // 0x00 and gives "…:00".
                    if (macInt > 0xff){
                        macInt = 0x00;
                    }

                    mac = mac.substring(0, mac.getBytes().length - 2);
                    mac = mac + String.format("%02X", macInt);
                    new FTLog().p(context, "Compare mac - " + mac + " , " + device.getAddress());

                    // Case-sensitive string comparison, so the listed addresses must use the same
                    // upper-case hex that String.format with %02X produces for the suffix.
                    if (mac.equals(device.getAddress())) {
                        new FTLog().p(context, "EQUAL at " + String.valueOf(i));
                        if (listener != null) {
                            // Reports the listed (non-incremented) address and uses -1 as the
                            // revision, which marks the device as found in bootloader mode.
                            listener.onDeviceFound(macAddresses[i], -1);
                        }
                    }
                }

            }

            @Override
            public void onScanFinished() {
            }

            @Override
            public void onScaningPercent(int percent) {

            }
        });
    }

    private void setFwScanner(final Context context) {
        fwScanner = new FTScanner(context, VibranceIdentifier.SERVICE_UUID);
        fwScanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {

                new FTLog().p(context, "Found Normal Device - " + device.getName());

                // Firmware version is advertised at byte 35 of the scan record
                if (scanRecord.length <= 35) {
                    new FTLog().p(context, "scanRecord.length too short");
                } else {

                    if (device.getAddress() == null) {
                        new FTLog().p(context, "device.getAddress() == null");
                    } else {
                        // Java bytes are signed, so values from 0x80 upward reach the listener as
                        // negative ints, for example 0x80 becomes -128.
                        byte fw = scanRecord[35];
                        if (listener != null) {
                            listener.onDeviceFound(device.getAddress(), fw);
                        }
                    }

                }

            }

            @Override
            public void onScanFinished() {
                // Finishing the 20000 ms normal scan ends the check as a whole, including any
                // bootloader scan still running.
                abort();

                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onScaningPercent(int percent) {
                updateProgress(percent);
            }
        });
    }

    /**
     * Takes a double and truncates it when casting to int.
     */
    private void updateProgress(double percent) {
        if (listener != null) {
            listener.onCheckingProgress((int)percent);
        }
    }

    /*
     Public Inteface
     */

    public void abort() {
        if (isStarted) {
            isStarted = false;
            fwScanner.stop();
            recovery.abort();
            dfuBootLoaderDeviceScanner.stop();
        }
    }

    public void setCheckingListener(OnCheckingListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!isStarted) {
            isStarted = true;
            updateProgress(0);
            fwScanner.startWithTimeout(20000);
            recovery.start();
        }
    }

    /*
    Callback
    */

    public interface OnCheckingListener {
        void onDeviceFound(String address, int revisionNumber);
        void onCheckingProgress(int percent);
        void onFinished();
    }
}
