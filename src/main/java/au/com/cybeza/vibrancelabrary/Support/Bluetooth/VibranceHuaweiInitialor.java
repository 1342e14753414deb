/*
 * Connects to four stored lights by scanning only, using a two-phase connect that overrides the
 * parent's start() and stop(). start() builds four connectors with this class's callbacks and
 * starts the scanner. Each scanned device whose address matches a stored entry is connected on
 * that entry's slot, and the fourth match stops the scan and sets isLastDeviceScanned. After that,
 * each finished connection records its slot's address. At three records every other slot is
 * cancelled and the remaining light is connected again, and at four all slots reconnect. Each
 * finished connection then saves firmware version and type, asks the listener, and either sends
 * passcode, scenes and the current scene or cancels the slot.
 */
package au.com.cybeza.vibrancelabrary.Support.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDeviceInfo;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;

import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTLog;
import hk.com.welviro.welviro.FTTimer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class VibranceHuaweiInitialor extends VibranceInitialor {

    private Context context;
    /**
     * Devices matched to stored entries in the current run, one per address; used to skip repeat
     * scan results and to find the device to connect again.
     */
    private List<BluetoothDevice> scannedDevices;
    private boolean isStarted;
    private FTTimer timer;
    private int deleteDataIndex;
    /**
     * Set once four matching devices have been scanned; only then do finished connections take
     * part in the first-connection bookkeeping.
     */
    private boolean isLastDeviceScanned;
    /**
     * Addresses of slots that finished a connection after the last device was scanned, in order
     * and without duplicates; cleared by start().
     */
    private List<String> firstTimeConnectedDeviceUuids;
    /**
     * super(context) already built the parent's connectors and scanner; setScanner here replaces
     * that scanner with one whose callback fills scannedDevices. Connectors with this class's
     * callbacks are built only by start().
     */
    public VibranceHuaweiInitialor(Context context) {
        super(context);
        this.context = context;
        isStarted = false;
        setScanner();
        firstTimeConnectedDeviceUuids = new ArrayList<>();
    }

    /**
     * Returns the first slot whose stored address is not in firstTimeConnectedDeviceUuids, or -1
     * if none is found. With stored addresses A, B, C, D and A, C, D recorded, recorded becomes
     * {true, false, true, true} and 1 is returned.
     */
    private int getNoFirstConnectionIndex() {
        Boolean[] recorded = new Boolean[4];
        for (int i = 0; i < dataBase.count(); i ++) {
            recorded[i] = false;

        }

        for (int i = 0; i < dataBase.count(); i ++) {
            final String mac = dataBase.deviceInfos[i].mac;
            for (int j = 0; j < firstTimeConnectedDeviceUuids.size(); j ++) {
                if (mac.equals(firstTimeConnectedDeviceUuids.get(j))) {
                    recorded[i] = true;
                }
            }
        }
        for (int i = 0; i < recorded.length; i ++ ) {
            if (!recorded[i]) {
                return i;
            }
        }
        return -1;
    }

    // CONNECTORS
    private void setConnectors() {
        // init connectors
        connectors = new VibranceConnector[4];
        for (int i = 0; i < connectors.length; i ++) {
            final int index = i;
            connectors[i] = new VibranceConnector(context);

            connectors[i].setOnBlueToothConnectingListener(new VibranceConnector.OnBlueToothConnectListener() {
                @Override
                public void onBlueToothConnectionFinished(int type, int passcode, int version) {
                    new FTLog().p(context, "index: " + String.valueOf(index) + " , count: " + String.valueOf(dataBase.count()));
                    // Bookkeeping runs only once the scan has found four lights; earlier
                    // connections go straight to the database sync below.
                    if (isLastDeviceScanned) {
                        Boolean isRecorded = false;
                        for (int i = 0; i < firstTimeConnectedDeviceUuids.size(); i ++) {
                            if (firstTimeConnectedDeviceUuids.get(i).equals(dataBase.deviceInfos[index].mac)) {
                                isRecorded = true;
                            }
                        }
                        if (!isRecorded) {
                            firstTimeConnectedDeviceUuids.add(dataBase.deviceInfos[index].mac);
                            // three devices have connected once: keep only the remaining one and connect it
                            if  (firstTimeConnectedDeviceUuids.size() == 3) {
                                int noFIrstIndex = getNoFirstConnectionIndex();
                                for (int j = 0; j < dataBase.count(); j ++) {
                                    if (j != noFIrstIndex) {
                                        connectors[j].cancel();
                                    }
                                }
                            // The remaining light is connected again with its scanned
                            // BluetoothDevice, looked up by address in scannedDevices.
                            for (int j = 0; j < scannedDevices.size(); j ++) {
                                String mac = scannedDevices.get(j).getAddress();
                                if (mac.equals(dataBase.deviceInfos[noFIrstIndex].mac)) {
                                    connectors[noFIrstIndex].connect(scannedDevices.get(j));
                                }
                            }


                            }

                            // every device has connected once: reconnect all of them
                            if (firstTimeConnectedDeviceUuids.size() == 4) {
                                // The marker makes the size five, so neither this branch nor the
                                // three-device branch runs again until start() clears the list.
                                firstTimeConnectedDeviceUuids.add("Added All");
                                for (int j = 0; j < dataBase.count(); j ++) {
                                    connectors[j].reconnect();
                                }
                            }

                            }
                        }


                    // The firmware version and type the light reports are stored only when they
                    // differ, saving the database once per change.
                    VibranceDeviceInfo deviceInfo = dataBase.deviceInfos[index];

                    if (deviceInfo.fwVersion != version) {
                        deviceInfo.fwVersion = version;
                        dataBase.updateInfos();
                    }

                    if (deviceInfo.type != type) {
                        deviceInfo.type = type;
                        dataBase.updateInfos();
                    }

                    Boolean shouldAccept = false;
                    new FTLog().p(context, String.valueOf(listener));
                    if (listener != null) {
                        new FTLog().p(context, "listener != null");
                        shouldAccept = listener.onVibranceConnectFinished(index, type, passcode, version);
                    }

                    if (shouldAccept) {
                        if (passcode == 0) {

                            // Drawn from 1 to 65534, so it is never 0, the value that triggers
                            // this branch; it is saved before it is sent.
                            deviceInfo.passcode = 1 + new SecureRandom().nextInt(65534);
                            dataBase.updateInfos();

                            byte[] packet = VibrancePacket.passcode(deviceInfo.passcode);
                            connectors[index].write(packet);
                        }

                        int scenesCount = dataBase.countOfScene;
                        // One setScene packet per scene: this light's own scene from scenes[index]
                        // paired with the show at the same position, which all lights share.
                        for (int i = 0; i < scenesCount; i ++) {
                            VibranceScene scene = dataBase.scenes[index][i];
                            VibranceShow show = dataBase.shows[i];
                            byte[] packet = VibrancePacket.setScene(scene, show);
                            connectors[index].write(packet);
                        }

                        // While all lights are off (editingScene 255) the light is turned off.
                        byte[] packet = dataBase.editingScene == VibranceIdentifier.ALL_OFF ? VibrancePacket.off() : VibrancePacket.playScene(dataBase.scenes[index][dataBase.editingScene], dataBase.shows[dataBase.editingScene]);
                        connectors[index].write(packet);

                    }
                    else {
                        // A rejected connection, or any connection while no listener is set
                        // (shouldAccept stays false), is cancelled.
                        if (connectors != null)
                            connectors[index].cancel();
                    }

                }

                @Override
                public void onBlueToothDisconnected() {
                    if (listener != null) listener.onVibranceDisconnected(index);
                }

                @Override
                public byte[] onDataCountinuousWriting() {
                    // With no listener the connector gets an empty array.
                    if (listener != null) return listener.onContinuouslyWritingAtIndex(index);
                    return new byte[0];
                }

                @Override
                public void onDataDidWrite() {
                    if (deleteDataIndex != 0) {
                        deleteDataIndex --;
                        if (deleteDataIndex == 0) {
                            if (timer != null) {
                                timer.stop();
                                timer = null;
                            }
                            connectors[index].cancel();
                            if (listener != null) {
                                listener.onVibranceDeleteStatus(VIBRANCE_DELETE_STATUS.SUCCESS);
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void start() {
        // Does nothing with no stored lights or while already running. Unlike the parent, nothing
        // is connected directly: every light has to be found by the scanner.
        if (dataBase.count() == 0) return;
        if (isStarted) return;
        new FTLog().p(context, " START VIBRANCE !!!");
        isStarted = true;

        if (scannedDevices != null) {
            scannedDevices.clear();
        }
        scannedDevices = new ArrayList<>();
        isLastDeviceScanned = false;
        // Clearing the address list and the flag restarts the first-connection bookkeeping for
        // this run.
        firstTimeConnectedDeviceUuids.clear();
        // Fresh connectors are built before scanning so onDeviceScanned has slots to connect on.
        setConnectors();
        scanner.start();

    }

    @Override
    public void stop() {
        // Slots are cancelled and cleared in order; the loop returns at the first slot that is
        // already null, and otherwise the array itself is dropped, so areConnected reports false
        // for every light.
        if (!isStarted) return;
        new FTLog().p(context, " STOP VIBRANCE !!!");
        isStarted = false;
        scanner.stop();
        for (int i = 0; i < connectors.length; i ++) {
           if (connectors[i] == null) return;
            connectors[i].cancel();
            connectors[i] = null;
        }
        connectors = null;
    }
    // SCANNING
    private void setScanner() {
        // Scanner filtered by VibranceIdentifier.SERVICE_UUID; it replaces the one the parent
        // constructor created.
        scanner = new FTScanner(context, VibranceIdentifier.SERVICE_UUID);
        scanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Repeat results for an address already matched in this run are ignored.
                for (int i = 0; i < scannedDevices.size(); i ++) {
                    String mac = scannedDevices.get(i).getAddress();
                    if (mac.equals(device.getAddress())) return;
                }

                for (int i = 0; i < dataBase.count(); i ++) {
                    String mac = dataBase.deviceInfos[i].mac;
                    if (device.getAddress().equals(mac)) {
                        new FTLog().p(context, "scanned and connect to: " + device.getAddress() + " , " + device.getName());
                        scannedDevices.add(device);

                        // The fourth distinct match ends the scan and turns on the bookkeeping in
                        // onBlueToothConnectionFinished; the threshold is fixed at four, not
                        // dataBase.count().
                        if (scannedDevices.size() >= 4) {
                            scanner.stop();
                            isLastDeviceScanned = true;
                        }

                        // The device goes to the slot whose stored address it matched, so slot i
                        // pairs with dataBase.deviceInfos[i].
                        connectors[i].connect(device);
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
}
