/*
 * Resets the EEPROM of one light, found by its MAC address, over Bluetooth LE in three stages: a
 * scan for that address, a connection bounded by a timer, and a single 20-byte write. The
 * constructor gives the scanner, the connector and the timer an anonymous listener each, and these
 * callbacks drive the whole flow. A matching scan result stops the scan and connects, a successful
 * connection sends the write, and the write callback disconnects and reports success. Progress
 * reaches the listener as 0–50 during the scan and 50–100 while the timer runs. Every ending path
 * clears isStarted, which start() and abort() both check.
 */
package au.com.cybeza.vibrancelabrary.DFU.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;

import hk.com.welviro.bluetooth.FTConnector;
import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTLog;
import hk.com.welviro.welviro.FTTimer;

public class VibranceResetController {
    private FTConnector connector;
    private FTTimer connectorTimer;
    /**
     * True from start() until the run ends by success, a failed scan, timer expiry or abort();
     * start() ignores calls while it is true.
     */
    private Boolean isStarted = false;

    OnResetEEPROMListener resetEEPROMListener;
    private FTScanner scanner;

    /**
     * All three helpers exist before anything runs; their callbacks use each other's fields, and
     * scanning only begins in start().
     */
    public VibranceResetController(final Context context, final String mac) {
        this.setScanner(context, mac);
        this.setConnector(context);
        this.setTimer();
    }

    private void resetEEPROM() {
        // Builds the reset frame: byte 1 holds the EEPROM write command, byte 4 is 16, and every
        // other byte of the 20 is zero.
        byte[] eePROMData = new byte[20];
        eePROMData[0] = 0;
        eePROMData[1] = VibranceIdentifier.COMMAND_WRITE_EEPROM;
        eePROMData[2] = 0;
        eePROMData[3] = 0;
        eePROMData[4] = 16;//0x10,
        for(int i =5;i<20;i++){
            eePROMData[i] = 0;
        }
        connector.write(VibranceIdentifier.UUID_RX, eePROMData);
    }

    private void setConnector(final Context context) {
        connector = new FTConnector(context, VibranceIdentifier.SERVICE_UUID);
        connector.setFTConnectorListener(new FTConnector.OnFTConnectorRunningListener() {
            @Override
            public byte[] onFTConnectorWritingContinuousValue() {
                return new byte[0];
            }

            @Override
            public String[] onFTConnectorSetNotification() {
                // Asks the connector to enable notifications on UUID_TX, while the reset frame
                // itself is written to UUID_RX.
                return new String[] {VibranceIdentifier.UUID_TX};
            }

            @Override
            public void onFTConnectorConnectSuccessful() {
                // A successful connection is the only trigger for sending the reset frame.
                resetEEPROM();
            }

            @Override
            public void onFTConnectorConnectFailed() {
            }

            @Override
            public void onFTConnectorCharacteristicChanged(
                    BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void onFTConnectorDisconnected() {
            }

            @Override
            public Boolean isReconnectOnFTConnectorDisconnectedUnexpectly() {
                return true;
            }

            @Override
            public void onFTConnectorDidRead(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFTConnectorDidWrited(BluetoothGattCharacteristic characteristic) {
                // Any completed write counts as success, because the reset frame is the only write
                // this class issues. The timer is stopped first so it cannot report a failure
                // later, then the link is closed and progress 100 is sent before
                // onResetEEPROMFinished.
                connectorTimer.stop();
                connector.disConnect();
                isStarted = false;
                VibranceResetController.this.updateProgress(100);
                if (VibranceResetController.this.resetEEPROMListener != null) {
                    VibranceResetController.this.resetEEPROMListener.onResetEEPROMFinished();
                }
            }
        });
    }

    private void setScanner(final Context context, final String mac) {
        this.scanner = new FTScanner(context, VibranceIdentifier.SERVICE_UUID);
        this.scanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onScaningPercent(int percent) {
                // Maps scan progress onto the first half of the bar; e.g. 37 gives 18.5, truncated
                // to 18.
                int progress = (int) (percent / 2.0f);
                VibranceResetController.this.updateProgress(progress);
            }

            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
                new FTLog().e("Need Mac : " + mac + " , scanned Mac : " + device.getAddress());
                // Addresses are compared with exact, case-sensitive equals, so mac must match the
                // format getAddress() returns.
                if (device.getAddress().equals(mac)) {
                    scanner.stop();
                    VibranceResetController.this.updateProgress(50);
                    // The timer is started before connecting, so a connection that never succeeds
                    // still ends in a failure report.
                    VibranceResetController.this.connectorTimer.start(10000);
                    connector.connectToDevice(device);
                }
            }

            @Override
            public void onScanFinished() {
                // Treated as not finding the device: the run ends with progress 100 and
                // onResetEEPROMFailed.
                scanner.stop();
                isStarted = false;
                VibranceResetController.this.updateProgress(100);
                new FTLog().e("RESET EEPROM FAILED - CANNOT FIND DEVICE");
                if (VibranceResetController.this.resetEEPROMListener != null) {
                    VibranceResetController.this.resetEEPROMListener.onResetEEPROMFailed();
                }
            }
        });
    }

    private void setTimer() {
        this.connectorTimer = new FTTimer();
        this.connectorTimer.setOnTimerRunningListener(new FTTimer.OnTimerRunningListener() {
            @Override
            public void onPercentUpdated(int percent) {
                // Maps timer progress onto the second half of the bar; e.g. 30 gives 15 + 50 = 65.
                // At 100 the connection stage has run out of time, and the run fails.
                int progress = (int) (percent / 2.0f) + 50;
                VibranceResetController.this.updateProgress(progress);
                if (percent == 100) {
                    connectorTimer.stop();
                    connector.disConnect();
                    isStarted = false;
                    new FTLog().e("RESET EEPROM FAILED - CANNOT CONNECT TO DEVICE");
                    if (VibranceResetController.this.resetEEPROMListener != null) {
                        VibranceResetController.this.resetEEPROMListener.onResetEEPROMFailed();
                    }
                }
            }
        });
    }

    private void updateProgress(int percent) {
        if (this.resetEEPROMListener != null) {
            this.resetEEPROMListener.onResetEEPROMProgress(percent);
        }
    }

    /**
     * Stops the timer, the scanner and the connector without calling any listener method; it does
     * nothing unless a run is in progress.
     */
    public void abort() {
        if (this.isStarted == true) {
            this.isStarted = false;
            this.connectorTimer.stop();
            this.scanner.stop();
            this.connector.disConnect();
        }
    }

    public void setResetEEPROMListener(OnResetEEPROMListener listener) {
        this.resetEEPROMListener = listener;
    }

    public void start() {
        if (this.isStarted == false) {
            this.isStarted = true;
            this.updateProgress(0);
            // The scan gets 10000 as its timeout, the same value that the connection timer is
            // started with.
            this.scanner.startWithTimeout(10000);
        }
    }

    public interface OnResetEEPROMListener {
        void onResetEEPROMFailed();

        void onResetEEPROMFinished();

        void onResetEEPROMProgress(int percent);
    }
}
