package cz.ixnenia.android.hipmo.app;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part that Robolectric leaves out: a phone has a default ringtone, which the app reads
 * when it seeds its settings at start.
 */
public class HostSettings implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Settings.System.putString(null, Settings.System.RINGTONE, "content://media/internal/audio/media/1");
    }
}
