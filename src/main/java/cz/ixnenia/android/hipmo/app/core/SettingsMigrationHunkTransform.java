/*
 * Declares a value's stored type before and after a migration, with transform converting one to
 * the other.
 */
package cz.ixnenia.android.hipmo.app.core;

abstract class SettingsMigrationHunkTransform {
    Class oldType, newType;

    SettingsMigrationHunkTransform(Class old, Class n) {
        try {
            oldType = old;
            newType = n;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract public Object transform(Object old);
}
