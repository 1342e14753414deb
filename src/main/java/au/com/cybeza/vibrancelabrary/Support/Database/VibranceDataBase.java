/*
 * Keeps an app's lighting data in a local SQLite database and mirrors it in public in-memory
 * arrays that callers read and edit before asking for a save. It holds four shared tables: a scene
 * counter, one row of eight preset colours, one info row per device keyed by its address, and a
 * show table with one SCENE_ORDER column per scene slot. Each device also gets its own scene table
 * named after its address. A caller gets the single instance, calls loadAll to fill presets,
 * deviceInfos, scenes and shows from disk, changes those arrays, then calls the matching update or
 * insert method. Adding a device is two steps: addNewLightTempDataWithUUID stages it in the slot
 * at index count(), then insertDevice stores it.
 */
package au.com.cybeza.vibrancelabrary.Support.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import au.com.cybeza.vibrancelabrary.Color.STColor;
import au.com.cybeza.vibrancelabrary.Identifier.VibranceIdentifier;

import hk.com.welviro.welviro.FTLog;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper that opens the database once in its constructor and keeps that handle in
 * lightDB for every later query. Device, scene and show arrays have four slots, so at most four
 * devices and four shows fit in memory.
 */
public class VibranceDataBase extends SQLiteOpenHelper {
    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    private static final String DATABASE_NAME       = "VIBRANCE.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers while the
     * database is opened.
     */
    private static final int    DATA_BASE_VERSION    = 6;

    private static final String VIBRANCE_COUNT_TABLE_NAME = "VIBRANCE_COUNT_DB";
    private static final String VIBRANCE_COUNT_KEY = "COUNT_KEY";
    private static final String VIBRANCE_COUNT_OF_SCENE = "COUNT_OF_SCENE";

    private static final String VIBRANCE_PRESET_TABLE_NAME = "VIBRANCE_PRESET_DB";
    private static final String VIBRANCE_PRESET_ID = "ID";
    private static final String VIBRANCE_PRESET_COLOR_1 = "COLOR_1";
    private static final String VIBRANCE_PRESET_COLOR_2 = "COLOR_2";
    private static final String VIBRANCE_PRESET_COLOR_3 = "COLOR_3";
    private static final String VIBRANCE_PRESET_COLOR_4 = "COLOR_4";
    private static final String VIBRANCE_PRESET_COLOR_5 = "COLOR_5";
    private static final String VIBRANCE_PRESET_COLOR_6 = "COLOR_6";
    private static final String VIBRANCE_PRESET_COLOR_7 = "COLOR_7";
    private static final String VIBRANCE_PRESET_COLOR_8 = "COLOR_8";
    /**
     * The one key value used for the single preset row, both when it is seeded and when it is
     * updated.
     */
    private static final String ID = "PRESET";

    private static final String VIBRANCE_INFO_TABLE_NAME = "VIBRANCE_INFO_DB";
    private static final String VIBRANCE_INFO_UUID = "UUID";
    private static final String VIBRANCE_INFO_NAME = "NAME";
    private static final String VIBRANCE_INFO_TYPE = "TYPE";
    private static final String VIBRANCE_INFO_PASSCODE = "PASSCODE";
    private static final String VIBRANCE_INFO_FIRMWARE_VERSION = "FW_VERSION";

    private static final String VIBRANCE_SCENE_KEY = "SCENE_KEY";
    private static final String VIBRANCE_SCENE_RUNTIME = "RUN_TIME";
    private static final String VIBRANCE_SCENE_FLASH_SWITCH = "FLASH_SWITCH";
    private static final String VIBRANCE_SCENE_FLASH_INDEX = "FLASH_INDEX";
    private static final String VIBRANCE_SCENE_SPEED = "SPEED";
    private static final String VIBRANCE_SCENE_START_COLOR = "START_COLOR";
    private static final String VIBRANCE_SCENE_STOP_COLOR = "STOP_COLOR";
    private static final String VIBRANCE_SCENE_START_WHITE = "START_WHITE";
    private static final String VIBRANCE_SCENE_STOP_WHITE = "STOP_WHITE";
    private static final String VIBRANCE_SCENE_MAX_INTENSITY = "MAX_INTENSITY";
    private static final String VIBRANCE_SCENE_SELECTED_PRESET = "SELECTED_PRESET";

    private static final String VIBRANCE_SHOW_TABLE_NAME = "VIBRANCE_SHOW_DB";
    private static final String VIBRANCE_SHOW_KEY = "SHOW_KEY";
    private static final String VIBRANCE_SHOW_WEEK_DAY = "WEEK_DAY";
    private static final String VIBRANCE_SHOW_ENABLE = "ENABLE";
    private static final String VIBRANCE_SHOW_START_HOUR = "START_HOUR";
    private static final String VIBRANCE_SHOW_START_MIN = "START_MIN";
    private static final String VIBRANCE_SHOW_STOP_HOUR = "STOP_HOUR";
    private static final String VIBRANCE_SHOW_STOP_MIN = "STOP_MIN";
    private static final String VIBRANCE_SHOW_START_SCENE = "START_SCENE";
    private static final String VIBRANCE_SHOW_STOP_SCENE = "STOP_SCENE";
    private static final String VIBRANCE_SHOW_TOTAL_SCENE = "TOTAL_SCENE";

    /**
     * Column names SCENE_ORDER_0 up to SCENE_ORDER_(MAX_COUNT_OF_SCENES - 1); filled by
     * createShowTableString and read by insertShow, loadShow and updateShowAtIndex.
     */
    private static String[] VIBRANCE_SHOW_SCENE_ORDER;

    /**
     * Single instance created lazily by shareLightDataBase(Context) and reused afterwards.
     */
    public static VibranceDataBase shareLightDataBase;
    private SQLiteDatabase lightDB;
    public STColor[] presets;
    public VibranceDeviceInfo[] deviceInfos;
    /**
     * Indexed as [device slot][scene slot], and the device slot matches the index in deviceInfos.
     */
    public VibranceScene[][] scenes = new VibranceScene[4][VibranceShow.MAX_COUNT_OF_SCENES];
    public VibranceShow[] shows = new VibranceShow[4];
    /**
     * editingDevice picks the device slot that updateCustomName renames; countOfShow is set by
     * loadShow once it has read the last row.
     */
    public int editingScene, countOfScene, countOfShow, editingDevice;

    /**
     * -1 means onUpgrade has not run since this object was built, and upgrade() then does nothing.
     */
    private int oldVersionNumber    = -1;
    private int newVersionNumber    = -1;

    OnFinishedRenameListener finishedRenameListener;
    private final String INTEGER = "INTEGER";
    private final String TEXT = "TEXT";

    /**
     * Opening the database here triggers onCreate or onUpgrade before lightDB is assigned, which
     * is why show migration waits for upgrade() in loadAll. The in-memory arrays are empty until
     * loadAll is called.
     */
    public VibranceDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATA_BASE_VERSION);

        new FTLog().e("Init Database");
        // onCreate runs only on a fresh database, so this call makes sure
        // VIBRANCE_SHOW_SCENE_ORDER is filled even when the tables already exist; insertShow and
        // loadShow read it.
        createShowTableString();
        lightDB = this.getWritableDatabase();
        // Seeds the preset row only once, on the first open where the table has no rows.
        if(!isPresetExisted()) {
            initialPreset();
        }

        deviceInfos = new VibranceDeviceInfo[4];

        // loadPreset writes into these objects in place through setHexColor, so they must exist
        // before loadAll runs; until then every preset is white.
        presets = new STColor[8];
        for(int i =0;i<presets.length;i++){
            presets[i] = new STColor(Color.WHITE);
        }
        editingScene = 0;

        new FTLog().e("Init Database finished");
    }

    /**
     * Returns the existing instance if there is one and ignores the context passed on later calls.
     */
    public static VibranceDataBase shareLightDataBase(Context context){
        if(shareLightDataBase == null){
            shareLightDataBase = new VibranceDataBase(context);
            Log.i("shareLightDataBase",String.valueOf(shareLightDataBase));
        }
        return shareLightDataBase;
    }

    public void setOnFinishedRenameListener(OnFinishedRenameListener listener) {
        finishedRenameListener = listener;
    }

    /**
     * Reads every table name from sqlite_master first and drops them only after the loop, so the
     * cursor is not read while tables disappear. Names starting with sqlite_ are internal to
     * SQLite and are skipped.
     */
    private void dropAllTables(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        try {
            List<String> tables = new ArrayList<String>(c.getCount());

            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }

            for (String table : tables) {
                if (!table.startsWith("sqlite_")) {
                    db.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
                    Log.v(TAG, "Dropped table " + table);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Runs from loadAll after the shows are loaded, once onUpgrade has recorded both versions.
     * Going from version 5 or lower to 6, every stored show whose enable value is 1 is saved again
     * with enable 3, and other values stay as they are. Setting old to new at the end means a
     * later loadAll, such as the one in deleteDeviceAtIndex, does not migrate twice.
     */
    private void upgrade() {
        if ((oldVersionNumber == -1) || (newVersionNumber == -1) || (oldVersionNumber == newVersionNumber)) {
            return;
        }

        if((oldVersionNumber <= 5)&& (newVersionNumber == 6)) {
            loadShow();
            for(int i =0;i<countOfShow;i++){
                if(shows[i].enable != 1){  }else shows[i].enable = 3;
                updateShowAtIndex(i);
            }
        }

        new FTLog().e("old : " + String.valueOf(oldVersionNumber) + " new : " + String.valueOf(newVersionNumber));
        oldVersionNumber = newVersionNumber;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every statement uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call this again
        // without touching tables that already hold data.
        Log.i(TAG, "onCreate: ");
        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        VIBRANCE_COUNT_TABLE_NAME + "(" +
                        VIBRANCE_COUNT_KEY                  + " INTEGER PRIMARY KEY,"+
                        VIBRANCE_COUNT_OF_SCENE             + " INTEGER)"
        );

        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        VIBRANCE_PRESET_TABLE_NAME + "(" +
                        VIBRANCE_PRESET_ID                  + " TEXT PRIMARY KEY,"+
                        VIBRANCE_PRESET_COLOR_1             + " INTEGER,"+
                        VIBRANCE_PRESET_COLOR_2             + " INTEGER,"+
                        VIBRANCE_PRESET_COLOR_3             + " INTEGER,"+
                        VIBRANCE_PRESET_COLOR_4             + " INTEGER,"+
                        VIBRANCE_PRESET_COLOR_5             + " INTEGER,"+
                        VIBRANCE_PRESET_COLOR_6             + " INTEGER,"+
                        VIBRANCE_PRESET_COLOR_7             + " INTEGER,"+
                        VIBRANCE_PRESET_COLOR_8             + " INTEGER)"
        );

        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        VIBRANCE_INFO_TABLE_NAME + "("+
                        VIBRANCE_INFO_UUID                  + " TEXT PRIMARY KEY,"+
                        VIBRANCE_INFO_NAME                  + " TEXT,"+
                        VIBRANCE_INFO_TYPE                  + " INTEGER,"+
                        VIBRANCE_INFO_PASSCODE              + " INTEGER,"+
                        VIBRANCE_INFO_FIRMWARE_VERSION      + " INTEGER)"
        );

        // The show table has a variable number of scene-order columns, so its statement comes from
        // createShowTableString.
        sqLiteDatabase.execSQL(createShowTableString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersionNumber, int newVersionNumber) {
        Log.i(TAG, "onUpgrade: ");
        // Kept for upgrade(), which can only run after the constructor has assigned lightDB.
        this.oldVersionNumber = oldVersionNumber;
        this.newVersionNumber = newVersionNumber;
        // Creates any table that is missing; existing tables and rows are kept.
        onCreate(sqLiteDatabase);

        // Add FW_VERSION column to VIBRANCE_INFO_DB if upgrading from DB_VERSION 5 or lower
        if((newVersionNumber > oldVersionNumber) && (oldVersionNumber <= 5)) {
            try {
                // A table created fresh in onCreate already has FW_VERSION, so this ALTER can fail
                // with a duplicate column; that SQLiteException is caught and logged, and the
                // upgrade goes on.
                sqLiteDatabase.execSQL("ALTER TABLE " + VIBRANCE_INFO_TABLE_NAME +
                        " ADD COLUMN " + VIBRANCE_INFO_FIRMWARE_VERSION + " INTEGER DEFAULT 0");
                Log.w(TAG, "Altering " + VIBRANCE_INFO_TABLE_NAME + ": SUCCESS");
            } catch (SQLiteException e) {
                Log.w(TAG, "Altering " + VIBRANCE_INFO_TABLE_NAME + ": " + e.getMessage());
            }
        }
    }

    /**
     * Inserts the single preset row with key ID and all eight colours white; the insert returns -1
     * on failure, for example if the key already exists.
     */
    private void initialPreset(){
        ContentValues contentValues = new ContentValues();

        contentValues.put(VIBRANCE_PRESET_ID,                   ID);
        contentValues.put(VIBRANCE_PRESET_COLOR_1,              Color.WHITE);
        contentValues.put(VIBRANCE_PRESET_COLOR_2,              Color.WHITE);
        contentValues.put(VIBRANCE_PRESET_COLOR_3,              Color.WHITE);
        contentValues.put(VIBRANCE_PRESET_COLOR_4,              Color.WHITE);
        contentValues.put(VIBRANCE_PRESET_COLOR_5,              Color.WHITE);
        contentValues.put(VIBRANCE_PRESET_COLOR_6,              Color.WHITE);
        contentValues.put(VIBRANCE_PRESET_COLOR_7,              Color.WHITE);
        contentValues.put(VIBRANCE_PRESET_COLOR_8,              Color.WHITE);

        if(lightDB.insert(VIBRANCE_PRESET_TABLE_NAME, null, contentValues) != -1)
            Log.e("", "success to initial preset");
        else
            Log.i("", "fail to initial preset");
    }

    /**
     * The caller gets an open cursor over every info row and must close it.
     */
    public Cursor getAllDevice(){
        return lightDB.rawQuery("select * from " + VIBRANCE_INFO_TABLE_NAME, null );
    }

    /**
     * Only 1 maps to true; 0, 2 or any other value maps to false.
     */
    public boolean intToBoolean(int a){
        boolean b;
        if(a== 1){
            b = true;
        }else{
            b = false;
        }
        return b;
    }

    /**
     * true becomes 1 and false becomes 0, the forms stored in the INTEGER columns.
     */
    public int booleanToInt(boolean a){
        int b;
        if(a){
            b = 1;
        }else{
            b = 0;
        }
        return b;
    }

    /**
     * Stages a device in memory at index count(), the first slot after the stored devices, and
     * names it from its position: with two devices stored it goes into slot 2 as "Light Source 3".
     * Nothing is written to disk until insertDevice. With four devices stored the index is 4,
     * which is past the end of deviceInfos.
     */
    public void addNewLightTempDataWithUUID(String UUID, int type, int firmwareVersion){
        int index = this.count();
        int num = count()+1;
        String name = String.valueOf(num);
        deviceInfos[index] = new VibranceDeviceInfo(UUID);
        deviceInfos[index].name = "Light Source "+ name;
        deviceInfos[index].type = type;
        deviceInfos[index].fwVersion = firmwareVersion;
    }

    /**
     * Number of stored devices, found by running SELECT * on the info table and counting the
     * cursor's rows. Many methods call it again and again as both a loop bound and the index of
     * the staged slot.
     */
    public  int count() {
        int i =0;
        String selectQuery  = "select * from " + VIBRANCE_INFO_TABLE_NAME;
        Cursor cursor       = lightDB.rawQuery(selectQuery, null);
        i                   = cursor.getCount();
        cursor.close();
        return i;
    }

    /**
     * Same row count as count(), got through DatabaseUtils.queryNumEntries.
     */
    public int numberOfRows(){
        return (int) DatabaseUtils.queryNumEntries(lightDB, VIBRANCE_INFO_TABLE_NAME);
    }

    /**
     * Order matters: loadScene needs the device addresses that loadInfo has just read to find each
     * scene table, and upgrade() needs the shows loaded.
     */
    public void loadAll(){
        Log.i(TAG, "loadAll: ");
        loadPreset();
        loadCountOfScene();
        loadInfo();
        loadScene();
        loadShow();

        // first run: create the default shows
        if (countOfShow == 0) {
            for (int i = 0; i < 4; i++) {
                insertShow(i);
            }
            loadShow();
        }
        upgrade();
    }

    /*****************counter********************************/
    public void loadCountOfScene(){
        // Reads the counter table. If it has several rows, the last one read sets countOfScene.
        String selectQuery  = "select * from " + VIBRANCE_COUNT_TABLE_NAME;
        Cursor cursor       = lightDB.rawQuery(selectQuery,null);

        if(cursor!=null && cursor.moveToFirst()) {
            int i= 0;
            do{
                countOfScene = cursor.getInt(cursor.getColumnIndex(VIBRANCE_COUNT_OF_SCENE));
                i++;
            }while(cursor.moveToNext());
        }

        // On an empty table countOfScene becomes 4 and is stored. No key is given, so SQLite
        // assigns one to the INTEGER PRIMARY KEY column.
        if(cursor.getCount() == 0){
            ContentValues contentValues = new ContentValues();
            countOfScene = 4;
            contentValues.put(VIBRANCE_COUNT_OF_SCENE,    countOfScene);

            if(lightDB.insert(VIBRANCE_COUNT_TABLE_NAME, null, contentValues) != -1)
                Log.e("", "success to initial preset");
            else
                Log.i("", "fail to initial preset");
        }

        cursor.close();
    }

    /**
     * Sets the scene count on the row with key 1 and returns true unless the update call returns
     * -1. countOfScene in memory is not changed here.
     */
    public boolean updateCount(int numberOfScene){
        boolean status              = false;
        ContentValues contentValues = new ContentValues();

        contentValues.put(VIBRANCE_COUNT_OF_SCENE,    numberOfScene);

        long result = lightDB.update(
                VIBRANCE_COUNT_TABLE_NAME,
                contentValues,
                VIBRANCE_COUNT_KEY+" = ? ",
                // the row loadCountOfScene seeds gets the automatic key 1
                new String[]{String.valueOf(1)}
        );

        if(result == -1){
            new FTLog().i("fail to save count" + " : ");
        }else{
            new FTLog().i("success to save count " + " ");
            status = true;
        }
        return status;
    }
    /*****************end************************************/

    /*****************Preset*********************************/
    public boolean isPresetExisted(){
        boolean status;
        String selectQuery =   "select * from " + VIBRANCE_PRESET_TABLE_NAME;
        Cursor cursor = lightDB.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            status = true;
            cursor.close();
        }else{
            status = false;
            cursor.close();
        }
        return status;
    }

    public void loadPreset(){
        String selectQuery = "select * from " + VIBRANCE_PRESET_TABLE_NAME;
        Cursor cursor   = lightDB.rawQuery(selectQuery,null);

        // Each row sets all eight presets, so with more than one row the last row read wins.
        if(cursor!=null && cursor.moveToFirst()) {
            int i            = 0;
            do{
                presets[0].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_1)));
                presets[1].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_2)));
                presets[2].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_3)));
                presets[3].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_4)));
                presets[4].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_5)));
                presets[5].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_6)));
                presets[6].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_7)));
                presets[7].setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_PRESET_COLOR_8)));

                i++;
                if(i == cursor.getCount()) {
                    new FTLog().i("loaded all preset");
                }
            }while(cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Writes presets 0 to 7 to the row keyed by ID. The same write is repeated once per stored
     * device because the loop is bounded by count(); with no devices nothing is written and true
     * is still returned.
     */
    public boolean updatePreset(){
        boolean status =false;

        for(int i=0;i<count();i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(VIBRANCE_PRESET_COLOR_1,  presets[0].hexColor);
            contentValues.put(VIBRANCE_PRESET_COLOR_2,  presets[1].hexColor);
            contentValues.put(VIBRANCE_PRESET_COLOR_3,  presets[2].hexColor);
            contentValues.put(VIBRANCE_PRESET_COLOR_4,  presets[3].hexColor);
            contentValues.put(VIBRANCE_PRESET_COLOR_5,  presets[4].hexColor);
            contentValues.put(VIBRANCE_PRESET_COLOR_6,  presets[5].hexColor);
            contentValues.put(VIBRANCE_PRESET_COLOR_7,  presets[6].hexColor);
            contentValues.put(VIBRANCE_PRESET_COLOR_8,  presets[7].hexColor);

            long result = lightDB.update(
                    VIBRANCE_PRESET_TABLE_NAME,
                    contentValues,
                    VIBRANCE_PRESET_ID+" = ? ",
                    new String[]{ID}
            );

            if(result == -1){
                new FTLog().i("fail to save preset" + " : ");
                return status;
            }
        }
        new FTLog().i("success to save preset " + " ");
        status = true;
        return status;
    }
    /*****************end************************************/

    /*****************Info***********************************/
    public boolean insertDevice(){
        // The device to store is the one staged at index count() by addNewLightTempDataWithUUID.
        // Returns false without writing if a stored device already has the same address.
        boolean status = false;
        Log.i(TAG, "insertDevice: "+deviceInfos[count()].mac);
        for(int j=0;j<count();j++){
            if(TextUtils.equals(deviceInfos[j].mac, deviceInfos[count()].mac)){
                return status;
            }
        }

        // Runs before the info row is inserted because insertSceneByUUID uses count() to pick the
        // scenes and deviceInfos slot. Once the row below is stored, count() grows by one and
        // points past this device. For example, with two devices stored, scenes[2] is seeded and
        // the new row becomes the third device.
        insertSceneByUUID(deviceInfos[count()].mac);

        ContentValues contentValues = new ContentValues();

        contentValues.put(VIBRANCE_INFO_UUID,                   deviceInfos[count()].mac);
        contentValues.put(VIBRANCE_INFO_NAME,                   deviceInfos[count()].name);
        contentValues.put(VIBRANCE_INFO_TYPE,                   deviceInfos[count()].type);
        contentValues.put(VIBRANCE_INFO_PASSCODE,               deviceInfos[count()].passcode);
        contentValues.put(VIBRANCE_INFO_FIRMWARE_VERSION,       deviceInfos[count()].fwVersion);

        // A repeated UUID breaks the primary key and makes insert return -1, which returns false;
        // the scene table made above is kept even then.
        if(lightDB.insert(VIBRANCE_INFO_TABLE_NAME, null, contentValues) != -1) {
            Log.i(TAG,"success to save new light");
            status = true;
        }else {
            Log.i(TAG,"fail to save new light");
        }
        return status;
    }

    public void loadInfo(){
        String selectQuery = "select * from " + VIBRANCE_INFO_TABLE_NAME;
        Cursor cursor   = lightDB.rawQuery(selectQuery,null);
        // Replaced with a new array each time, so slots for deleted devices are gone and the
        // remaining devices are packed from index 0 in cursor order.
        deviceInfos = new VibranceDeviceInfo[4];

        if(cursor!=null && cursor.moveToFirst()) {
            int i            = 0;
            do{
                String UUID      = cursor.getString(cursor.getColumnIndex(VIBRANCE_INFO_UUID));
                String name      = cursor.getString(cursor.getColumnIndex(VIBRANCE_INFO_NAME));
                int type         = cursor.getInt(cursor.getColumnIndex(VIBRANCE_INFO_TYPE));
                int passcode     = cursor.getInt(cursor.getColumnIndex(VIBRANCE_INFO_PASSCODE));
                // Rows added through the ALTER in onUpgrade read 0 here from its DEFAULT.
                int firmwareVer  = cursor.getInt(cursor.getColumnIndex(VIBRANCE_INFO_FIRMWARE_VERSION));


                // Address, type, passcode, name and firmware version come straight from the row; a
                // fifth row would go past the four slots.
                deviceInfos[i]      = new VibranceDeviceInfo(UUID);
                deviceInfos[i].type = type;
                deviceInfos[i].passcode = passcode;
                deviceInfos[i].name = name;
                deviceInfos[i].fwVersion = firmwareVer;

                i++;
                new FTLog().i("loaded info" + " with uuid: " + UUID + " , at index: " + String.valueOf(i));
                if(i == cursor.getCount()) {
                    new FTLog().i("loaded all info");
                }
            }while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Renames the device at editingDevice in memory first, then in the database, matching the row
     * by its address; the in-memory name stays changed even if the write fails.
     */
    public boolean updateCustomName(String name){
        boolean status =false;

        VibranceDeviceInfo device = deviceInfos[editingDevice];
        device.name = name;

        ContentValues contentValues = new ContentValues();
        contentValues.put(VIBRANCE_INFO_NAME,                   name);

        long result = lightDB.update(
                VIBRANCE_INFO_TABLE_NAME,
                contentValues,
                VIBRANCE_INFO_UUID+" = ? ",
                new String[]{device.mac}
        );

        if(result == -1){
            new FTLog().i("fail to update name");
        }else{
            new FTLog().i("success to update name" + " ");
            status = true;
        }
        return status;
    }

    /**
     * Writes name, type, passcode and firmware version of each stored device to the row with its
     * address. The address itself is only the match key and is never rewritten. Stops at the first
     * update that returns -1 and returns false.
     */
    public boolean updateInfos(){
        boolean status =false;
        for(int j=0;j<count();j++) {
            VibranceDeviceInfo device = deviceInfos[j];
            ContentValues contentValues = new ContentValues();
            new FTLog().i("update DB" + device.mac);
            contentValues.put(VIBRANCE_INFO_NAME,                   device.name);
            contentValues.put(VIBRANCE_INFO_TYPE,                   device.type);
            contentValues.put(VIBRANCE_INFO_PASSCODE,               device.passcode);
            contentValues.put(VIBRANCE_INFO_FIRMWARE_VERSION,       device.fwVersion);
            long result = lightDB.update(
                    VIBRANCE_INFO_TABLE_NAME,
                    contentValues,
                    VIBRANCE_INFO_UUID+" = ? ",
                    new String[]{device.mac}
            );

            if(result == -1){
                new FTLog().i("fail to save DB" + " : " + device.mac);
                return status;
            }
        }
            new FTLog().i("success to save info" + "  ");
            status = true;
            return status;
    }

    /**
     * Same write as updateInfos for one slot only; the true result comes from the early return in
     * the success branch.
     */
    public boolean updateInfoAtIndex(int index){
        boolean status =false;
        VibranceDeviceInfo device = deviceInfos[index];
        ContentValues contentValues = new ContentValues();
        new FTLog().i("update DB" + device.mac);
        contentValues.put(VIBRANCE_INFO_NAME,                   device.name);
        contentValues.put(VIBRANCE_INFO_TYPE,                   device.type);
        contentValues.put(VIBRANCE_INFO_PASSCODE,               device.passcode);
        contentValues.put(VIBRANCE_INFO_FIRMWARE_VERSION,       device.fwVersion);

        long result = lightDB.update(
                VIBRANCE_INFO_TABLE_NAME,
                contentValues,
                VIBRANCE_INFO_UUID+" = ? ",
                new String[]{device.mac}
        );

        if(result == -1){
            new FTLog().i("fail to save DB" + " : " + device.mac);
        }else{
            new FTLog().i("success to save info" + "  ");
            status = true;
            return status;
        }
        return status;
    }

    /**
     * Drops the device's scene table using the same colon-free name rule as
     * createSceneTableWithUUID, then deletes its info row.
     */
    public void deleteDeviceAtIndex(int index){
        VibranceDeviceInfo device = deviceInfos[index];
        lightDB.execSQL("DROP TABLE IF EXISTS \"" + device.mac.replace(":", "") + "\"");
        lightDB.delete(VIBRANCE_INFO_TABLE_NAME,
                VIBRANCE_INFO_UUID+" = ? ",
                new String[]{String.valueOf(device.mac)});
        deviceInfos[index] = null;
        // Reloads everything from disk, which packs the devices again: removing slot 1 of three
        // moves the device from slot 2 into slot 1, along with its scenes.
        loadAll();
        // With no devices left, all four shows go back to their defaults in memory and on disk.
        if(count() == 0){
            resetAllShow();
        }
    }
    /*****************end************************************/

    /*****************Scene**********************************/
    private void createSceneTableWithUUID(String UUID){
        // Each device has its own scene table named by its address with colons removed, so
        // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF. deleteDeviceAtIndex drops it by the same rule.
        // The name is quoted wherever it is used, since an address may start with a digit.
        lightDB.execSQL(
                "CREATE TABLE IF NOT EXISTS \"" +
                        UUID.replace(":","") + "\"(" +
                        VIBRANCE_SCENE_KEY                  + " INTEGER PRIMARY KEY,"+
                        VIBRANCE_SCENE_RUNTIME              + " INTEGER,"+
                        VIBRANCE_SCENE_FLASH_SWITCH         + " INTEGER,"+
                        VIBRANCE_SCENE_FLASH_INDEX          + " INTEGER,"+
                        VIBRANCE_SCENE_SPEED                + " INTEGER,"+
                        VIBRANCE_SCENE_START_COLOR          + " INTEGER,"+
                        VIBRANCE_SCENE_STOP_COLOR           + " INTEGER,"+
                        VIBRANCE_SCENE_START_WHITE          + " INTEGER,"+
                        VIBRANCE_SCENE_STOP_WHITE           + " INTEGER,"+
                        VIBRANCE_SCENE_MAX_INTENSITY        + " INTEGER,"+
                        VIBRANCE_SCENE_SELECTED_PRESET      + " INTEGER)"

        );
    }

    /**
     * Creates the device's scene table and inserts MAX_COUNT_OF_SCENES default rows whose keys are
     * the slot numbers 0, 1, 2 and so on. updateScene and updateSceneWithSceneNumber find rows by
     * those keys.
     */
    public boolean insertSceneByUUID(String UUID){
        boolean status =false;
        Log.i(TAG, "insert Scene: "+UUID);
        createSceneTableWithUUID(UUID);

        for(int j=0;j<VibranceShow.MAX_COUNT_OF_SCENES;j++){
            ContentValues contentValues = new ContentValues();
            // count() still equals the staged device's slot here because insertDevice has not
            // stored its info row yet.
            scenes[count()][j] = new VibranceScene(j);
            VibranceScene scene = scenes[count()][j];

            // The default effect depends on the staged device's type: colour loop for RGB devices
            // and cross fade for all others.
            if(deviceInfos[count()].type == VibranceIdentifier.TYPE_RGB){
                scene.flashIndex = VibranceIdentifier.VIBRANCE_FX_COLOR_LOOP;
            }else{
                scene.flashIndex = VibranceIdentifier.VIBRANCE_FX_CROSS_FADE;
            }

            contentValues.put(VIBRANCE_SCENE_KEY,                   scene.key);
            contentValues.put(VIBRANCE_SCENE_RUNTIME,               scene.runTime);
            contentValues.put(VIBRANCE_SCENE_FLASH_SWITCH,          scene.flashSwitch);
            contentValues.put(VIBRANCE_SCENE_FLASH_INDEX,           scene.flashIndex);
            contentValues.put(VIBRANCE_SCENE_SPEED,                 scene.speed);
            contentValues.put(VIBRANCE_SCENE_START_COLOR,           scene.startColor.hexColor);
            contentValues.put(VIBRANCE_SCENE_STOP_COLOR,            scene.stopColor.hexColor);
            // The white columns always start at 0; loadScene and the update methods never read or
            // write them.
            contentValues.put(VIBRANCE_SCENE_START_WHITE,           0);
            contentValues.put(VIBRANCE_SCENE_STOP_WHITE,            0);

            contentValues.put(VIBRANCE_SCENE_MAX_INTENSITY,         scene.maxIntensity);
            contentValues.put(VIBRANCE_SCENE_SELECTED_PRESET,       scene.selectedPreset);

            // On the first failed insert the method returns false, and rows already inserted stay
            // in the table.
            if(lightDB.insert("\"" + UUID.replace(":","") + "\"", null, contentValues) != -1) {

            }else {
                Log.i(TAG,"fail to save scene at index : "+String.valueOf(j));
                return status;
            }
        }
        Log.i(TAG,"success to save all new scene");
        status = true;
        return status;
    }

    public void loadScene() {
        // A fresh array, so slots without a stored device hold nulls after loading.
        scenes = new VibranceScene[4][VibranceShow.MAX_COUNT_OF_SCENES];
        for(int j=0; j< count();j++) {
            new FTLog().i("loadScene: " + deviceInfos[j].mac.replace(":", ""));
            String selectQuery =   "select * from \"" + deviceInfos[j].mac.replace(":","") + "\"";
            Cursor cursor = lightDB.rawQuery(selectQuery, null);
            new FTLog().i("loadScene: " + String.valueOf(cursor.getCount()));

            // Row i goes into scenes[j][i] in cursor order; the stored key is read back into the
            // scene, but the slot is chosen by row position.
            if (cursor != null && cursor.moveToFirst()) {
                int i = 0;
                do {
                    scenes[j][i] = new VibranceScene(i);
                    scenes[j][i].key = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_KEY));
                    scenes[j][i].runTime = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_RUNTIME));
                    scenes[j][i].flashSwitch = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_FLASH_SWITCH));
                    scenes[j][i].flashIndex = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_FLASH_INDEX));
                    scenes[j][i].speed = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_SPEED));
                    scenes[j][i].startColor.setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_START_COLOR)));
                    scenes[j][i].stopColor.setHexColor(cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_STOP_COLOR)));
                    scenes[j][i].maxIntensity = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_MAX_INTENSITY));
                    scenes[j][i].selectedPreset = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SCENE_SELECTED_PRESET));


                    i++;
                    if (i == cursor.getCount()) {
                        new FTLog().i("loaded all scenes");
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Writes every scene of every stored device back to the row whose key is the slot number k.
     * Each slot from 0 to MAX_COUNT_OF_SCENES - 1 must be filled by loadScene or
     * insertSceneByUUID, or reading its fields fails. Stops at the first result of -1.
     */
    public boolean updateScene(){
        boolean status =false;

        for(int j=0; j<count();j++) {
            VibranceDeviceInfo deviceInfo = deviceInfos[j];
            for (int k = 0; k < VibranceShow.MAX_COUNT_OF_SCENES; k++) {
                VibranceScene scene = scenes[j][k];

                ContentValues contentValues = new ContentValues();
                contentValues.put(VIBRANCE_SCENE_RUNTIME,               scene.runTime);
                contentValues.put(VIBRANCE_SCENE_FLASH_SWITCH,          scene.flashSwitch);
                contentValues.put(VIBRANCE_SCENE_FLASH_INDEX,           scene.flashIndex);
                contentValues.put(VIBRANCE_SCENE_SPEED,                 scene.speed);
                contentValues.put(VIBRANCE_SCENE_START_COLOR,           scene.startColor.hexColor);
                contentValues.put(VIBRANCE_SCENE_STOP_COLOR,            scene.stopColor.hexColor);
                contentValues.put(VIBRANCE_SCENE_MAX_INTENSITY,         scene.maxIntensity);
                contentValues.put(VIBRANCE_SCENE_SELECTED_PRESET,       scene.selectedPreset);

                long result = lightDB.update(
                        "\"" + deviceInfo.mac.replace(":", "") + "\"",
                        contentValues,
                        VIBRANCE_SCENE_KEY + " = ? ",
                        new String[]{String.valueOf(k)}
                );

                if (result == -1) {
                    new FTLog().i("fail to save Scene" + " : " + deviceInfo.mac);
                    return status;
                }
            }
        }
        new FTLog().i("success to save Scene" + "  ");
        status = true;
        return status;
    }

    /**
     * Saves one scene slot, the same number, for each stored device; used when a single scene is
     * edited for all lights together.
     */
    public boolean updateSceneWithSceneNumber(int sceneNumber){
        boolean status =false;

        for(int j=0; j<count();j++) {
            VibranceDeviceInfo deviceInfo = deviceInfos[j];

            VibranceScene scene = scenes[j][sceneNumber];

            ContentValues contentValues = new ContentValues();
            contentValues.put(VIBRANCE_SCENE_RUNTIME,               scene.runTime);
            contentValues.put(VIBRANCE_SCENE_FLASH_SWITCH,          scene.flashSwitch);
            contentValues.put(VIBRANCE_SCENE_FLASH_INDEX,           scene.flashIndex);
            contentValues.put(VIBRANCE_SCENE_SPEED,                 scene.speed);
            contentValues.put(VIBRANCE_SCENE_START_COLOR,           scene.startColor.hexColor);
            contentValues.put(VIBRANCE_SCENE_STOP_COLOR,            scene.stopColor.hexColor);
            contentValues.put(VIBRANCE_SCENE_MAX_INTENSITY,         scene.maxIntensity);
            contentValues.put(VIBRANCE_SCENE_SELECTED_PRESET,       scene.selectedPreset);

            long result = lightDB.update(
                    "\"" + deviceInfo.mac.replace(":","") + "\"",
                    contentValues,
                    VIBRANCE_SCENE_KEY+" = ? ",
                    new String[]{String.valueOf(sceneNumber)}
            );

            if(result == -1){
                new FTLog().i("fail to save Scene" + " : " + deviceInfo.mac );
                return status;
            }
        }
        new FTLog().i("success to save Scene" + "  ");
        status = true;
        return status;
    }
    /*****************end************************************/

    /*****************Show***********************************/
    private String createShowTableString(){
        // Fills the static column-name array as a side effect, which insertShow, loadShow and
        // updateShowAtIndex depend on.
        VIBRANCE_SHOW_SCENE_ORDER = new String[VibranceShow.MAX_COUNT_OF_SCENES];
        for(int i = 0; i<VibranceShow.MAX_COUNT_OF_SCENES; i++){
            VIBRANCE_SHOW_SCENE_ORDER[i] = "SCENE_ORDER_"+String.valueOf(i);
        }
        String sceneRow = "";
        // Joins the scene-order columns with commas but leaves none after the last, because the
        // closing parenthesis follows it. With three slots this gives SCENE_ORDER_0
        // INTEGER,SCENE_ORDER_1 INTEGER,SCENE_ORDER_2 INTEGER.
        for(int i=0; i<VIBRANCE_SHOW_SCENE_ORDER.length;i++){
            if(i != VIBRANCE_SHOW_SCENE_ORDER.length -1){
                sceneRow += VIBRANCE_SHOW_SCENE_ORDER[i]+" " +INTEGER +",";
            }else{
                sceneRow += VIBRANCE_SHOW_SCENE_ORDER[i]+" " +INTEGER;
            }
        }
        String q =    "CREATE TABLE IF NOT EXISTS " +
                VIBRANCE_SHOW_TABLE_NAME + "(" +
                VIBRANCE_SHOW_KEY                  + " INTEGER PRIMARY KEY,"+
                VIBRANCE_SHOW_WEEK_DAY             + " INTEGER,"+
                VIBRANCE_SHOW_ENABLE               + " INTEGER,"+
                VIBRANCE_SHOW_START_HOUR           + " INTEGER,"+
                VIBRANCE_SHOW_START_MIN            + " INTEGER,"+
                VIBRANCE_SHOW_STOP_HOUR            + " INTEGER,"+
                VIBRANCE_SHOW_STOP_MIN             + " INTEGER,"+
                VIBRANCE_SHOW_START_SCENE          + " INTEGER,"+
                VIBRANCE_SHOW_STOP_SCENE           + " INTEGER,"+
                VIBRANCE_SHOW_TOTAL_SCENE          + " INTEGER,"+
                sceneRow +
                ")";
        Log.i(TAG, "createShowTableString: "+q);
        return q;
    }

    /**
     * Puts a default VibranceShow(i) into slot i and inserts it under that show's key. If a row
     * with the key already exists, insert returns -1 and the method returns false, but the
     * in-memory slot has been reset anyway.
     */
    public boolean insertShow(final int i){
        boolean status = false;
        Log.i(TAG, "insertShow: ");
        shows[i] = new VibranceShow(i);
        Log.i(TAG, "insertShow: "+String.valueOf(shows[i].enable));
        ContentValues contentValues = new ContentValues();

        contentValues.put(VIBRANCE_SHOW_KEY,                   shows[i].key);
        contentValues.put(VIBRANCE_SHOW_WEEK_DAY,              shows[i].weekDay);
        contentValues.put(VIBRANCE_SHOW_ENABLE,                shows[i].enable);
        contentValues.put(VIBRANCE_SHOW_START_HOUR,            shows[i].startHour);
        contentValues.put(VIBRANCE_SHOW_START_MIN,             shows[i].startMin);
        contentValues.put(VIBRANCE_SHOW_STOP_HOUR,             shows[i].stopHour);
        contentValues.put(VIBRANCE_SHOW_STOP_MIN,              shows[i].stopMin);
        contentValues.put(VIBRANCE_SHOW_START_SCENE,           shows[i].startScene);
        contentValues.put(VIBRANCE_SHOW_STOP_SCENE,            shows[i].stopScene);
        contentValues.put(VIBRANCE_SHOW_TOTAL_SCENE,           shows[i].totalScene);

        // One value per SCENE_ORDER column, taken from sceneOrders by position.
        for(int j=0; j<VIBRANCE_SHOW_SCENE_ORDER.length;j++){
            contentValues.put(VIBRANCE_SHOW_SCENE_ORDER[j],         shows[i].sceneOrders[j]);
        }

        if(lightDB.insert(VIBRANCE_SHOW_TABLE_NAME, null, contentValues) != -1) {
            new FTLog().i("success to save new light");
            status = true;
        }else {
            new FTLog().i("fail to save new light");
        }
        return status;
    }

    /**
     * Uses the literal table name, which equals VIBRANCE_SHOW_TABLE_NAME.
     */
    public void loadShow(){
        String q = "select * from VIBRANCE_SHOW_DB";
        Cursor cursor   = lightDB.rawQuery(q,null);

        // Rows fill shows[0], shows[1] and so on in cursor order; a fifth row would go past the
        // four slots.
        if(cursor!=null && cursor.moveToFirst()) {
            int j            = 0;
            do{
                shows[j] = new VibranceShow(j);
                shows[j].key = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_KEY));
                shows[j].weekDay = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_WEEK_DAY));
                shows[j].enable = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_ENABLE));
                new FTLog().i("loaded show enable "+String.valueOf(shows[j].enable));
                shows[j].startHour = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_START_HOUR));
                shows[j].startMin = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_START_MIN));
                shows[j].stopHour = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_STOP_HOUR));
                shows[j].stopMin = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_STOP_MIN));
                shows[j].startScene = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_START_SCENE));
                shows[j].stopScene = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_STOP_SCENE));
                shows[j].totalScene = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_TOTAL_SCENE));
                for(int i = 0; i<VIBRANCE_SHOW_SCENE_ORDER.length; i++){
                    shows[j].sceneOrders[i] = cursor.getInt(cursor.getColumnIndex(VIBRANCE_SHOW_SCENE_ORDER[i]));
                }
                j++;

                // countOfShow is set only after the last row is read, so an empty table leaves it
                // unchanged; loadAll treats the value 0 as the first run.
                if(j == cursor.getCount()) {
                    countOfShow = j;
                    new FTLog().i("loaded all show");
                }

            }while(cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Writes every field except the key to the row whose key equals index; if no such row exists
     * the update changes nothing.
     */
    public boolean updateShowAtIndex(int index){
        boolean status              = false;
        VibranceShow show           = shows[index];
        new FTLog().i(String.valueOf(show.enable));
        ContentValues contentValues = new ContentValues();

        contentValues.put(VIBRANCE_SHOW_WEEK_DAY,              shows[index].weekDay);
        contentValues.put(VIBRANCE_SHOW_ENABLE,                shows[index].enable);
        contentValues.put(VIBRANCE_SHOW_START_HOUR,            shows[index].startHour);
        contentValues.put(VIBRANCE_SHOW_START_MIN,             shows[index].startMin);
        contentValues.put(VIBRANCE_SHOW_STOP_HOUR,             shows[index].stopHour);
        contentValues.put(VIBRANCE_SHOW_STOP_MIN,              shows[index].stopMin);
        contentValues.put(VIBRANCE_SHOW_START_SCENE,           shows[index].startScene);
        contentValues.put(VIBRANCE_SHOW_STOP_SCENE,            shows[index].stopScene);
        contentValues.put(VIBRANCE_SHOW_TOTAL_SCENE,           shows[index].totalScene);

        for(int j=0; j<VIBRANCE_SHOW_SCENE_ORDER.length;j++){
            contentValues.put(VIBRANCE_SHOW_SCENE_ORDER[j],         shows[index].sceneOrders[j]);
        }

        long result = lightDB.update(
                VIBRANCE_SHOW_TABLE_NAME,
                contentValues,
                VIBRANCE_SHOW_KEY+" = ? ",
                new String[]{String.valueOf(index)}
        );

        if(result == -1){
            new FTLog().i("fail to save Show" + " : ");
        }else{
            new FTLog().i("success to save Show" + "  ");
            status = true;
        }
        return status;
    }

    /**
     * Rebuilds all four slots as VibranceShow(i) defaults and saves them. This only updates
     * existing rows, so it relies on the rows made by insertShow.
     */
    public void resetAllShow(){
        for(int i=0; i<4;i++){
            shows[i] = new VibranceShow(i);
            updateShowAtIndex(i);
        }
    }
    /*****************end************************************/

    public interface OnFinishedRenameListener {
        void OnFinishedRename(String name);
    }
}
