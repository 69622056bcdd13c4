/*
 * Upgrades the stored default SharedPreferences from older settings schemas by running versioned
 * migration steps. A single eagerly created instance holds a TreeMap from source version to a
 * Runnable; updateConfigSchema walks it in ascending key order and runs every step at or above the
 * caller's old version. Each step builds SettingsMigrationHunk entries and passes them to
 * renameKeys, which moves a value from an old key to a new key, converting it through the hunk's
 * SettingsMigrationHunkTransform.
 */
package cz.ixnenia.android.hipmo.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

import java.util.Map;
import java.util.TreeMap;

class SettingsMigration {
    private static final SettingsMigration sInstance = new SettingsMigration();

    /**
     * Key is the version a step migrates from; key 0 upgrades to version 1, and the TreeMap keeps
     * steps in ascending order.
     */
    private Map<Integer, Runnable> migrationMap = new TreeMap<>();

    private SettingsMigration() {
        // Migration to version 1
        migrationMap.put(0, new Runnable() {
            @Override
            public void run() {
                // Hunks run in array order and the second reads the key the first writes: a stored
                // setting_my2n_is_connected=true moves to setting_my2n_is_registered, then becomes
                // setting_my2n_state="LOGGED_IN", while false gives "INITIAL".
                SettingsMigrationHunk migrationHunk[] = {
                        new SettingsMigrationHunk("setting_my2n_is_connected", "setting_my2n_is_registered", new SettingsMigrationHunkTransform(Boolean.class, Boolean.class) {
                            @Override
                            public Object transform(Object old) {
                                return old;
                            }
                        }),
                        new SettingsMigrationHunk("setting_my2n_is_registered", "setting_my2n_state", new SettingsMigrationHunkTransform(Boolean.class, String.class) {
                            @Override
                            public Object transform(Object old) {
                                return ((Boolean) old) ? "LOGGED_IN" : "INITIAL";
                            }
                        }),
                };
                renameKeys(migrationHunk);
            }
        });

        // sInstance is still null while the static initializer builds the first instance, so only
        // a later construction, for example through reflection, reaches this throw.
        if (sInstance != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static SettingsMigration getInstance() {
        return sInstance;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Prevents copies of the single instance.
        throw new CloneNotSupportedException(
                "Cannot clone instance of this class");
    }

    public synchronized void init() {

    }

    /**
     * A hunk is applied only when its old key is present and its new key absent, so an existing
     * new value is never overwritten, and a hunk with a null transform changes nothing. Writes go
     * through apply(), which updates the in-memory preferences at once, so later hunks in the same
     * array see earlier results.
     */
    private void renameKeys(SettingsMigrationHunk[] migrationHunk){
        Context context = App.get().getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < migrationHunk.length; ++i) {
            Log.d("HUNK " + i);
            String oldKey = migrationHunk[i].getOldKey();
            String newKey = migrationHunk[i].getNewKey();
            boolean oldExists = sp.contains(oldKey);
            boolean newExists = sp.contains(newKey);

            Log.d("Keys: " + oldKey + " --> " + newKey);
            Log.d("Exists: " + oldExists + " --> " + newExists);

            if(oldExists && !newExists) { // only if oldKey exists && newKey doesn't
                if(migrationHunk[i].transformFunction != null) {
                    // transformation using transform callbacks
                    Object oldValue = new Object();
                    Object newValue = new Object();

                            Map<String, ?> allSp = sp.getAll();
                            // Only these four preference types are recognised. The stored value is
                            // cast to the hunk's declared oldType before transform runs, so a
                            // value of another type raises ClassCastException, which
                            // updateConfigSchema catches.
                            for(Class c : new Class[]{Boolean.class, Integer.class, Long.class, String.class}) {
                                // find the hunk's old type among the supported preference types
                                if(c == migrationHunk[i].transformFunction.oldType) {
                                    oldValue = allSp.get(oldKey);
                                    newValue = migrationHunk[i].transformFunction.transform(c.cast(oldValue));
                                    break;
                                }
                            }

                    Log.d("Doing migration: " + oldValue.toString() + " --> " + newValue.toString());
                    // The old key is removed first, then the converted value is written with the
                    // putter that matches the declared newType.
                    sp.edit().remove(oldKey).apply();

                    if(migrationHunk[i].transformFunction.newType == Boolean.class) {
                        sp.edit().putBoolean(newKey, (Boolean) newValue).apply();
                        continue;
                    }
                    if(migrationHunk[i].transformFunction.newType == Integer.class) {
                        sp.edit().putInt(newKey, (Integer) newValue).apply();
                        continue;
                    }
                    if(migrationHunk[i].transformFunction.newType == Long.class) {
                        sp.edit().putLong(newKey, (Long) newValue).apply();
                        continue;
                    }
                    if(migrationHunk[i].transformFunction.newType == String.class) {
                        sp.edit().putString(newKey, (String) newValue).apply();
                        continue;
                    }

                }
            }
        }
    }

    /**
     * Updates configuration schema by running provided migration hunks
     * @param oldVersion Old config schema number
     */
    void updateConfigSchema(int oldVersion){
        try {
            for (Map.Entry<Integer, Runnable> entry : migrationMap.entrySet()) {
                // Negative versions count as 0. Example: oldVersion 0 runs step 0, while
                // oldVersion 1 runs nothing because no key is 1 or above. Any exception ends the
                // loop, so later steps are skipped and the error is only printed.
                if (entry.getKey() >= ((oldVersion > 0) ? oldVersion : 0)) {
                    Log.d("RUNNING MIGRATION v. " + entry.getKey());
                    entry.getValue().run();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
