package cz.ixnenia.android.hipmo.app.otto;

/**
 * This class is for busEventBus to reload something.
 * One case:
 * A -> B -> C
 * when you start C button back Activity A will update
 */
public class UpdateSettingEvent {

}
