/*
 * Sticky background service that listens on the app's event bus for DND events and restarts the
 * DND notification cycle on each one. It registers in onStartCommand and unregisters in onDestroy;
 * binding is not supported.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.otto.DND;
import cz.ixnenia.android.utils.Log;

public class DNDService extends Service {

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DND service start");

        try {
            // Any exception from registration is printed and ignored, so the service keeps
            // running.
            App.get().getBusProvider().register(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("DND service stop");

        try {
            App.get().getBusProvider().unregister(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe
    public void onDndChange(DND d) {
        boolean isAnyDnd = App.get().getSettings().isAnyDndEnabled();

        // Cancelling first clears any pending refresh, so the send that follows starts a single
        // update cycle.
        App.get().getDNDNotificationService().cancelDndNotification();

        if(isAnyDnd) {
            App.get().getDNDNotificationService().sendDndNotification();
        }
    }
}
