/*
 * Describes one preference rename: an old key, a new key and an optional transform that renameKeys
 * uses to convert the stored value.
 */
package cz.ixnenia.android.hipmo.app.core;

class SettingsMigrationHunk {
    private final String oldKey;
    private final String newKey;
    SettingsMigrationHunkTransform transformFunction;

    SettingsMigrationHunk(String o, String n, SettingsMigrationHunkTransform t) {
        oldKey = o;
        newKey = n;
        transformFunction = t;
    }


    String getOldKey() {
        return oldKey;
    }

    String getNewKey() {
        return newKey;
    }

    @Override
    public int hashCode() {
        // Combines both keys to stay consistent with equals, which ignores the transform.
        return oldKey.hashCode() ^ newKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SettingsMigrationHunk))
            return false;
        SettingsMigrationHunk smh = (SettingsMigrationHunk) o;
        return oldKey.equals(smh.getOldKey())
                && newKey.equals(smh.getNewKey());
    }
}
