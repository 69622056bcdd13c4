// Stand-in for the ActiveAndroid ORM's Configuration: the database name, version and model
// classes, read from the application's manifest meta-data AA_DB_NAME, AA_DB_VERSION and AA_MODELS
// (comma-separated fully qualified class names).
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    final Context mContext;
    final String mDatabaseName;
    final int mDatabaseVersion;
    final List<Class<? extends Model>> mModelClasses;
    final int mCacheSize;

    private Configuration(Context context, String databaseName, int databaseVersion,
            List<Class<? extends Model>> modelClasses, int cacheSize) {
        mContext = context;
        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;
        mModelClasses = modelClasses;
        mCacheSize = cacheSize;
    }

    public static class Builder {

        private final Context mContext;
        private int mCacheSize;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Kept with the configuration; this ORM has no entity cache that would use it.
         */
        public Builder setCacheSize(int cacheSize) {
            mCacheSize = cacheSize;
            return this;
        }

        /**
         * Without AA_DB_NAME or AA_DB_VERSION the ORM's defaults "Application.db" and 1 apply.
         */
        public Configuration create() {
            try {
                Bundle metaData = mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
                List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
                for (String name : metaData.getString("AA_MODELS").split(","))
                    models.add(Class.forName(name.trim()).asSubclass(Model.class));
                return new Configuration(mContext, metaData.getString("AA_DB_NAME", "Application.db"),
                        metaData.getInt("AA_DB_VERSION", 1), models, mCacheSize);
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
