/*
 * Manages the app's SQLite data through ActiveAndroid: an ordered list of schema migration steps,
 * pruning of call log rows together with their thumbnail files, and lookups from a call back to a
 * stored device. updateDbSchema runs the steps from a given index to the end in one transaction.
 * Each step calls addColumns, which checks columnExist before issuing ALTER TABLE through
 * addColumn, so running a step twice adds nothing the second time. Both call log deletions first
 * select rows and then hand them to deleteWithSnapshots, which removes each file and then its row.
 */
package cz.ixnenia.android.hipmo.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.util.List;

public class DatabaseHelper {

    /**
     * The array index is the schema step: updateDbSchema(n) runs entries n through the last,
     * currently 0 to 4. New steps must go at the end, because inserting or reordering shifts the
     * indexes and makes existing installs skip a step. Table names must match each model's table
     * name, for example HeliosDevices.
     */
    public static Runnable[] migrations = new Runnable[] {
            new Runnable() {
                @Override
                public void run() {
                    // Step 0 adds four INTEGER columns to CallLog, backing its boolean fields
                    // fromGPIO, recordSeen, hasVideoRecord and createdByGPIO.
                    addColumns("CallLog", new String[] { CallLog.COLUMN_FROM_GPIO,
                                    CallLog.COLUMN_RECORD_SEEN, CallLog.COLUMN_HAS_VIDEO_RECORD, CallLog.COLUMN_CREATED_BY_GPIO},
                            new String[] { "INTEGER", "INTEGER", "INTEGER", "INTEGER" });
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    // Step 1 adds deviceUuid to all three device tables, but displayName only to
                    // HeliosDevices and IcuDevices.
                    addColumns("HeliosDevices", new String[] { Device.COLUMN_UUID },
                            new String[] { "TEXT" });
                    addColumns("IcuDevices", new String[] { Device.COLUMN_UUID },
                            new String[] { "TEXT" });
                    addColumns("ProxyDevices", new String[] { Device.COLUMN_UUID },
                            new String[] { "TEXT" });
                    addColumns("HeliosDevices", new String[] { Device.COLUMN_DISPLAY_NAME },
                            new String[] { "TEXT" });
                    addColumns("IcuDevices", new String[] { Device.COLUMN_DISPLAY_NAME },
                            new String[] { "TEXT" });
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    addColumns("DialpadDevice", new String[] { Device.COLUMN_IS_MY2N },
                            new String[] { "INTEGER" });
                    addColumns("HeliosDevices", new String[] { Device.COLUMN_IS_MY2N },
                            new String[] { "INTEGER" });
                    addColumns("IcuDevices", new String[] { Device.COLUMN_IS_MY2N },
                            new String[] { "INTEGER" });
                    addColumns("ProxyDevices", new String[] { Device.COLUMN_IS_MY2N },
                            new String[] { "INTEGER" });
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    // Step 3 gives no default, so rows that already exist get NULL in
                    // DeviceVisible rather than the true that new Device objects start with.
                    addColumns("HeliosDevices", new String[] { Device.COLUMN_DEVICE_VISIBLE },
                            new String[] { "INTEGER" });
                    addColumns("IcuDevices", new String[] { Device.COLUMN_DEVICE_VISIBLE },
                            new String[] { "INTEGER" });
                    addColumns("ProxyDevices", new String[] { Device.COLUMN_DEVICE_VISIBLE },
                            new String[] { "INTEGER" });
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    addColumns("HeliosDevices", new String[] { Device.COLUMN_MY2N_DEVICE_TYPE },
                            new String[] { "TEXT" });
                    addColumns("IcuDevices", new String[] { Device.COLUMN_MY2N_DEVICE_TYPE },
                            new String[] { "TEXT" });
                    addColumns("ProxyDevices", new String[] { Device.COLUMN_MY2N_DEVICE_TYPE },
                            new String[] { "TEXT" });
                }
            }
    };

    /**
     * Keeps the newest limitNotDelete rows by id and deletes the rest with their snapshots. In
     * SQLite, LIMIT -1 means no limit. For example, with 120 rows and limitNotDelete 100, the 100
     * highest ids are skipped and the 20 oldest are deleted. A limit of 0 deletes every row.
     */
    public static void deleteCallLogAfter(Context context, int limitNotDelete) {

        List<CallLog> callLogDelete = SQLiteUtils.rawQuery(CallLog.class,
                "SELECT * from CallLog ORDER BY id DESC LIMIT -1 OFFSET ?",
                new String[] { String.valueOf(limitNotDelete) });

        Log.d("deleteCallLogAfter count: " + callLogDelete.size());
        deleteWithSnapshots(context, callLogDelete);

    }

    public static void deleteCallLog(Context context) {

        List<CallLog> allLogs = new Select().from(CallLog.class).execute();
        deleteWithSnapshots(context, allLogs);

    }

    /**
     * For each row, the JPEG under filesDir/thumbs named from the row's id is removed if it
     * exists, and then the row itself is deleted. A failed file delete is only logged, and the row
     * is still deleted.
     */
    private static void deleteWithSnapshots(Context context, List<CallLog> logs) {
        for (CallLog log : logs) {

            Long id = log.getId();
            Log.d("Delete snapshot and DB with ID: " + id);


            File file = new File(context.getFilesDir() + "/thumbs/"
                    + Settings.getCallLogSnapShotFileName(id, "jpeg"));

            if (file.exists()) {
                boolean delete = file.delete();
                Log.d("File is deleted: " + file.getAbsolutePath() + " = " + delete);
            }

            log.delete();
        }
    }

    /**
     * columnNames and types are parallel arrays, so types must be at least as long as columnNames
     * or an ArrayIndexOutOfBoundsException follows. Columns that already exist are skipped.
     */
    public static void addColumns(String tableName, String[] columnNames, String[] types) {
        for (int i = 0; i < columnNames.length; i++) {
            if (!columnExist(tableName, columnNames[i]))
                addColumn(tableName, columnNames[i], types[i]);
        }
    }

    public static void addColumn(String tableName, String columnName, String type) {
        SQLiteUtils.execSql("ALTER TABLE " + tableName +
                " ADD COLUMN " + columnName + " " + type + ";");
    }

    public static boolean columnExist(String tableName, String fieldName) {
        boolean isExist = false;
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (res.moveToFirst()) {
            do {
                int nameIndex = res.getColumnIndex("name");
                if (nameIndex != -1 && res.getString(nameIndex).equals(fieldName))
                    isExist = true;
            } while (res.moveToNext());
        }
        res.close();
        return isExist;
    }

    /**
     * typeDevice is a DeviceType ordinal. PROXY loads a ProxyDevice, ICU an IcuDevice and HELIOS a
     * HeliosDevice. UNKNOWN or any other number returns null.
     */
    public static Device loadDeviceFromDb (int typeDevice, long id) {
        Device device = null;
        if (typeDevice == Device.DeviceType.PROXY.ordinal()) {
            device = ProxyDevice.load(ProxyDevice.class, id);
        }
        if (typeDevice == Device.DeviceType.ICU.ordinal()) {
            device = IcuDevice.load(IcuDevice.class, id);
        }
        if (typeDevice == Device.DeviceType.HELIOS.ordinal()) {
            device = HeliosDevice.load(HeliosDevice.class, id);
        }
        return device;
    }





    /**
     * Runs every migration from fromVersion to the end inside one transaction, and negative
     * versions start at 0. For example, fromVersion 3 runs steps 3 and 4. If any step throws, the
     * transaction is never marked successful, so endTransaction discards all steps of this run,
     * and the error is passed on to the caller.
     */
    public static void updateDbSchema(int fromVersion) {
        ActiveAndroid.beginTransaction();
        try {

            int i = fromVersion <= 0 ? 0 : fromVersion;

            for (int count = i; count < migrations.length; count ++)
                migrations[count].run();

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
    }





    public static Device findDeviceByCallLog(CallLog log) {
        Device device = null;
        if (log != null) {
            Log.d("Finding device " + log.remoteIp + " / " + log.getSipUri());
            device = Device.getSelectLike(HeliosDevice.class,HeliosDevice.COLUMN_IP,log.remoteIp);
            if(device == null)
                device = Device.getSelectLike(IcuDevice.class,Device.COLUMN_SIP_URI, log.getSipUri());
            if (device== null) {
                // When remoteNameSip is set, a ProxyDevice also matches if its sipUri equals the
                // bare remoteNameSip, and executeSingle returns one of the matches.
                if (log.remoteNameSip!=null )
                    device = new Select().from(ProxyDevice.class).where(Device.COLUMN_SIP_URI + " LIKE ?", "%" + log.getSipUri() + "%").or(Device.COLUMN_SIP_URI + "=?", log.remoteNameSip).executeSingle();
                else
                    device = new Select().from(ProxyDevice.class).where(Device.COLUMN_SIP_URI + " LIKE ?", "%" + log.getSipUri() + "%").executeSingle();
            }
        }
        return device;
    }

}
