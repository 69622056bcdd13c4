package cz.ixnenia.android.hipmo.app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Forces a locale on the JVM default and on the context's resources, whatever the system locale
 * is. Views inflated afterwards use strings of that locale.
 */
public class LocaleHacker {

    public static void setDefaultLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
