/*
 * Receives a broadcast, logged as a repeating tick, and starts an asynchronous contacts download
 * when the My2n manager reports a logged-in user, passing itself as the task's listener. The task
 * reports back through the callbacks below. Start and error each show a toast. Finish stores the
 * returned JSON through the manager, posts a ChangeDevice event on the bus and shows a completion
 * toast. Completed does nothing.
 */
package cz.ixnenia.android.hipmo.app.my2n.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.HttpAsyncTaskContactsListener;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.My2nGetContactsAsyncTask;
import cz.ixnenia.android.hipmo.app.otto.ChangeDevice;
import cz.ixnenia.android.utils.Log;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Klasa, ktora je volana z casovaca a spustí AsyncTask pre
 * získanie kontaktných údajov.
 *
 */
public class My2nTimerManagerReceiver extends BroadcastReceiver
    implements HttpAsyncTaskContactsListener {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The "hh" and "a" patterns give a 12-hour time with an AM/PM marker, used only in the debug
    // line.
    Format format = new SimpleDateFormat("hh:mm:ss a");
    String formattedDate = format.format(new Date());
    Log.d("Repeating tick "+""+formattedDate);
    // Without a login the tick does nothing, so no request is sent.
    if (App.get().getMy2nManager().isLogged()) {
      // ak uzivatel prihlaseny, tak ziskava informacie o kontaktoch
      new My2nGetContactsAsyncTask(this).execute();
    }
  }

  @Override
  public void onGetContactsStart() {
    Toast.makeText(App.get().getApplicationContext(),
        R.string.my2n_contacts_start, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onGetContactsCompleted() {
  }

  @Override
  public void onGetContactsError(int errCode) {
    Toast.makeText(App.get().getApplicationContext(),
        R.string.my2n_contacts_error, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onGetContactsFinish(String responseJson) {
    App.get().getMy2nManager().saveContacts(responseJson);
    // The event is posted only after saveContacts returns, so bus subscribers reacting to it run
    // after the new contacts have been handed to the manager.
    App.get().getBusProvider().post(new ChangeDevice());
    Toast.makeText(App.get().getApplicationContext(),
        R.string.my2n_contacts_completed, Toast.LENGTH_SHORT).show();
  }

}
