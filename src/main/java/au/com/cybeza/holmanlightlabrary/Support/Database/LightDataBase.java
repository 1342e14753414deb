/*
 * Stores up to four light devices and one row of eight preset colours in a local SQLite database,
 * and mirrors both in public arrays that the rest of the app reads and edits. The constructor
 * opens the writable database, inserts the preset row when the preset table is empty, then fills
 * presets and lightDeviceInfos from the tables. A new device is staged by
 * addNewLightTempDataWithUUID at the slot equal to the stored row count and then written by
 * insertDevice, so the two must run in that order. Edits to array entries reach the tables only
 * through updateCustomName, updateLightSetting or updatePreset, and editingIndex picks the device
 * that rename and delete act on.
 */
package au.com.cybeza.holmanlightlabrary.Support.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The light database, include two tables for different data: HOLMAN_LIGHT_INFO_DB, HOLMAN_LIGHT_PRESET_DB.
 */
public class LightDataBase extends SQLiteOpenHelper {

    /**
     * Log tag taken from the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * SQL column type names joined into the CREATE TABLE statements built in onCreate.
     */
    private final String INTEGER = "INTEGER";
    private final String TEXT = "TEXT";
    private static final String DATABASE_NAME = "holmanlight.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * onUpgrade run, which drops every saved device and preset.
     */
    private static final int DATA_BASE_VERSION = 1;

    /**
     * One row per device, keyed by the UUID text primary key; inserting a second row with the same
     * UUID fails and insert returns -1.
     */
    private static final String HOLMAN_LIGHT_INFO_TABLE_NAME = "HOLMAN_LIGHT_INFO_DB";
    private static final String HOLMAN_LIGHT_INFO_UUID = "UUID";
    private static final String HOLMAN_LIGHT_INFO_NAME = "NAME";
    private static final String HOLMAN_LIGHT_INFO_TYPE = "TYPE";
    private static final String HOLMAN_LIGHT_INFO_BRIGHTNESS = "BRIGHTNESS";
    private static final String HOLMAN_LIGHT_INFO_FLASH_SWITCH = "FLASH_SWITCH";
    private static final String HOLMAN_LIGHT_INFO_FLASH_INDEX = "FLASH_INDEX";
    private static final String HOLMAN_LIGHT_INFO_TIMER_SWITCH = "TIMER_SWITCH";
    private static final String HOLMAN_LIGHT_INFO_TIME_ON_HOUR = "ON_HOUR";
    private static final String HOLMAN_LIGHT_INFO_TIME_ON_MIN = "ON_MIN";
    private static final String HOLMAN_LIGHT_INFO_TIME_OFF_HOUR = "OFF_HOUR";
    private static final String HOLMAN_LIGHT_INFO_TIME_OFF_MIN = "OFF_MIN";
    private static final String HOLMAN_LIGHT_INFO_LAST_COLOR = "LAST_COLOR";
    private static final String HOLMAN_LIGHT_INFO_KELVIN = "KELVIN";
    private static final String HOLMAN_LIGHT_INFO_SELECTED_PRESET = "SELECTED_PRESET";

    /**
     * Holds a single row whose ID column is the ID constant; the eight COLOR columns hold the
     * preset colours as ints.
     */
    private static final String HOLMAN_LIGHT_PRESET_TABLE_NAME = "HOLMAN_LIGHT_PRESET_DB";
    private static final String HOLMAN_LIGHT_PRESET_ID = "ID";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_1 = "COLOR_1";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_2 = "COLOR_2";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_3 = "COLOR_3";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_4 = "COLOR_4";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_5 = "COLOR_5";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_6 = "COLOR_6";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_7 = "COLOR_7";
    private static final String HOLMAN_LIGHT_PRESET_COLOR_8 = "COLOR_8";

    /**
     * Primary-key value of the one preset row: initialPreset inserts it and updatePreset matches
     * it.
     */
    private static final String ID = "PRESET";


    /**
     * Opened once in the constructor and kept open for the life of the instance; every query and
     * write in this class goes through it.
     */
    private SQLiteDatabase lightDB;

    /**
     * Slots fill from index 0 in table order; with four slots, touching a fifth device throws
     * ArrayIndexOutOfBoundsException.
     */
    public LightDeviceInfo[] lightDeviceInfos;
    /**
     * Eight colours: index 0 holds COLOR_1, and so on up to index 7 for COLOR_8.
     */
    public int[] presets;
    /**
     * Slot read at call time by deleteDevice and updateCustomName to pick the device they act on.
     */
    public int editingIndex;
    /**
     * Reference captured by setEditingIndex; loadLightData replaces array slots with new objects
     * without updating it.
     */
    public LightDeviceInfo editingLightInfo;
    /**
     * Filled only by shareLightDataBase(Context); the constructor does not set it, so a directly
     * constructed instance is a separate copy.
     */
    public static LightDataBase shareLightDataBase;


    public LightDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATA_BASE_VERSION);

        // getWritableDatabase runs onCreate, or onUpgrade on a version change, before it returns,
        // so both tables exist before the preset check below.
        lightDB = getWritableDatabase();

        // The default row is inserted only while the preset table is empty, so later launches keep
        // the saved colours.
        if (!isPresetExisted()) {
            initialPreset();
        }

        // The arrays must be allocated before the two load calls below, which write into them.
        lightDeviceInfos = new LightDeviceInfo[4];
        presets = new int[8];

        loadPreset();
        loadLightData();
    }

    /**
     * Initial default values to database.
     **/
    private void initialPreset() {

        ContentValues values = new ContentValues();
        // This constant key is what updatePreset later matches to find the row.
        values.put(HOLMAN_LIGHT_PRESET_ID, ID);

        // 0xffffffff is the int -1, and each of the eight colours starts as that integer.
        values.put(HOLMAN_LIGHT_PRESET_COLOR_1, 0xffffffff);
        values.put(HOLMAN_LIGHT_PRESET_COLOR_2, 0xffffffff);
        values.put(HOLMAN_LIGHT_PRESET_COLOR_3, 0xffffffff);
        values.put(HOLMAN_LIGHT_PRESET_COLOR_4, 0xffffffff);
        values.put(HOLMAN_LIGHT_PRESET_COLOR_5, 0xffffffff);
        values.put(HOLMAN_LIGHT_PRESET_COLOR_6, 0xffffffff);
        values.put(HOLMAN_LIGHT_PRESET_COLOR_7, 0xffffffff);
        values.put(HOLMAN_LIGHT_PRESET_COLOR_8, 0xffffffff);

        // insert returns the new row id or -1 on failure; the result is only logged, and
        // loadPreset leaves presets at zero if no row was stored.
        long success = lightDB.insert(HOLMAN_LIGHT_PRESET_TABLE_NAME, null, values);
        if (success != -1) {
            Log.e("", "success to initial preset");
        } else {
            Log.i("", "fail to initial preset");
        }

    }

    /**
     * Returns the shared database instance, creating it on the first call.
     *
     * @param context database context.
     * @return the data base instance.
     */
    public static LightDataBase shareLightDataBase(Context context) {
        // Only the first call constructs; later calls return the same instance and ignore their
        // context argument.
        if (shareLightDataBase == null) {
            shareLightDataBase = new LightDataBase(context);
            Log.i("shareLightDataBase", String.valueOf(shareLightDataBase));
        }
        return shareLightDataBase;
    }

    /**
     * Add a new device to the in-memory list, after the ones already stored.
     *
     * @param uuid device identifier
     */
    public void addNewLightTempDataWithUUID(String uuid) {

        // The label number is one past the stored rows: with two stored devices it is "3".
        String number = String.valueOf(count() + 1);

        // Lands in the first slot past the stored rows, slot 2 when two rows exist, replacing
        // anything staged there before; nothing is saved until insertDevice.
        lightDeviceInfos[count()] = new LightDeviceInfo(uuid, "Light Source " + number);

    }

    /**
     * Get how many devices in the database.
     *
     * @return total light source amount.
     */
    public int count() {
        // Fetches every row and reads the cursor's row count, giving the same value as
        // numberOfRows.
        Cursor cursor = lightDB.rawQuery("select * from " +
                HOLMAN_LIGHT_INFO_TABLE_NAME, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Copies every light row, in table order, into slots 0, 1, 2 and so on with new objects; slots
     * past the last row keep their old contents.
     */
    public void loadLightData() {

        String sql = "select * from " + HOLMAN_LIGHT_INFO_TABLE_NAME;

        Cursor cursor = lightDB.rawQuery(sql, null);

        // With an empty table moveToFirst is false and the array is left untouched.
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                // Columns are looked up by name, so the result does not depend on column order in
                // the table.
                String uuid = cursor.getString(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_UUID));
                String name = cursor.getString(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_NAME));

                LightDeviceInfo lightDeviceInfo = new LightDeviceInfo(uuid, name);

                lightDeviceInfos[i] = lightDeviceInfo;

                lightDeviceInfos[i].type = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_TYPE));
                lightDeviceInfos[i].brightness = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_BRIGHTNESS));
                lightDeviceInfos[i].flashSwitch = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_FLASH_SWITCH));
                lightDeviceInfos[i].flashIndex = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_FLASH_INDEX));
                lightDeviceInfos[i].timerSwitch = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_TIMER_SWITCH));
                lightDeviceInfos[i].onHour = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_TIME_ON_HOUR));
                lightDeviceInfos[i].onMin = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_TIME_ON_MIN));
                lightDeviceInfos[i].offHour = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_TIME_OFF_HOUR));
                lightDeviceInfos[i].offMin = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_TIME_OFF_MIN));
                lightDeviceInfos[i].lastColor = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_LAST_COLOR));
                lightDeviceInfos[i].kelvin = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_KELVIN));
                lightDeviceInfos[i].selectedPreset = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_INFO_SELECTED_PRESET));

                i++;

                // Only logs once the last row has been copied.
                if (i == cursor.getCount()) {

                    Log.i(TAG, "loaded all data");
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Each preset row overwrites all eight entries, so with the single seeded row presets hold its
     * colours; with no row the array keeps its values.
     */
    public void loadPreset() {

        String sql = "select * from " + HOLMAN_LIGHT_PRESET_TABLE_NAME;

        Cursor cursor = lightDB.rawQuery(sql, null);

        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                presets[0] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_1));
                presets[1] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_2));
                presets[2] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_3));
                presets[3] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_4));
                presets[4] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_5));
                presets[5] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_6));
                presets[6] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_7));
                presets[7] = cursor.getInt(cursor.getColumnIndex(HOLMAN_LIGHT_PRESET_COLOR_8));

                i++;
                if (i == cursor.getCount()) {

                    Log.i(TAG, "loaded all preset");
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

    }

    /**
     * True when the preset table has at least one row; the cursor is closed on both branches
     * before returning.
     */
    public boolean isPresetExisted() {

        boolean result = false;
        Cursor cursor = lightDB.rawQuery("select * from " + HOLMAN_LIGHT_PRESET_TABLE_NAME, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            result = true;
        } else {
            cursor.close();
            result = false;
        }
        return result;
    }

    /**
     * get the amount of the rows of the light table.
     *
     * @return number of rows.
     */
    public int numberOfRows() {
        // queryNumEntries runs a count query instead of fetching rows; its long result is cast to
        // int.
        return (int) DatabaseUtils.queryNumEntries(lightDB, HOLMAN_LIGHT_INFO_TABLE_NAME);
    }


    /**
     * Writes the entry at slot count(), the one addNewLightTempDataWithUUID just staged, as a new
     * row; the row count stays the same until the insert, so every column reads the same slot.
     * Returns false when insert gives -1, such as for a duplicate UUID.
     */
    public boolean insertDevice() {
        boolean result = true;
        ContentValues contentValues;

        contentValues = new ContentValues();

        contentValues.put(HOLMAN_LIGHT_INFO_UUID, lightDeviceInfos[count()].uuid);
        contentValues.put(HOLMAN_LIGHT_INFO_NAME, lightDeviceInfos[count()].name);
        contentValues.put(HOLMAN_LIGHT_INFO_TYPE, lightDeviceInfos[count()].type);
        contentValues.put(HOLMAN_LIGHT_INFO_BRIGHTNESS, lightDeviceInfos[count()].brightness);
        contentValues.put(HOLMAN_LIGHT_INFO_FLASH_SWITCH, lightDeviceInfos[count()].flashSwitch);
        contentValues.put(HOLMAN_LIGHT_INFO_FLASH_INDEX, lightDeviceInfos[count()].flashIndex);
        contentValues.put(HOLMAN_LIGHT_INFO_TIMER_SWITCH, lightDeviceInfos[count()].timerSwitch);
        contentValues.put(HOLMAN_LIGHT_INFO_TIME_ON_HOUR, lightDeviceInfos[count()].onHour);
        contentValues.put(HOLMAN_LIGHT_INFO_TIME_ON_MIN, lightDeviceInfos[count()].onMin);
        contentValues.put(HOLMAN_LIGHT_INFO_TIME_OFF_HOUR, lightDeviceInfos[count()].offHour);
        contentValues.put(HOLMAN_LIGHT_INFO_TIME_OFF_MIN, lightDeviceInfos[count()].offMin);
        contentValues.put(HOLMAN_LIGHT_INFO_LAST_COLOR, lightDeviceInfos[count()].lastColor);
        contentValues.put(HOLMAN_LIGHT_INFO_KELVIN, lightDeviceInfos[count()].kelvin);
        contentValues.put(HOLMAN_LIGHT_INFO_SELECTED_PRESET, lightDeviceInfos[count()].selectedPreset);


        long success = lightDB.insert(HOLMAN_LIGHT_INFO_TABLE_NAME, null, contentValues);
        if (success != -1) {
            Log.i(TAG, "success to save new light");
        } else {
            Log.i(TAG, "fail to save new light");
            result = false;
        }

        return result;
    }


    /**
     * Maps true to 1 and false to 0, matching intToBoolean, where only 1 reads as true and any
     * other value, such as 2, reads as false.
     */
    public int booleanToInt(boolean bool) {
        if (bool) {
            return 1;
        }
        return 0;
    }

    public boolean intToBoolean(int integer) {
        return integer == 1;
    }

    /**
     * Deletes the stored row with the editing device's UUID, clears the slot past the last row,
     * then reloads so the remaining rows fill slots from 0. With two devices, deleting slot 0
     * moves the device from slot 1 into slot 0.
     */
    public void deleteDevice() {

        // The device is read before the delete, because the reload below shifts the slots.
        LightDeviceInfo device = lightDeviceInfos[editingIndex];
        // String.valueOf turns a null uuid into the text "null", which is then matched against the
        // UUID column.
        lightDB.delete(HOLMAN_LIGHT_INFO_TABLE_NAME, HOLMAN_LIGHT_INFO_UUID + " = ? ", new String[]{String.valueOf(device.uuid)});
        // count() is already one lower here, so this clears the old last slot, which the reload
        // will not overwrite: with three devices, slot 2 is nulled and slots 0 and 1 are refilled.
        lightDeviceInfos[count()] = null;
        loadLightData();

    }

    /**
     * Holds one listener; each call to the setter replaces the previous one.
     */
    OnFinishedRenameListener finishedRenameListener;

    public void setOnFinishedRenameListener(OnFinishedRenameListener listener) {
        finishedRenameListener = listener;
    }

    /**
     * Callback that receives the new device name.
     */
    public interface OnFinishedRenameListener {
        void OnFinishedRename(String name);
    }

    /**
     * Sets the in-memory name first, so the array shows it even when no row matches; returns true
     * only if the update changed at least one row with that UUID.
     */
    public boolean updateCustomName(String name) {
        boolean result = false;

        LightDeviceInfo device = lightDeviceInfos[editingIndex];
        device.name = name;

        ContentValues contentValues = new ContentValues();
        contentValues.put(HOLMAN_LIGHT_INFO_NAME, name);

        if (lightDB.update(HOLMAN_LIGHT_INFO_TABLE_NAME, contentValues, HOLMAN_LIGHT_INFO_UUID + " = ? ",
                new String[]{
                        device.uuid
                }) == 0) {
            Log.i(TAG, "fail to update name");
        } else {
            Log.i(TAG, "success to update name ");
            result = true;
        }

        return result;
    }

    /**
     * Saves each slot below count() to the row with its UUID; UUID is not among the written
     * columns, so keys never change. A slot whose update hits no row sets the result to false, but
     * the loop still saves the rest.
     */
    public boolean updateLightSetting() {
        boolean result = true;
        for (int i = 0; i < count(); i++) {
            LightDeviceInfo device = lightDeviceInfos[i];

            ContentValues contentValues = new ContentValues();
            Log.i(TAG,"update DB" + device.uuid);
            contentValues.put(HOLMAN_LIGHT_INFO_NAME, device.name);
            contentValues.put(HOLMAN_LIGHT_INFO_TYPE, device.type);
            contentValues.put(HOLMAN_LIGHT_INFO_BRIGHTNESS, device.brightness);
            contentValues.put(HOLMAN_LIGHT_INFO_FLASH_SWITCH, device.flashSwitch);
            contentValues.put(HOLMAN_LIGHT_INFO_FLASH_INDEX, device.flashIndex);
            contentValues.put(HOLMAN_LIGHT_INFO_TIMER_SWITCH, device.timerSwitch);
            contentValues.put(HOLMAN_LIGHT_INFO_TIME_ON_HOUR, device.onHour);
            contentValues.put(HOLMAN_LIGHT_INFO_TIME_ON_MIN, device.onMin);
            contentValues.put(HOLMAN_LIGHT_INFO_TIME_OFF_HOUR, device.offHour);
            contentValues.put(HOLMAN_LIGHT_INFO_TIME_OFF_MIN, device.offMin);
            contentValues.put(HOLMAN_LIGHT_INFO_LAST_COLOR, device.lastColor);
            contentValues.put(HOLMAN_LIGHT_INFO_KELVIN, device.kelvin);
            contentValues.put(HOLMAN_LIGHT_INFO_SELECTED_PRESET, device.selectedPreset);

            if (lightDB.update(HOLMAN_LIGHT_INFO_TABLE_NAME, contentValues, HOLMAN_LIGHT_INFO_UUID + " = ? ",
                    new String[]{
                            device.uuid
                    }) > 0) {
                Log.i(TAG, "success to save DB : " + device.uuid);
            } else {
                Log.i(TAG, "fail to save DB : " + device.uuid);
                result = false;
            }

        }
        return result;
    }

    /**
     * Writes the eight in-memory presets to the single preset row keyed by ID. Returns false if
     * that row is not updated.
     */
    public boolean updatePreset() {
        boolean result = true;

        ContentValues contentValues = new ContentValues();

        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_1, presets[0]);
        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_2, presets[1]);
        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_3, presets[2]);
        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_4, presets[3]);
        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_5, presets[4]);
        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_6, presets[5]);
        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_7, presets[6]);
        contentValues.put(HOLMAN_LIGHT_PRESET_COLOR_8, presets[7]);

        // update returns the number of rows changed, which is 0 when the preset row is missing.
        if (lightDB.update(HOLMAN_LIGHT_PRESET_TABLE_NAME, contentValues, HOLMAN_LIGHT_PRESET_ID + " = ? ",
                new String[]{
                        ID
                }) > 0) {
            Log.i(TAG, "success to save preset : ");
        } else {
            Log.i(TAG, "fail to save preset : ");
            result = false;
        }

        return result;
    }

    /**
     * Builds both tables; IF NOT EXISTS leaves an existing table alone.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        Log.i(TAG, "onCreate: ");

        // The ID is a text primary key, followed by eight integer colour columns.
        String createPresetTable = "CREATE TABLE IF NOT EXISTS " + HOLMAN_LIGHT_PRESET_TABLE_NAME +
                "(" + HOLMAN_LIGHT_PRESET_ID + " " + TEXT + " PRIMARY KEY"
                + "," + HOLMAN_LIGHT_PRESET_COLOR_1 + " " + INTEGER
                + "," + HOLMAN_LIGHT_PRESET_COLOR_2 + " " + INTEGER
                + "," + HOLMAN_LIGHT_PRESET_COLOR_3 + " " + INTEGER
                + "," + HOLMAN_LIGHT_PRESET_COLOR_4 + " " + INTEGER
                + "," + HOLMAN_LIGHT_PRESET_COLOR_5 + " " + INTEGER
                + "," + HOLMAN_LIGHT_PRESET_COLOR_6 + " " + INTEGER
                + "," + HOLMAN_LIGHT_PRESET_COLOR_7 + " " + INTEGER
                + "," + HOLMAN_LIGHT_PRESET_COLOR_8 + " " + INTEGER
                + ")";
        sqLiteDatabase.execSQL(createPresetTable);


        // UUID is a text primary key, then NAME as text and twelve integer columns matching the
        // fields loadLightData copies.
        String createLightTable = "CREATE TABLE IF NOT EXISTS " + HOLMAN_LIGHT_INFO_TABLE_NAME +
                "(" + HOLMAN_LIGHT_INFO_UUID + " " + TEXT + " PRIMARY KEY"
                + "," + HOLMAN_LIGHT_INFO_NAME + " " + TEXT
                + "," + HOLMAN_LIGHT_INFO_TYPE + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_BRIGHTNESS + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_FLASH_SWITCH + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_FLASH_INDEX + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_TIMER_SWITCH + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_TIME_ON_HOUR + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_TIME_ON_MIN + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_TIME_OFF_HOUR + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_TIME_OFF_MIN + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_LAST_COLOR + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_KELVIN + " " + INTEGER
                + "," + HOLMAN_LIGHT_INFO_SELECTED_PRESET + " " + INTEGER
                + ")";
        sqLiteDatabase.execSQL(createLightTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        Log.i(TAG, "onUpgrade: ");

        // Drops both tables, losing every device and preset, and rebuilds them empty; since this
        // runs inside getWritableDatabase, the constructor's preset check then finds the table
        // empty and inserts the default row again.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + HOLMAN_LIGHT_PRESET_TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + HOLMAN_LIGHT_INFO_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Every stored light row. The caller closes the cursor; the shared database stays open.
     */
    public Cursor getAllDevice() {

        return lightDB.rawQuery("select * from " + HOLMAN_LIGHT_INFO_TABLE_NAME, null);
    }

    /**
     * The index must be 0 to 3 or the array access throws; an empty slot makes editingLightInfo
     * null.
     */
    public void setEditingIndex(int index) {
        editingIndex = index;
        editingLightInfo = lightDeviceInfos[editingIndex];
    }


}
