/*
 * Launches the app and checks where it starts: App.get() is the application Robolectric created,
 * the devices screen fills the container, and the ring-back tone file has been written under the
 * files directory.
 */
package cz.ixnenia.android.hipmo.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cz.ixnenia.android.hipmo.app.fragment.DevicesFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsDevicesScreen() {
        MainActivity activity = StartApp.launch();

        assertSame(RuntimeEnvironment.getApplication(), App.get());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DevicesFragment);
        assertTrue(new File(App.get().getFilesDir(), "tones/ringback.wav").isFile());
    }
}
