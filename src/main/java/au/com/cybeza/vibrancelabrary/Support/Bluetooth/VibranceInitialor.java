/*
 * Connects the app to up to four stored lights over Bluetooth and keeps each light in step with
 * the database. Slot i of connectors serves dataBase.deviceInfos[i]. start() builds fresh
 * connectors, connects directly any light that the adapter already names and whose stored firmware
 * is current, and scans for the rest, matching scan results to slots by address. When a connection
 * finishes, the reported firmware version and type are saved and the listener decides whether to
 * accept it. An accepted light gets a passcode if it reports none, then every scene, then the
 * current scene or off. deleteAtIndex wipes one light, counting write acknowledgements in
 * deleteDataIndex against a timer; listener, validDevices, deleteDataIndex and timer are shared by
 * all slots' callbacks.
 */
package au.com.cybeza.vibrancelabrary.Support.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDataBase;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceDeviceInfo;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceScene;
import au.com.cybeza.vibrancelabrary.Support.Database.VibranceShow;

import hk.com.welviro.bluetooth.FTBluetoothAdapter;
import hk.com.welviro.bluetooth.FTScanner;
import hk.com.welviro.welviro.FTLog;
import hk.com.welviro.welviro.FTTimer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class VibranceInitialor {
    public VibranceDataBase dataBase;
    /**
     * Four slots; slot i serves dataBase.deviceInfos[i]. stop() sets the slots to null but keeps
     * the array, and the write methods skip null slots.
     */
    public VibranceConnector[] connectors;
    public FTScanner scanner;
    /**
     * Package-private and also read by VibranceHuaweiInitialor's callbacks; while it is null, no
     * connection is accepted and no status is reported.
     */
    OnVibranceInitialorListener listener;
    private Context context;
    private boolean isStarted;
    private FTTimer timer;
    /**
     * Devices already handled in this run: those the adapter named in connect() and those matched
     * by the scanner. Scan results for these addresses are ignored.
     */
    private List<BluetoothDevice> validDevices;
    /**
     * Write acknowledgements still expected by a running delete; 0 means no delete is in progress.
     */
    private int deleteDataIndex;




    // SETTER AND GETTER
    public Boolean[] areConnected() {
        // One entry per stored light; a missing array or a cleared slot counts as not connected,
        // so this also works after stop().
        Boolean connected[] = new Boolean[dataBase.count()];
        for (int i = 0; i < dataBase.count(); i ++) {
            if (connectors == null) connected[i] = false;
            else if (connectors[i] == null) connected[i] = false;
            else    connected[i] = connectors[i].isConnected();
        }
        return connected;
    }
    /**
     * True when every stored light's slot is connected, and also true when no lights are stored;
     * areConnected() is rebuilt on each pass of the loop.
     */
    public Boolean isAllConnected() {
        Boolean allConnected = true;
        for (int i = 0; i < dataBase.count(); i ++) {
            if (!areConnected()[i]) {
                allConnected = false;
                break;
            }
        }
        return allConnected;
    }

    /**
     * Connector events, each keyed by slot index; the Boolean from onVibranceConnectFinished
     * decides whether the new connection is kept.
     */
    public interface OnVibranceInitialorListener {
        byte[] onContinuouslyWritingAtIndex(int index);
        Boolean onVibranceConnectFinished(int index, int type, int passcode, int fwVersion);
        void onVibranceDisconnected(int index);
        void onVibranceDeleteStatus(VIBRANCE_DELETE_STATUS status);
    }
    public void setOnVibranceInitialorListener(OnVibranceInitialorListener listener) {
        this.listener = listener;
    }


    // INIT
    public VibranceInitialor(Context context) {
        this.context = context;
        isStarted = false;
        dataBase = VibranceDataBase.shareLightDataBase(context);
        setConnectors();
        setScanner();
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
                    // The firmware version and type the light reports are written back only when
                    // they differ from the stored values, saving the database once per change.
                    VibranceDeviceInfo deviceInfo = dataBase.deviceInfos[index];

                    if (deviceInfo.fwVersion != version) {
                        deviceInfo.fwVersion = version;
                        dataBase.updateInfos();
                    }

                    if (deviceInfo.type != type) {
                        deviceInfo.type = type;
                        dataBase.updateInfos();
                    }

                    // Without a listener shouldAccept stays false and the connection is cancelled
                    // below.
                    Boolean shouldAccept = false;
                    new FTLog().p(context, String.valueOf(listener));
                    if (listener != null) {
                        new FTLog().p(context, "listener != null");
                        shouldAccept = listener.onVibranceConnectFinished(index, type, passcode, version);
                    }

                    // A slot that stop() cleared meanwhile gets nothing written.
                    if (shouldAccept && connectors[index] != null) {
                        // A light reporting passcode 0 gets a fresh one. It is stored before sending, so
                        // the database matches what the device receives.
                        if (passcode == 0) {

                            // Range 1 to 65534, so never 0, the value that triggers this branch.
                            deviceInfo.passcode = 1 + new SecureRandom().nextInt(65534);
                            dataBase.updateInfos();

                            byte[] packet = VibrancePacket.passcode(deviceInfo.passcode);
                            connectors[index].write(packet);
                        }

                        int scenesCount = dataBase.countOfScene;
                        // One setScene packet per scene: this light's scene from scenes[index]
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
                        if (connectors != null && connectors[index] != null)
                            connectors[index].cancel();
                    }

                }

                @Override
                public void onBlueToothDisconnected() {
                    if (listener != null) listener.onVibranceDisconnected(index);
                }

                @Override
                public byte[] onDataCountinuousWriting() {
                    // Answers the connector's request for continuous-write data from the listener
                    // for this slot; with no listener an empty array is returned.
                    if (listener != null) return listener.onContinuouslyWritingAtIndex(index);
                    return new byte[0];
                }

                @Override
                public void onDataDidWrite() {
                    // During a delete, each acknowledged write counts down deleteDataIndex, which
                    // every slot's callback shares. The last expected one stops the timeout,
                    // closes this slot and reports SUCCESS. Outside a delete the counter is 0 and
                    // nothing happens.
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
    /**
     * A slot cleared by stop() is skipped without any report.
     */
    public void startWriteContinuouslyAtIndex(int index) {
        if (connectors[index] != null) {
            connectors[index].writeContinuously();
        }
    }
    public void stopWriteContinuouslyAtIndex(int index) {
        if (connectors[index] != null) {
            connectors[index].stopWriteContinuously();
        }
    }

    public void writeAtIndex(int index, byte[] data) {
        if (connectors[index] != null) {
            connectors[index].write(data);
        }
    }
    /**
     * Writes to slots 0 to dataBase.count() - 1 and stops at the first cleared slot, so after
     * stop() nothing is sent.
     */
    public void writeAll(byte[] data) {
        for (int i = 0; i < dataBase.count(); i ++) {
            if (connectors[i] != null) {
                connectors[i].write(data);
            }
            else {
                break;
            }
        }
    }
    /**
     * Cancels every live connector, then replaces all four with new ones carrying this class's
     * callbacks; they stay unconnected until connect is called on them.
     */
    public void resetConnector() {
        if (connectors != null) {
            for (int i = 0; i < connectors.length; i ++) {
                if (connectors[i] != null) {
                    connectors[i].cancel();
                }
            }
        }
        setConnectors();
    }

    // DELETE
    public enum VIBRANCE_DELETE_STATUS {
        TIMEOUT,
        NOT_CONNECTED,
        SUCCESS
    }
    /**
     * Resets light i: passcode 0, then a VibranceScene and VibranceShow built from each position
     * j, then off. A cleared slot gets no status at all, and an unconnected one gets NOT_CONNECTED
     * at once. Otherwise the result is SUCCESS once every write is acknowledged, or TIMEOUT when
     * the timer reaches 100 percent.
     */
    public void deleteAtIndex(final int i) {
        if (connectors[i] != null) {
            if (!connectors[i].isConnected()) {
                if (listener != null) {
                    listener.onVibranceDeleteStatus(VIBRANCE_DELETE_STATUS.NOT_CONNECTED);
                }
                return;
            }

            deleteDataIndex = 0;
            timer = new FTTimer();
            timer.setOnTimerRunningListener(new FTTimer.OnTimerRunningListener() {
                @Override
                public void onPercentUpdated(int percent) {
                    if (percent == 100) {
                        // The delete is over, so later acknowledgements are not counted for it.
                        deleteDataIndex = 0;
                        if (listener != null) {
                            listener.onVibranceDeleteStatus(VIBRANCE_DELETE_STATUS.TIMEOUT);
                        }

                    }
                }
            });
            // The timer is started with 5 * 1000 and reports progress through onPercentUpdated.
            timer.start(5 * 1000);

            // passcode reset + one packet per scene + off
            deleteDataIndex = dataBase.countOfScene + 2;
            // The counter is set before the first write so each acknowledgement counts. With 3
            // scenes it starts at 5 and reaches 0 once the off packet is acknowledged.
            connectors[i].write(VibrancePacket.passcode(0));
            for (int j = 0; j < dataBase.countOfScene; j ++) {
                connectors[i].write(VibrancePacket.setScene(new VibranceScene(j), new VibranceShow(j)));
            }
            connectors[i].write(VibrancePacket.off());
        }
    }


    // SCANNING
    private void setScanner() {
        scanner = new FTScanner(context, VibranceIdentifier.SERVICE_UUID);
        scanner.setScanningListener(new FTScanner.OnScanningListener() {
            @Override
            public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Results whose address connect() or an earlier scan already handled are ignored,
                // including lights that connect() left unconnected because of old firmware.
                for (int i = 0; i < validDevices.size(); i ++) {
                    String mac = validDevices.get(i).getAddress();
                    if (mac.equals(device.getAddress())) return;
                }
                // No slots to connect on, so the result is dropped.
                if (connectors == null) return;
                if (connectors.length == 0) return;

                for (int i = 0; i < dataBase.count(); i ++) {
                    String mac = dataBase.deviceInfos[i].mac;
                    if (device.getAddress().equals(mac)) {
                        new FTLog().p(context, "scanned and connect to: " + device.getAddress() + " , " + device.getName());
                        validDevices.add(device);

                        // Scanning stops once every stored light is accounted for; validDevices
                        // also counts the lights added by connect().
                        if (validDevices.size() == dataBase.count()) {
                            scanner.stop();
                        }

                        // A slot cleared by stop() ends the callback without connecting.
                        if (connectors[i] == null) return;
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

    // POLICY
    private void connect() {
        // Tries every stored light without scanning first and starts the scanner only if some
        // lights stay unaccounted for. Each device is built from its stored address with the
        // adapter's getRemoteDevice.
        if (validDevices != null) {
            validDevices.clear();
            validDevices = null;
        }
        validDevices = new ArrayList<>();
        for (int i = 0; i < dataBase.count(); i ++) {
            VibranceDeviceInfo deviceInfo = dataBase.deviceInfos[i];
            FTBluetoothAdapter adapter = new FTBluetoothAdapter(context);
            if (dataBase == null) {
                new FTLog().p(context, "dataBase == null");
            }
            if (dataBase.deviceInfos[i] == null) {
                new FTLog().p(context, "dataBase.deviceInfos[" + String.valueOf(i) + "] == null");
            }
            if (dataBase.deviceInfos[i].mac == null) {
                new FTLog().p(context, "dataBase.deviceInfos[" + String.valueOf(i) + "].mac == null");
            }
            BluetoothDevice device = adapter.getAdaptor().getRemoteDevice(dataBase.deviceInfos[i].mac);
            // A light whose name the adapter reports goes into validDevices and is connected only
            // if its stored firmware equals VIBRANCE_LAST_FIRMWARE_VERSION; a light with no name
            // is left for the scanner.
            if (device.getName() != null) {
                validDevices.add(device);
                if (deviceInfo.fwVersion == VibranceIdentifier.VIBRANCE_LAST_FIRMWARE_VERSION) {
                    connectors[i].connect(device);
                    new FTLog().p(context, "CONNECT WITHOUT SCAN " + device.getName() + " , " + device.getAddress());
                }
                else {
                    new FTLog().p(context, "NOT CONNECT : OUT DATE FIRMWARE " + device.getName() + " , " + device.getAddress());
                }
            }
            else {
                new FTLog().p(context, "CONNECT WITH SCAN " + device.getAddress());
            }
        }

        // Example: three stored lights, two named by the adapter; validDevices holds 2, which is
        // less than 3, so the scanner starts and stops once the third light is matched.
        if (validDevices.size() < dataBase.count()) {
            scanner.start();
        }

    }
    // SETTING
    public void start() {
        // Ignored with no stored lights or while running. Fresh connectors are built before
        // connect() because stop() cleared the old slots.
        if (dataBase.count() == 0) return;
        if (isStarted) return;
        new FTLog().p(context, " START VIBRANCE !!!");
        isStarted = true;

        if (validDevices != null) {
            validDevices.clear();
        }
        validDevices = new ArrayList<>();
        setConnectors();
        connect();
    }
    public void stop() {
        // Does nothing unless start() ran; the scanner is stopped before the slots are cleared.
        if (!isStarted) return;
        new FTLog().p(context, " STOP VIBRANCE !!!");
        isStarted = false;
        if (scanner != null) {
            scanner.stop();
        }
        // Each slot is cancelled and cleared, and areConnected then reports false until start().
        // The array stays, so writes to the cleared slots are skipped.
        for (int i = 0; i < connectors.length; i ++) {
            if (connectors[i] != null) {
                connectors[i].cancel();
                connectors[i] = null;
            }
        }
    }

}
