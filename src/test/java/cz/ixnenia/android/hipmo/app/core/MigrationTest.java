/*
 * Checks the upgrade that building a SettingsPrefs runs on the app's database and shared
 * preferences. Each step rolls the stored state back by hand, by dropping columns, lowering
 * DB_VERSION or SETTINGS_VERSION, or writing old keys. It then constructs a new SettingsPrefs and
 * asserts the result. All steps share one database and one preferences file, so each step starts
 * from what the previous one left.
 */
package cz.ixnenia.android.hipmo.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.database.DatabaseHelper;
import cz.ixnenia.android.hipmo.app.database.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the settings start (SettingsPrefs) migrates, and what it leaves alone. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Removes the columns the later steps add. Each index is dropped first, because SQLite refuses
     * DROP COLUMN on an indexed column; IF EXISTS lets this run whether or not the index is there.
     */
    private static void dropDeviceColumns() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        for (String column : new String[] {Device.COLUMN_DEVICE_VISIBLE, Device.COLUMN_MY2N_DEVICE_TYPE}) {
            db.execSQL("DROP INDEX IF EXISTS index_HeliosDevices_" + column);
            db.execSQL("ALTER TABLE HeliosDevices DROP COLUMN " + column);
        }
    }

    @Test
    public void olderDatabaseAndSettingsAreCarriedOverOnStart() {
        SharedPreferences prefs = App.get().getSettings().getSettings();

        // A database of version 3 gets the columns of steps 3 and 4; old keys are renamed and
        // converted in a chain (connected → registered → state).
        dropDeviceColumns();
        // commit writes synchronously, so the rolled-back state is settled before the constructor
        // reads it.
        prefs.edit().putInt(SettingsPrefs.DB_VERSION, 3).remove(SettingsPrefs.SETTINGS_VERSION)
                .putBoolean("setting_my2n_is_connected", true).remove(SettingsPrefs.SETTING_MY2N_STATE).commit();
        new SettingsPrefs(App.get());
        assertTrue(DatabaseHelper.columnExist("HeliosDevices", Device.COLUMN_DEVICE_VISIBLE));
        assertTrue(DatabaseHelper.columnExist("HeliosDevices", Device.COLUMN_MY2N_DEVICE_TYPE));
        // From version 3 the steps run up to 5. A true under the oldest key ends as LOGGED_IN in
        // the state key, with both old keys gone.
        assertEquals(5, prefs.getInt(SettingsPrefs.DB_VERSION, 0));
        assertEquals("LOGGED_IN", prefs.getString(SettingsPrefs.SETTING_MY2N_STATE, null));
        assertFalse(prefs.contains("setting_my2n_is_connected"));
        assertFalse(prefs.contains("setting_my2n_is_registered"));
        assertEquals(1, prefs.getInt(SettingsPrefs.SETTINGS_VERSION, 0));

        // false becomes INITIAL; an existing new key is never overwritten.
        prefs.edit().putInt(SettingsPrefs.SETTINGS_VERSION, 0).putBoolean("setting_my2n_is_registered", false)
                .remove(SettingsPrefs.SETTING_MY2N_STATE).commit();
        new SettingsPrefs(App.get());
        assertEquals("INITIAL", prefs.getString(SettingsPrefs.SETTING_MY2N_STATE, null));
        // Here the state key is already present, so a run with registered true must leave INITIAL
        // as it is and the old key in place.
        prefs.edit().putInt(SettingsPrefs.SETTINGS_VERSION, 0).putBoolean("setting_my2n_is_registered", true).commit();
        new SettingsPrefs(App.get());
        assertEquals("INITIAL", prefs.getString(SettingsPrefs.SETTING_MY2N_STATE, null));
        assertTrue(prefs.contains("setting_my2n_is_registered"));

        // Current versions: nothing runs.
        dropDeviceColumns();
        // Both versions are current now, so the dropped column stays missing and this old key is
        // neither converted nor removed.
        prefs.edit().putBoolean("setting_my2n_is_connected", false).commit();
        new SettingsPrefs(App.get());
        assertFalse(DatabaseHelper.columnExist("HeliosDevices", Device.COLUMN_MY2N_DEVICE_TYPE));
        assertTrue(prefs.contains("setting_my2n_is_connected"));

        // A step that fails keeps the old version, so the next start runs the migration again.
        ActiveAndroid.getDatabase().execSQL("ALTER TABLE IcuDevices RENAME TO IcuDevicesAway");
        // With IcuDevices renamed away, a database step fails; DB_VERSION must stay at 3 and the
        // column must still be missing.
        prefs.edit().putInt(SettingsPrefs.DB_VERSION, 3).commit();
        new SettingsPrefs(App.get());
        assertEquals(3, prefs.getInt(SettingsPrefs.DB_VERSION, 0));
        assertFalse(DatabaseHelper.columnExist("HeliosDevices", Device.COLUMN_MY2N_DEVICE_TYPE));
    }
}
