package cz.ixnenia.android.hipmo.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Singleton holding settings migrations keyed by the schema version they migrate from. The TreeMap
 * iterates keys in ascending order, so migrations run in version order.
 */
class SettingsMigration {
    private static final SettingsMigration sInstance = new SettingsMigration();

    private Map<Integer, Runnable> migrationMap = new TreeMap<>();

    private SettingsMigration() {
        // Migration to version 1
        migrationMap.put(0, new Runnable() {
            @Override
            public void run() {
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
                                // true becomes "LOGGED_IN" and false becomes "INITIAL".
                                return ((Boolean) old) ? "LOGGED_IN" : "INITIAL";
                            }
                        }),
                };
                renameKeys(migrationHunk);
            }
        });

        // sInstance is still null while the static initializer builds the first instance, so any
        // later construction throws.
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
        // Blocks copies so only the static instance exists.
        throw new CloneNotSupportedException(
                "Cannot clone instance of this class");
    }

    public synchronized void init() {

    }

    /**
     * A hunk is applied only when the old key exists and the new one does not. Reruns are
     * therefore harmless, and an existing new value is never overwritten. A hunk without a
     * transform does nothing, and its old key stays.
     */
    private void renameKeys(SettingsMigrationHunk[] migrationHunk){
        Context context = App.get().getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < migrationHunk.length; ++i) {
            Log.d("HUNK " + i);
            String k1 = migrationHunk[i].getOldKey();
            String k2 = migrationHunk[i].getNewKey();
            boolean e1 = sp.contains(k1);
            boolean e2 = sp.contains(k2);

            Log.d("Keys: " + k1 + " --> " + k2);
            Log.d("Exists: " + e1 + " --> " + e2);

            if(e1 && !e2) { // only if k1 exists && k2 doesn't
                if(migrationHunk[i].transformFunction != null) {
                    // transformation using transform callbacks
                    Object value1 = new Object();
                    Object value2 = new Object();

                            Map<String, ?> allSp = sp.getAll();
                            // The old value is read only for these four preference types.
                            for(Class c : new Class[]{Boolean.class, Integer.class, Long.class, String.class}) {
                                // find the hunk's old type among the supported preference types
                                if(c == migrationHunk[i].transformFunction.oldType) {
                                    value1 = allSp.get(k1);
                                    value2 = migrationHunk[i].transformFunction.transform(c.cast(value1));
                                    break;
                                }
                            }

                    Log.d("Doing migration: " + value1.toString() + " --> " + value2.toString());
                    // The old key is removed before the new key is written, each in its own
                    // apply().
                    sp.edit().remove(k1).apply();

                    if(migrationHunk[i].transformFunction.newType == Boolean.class) {
                        sp.edit().putBoolean(k2, (Boolean) value2).apply();
                        continue;
                    }
                    if(migrationHunk[i].transformFunction.newType == Integer.class) {
                        sp.edit().putInt(k2, (Integer) value2).apply();
                        continue;
                    }
                    if(migrationHunk[i].transformFunction.newType == Long.class) {
                        sp.edit().putLong(k2, (Long) value2).apply();
                        continue;
                    }
                    if(migrationHunk[i].transformFunction.newType == String.class) {
                        sp.edit().putString(k2, (String) value2).apply();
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
                // Runs every migration whose key is at least oldVersion, and a negative version
                // counts as 0. Example: oldVersion 0 runs entry 0, while oldVersion 1 runs none.
                // An exception stops the remaining migrations and is only printed.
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
