/*
 * Keeps watering controllers and their per-zone schedules in a local SQLite database with a
 * version table, a device table keyed by UUID, and a setting table holding one row per zone keyed
 * by UUID plus zone number. One shared instance, reached through shareDataBase, opens the database
 * once and runs two repairs on stored data before use. loadDevice fills the static iWaterDevices
 * list, and most update and rename calls act on its entry 0, so loadDevice or insertDevice must
 * run first. loadSettingData fills deviceSettings for that entry, which updateDeviceSetting writes
 * back and isDataModified compares against the stored rows.
 */
package au.com.cybeza.igardener.iWater.Support.DataBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import au.com.cybeza.igardener.iWater.Support.DeviceSetting;
import au.com.cybeza.igardener.iWater.Support.iWaterDevice;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Raising DATA_BASE_VERSION above the version stored in the file makes the helper call onUpgrade
 * on the next open, while a lower value makes the open fail with the platform's default downgrade
 * error.
 */
public class DataBase extends SQLiteOpenHelper {

    /**
     * Resolved from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Writable handle taken in the constructor and kept for the object's life; every query and
     * write goes through it, and getCount fetches it again from the helper.
     */
    SQLiteDatabase deviceDB;

    /**
     * Called by the rename dialog's OK button with the entered text; while it is null the dialog
     * only saves the name.
     */
    OnFinishedRenameListener finishedRenameListener;

    /**
     * Filled on the first shareDataBase call; because it is public and static, code reading it
     * directly sees null until that first call.
     */
    public static DataBase shareDataBase;

    /**
     * One entry per zone of iWaterDevices entry 0, in the order the setting rows were read.
     * loadSettingData rebuilds it from storage, insertSettingByiWaterDevice replaces it with fresh
     * defaults when it creates rows, and updateDeviceSetting and isDataModified index it by zone
     * position, so it must hold at least totalZone entries before those run.
     */
    public DeviceSetting[] deviceSettings;

    /**
     * Raised only when the UUID column had to be added to the device table, which means rows
     * stored before that now carry NULL in it.
     */
    public Boolean isMajorBugsDetected = false;

    /**
     * Stays null unless the count of distinct setting-table UUIDs differs from the count of
     * non-null device-table UUIDs; it then holds the setting table's distinct UUIDs.
     */
    public ArrayList<String> bugGetUUIDs;

    public int selectedZone = 1;

    // DATABASE NAME
    public static final String DATABASE_NAME = "iWater.db";

    /**
     * The version table holds a single row written by insertVersion with key 0; an empty table is
     * what makes the mode repair run.
     */
    public static final String VERSION_TABLE_NAME = "VERSION_TABLE";
    public static final String VERSION_TABLE_KEY = "VERSION_TABLE_KEY";
    public static final String VERSION_TABLE_LAST_BUILD_NUMBER = "LAST_BUILD_NUMBER";
    public static final String VERSION_TABLE_LAST_VERSION = "LAST_VERSION";

    // Data base version
    public static final int DATA_BASE_VERSION = 6;

    public static final String INTEGER = "INTEGER";
    public static final String TEXT = "TEXT";


    // TABLE NAME WHICH STORES DEVICES
    public static final String DEVICE_TABLE_NAME = "deviceDB";
    /**
     * Primary key of the device table as created by onCreate; every per-device update and delete
     * matches on it.
     */
    public static final String DEVICE_COLUMN_UUID ="UUID";
    public static final String DEVICE_COLUMN_MAC_ADDRESS ="MAC";
    public static final String DEVICE_COLUMN_DEVICE_TYPE = "TYPE";
    public static final String DEVICE_COLUMN_PASSCODE = "PASSCODE";
    public static final String DEVICE_COLUMN_CUSTOM_NAME = "NAME";
    /**
     * Written as 1 or 0 through booleanToInt when a device is inserted; loadDevice does not read
     * it back.
     */
    public static final String DEVICE_COLUMN_IS_RAINSENSOR_SUPPORTED = "IS_RAINSENSOR_SUPPORTED";
    /**
     * insertDevice stores 1 here; loadDevice treats exactly 1 as selected and any other value as
     * not.
     */
    public static final String DEVICE_COLUMN_IS_SELECTED = "IS_SELECTED";
    public static final String DEVICE_COLUMN_STATUS = "STATUS";
    /**
     * Holds the text "nil" from insertDevice until updateDeviceStatus writes a day/month/year
     * string.
     */
    public static final String DEVICE_COLUMN_LAST_UPDATE = "LAST_UPDATE";


    // TABLE NAME WHICH STORE DEVICE SETTING
    public static final String DEVICE_SETTING_TABLE_NAME = "deviceSettingDB";
    /**
     * Not unique in the setting table: a device with several zones owns several rows with the same
     * UUID.
     */
    public static final String DEVICE_SETTING_COLUMN_UUID = "UUID";
    /**
     * Primary key of the setting table; the mode repair builds it as the device UUID followed by
     * the 1-based zone number, so UUID "AB" zone 3 gives "AB3".
     */
    public static final String DEVICE_SETTING_COLUMN_UUIDZONE = "UUIDZONE";
    public static final String DEVICE_SETTING_COLUMN_ZONE = "ZONE";
    public static final String DEVICE_SETTING_COLUMN_MODE = "MODE";
    /**
     * The seven day columns store ints copied unchanged to and from the DeviceSetting day fields.
     */
    public static final String DEVICE_SETTING_COLUMN_MON = "MON";
    public static final String DEVICE_SETTING_COLUMN_TUE = "TUE";
    public static final String DEVICE_SETTING_COLUMN_WED = "WED";
    public static final String DEVICE_SETTING_COLUMN_THU = "THU";
    public static final String DEVICE_SETTING_COLUMN_FRI = "FRI";
    public static final String DEVICE_SETTING_COLUMN_SAT = "SAT";
    public static final String DEVICE_SETTING_COLUMN_SUN = "SUN";
    public static final String DEVICE_SETTING_COLUMN_INTERVAL_DAY = "INTERVAL";
    public static final String DEVICE_SETTING_COLUMN_NEXT_START_DAY = "NEXTSTARTDAY";
    public static final String DEVICE_SETTING_COLUMN_ODD_BUTTON = "ODD";
    /**
     * Slot 1 of three watering slots: its run time, on switch and start time map to index 0 of the
     * DeviceSetting runTimeHours, runTimeMins, startSwitches, startHours and startMins arrays;
     * slots 2 and 3 map to indexes 1 and 2.
     */
    public static final String DEVICE_SETTING_COLUMN_RUN_TIME_1_HOUR = "RUNTIMEHOUR1";
    public static final String DEVICE_SETTING_COLUMN_RUN_TIME_1_MIN = "RUNTIMEMIN1";
    public static final String DEVICE_SETTING_COLUMN_START_1_SWITCH = "STARTONESWITCH";
    public static final String DEVICE_SETTING_COLUMN_START_1_HOUR = "STARTONEHOUR";
    public static final String DEVICE_SETTING_COLUMN_START_1_MIN = "STARTONEMIN";
    public static final String DEVICE_SETTING_COLUMN_RUN_TIME_2_HOUR = "RUNTIMEHOUR2";
    public static final String DEVICE_SETTING_COLUMN_RUN_TIME_2_MIN = "RUNTIMEMIN2";
    public static final String DEVICE_SETTING_COLUMN_START_2_SWITCH = "STARTTWOSWITCH";
    public static final String DEVICE_SETTING_COLUMN_START_2_HOUR = "STARTTWOHOUR";
    public static final String DEVICE_SETTING_COLUMN_START_2_MIN = "STARTTWOMIN";
    public static final String DEVICE_SETTING_COLUMN_RUN_TIME_3_HOUR = "RUNTIMEHOUR3";
    public static final String DEVICE_SETTING_COLUMN_RUN_TIME_3_MIN = "RUNTIMEMIN3";
    public static final String DEVICE_SETTING_COLUMN_START_3_SWITCH = "STARTTHREESWITCH";
    public static final String DEVICE_SETTING_COLUMN_START_3_HOUR = "STARTTHREEHOUR";
    public static final String DEVICE_SETTING_COLUMN_START_3_MIN = "STARTTHREEMIN";
    /**
     * Cycle columns map one to one onto the DeviceSetting cycle fields; the run and delay times
     * also keep seconds, unlike the slot times.
     */
    public static final String DEVICE_SETTING_COLUMN_CYCLE_SWITCH = "CYCLESWITCH";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_START_HOUR = "CYCLESTARTHOUR";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_START_MIN = "CYCLESTARTMIN";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_STOP_HOUR = "CYCLE_STOP_HOUR";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_STOP_MIN = "CYCLE_STOP_MIN";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_HOUR = "CYCLE_RUN_TIME_HOUR";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_MIN = "CYCLE_RUN_TIME_MIN";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_SEC = "CYCLE_RUN_TIME_SEC";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_HOUR = "CYCLE_DELAY_TIME_HOUR";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_MIN = "CYCLE_DELAY_TIME_MIN";
    public static final String DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_SEC = "CYCLE_DELAY_TIME_SEC";
    public static final String DEVICE_SETTING_COLUMN_RAIN_SWITCH = "RAIN_SWITCH";
    public static final String DEVICE_SETTING_COLUMN_RAIN_DAY = "RAIN_DAY";
    public static final String DEVICE_SETTING_COLUMN_MANUAL_HOUR = "MANUAL_HOUR";
    public static final String DEVICE_SETTING_COLUMN_MANUAL_MIN = "MANUAL_MIN";
    /**
     * Map to isSynceds[0], [1] and [2]; like every schedule column they are saved by
     * updateDeviceSetting and checked by isDataModified.
     */
    public static final String DEVICE_SETTING_COLUMN_IS_SYNCED_1 = "IS_SYNCED_1";
    public static final String DEVICE_SETTING_COLUMN_IS_SYNCED_2 = "IS_SYNCED_2";
    public static final String DEVICE_SETTING_COLUMN_IS_SYNCED_3 = "IS_SYNCED_3";


    // Members
    public static ArrayList<iWaterDevice> iWaterDevices;

    /**
     * Opening the writable database runs onCreate or onUpgrade first. Both repairs then run, in
     * this order, on every construction: the UUID column must exist before the mode repair loads
     * the devices.
     */
    public DataBase(Context context){
        // No cursor factory is passed, so queries use the default cursor; DATA_BASE_VERSION
        // decides whether onCreate or onUpgrade runs when the database is first opened.
        super(context, DATABASE_NAME, null, DATA_BASE_VERSION);
        deviceDB = getWritableDatabase();
        this.fixMissingColumnAfterBuild133();
        this.fixBugsWhichLastBuildNumberIs120();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS on each table lets onUpgrade call this method again on a database that
        // already has them, leaving their rows in place.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+ VERSION_TABLE_NAME +
                        "(" + VERSION_TABLE_KEY + " INTEGER PRIMARY KEY,"+
                        VERSION_TABLE_LAST_BUILD_NUMBER + " INTEGER,"+
                        VERSION_TABLE_LAST_VERSION + " TEXT)");

        // Columns are declared in a different order from the constants, so rows are always read by
        // name through getColumnIndex, never by position.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+ DEVICE_TABLE_NAME +
                        "("+ DEVICE_COLUMN_UUID +" TEXT PRIMARY KEY,"+
                        DEVICE_COLUMN_MAC_ADDRESS +" TEXT,"+
                        DEVICE_COLUMN_DEVICE_TYPE +" INTEGER,"+
                        DEVICE_COLUMN_IS_SELECTED +" INTEGER,"+
                        DEVICE_COLUMN_PASSCODE +" INTEGER,"+
                        DEVICE_COLUMN_CUSTOM_NAME + " TEXT,"+
                        DEVICE_COLUMN_IS_RAINSENSOR_SUPPORTED + " INTEGER,"+
                        DEVICE_COLUMN_STATUS + " INTEGER,"+
                        DEVICE_COLUMN_LAST_UPDATE + " TEXT"+
                        ")");
        // Every schedule value is INTEGER; UUIDZONE as primary key stops two rows for the same
        // device zone, while UUID repeats once per zone.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+ DEVICE_SETTING_TABLE_NAME +
                        "("+ DEVICE_SETTING_COLUMN_UUIDZONE + " TEXT PRIMARY KEY,"+
                        DEVICE_SETTING_COLUMN_UUID + " TEXT,"+
                        DEVICE_SETTING_COLUMN_ZONE + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_MODE + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_MON + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_TUE + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_WED + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_THU + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_FRI + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_SAT + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_SUN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_INTERVAL_DAY + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_NEXT_START_DAY + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_ODD_BUTTON + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RUN_TIME_1_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RUN_TIME_1_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_1_SWITCH + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_1_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_1_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RUN_TIME_2_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RUN_TIME_2_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_2_SWITCH + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_2_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_2_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RUN_TIME_3_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RUN_TIME_3_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_3_SWITCH + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_3_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_START_3_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_SWITCH + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_START_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_START_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_STOP_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_STOP_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_SEC + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_SEC + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RAIN_SWITCH + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_RAIN_DAY + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_MANUAL_HOUR + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_MANUAL_MIN + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_IS_SYNCED_1 + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_IS_SYNCED_2 + " INTEGER,"+
                        DEVICE_SETTING_COLUMN_IS_SYNCED_3 + " INTEGER"+
                        ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because each CREATE uses IF NOT EXISTS, an upgrade only creates tables that are missing;
        // a column added to an existing CREATE statement is not added to tables already present,
        // which is why the UUID column is checked and added separately after opening.
        onCreate(db);
    }

    /**
     * Double-checked creation: the unsynchronized test skips the lock once the instance exists,
     * and the second test inside the lock stops two threads that both saw null from each building
     * an instance. The context is used only on the first call; later calls ignore it.
     */
    public static DataBase shareDataBase(Context context) {
        if (shareDataBase == null) {
            synchronized (DataBase.class) {
                if (shareDataBase == null) {
                    shareDataBase = new DataBase(context);
                }
            }
        }
        return shareDataBase;
    }

    /**
     * Returns true when the named column appears in the table's layout. A missing table or any
     * other query error is caught and reported as false, so the caller would then try to add the
     * column.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column layout
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            return mCursor.getColumnIndex(columnToCheck) != -1;
        } catch (Exception Exp) {
            // Something went wrong. Missing the database? The table?
            Log.d(TAG, "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
            return false;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Runs on every construction but only acts while the version table is empty. It records the
     * version row, loads every device, and for each one rewrites the stored MODE of its zones
     * through the remap below. Example: zones stored with modes 2, 3 and 5 and ODD values 0, 1 and
     * 0 become 5, 4 and 3.
     */
    private void fixBugsWhichLastBuildNumberIs120(){
        if(deviceDB == null){
            return;
        }
            // Only the row count matters here; the contents of the version row are never read.
            Cursor resForCheckingVersion = deviceDB.rawQuery("select * from " + VERSION_TABLE_NAME, null);
            if(resForCheckingVersion.getCount() == 0){
                Log.i(TAG, "resForCheckingVersion count == 0: ");

                // Writing the version row before the remap makes the count non-zero on later
                // constructions, so the remap runs at most once per successful insert.
                insertVersion();

                // Replaces the static device list; devices whose UUID column is NULL come back as
                // the text "NULL" and so match no setting rows.
                loadDevice();
                for(int i = 0; i < iWaterDevices.size(); i++) {
                    iWaterDevice currentiWaterDevice = iWaterDevices.get(i);
                    int totalZone = currentiWaterDevice.totalZone;
                    String uuid = currentiWaterDevice.uuid;

                    // Rows are matched by device UUID only; the k-th row returned becomes
                    // modes[k], and the write-back loop stores that value under zone k + 1, so the
                    // repair relies on rows coming back in zone order.
                    Cursor settingBackup = deviceDB.rawQuery("select * from " + DEVICE_SETTING_TABLE_NAME + " where " + DEVICE_SETTING_COLUMN_UUID + "=?", new String[] {String.valueOf(uuid)});

                    // Zero-filled, so a zone without a matching row keeps mode 0; the update for
                    // such a zone matches no row and changes nothing.
                    int[] modes = new int[totalZone];

                    if (settingBackup != null && settingBackup.moveToFirst()) {
                        int zoneIndex = 0;
                        do {
                            modes[zoneIndex] = settingBackup.getInt(settingBackup.getColumnIndex(DEVICE_SETTING_COLUMN_MODE));
                            // ODD is needed only to split stored mode 3 into two different current
                            // modes.
                            int odd_button = settingBackup.getInt(settingBackup.getColumnIndex(DEVICE_SETTING_COLUMN_ODD_BUTTON));

                            int tempMode = modes[zoneIndex];

                            // Remap the stored mode numbers to the current numbering
                            switch (tempMode) {
                                // Mode 2 becomes 5 and mode 5 becomes 3; the break after each case
                                // stops execution from falling into the next case's assignment,
                                // which would otherwise turn a stored 2 into 4 or 2.
                                case 2:
                                    modes[zoneIndex] = 5;
                                    break;
                                // Stored mode 3 becomes 4 when ODD is 1 and 2 for any other ODD
                                // value, including 0.
                                case 3:
                                    if (odd_button == 1) {
                                        modes[zoneIndex] = 4;
                                    }
                                    else {
                                        modes[zoneIndex] = 2;

                                    }
                                    break;
                                case 5:
                                    modes[zoneIndex] = 3;
                                    break;


                                // Any other mode, such as 0, 1 or 4, is written back unchanged.
                                default:
                                    break;
                            }

                            zoneIndex++;

                        } while (settingBackup.moveToNext());

                    }
                    settingBackup.close();

                    for (int zoneIndex = 0; zoneIndex < totalZone; zoneIndex++) {
                        // Example: UUID "AB" with zoneIndex 0 gives "AB1", the key for zone 1.
                        String uuidZone = uuid + String.valueOf(zoneIndex + 1);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(DEVICE_SETTING_COLUMN_MODE, modes[zoneIndex]);
                        // Only MODE is rewritten; every other schedule column of the zone keeps
                        // its stored value.
                        long result = deviceDB.update(DEVICE_SETTING_TABLE_NAME, contentValues, DEVICE_SETTING_COLUMN_UUIDZONE + " = ? ", new String[] {uuidZone});
                        if (result != -1) {
                            Log.i(TAG, "success to save data in zone: " + String.valueOf(zoneIndex+1));
                        } else {
                            Log.i(TAG, "fail to save data in zone: " + String.valueOf(zoneIndex+1));
                        }
                    }

                }
                resForCheckingVersion.close();

            }
            else {
                Log.i(TAG, "resForCheckingVersion == null: ");
            }

    }

    /**
     * Runs on every construction, before the mode repair. It adds the UUID column to the device
     * table when it is absent and raises isMajorBugsDetected. It then compares the distinct UUIDs
     * in the setting table with the non-null UUIDs in the device table.
     */
    private void fixMissingColumnAfterBuild133(){
        if(deviceDB == null){
            return;
        }

        // SQLite fills the new column with NULL in every existing row, and the statement declares
        // no type for it; those rows then load with the UUID text "NULL".
        if (!existsColumnInTable(deviceDB, DEVICE_TABLE_NAME, DEVICE_COLUMN_UUID )) {
            // column is missing
            deviceDB.execSQL("ALTER TABLE "+ DEVICE_TABLE_NAME +
                    " ADD COLUMN " + DEVICE_COLUMN_UUID + ";");
            isMajorBugsDetected = true;
        }

        // Only the sizes are compared, not the members. Example: setting rows with UUIDs A, A and
        // B give [A, B]; device rows with UUIDs A and B give [A, B]; 2 equals 2, so bugGetUUIDs
        // stays null. Right after the column is added every device UUID is NULL, so the device
        // list is empty and any stored settings set bugGetUUIDs.
        ArrayList<String> uuIDsinSettingDBs = this.getUUIDsFromSettingDB();
        ArrayList<String> uuIDsinInfoDBs = this.getUUIDsFromInfo();

        if (uuIDsinSettingDBs.size() != uuIDsinInfoDBs.size()) {
            bugGetUUIDs = uuIDsinSettingDBs;
        }
    }

    /**
     * Creates default setting rows for every zone of the device, numbered 1 to totalZone, but only
     * when the setting table holds no row with its UUID. When rows already exist it inserts
     * nothing, leaves deviceSettings alone and returns true. On the first failed insert it returns
     * false at once, keeping the zones already inserted.
     */
    private boolean insertSettingByiWaterDevice(iWaterDevice editingDevice) {
        boolean success = false;
        Cursor checkingData = deviceDB.rawQuery("select * from " + DEVICE_SETTING_TABLE_NAME + " where " + DEVICE_SETTING_COLUMN_UUID + "=?", new String[] {String.valueOf(editingDevice.uuid)});
        Log.i(TAG, "insertDevice: count " + String.valueOf(checkingData.getCount()));
        if(checkingData.getCount() == 0) {

            ContentValues contentValues = new ContentValues();

            // create DeviceSetting according to the environment
            deviceSettings = new DeviceSetting[editingDevice.totalZone];
            for (int i = 0; i < editingDevice.totalZone; i++) {
                // Zone numbers are 1-based while the array index is 0-based, so index 0 holds zone
                // 1.
                deviceSettings[i] = new DeviceSetting(editingDevice.uuid, i + 1);
                // Each zone gets its own values object for its own insert.
                contentValues = new ContentValues();

                contentValues.put(DEVICE_SETTING_COLUMN_UUIDZONE, deviceSettings[i].uuidZone);
                contentValues.put(DEVICE_SETTING_COLUMN_UUID, deviceSettings[i].uuid);

                contentValues.put(DEVICE_SETTING_COLUMN_ZONE, deviceSettings[i].zone);
                contentValues.put(DEVICE_SETTING_COLUMN_MODE, deviceSettings[i].mode);

                contentValues.put(DEVICE_SETTING_COLUMN_MON, deviceSettings[i].mon);
                contentValues.put(DEVICE_SETTING_COLUMN_TUE, deviceSettings[i].tue);
                contentValues.put(DEVICE_SETTING_COLUMN_WED, deviceSettings[i].wed);
                contentValues.put(DEVICE_SETTING_COLUMN_THU, deviceSettings[i].thu);
                contentValues.put(DEVICE_SETTING_COLUMN_FRI, deviceSettings[i].fri);
                contentValues.put(DEVICE_SETTING_COLUMN_SAT, deviceSettings[i].sat);
                contentValues.put(DEVICE_SETTING_COLUMN_SUN, deviceSettings[i].sun);

                contentValues.put(DEVICE_SETTING_COLUMN_INTERVAL_DAY, deviceSettings[i].intervalDay);
                contentValues.put(DEVICE_SETTING_COLUMN_NEXT_START_DAY, deviceSettings[i].nextStartDay);

                // The field odd31 is stored under the ODD column, the same column the mode repair
                // reads.
                contentValues.put(DEVICE_SETTING_COLUMN_ODD_BUTTON, deviceSettings[i].odd31);

                contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_1_HOUR, deviceSettings[i].runTimeHours[0]);
                contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_1_MIN, deviceSettings[i].runTimeMins[0]);

                contentValues.put(DEVICE_SETTING_COLUMN_START_1_SWITCH, deviceSettings[i].startSwitches[0]);

                contentValues.put(DEVICE_SETTING_COLUMN_START_1_HOUR, deviceSettings[i].startHours[0]);
                contentValues.put(DEVICE_SETTING_COLUMN_START_1_MIN, deviceSettings[i].startMins[0]);

                contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_2_HOUR, deviceSettings[i].runTimeHours[1]);
                contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_2_MIN, deviceSettings[i].runTimeMins[1]);

                contentValues.put(DEVICE_SETTING_COLUMN_START_2_SWITCH, deviceSettings[i].startSwitches[1]);

                contentValues.put(DEVICE_SETTING_COLUMN_START_2_HOUR, deviceSettings[i].startHours[1]);
                contentValues.put(DEVICE_SETTING_COLUMN_START_2_MIN, deviceSettings[i].startMins[1]);

                contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_3_HOUR, deviceSettings[i].runTimeHours[2]);
                contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_3_MIN, deviceSettings[i].runTimeMins[2]);

                contentValues.put(DEVICE_SETTING_COLUMN_START_3_SWITCH, deviceSettings[i].startSwitches[2]);

                contentValues.put(DEVICE_SETTING_COLUMN_START_3_HOUR, deviceSettings[i].startHours[2]);
                contentValues.put(DEVICE_SETTING_COLUMN_START_3_MIN, deviceSettings[i].startMins[2]);

                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_SWITCH, deviceSettings[i].cycleSwitch);
                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_START_HOUR, deviceSettings[i].cycleStartHour);
                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_START_MIN, deviceSettings[i].cycleStartMin);

                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_STOP_HOUR, deviceSettings[i].cycleStopHour);
                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_STOP_MIN, deviceSettings[i].cycleStopMin);

                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_HOUR, deviceSettings[i].cycleRunTimeHour);
                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_MIN, deviceSettings[i].cycleRunTimeMin);
                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_SEC, deviceSettings[i].cycleRunTimeSec);

                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_HOUR, deviceSettings[i].cycleDelayTimeHour);
                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_MIN, deviceSettings[i].cycleDelayTimeMin);
                contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_SEC, deviceSettings[i].cycleDelayTimeSec);

                contentValues.put(DEVICE_SETTING_COLUMN_RAIN_SWITCH, deviceSettings[i].rainSwitch);

                contentValues.put(DEVICE_SETTING_COLUMN_RAIN_DAY, deviceSettings[i].rainDay);

                contentValues.put(DEVICE_SETTING_COLUMN_MANUAL_HOUR, deviceSettings[i].manualHour);
                contentValues.put(DEVICE_SETTING_COLUMN_MANUAL_MIN, deviceSettings[i].manualMin);

                contentValues.put(DEVICE_SETTING_COLUMN_IS_SYNCED_1, deviceSettings[i].isSynceds[0]);
                contentValues.put(DEVICE_SETTING_COLUMN_IS_SYNCED_2, deviceSettings[i].isSynceds[1]);
                contentValues.put(DEVICE_SETTING_COLUMN_IS_SYNCED_3, deviceSettings[i].isSynceds[2]);


                Log.i(TAG, "insertDevice: " + contentValues);
                // insert returns the new row id, or -1 when the row cannot be written, for example
                // when its UUIDZONE key already exists.
                long result = deviceDB.insert(DEVICE_SETTING_TABLE_NAME, null, contentValues);

                if (result != -1) {
                    Log.i(TAG, "success to save data in zone: " + String.valueOf(i));
                } else {
                    Log.i(TAG, "fail to save data in zone: " + String.valueOf(i));
                    // Leaves the rows of earlier zones in the table, so a retry finds existing
                    // rows and skips the insert entirely.
                    return success;
                }
            }
        }

        // Also reached when rows already existed, so true does not mean anything was inserted.
        return true;
    }

    /**
     * Returns each distinct setting-table UUID once, in the order first met. Example: rows with
     * UUIDs A, A, B, A give [A, B]. The inner scan is linear, so the whole pass grows with the
     * square of the row count.
     */
    private ArrayList<String> getUUIDsFromSettingDB(){
        Cursor settingBackupInfo = deviceDB.rawQuery("select * from " + DEVICE_SETTING_TABLE_NAME, null);
        ArrayList<String> uuidsInBug = new ArrayList<>();

        if (settingBackupInfo != null && settingBackupInfo.moveToFirst()) {
            do {
                String targetUUID = settingBackupInfo.getString(settingBackupInfo.getColumnIndex(DEVICE_SETTING_COLUMN_UUID));

                boolean isRecord = false;
                // Check
                for (int j = 0; j < uuidsInBug.size(); j++) {
                    Log.i(TAG, "fixMissingColumnAfterBuild133: " + targetUUID + " , " + uuidsInBug.get(j));
                    if (targetUUID.equals(uuidsInBug.get(j))) {
                        isRecord = true;
                    }
                }

                if (!isRecord)
                    uuidsInBug.add(targetUUID);

            } while (settingBackupInfo.moveToNext());

        }
        settingBackupInfo.close();

        return uuidsInBug;
    }


        /**
         * Returns the UUID of every device row whose UUID is not NULL, in cursor order, keeping
         * repeats. The repair compares its size, and insertDevice scans it to reject a UUID
         * already stored.
         */
        private ArrayList<String> getUUIDsFromInfo(){
        Cursor res = deviceDB.rawQuery("select * from " + DEVICE_TABLE_NAME, null);
        ArrayList<String> arrayList = new ArrayList<String>();

        if (res != null && res.moveToFirst()) {
            do {
                // Add to Array
                if (res.getString(res.getColumnIndex(DEVICE_COLUMN_UUID)) != null)
                    arrayList.add(res.getString(res.getColumnIndex(DEVICE_COLUMN_UUID)));
            } while (res.moveToNext());
        }
        res.close();

        return arrayList;
    }

    /**
     * Any non-zero value, negative ones included, maps to true; booleanToInt maps back to 1 or 0
     * only.
     */
    public boolean intToBoolean(int in){
        return in != 0;
    }

    public int booleanToInt(boolean in){
        if(in)
            return 1;
        return 0;
    }

    /**
     * Rebuilds the static iWaterDevices list from scratch on each call, so earlier in-memory edits
     * to entries are dropped and entry 0 becomes whichever row the query returns first, since no
     * ORDER BY is given. An empty table leaves an empty list, not null.
     */
    public void loadDevice(){
        Cursor res = deviceDB.rawQuery("select * from " + DEVICE_TABLE_NAME, null);
        Log.i("loadDevice :", String.valueOf(res.getCount()));
        iWaterDevices = new ArrayList<iWaterDevice>();

        if (res != null && res.moveToFirst()) {
            do {
                // Add to Array
                String name = res.getString(res.getColumnIndex(DEVICE_COLUMN_CUSTOM_NAME));

                // A NULL UUID is replaced by the literal text "NULL", so devices loaded here never
                // have a null UUID, and such a device matches no setting rows.
                String uuid = "NULL";
                if (res.getString(res.getColumnIndex(DEVICE_COLUMN_UUID)) != null)
                    uuid = res.getString(res.getColumnIndex(DEVICE_COLUMN_UUID));

                boolean isSelected = false;
                // Only exactly 1 counts as selected; 0, 2 or NULL all load as not selected.
                if (res.getInt(res.getColumnIndex(DEVICE_COLUMN_IS_SELECTED)) == 1)
                    isSelected = true;

                String macAddress = res.getString(res.getColumnIndex(DEVICE_COLUMN_MAC_ADDRESS));
                int productType = res.getInt(res.getColumnIndex(DEVICE_COLUMN_DEVICE_TYPE));
                int passCode = res.getInt(res.getColumnIndex(DEVICE_COLUMN_PASSCODE));

                int status = res.getInt(res.getColumnIndex(DEVICE_COLUMN_STATUS));
                String lastUpdateDate = res.getString(res.getColumnIndex(DEVICE_COLUMN_LAST_UPDATE));

                // The rain-sensor column is not read here, so it does not reach the loaded device.
                iWaterDevice loadedDevice = new iWaterDevice(uuid, name, macAddress, productType, isSelected, passCode, status, lastUpdateDate);

                Log.i("loadDevice: ", loadedDevice.customName);

                iWaterDevices.add(loadedDevice);
            } while (res.moveToNext());
        }

        res.close();
    }

    /**
     * Fills deviceSettings for iWaterDevices entry 0 only, and returns quietly when there is no
     * open database, no loaded list, an empty list or a null UUID. It first lets
     * insertSettingByiWaterDevice create default rows when the device has none, then copies each
     * stored row into deviceSettings by position.
     */
    public void loadSettingData() {

        if (deviceDB == null) {
            Log.i(TAG, "deviceDB == null: ");
            return;
        }

        if (iWaterDevices == null) {
            // No device

            Log.i(TAG, "iWaterDevices == null: ");
            return;
        }
        if (iWaterDevices.size() == 0) {
            // No device

            Log.i(TAG, "iWaterDevices.size() == 0 ");
            return;
        }

        iWaterDevice editingDevice = iWaterDevices.get(0);
        // loadDevice never yields a null UUID, so this guard matters only for entries placed in
        // the list some other way.
        if (editingDevice.uuid == null) {
            // No device

            Log.i(TAG, "iWaterDevices.get(0).uuid ");
            return;
        }

        String uuid = iWaterDevices.get(0).uuid;
        Log.i(TAG, "loadSettingData: " + uuid);

        Cursor res = deviceDB.rawQuery("select * from " + DEVICE_SETTING_TABLE_NAME + " where " + DEVICE_SETTING_COLUMN_UUID + "=?", new String[] {uuid});
        // Allocated before any row is read; a zone with no stored row leaves its slot null.
        deviceSettings = new DeviceSetting[editingDevice.totalZone];
        if (res != null) {
            // Called between the query and the read so a device with no stored settings gets rows
            // created; when rows are created it also replaces deviceSettings with their defaults,
            // and any slot the loop below reads from a row is overwritten afterwards.
            this.insertSettingByiWaterDevice(editingDevice);

            Log.i(TAG, "loadSettingData: res != null");
        }
        else{
            Log.i(TAG, "loadSettingData: Fail to load setting" + uuid);
            return;
        }

        Log.i(TAG, "loadSettingData: " + String.valueOf(res.getCount()));


        if (res != null && res.moveToFirst())
        {
            int i=0;
            do {

                Log.i(TAG, "loadSettingData: " + String.valueOf(i));

                String settingUUID = res.getString(res.getColumnIndex(DEVICE_SETTING_COLUMN_UUID));
                int settingZone = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_ZONE));

                // Row i fills slot i whatever its ZONE value; the stored UUID and zone go to the
                // constructor and every other field is then overwritten from the row.
                deviceSettings[i] = new DeviceSetting(settingUUID, settingZone);

                deviceSettings[i].mode = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_MODE));

                deviceSettings[i].mon = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_MON));
                deviceSettings[i].tue = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_TUE));
                deviceSettings[i].wed = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_WED));
                deviceSettings[i].thu = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_THU));
                deviceSettings[i].fri = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_FRI));
                deviceSettings[i].sat = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_SAT));
                deviceSettings[i].sun = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_SUN));


                deviceSettings[i].intervalDay = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_INTERVAL_DAY));
                deviceSettings[i].nextStartDay = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_NEXT_START_DAY));

                deviceSettings[i].odd31 = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_ODD_BUTTON));

                // Slot columns 1, 2 and 3 fill indexes 0, 1 and 2 of each time array, the same
                // mapping used when saving.
                deviceSettings[i].runTimeHours[0] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_1_HOUR));
                deviceSettings[i].runTimeMins[0] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_1_MIN));

                deviceSettings[i].startSwitches[0] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_1_SWITCH));

                deviceSettings[i].startHours[0] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_1_HOUR));
                deviceSettings[i].startMins[0] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_1_MIN));

                deviceSettings[i].runTimeHours[1] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_2_HOUR));
                deviceSettings[i].runTimeMins[1] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_2_MIN));

                deviceSettings[i].startSwitches[1] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_2_SWITCH));

                deviceSettings[i].startHours[1] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_2_HOUR));
                deviceSettings[i].startMins[1] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_2_MIN));

                deviceSettings[i].runTimeHours[2] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_3_HOUR));
                deviceSettings[i].runTimeMins[2] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_3_MIN));

                deviceSettings[i].startSwitches[2] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_3_SWITCH));

                deviceSettings[i].startHours[2] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_3_HOUR));
                deviceSettings[i].startMins[2] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_START_3_MIN));


                deviceSettings[i].cycleSwitch = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_SWITCH));

                deviceSettings[i].cycleStartHour = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_START_HOUR));
                deviceSettings[i].cycleStartMin = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_START_MIN));

                deviceSettings[i].cycleStopHour = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_STOP_HOUR));
                deviceSettings[i].cycleStopMin = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_STOP_MIN));


                deviceSettings[i].cycleRunTimeHour = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_HOUR));
                deviceSettings[i].cycleRunTimeMin = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_MIN));
                deviceSettings[i].cycleRunTimeSec = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_SEC));

                deviceSettings[i].cycleDelayTimeHour = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_HOUR));
                deviceSettings[i].cycleDelayTimeMin = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_MIN));
                deviceSettings[i].cycleDelayTimeSec = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_SEC));


                deviceSettings[i].rainSwitch = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RAIN_SWITCH));
                deviceSettings[i].rainDay = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_RAIN_DAY));

                deviceSettings[i].manualHour = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_MANUAL_HOUR));
                deviceSettings[i].manualMin = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_MANUAL_MIN));


                deviceSettings[i].isSynceds[0] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_IS_SYNCED_1));
                deviceSettings[i].isSynceds[1] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_IS_SYNCED_2));
                deviceSettings[i].isSynceds[2] = res.getInt(res.getColumnIndex(DEVICE_SETTING_COLUMN_IS_SYNCED_3));

                i++;
            } while (res.moveToNext());
        }
        res.close();
    }

    /**
     * Writes the in-memory MAC of the device at index to the row with that device's UUID; index
     * must lie within the list, or ArrayList.get throws. update reports how many rows changed, so
     * a UUID matching no row yields 0 and still returns true; only -1 counts as failure.
     */
    public boolean updateMacAtIndex(int index){
        iWaterDevice device = iWaterDevices.get(index);

        boolean success = false;

        ContentValues contentValues = new ContentValues();
        contentValues.put(DEVICE_COLUMN_MAC_ADDRESS, device.mac);

        long result = deviceDB.update(DEVICE_TABLE_NAME, contentValues, DEVICE_COLUMN_UUID + " = ? ", new String[] {iWaterDevices.get(index).uuid});

        if(result == -1){
            Log.i(TAG, "fail to update switch");
        }
        else {
            Log.i(TAG, "success to update switch ");
            success = true;
        }

        return success;

    }

    /**
     * Changes entry 0's name in memory before writing, so the list shows the new name even when
     * the write reports failure; the set call stores back the same object.
     */
    public boolean updateCustomName(String customName){
        boolean success = false;
        iWaterDevice device = iWaterDevices.get(0);
        device.customName = customName;
        iWaterDevices.set(0, device);


        ContentValues contentValues = new ContentValues();
        contentValues.put(DEVICE_COLUMN_CUSTOM_NAME, customName);

        long result = deviceDB.update(DEVICE_TABLE_NAME, contentValues, DEVICE_COLUMN_UUID + " = ? ", new String[] {iWaterDevices.get(0).uuid});

        if(result == -1){
            Log.i(TAG, "fail to update switch");
        }
        else {
            Log.i(TAG, "success to update switch ");
            success = true;
        }

        return success;
    }

    /**
     * Saves every zone of iWaterDevices entry 0 from deviceSettings, one update per zone keyed by
     * its uuidZone. It keeps going after a failed zone and returns false if any update reported
     * -1. UUID, UUIDZONE and ZONE are not rewritten, so a zone's identity never changes here.
     */
    public boolean updateDeviceSetting(){
        boolean success = true;
        iWaterDevice device = iWaterDevices.get(0);

        int totalZones = device.totalZone;

        Log.i(TAG, "updateDeviceSetting deviceTypeData.totalZone: " +  String.valueOf(device.totalZone));
        int i=0;
        // Runs totalZone times, so deviceSettings must hold at least that many non-null entries,
        // as loadSettingData or insertSettingByiWaterDevice leave it.
        for (i = 0; i < totalZones; i++) {
            ContentValues contentValues = new ContentValues();
            Log.i(TAG, "update mode update mode:" + String.valueOf(deviceSettings[i].mode));
            contentValues.put(DEVICE_SETTING_COLUMN_MODE, deviceSettings[i].mode);

            contentValues.put(DEVICE_SETTING_COLUMN_MON, deviceSettings[i].mon);
            contentValues.put(DEVICE_SETTING_COLUMN_TUE, deviceSettings[i].tue);
            contentValues.put(DEVICE_SETTING_COLUMN_WED, deviceSettings[i].wed);
            contentValues.put(DEVICE_SETTING_COLUMN_THU, deviceSettings[i].thu);
            contentValues.put(DEVICE_SETTING_COLUMN_FRI, deviceSettings[i].fri);
            contentValues.put(DEVICE_SETTING_COLUMN_SAT, deviceSettings[i].sat);
            contentValues.put(DEVICE_SETTING_COLUMN_SUN, deviceSettings[i].sun);

            contentValues.put(DEVICE_SETTING_COLUMN_INTERVAL_DAY, deviceSettings[i].intervalDay);
            contentValues.put(DEVICE_SETTING_COLUMN_NEXT_START_DAY, deviceSettings[i].nextStartDay);

            contentValues.put(DEVICE_SETTING_COLUMN_ODD_BUTTON, deviceSettings[i].odd31);

            contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_1_HOUR, deviceSettings[i].runTimeHours[0]);
            contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_1_MIN, deviceSettings[i].runTimeMins[0]);

            contentValues.put(DEVICE_SETTING_COLUMN_START_1_SWITCH, deviceSettings[i].startSwitches[0]);

            contentValues.put(DEVICE_SETTING_COLUMN_START_1_HOUR, deviceSettings[i].startHours[0]);
            contentValues.put(DEVICE_SETTING_COLUMN_START_1_MIN, deviceSettings[i].startMins[0]);

            contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_2_HOUR, deviceSettings[i].runTimeHours[1]);
            contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_2_MIN, deviceSettings[i].runTimeMins[1]);

            contentValues.put(DEVICE_SETTING_COLUMN_START_2_SWITCH, deviceSettings[i].startSwitches[1]);

            contentValues.put(DEVICE_SETTING_COLUMN_START_2_HOUR, deviceSettings[i].startHours[1]);
            contentValues.put(DEVICE_SETTING_COLUMN_START_2_MIN, deviceSettings[i].startMins[1]);

            contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_3_HOUR, deviceSettings[i].runTimeHours[2]);
            contentValues.put(DEVICE_SETTING_COLUMN_RUN_TIME_3_MIN, deviceSettings[i].runTimeMins[2]);

            contentValues.put(DEVICE_SETTING_COLUMN_START_3_SWITCH, deviceSettings[i].startSwitches[2]);

            contentValues.put(DEVICE_SETTING_COLUMN_START_3_HOUR, deviceSettings[i].startHours[2]);
            contentValues.put(DEVICE_SETTING_COLUMN_START_3_MIN, deviceSettings[i].startMins[2]);

            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_SWITCH, deviceSettings[i].cycleSwitch);
            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_START_HOUR, deviceSettings[i].cycleStartHour);
            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_START_MIN, deviceSettings[i].cycleStartMin);

            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_STOP_HOUR, deviceSettings[i].cycleStopHour);
            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_STOP_MIN, deviceSettings[i].cycleStopMin);

            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_HOUR, deviceSettings[i].cycleRunTimeHour);
            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_MIN, deviceSettings[i].cycleRunTimeMin);
            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_SEC, deviceSettings[i].cycleRunTimeSec);

            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_HOUR, deviceSettings[i].cycleDelayTimeHour);
            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_MIN, deviceSettings[i].cycleDelayTimeMin);
            contentValues.put(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_SEC, deviceSettings[i].cycleDelayTimeSec);


            contentValues.put(DEVICE_SETTING_COLUMN_RAIN_SWITCH, deviceSettings[i].rainSwitch);
            contentValues.put(DEVICE_SETTING_COLUMN_RAIN_DAY, deviceSettings[i].rainDay);

            contentValues.put(DEVICE_SETTING_COLUMN_MANUAL_HOUR, deviceSettings[i].manualHour);
            contentValues.put(DEVICE_SETTING_COLUMN_MANUAL_MIN, deviceSettings[i].manualMin);


            contentValues.put(DEVICE_SETTING_COLUMN_IS_SYNCED_1, deviceSettings[i].isSynceds[0]);
            contentValues.put(DEVICE_SETTING_COLUMN_IS_SYNCED_2, deviceSettings[i].isSynceds[1]);
            contentValues.put(DEVICE_SETTING_COLUMN_IS_SYNCED_3, deviceSettings[i].isSynceds[2]);



            long result = deviceDB.update(DEVICE_SETTING_TABLE_NAME, contentValues, DEVICE_SETTING_COLUMN_UUIDZONE + " = ? ", new String[] {deviceSettings[i].uuidZone});

            if(result == -1){
                Log.i(TAG, "fail to save data in zone: " + String.valueOf(i+1));
                success = false;
            }
            else {
                Log.i(TAG, "success to save data in zone: " + String.valueOf(i+1));
            }

        }

        return success;
    }




    /**
     * Sets entry 0's status in memory and in its device row. Only when the status equals
     * DEVICE_STATUS_LAST_UPDATE does it also write today's date to LAST_UPDATE; other statuses
     * leave the stored date as it was.
     */
    public boolean updateDeviceStatus(int status){
        boolean success = false;

        iWaterDevice device = iWaterDevices.get(0);
        device.setDeviceStatus(status);

        ContentValues contentValues = new ContentValues();
        contentValues.put(DEVICE_COLUMN_STATUS, status);

        if (status == iWaterDevice.DEVICE_STATUS_LAST_UPDATE) {
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so adding 1 gives the usual month number; March, value
            // 2, is written as 3.
            int currentMonth = calendar.get(Calendar.MONTH) + 1;
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            // Fields are joined day first with no zero padding, so the fifth of March is written
            // as 5/3/ followed by the four-digit year.
            String lastUpdateString =  String.valueOf(currentDay) + "/" + String.valueOf(currentMonth) + "/" + String.valueOf(currentYear);
            Log.i("lastUpdateString: ", lastUpdateString);

            device.lastUpdate = lastUpdateString;

            contentValues.put(DEVICE_COLUMN_LAST_UPDATE, lastUpdateString);
        }
        iWaterDevices.set(0, device);

        long result = deviceDB.update(DEVICE_TABLE_NAME, contentValues, DEVICE_COLUMN_UUID + " = ? ", new String[] {iWaterDevices.get(0).uuid});

        if(result == -1){
            Log.i("fail to update name", "");
            success = false;
        }
        else {
            Log.i("success to update name ", "");
            success = true;
        }

        return success;
    }


    /**
     * Writes IS_SELECTED for entry 0's row only; the in-memory device object is not updated, and
     * other devices' rows keep their flag.
     */
    public boolean updateSelected(int isSelected){
        boolean success = false;


        ContentValues contentValues = new ContentValues();
        contentValues.put(DEVICE_COLUMN_IS_SELECTED, isSelected);


        long result = deviceDB.update(DEVICE_TABLE_NAME, contentValues, DEVICE_COLUMN_UUID + " = ? ", new String[] {iWaterDevices.get(0).uuid});

        if(result == -1){
            Log.i(TAG, "fail to update switch");
            success = false;
        }
        else {
            Log.i(TAG, "success to update switch ");
            success = true;
        }

        return success;
    }

    /**
     * Writes the single version row with key 0 and fixed build and version values. A second call
     * finds key 0 taken, so insert returns -1 and this returns false.
     */
    public boolean insertVersion(){
        boolean success = true;
        // Insert
        ContentValues contentValues = new ContentValues();

        contentValues.put(VERSION_TABLE_KEY, 0);
        contentValues.put(VERSION_TABLE_LAST_BUILD_NUMBER, 249);
        contentValues.put(VERSION_TABLE_LAST_VERSION,   "2.7.249");

        long result = deviceDB.insert(VERSION_TABLE_NAME, null, contentValues);

        if(result != -1) {
            Log.i("success to save data", "");
        }
        else{
            Log.i("fail to save data ", "");
            success = false;
        }

        return success;
    }
    /**
     * Stores a new device and default zone settings. A UUID already present in the device table
     * makes it return false at once with nothing changed, and device.uuid must not be null because
     * equals is called on it. The new device becomes entry 0 of the in-memory list, and its
     * defaults then replace deviceSettings through insertSettingByiWaterDevice.
     */
    public boolean insertDevice(iWaterDevice device){
        boolean success = false;

        ArrayList<String> uuiDs = getUUIDsFromInfo();

        for (int i = 0; i < uuiDs.size(); i++) {
            if (device.uuid.equals(uuiDs.get(i)))
                return success;
        }

        // Insert
        ContentValues contentValues = new ContentValues();
        contentValues.put(DEVICE_COLUMN_UUID, device.uuid);
        contentValues.put(DEVICE_COLUMN_MAC_ADDRESS, device.mac);
        contentValues.put(DEVICE_COLUMN_DEVICE_TYPE, device.type);
        // New devices are always stored as selected; rows of earlier devices keep their stored
        // flag.
        contentValues.put(DEVICE_COLUMN_IS_SELECTED, 1);


        contentValues.put(DEVICE_COLUMN_PASSCODE, device.passCode);
        contentValues.put(DEVICE_COLUMN_CUSTOM_NAME, device.deviceName);
        contentValues.put(DEVICE_COLUMN_IS_RAINSENSOR_SUPPORTED, booleanToInt(device.isRainSensorSupport));

        contentValues.put(DEVICE_COLUMN_STATUS, device.deviceStatus);
        // Stored as the text "nil" until updateDeviceStatus writes a date.
        contentValues.put(DEVICE_COLUMN_LAST_UPDATE, "nil");


        long result = deviceDB.insert(DEVICE_TABLE_NAME, null, contentValues);

        if(result != -1) {
            Log.i("success to save data", "");
            success = true;
        }
        else{
            Log.i("fail to save data ", "");
            success = false;
        }

        // Runs even when the row insert failed. With a loaded list the new device takes index 0
        // and the old first entry moves to the end: [A, B] plus C becomes [C, B, A]. A null list
        // is left null.
        if (iWaterDevices != null) {
            if(iWaterDevices.size() > 0){
                iWaterDevice firstDevice = iWaterDevices.get(0);
                iWaterDevices.add(firstDevice);
                iWaterDevices.set(0, device);
            }
            else{
                iWaterDevices.add(device);
            }
        }

        // Runs whatever the device insert returned; both results must be true for the method to
        // return true.
        boolean isSuccessSettingDB = insertSettingByiWaterDevice(device);

        return isSuccessSettingDB && success;
    }

    /**
     * Returns an open cursor over every device row; the caller must close it.
     */
    public Cursor getAllDevice(){
        return deviceDB.rawQuery("select * from " + DEVICE_TABLE_NAME, null);
    }

    /**
     * Counts rows with a COUNT query, without loading them into a cursor.
     */
    public int numberOfRows(){
        return (int)DatabaseUtils.queryNumEntries(deviceDB, DEVICE_TABLE_NAME);
    }

    /**
     * Fetches the writable handle again and counts by loading every device row into a cursor.
     */
    public int getCount(){
        deviceDB = this.getWritableDatabase();
        Cursor cursor = deviceDB.rawQuery("select * from " + DEVICE_TABLE_NAME, null);
        return cursor.getCount();
    }

    /**
     * Compares deviceSettings with the stored rows of entry 0, row i against slot i, and returns
     * true at the first differing schedule field. It returns false when every compared field
     * matches or the device has no rows. UUID, UUIDZONE and ZONE are not compared. deviceSettings
     * must be filled first, as loadSettingData does.
     */
    public Boolean isDataModified(){

        iWaterDevice editingDevice = iWaterDevices.get(0);
        String uuid = editingDevice.uuid;

        Log.i("editingDevice  uuid:", String.valueOf(uuid));

        Cursor checkingData = deviceDB.rawQuery("select * from " + DEVICE_SETTING_TABLE_NAME + " where " + DEVICE_SETTING_COLUMN_UUID + "=?", new String[] {String.valueOf(uuid)});

        try {
        if (checkingData != null && checkingData.moveToFirst())
        {
            int i = 0;
            do {

                // Each early return passes through the finally block below, so the cursor is
                // closed on every exit.
                if (deviceSettings[i].mode != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_MODE)))
                    return true;
                if (deviceSettings[i].mon != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_MON)))
                    return true;
                if (deviceSettings[i].tue != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_TUE)))
                    return true;
                if (deviceSettings[i].wed != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_WED)))
                    return true;
                if (deviceSettings[i].thu != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_THU)))
                    return true;
                if (deviceSettings[i].fri != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_FRI)))
                    return true;
                if (deviceSettings[i].sat != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_SAT)))
                    return true;
                if (deviceSettings[i].sun != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_SUN)))
                    return true;


                if (deviceSettings[i].intervalDay != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_INTERVAL_DAY)))
                    return true;
                if (deviceSettings[i].nextStartDay != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_NEXT_START_DAY)))
                    return true;

                if (deviceSettings[i].odd31 != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_ODD_BUTTON)))
                    return true;


                if (deviceSettings[i].runTimeHours[0] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_1_HOUR)))
                    return true;
                if (deviceSettings[i].runTimeMins[0] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_1_MIN)))
                    return true;
                if (deviceSettings[i].startSwitches[0] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_1_SWITCH)))
                    return true;
                if (deviceSettings[i].startHours[0] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_1_HOUR)))
                    return true;
                if (deviceSettings[i].startMins[0] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_1_MIN)))
                    return true;


                if (deviceSettings[i].runTimeHours[1] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_2_HOUR)))
                    return true;
                if (deviceSettings[i].runTimeMins[1] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_2_MIN)))
                    return true;
                if (deviceSettings[i].startSwitches[1] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_2_SWITCH)))
                    return true;
                if (deviceSettings[i].startHours[1] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_2_HOUR)))
                    return true;
                if (deviceSettings[i].startMins[1] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_2_MIN)))
                    return true;


                if (deviceSettings[i].runTimeHours[2] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_3_HOUR)))
                    return true;
                if (deviceSettings[i].runTimeMins[2] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RUN_TIME_3_MIN)))
                    return true;
                if (deviceSettings[i].startSwitches[2] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_3_SWITCH)))
                    return true;
                if (deviceSettings[i].startHours[2] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_3_HOUR)))
                    return true;
                if (deviceSettings[i].startMins[2] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_START_3_MIN)))
                    return true;


                if (deviceSettings[i].cycleSwitch != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_SWITCH)))
                    return true;
                if (deviceSettings[i].cycleStartHour != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_START_HOUR)))
                    return true;
                if (deviceSettings[i].cycleStartMin != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_START_MIN)))
                    return true;


                if (deviceSettings[i].cycleStopHour != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_STOP_HOUR)))
                    return true;
                if (deviceSettings[i].cycleStopMin != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_STOP_MIN)))
                    return true;


                if (deviceSettings[i].cycleRunTimeHour != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_HOUR)))
                    return true;
                if (deviceSettings[i].cycleRunTimeMin != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_MIN)))
                    return true;
                if (deviceSettings[i].cycleRunTimeSec != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_RUN_TIME_SEC)))
                    return true;


                if (deviceSettings[i].cycleDelayTimeHour != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_HOUR)))
                    return true;
                if (deviceSettings[i].cycleDelayTimeMin != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_MIN)))
                    return true;
                if (deviceSettings[i].cycleDelayTimeSec != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_CYCLE_DELAY_TIME_SEC)))
                    return true;


                if (deviceSettings[i].rainSwitch != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RAIN_SWITCH)))
                    return true;
                if (deviceSettings[i].rainDay != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_RAIN_DAY)))
                    return true;


                if (deviceSettings[i].manualHour != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_MANUAL_HOUR)))
                    return true;
                if (deviceSettings[i].manualMin != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_MANUAL_MIN)))
                    return true;

                // The sync flags are compared too, so changing only a sync flag in memory counts
                // as a modification.
                if (deviceSettings[i].isSynceds[0] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_IS_SYNCED_1)))
                    return true;
                if (deviceSettings[i].isSynceds[1] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_IS_SYNCED_2)))
                    return true;
                if (deviceSettings[i].isSynceds[2] != checkingData.getInt(checkingData.getColumnIndex(DEVICE_SETTING_COLUMN_IS_SYNCED_3)))
                    return true;

                i++;


            } while (checkingData.moveToNext());
        }
        } finally {
            checkingData.close();
        }

        return false;
    }

    /**
     * Removes the device row and all its zone rows; the in-memory list and deviceSettings stay as
     * they were. A null uuid becomes the text "null" through String.valueOf, so only rows holding
     * that text would match.
     */
    public void deleteDevice(String uuid){
        if (deviceDB == null)
            return;

        deviceDB.delete(DEVICE_TABLE_NAME, DEVICE_COLUMN_UUID + " = ? ", new String[] {String.valueOf(uuid)});

        deviceDB.delete(DEVICE_SETTING_TABLE_NAME, DEVICE_SETTING_COLUMN_UUID + " = ? ", new String[] {String.valueOf(uuid)});
    }

    /**
     * Removes only the zone rows; a later loadSettingData finds none and recreates defaults
     * through insertSettingByiWaterDevice.
     */
    public void deleteSetting(String uuid){
        if (deviceDB == null)
            return;

        deviceDB.delete(DEVICE_SETTING_TABLE_NAME, DEVICE_SETTING_COLUMN_UUID + " = ? ", new String[] {String.valueOf(uuid)});

    }

    /**
     * Replaces any earlier listener; passing null stops the rename callback.
     */
    public void setOnFinishedRenameListener(OnFinishedRenameListener listener){
        this.finishedRenameListener = listener;
    }

    /**
     * Shows a dialog with a text field for renaming iWaterDevices entry 0. OK saves the text
     * through updateCustomName when it differs from the current name and passes it to the listener
     * either way; Cancel only closes. Entry 0 must exist with a non-null name when OK is pressed.
     */
    public void showRenameAlert(Activity target) {


        final AlertDialog.Builder alert = new AlertDialog.Builder(target);

        final Activity activity = target;

        final EditText input = new EditText(activity);
        // The field fills the dialog's content area.
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));


        alert.setTitle("Please enter a name")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is used as typed, with no trimming, so an empty entry is saved
                        // as the name when it differs from the current one.
                        String formalText = input.getText().toString();

                        if (!iWaterDevices.get(0).customName.equals(formalText))
                            updateCustomName(formalText);

                        // Called for unchanged names too, so the listener cannot tell whether a
                        // write happened.
                        if(finishedRenameListener != null)
                            finishedRenameListener.OnFinishedRename(formalText);

                        input.requestFocus();

                        InputMethodManager inputManager = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        // toggleSoftInput flips the keyboard's state, hiding it when it is showing
                        // and showing it otherwise.
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        input.requestFocus();

                        InputMethodManager inputManager = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        dialog.cancel();
                    }
                });
        // Focus and keyboard are requested after show so the field is on screen when the keyboard
        // is raised.
        alert.show();

        input.requestFocus();

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is explicitly closed, such as by the toggle
        // calls in either button.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Single callback that receives the text entered in the rename dialog.
     */
    public interface OnFinishedRenameListener {
        void OnFinishedRename(String name);
    }
}
