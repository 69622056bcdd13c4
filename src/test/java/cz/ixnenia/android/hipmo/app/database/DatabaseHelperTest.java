/*
 * Checks that DatabaseHelper.deleteCallLogAfter trims the CallLog table to a given count and
 * deletes the snapshot file of each removed row from the thumbs directory. The test saves 32 logs
 * whose start times fall as their ids rise, gives each an empty snapshot file named from its saved
 * id, and then trims first to 30 and then to 0.
 */
package cz.ixnenia.android.hipmo.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** Keeps the newest rows by id (not by call time), deleting the rest with their snapshots. */
    @Test
    public void deleteCallLogAfterKeepsTheNewestRowsById() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File thumbs = new File(context.getFilesDir(), "thumbs");
        // The directory must exist before createNewFile, which otherwise throws IOException.
        thumbs.mkdirs();
        List<File> snapshots = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            CallLog log = new CallLog();
            // Start times run from 1000 for i = 0 down to 969 for i = 31, so id order and time
            // order are opposite, and that is what tells the two possible keeping rules apart.
            log.timeStampStart = 1000 - i;
            // save() returns the new row id, which names the file, so each file belongs to the row
            // that the helper may delete.
            File snapshot = new File(thumbs, Settings.getCallLogSnapShotFileName(log.save(), "jpeg"));
            snapshot.createNewFile();
            snapshots.add(snapshot);
        }

        // Keeping 30 of 32 rows removes 2, the two saved first (i = 0 and i = 1).
        DatabaseHelper.deleteCallLogAfter(context, 30);
        List<CallLog> left = new Select().from(CallLog.class).orderBy("time_stamp_start DESC").execute();
        assertEquals(30, left.size());
        // Once i = 0 and i = 1 are gone, the newest start time left is 1000 - 2 = 998; keeping by
        // time would have left 1000.
        assertEquals(998, left.get(0).timeStampStart);
        assertFalse(snapshots.get(0).exists() || snapshots.get(1).exists());
        assertTrue(snapshots.get(2).exists() && snapshots.get(31).exists());

        // A count of zero keeps nothing, so an empty directory shows that every snapshot went with
        // its row.
        DatabaseHelper.deleteCallLogAfter(context, 0);
        assertEquals(0, new Select().from(CallLog.class).execute().size());
        assertEquals(0, thumbs.list().length);
    }
}
