/*
 * Final class with no fields, so only its type carries meaning.
 */
package cz.ixnenia.android.hipmo.app.otto;

public final class DND {

}
