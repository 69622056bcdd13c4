/*
 * Dialog that, when shown while logged in, downloads the contacts with My2nGetContactsAsyncTask
 * and shows its progress. The task calls back on the UI thread: start shows the spinner, and
 * completion hides it and relabels the button. The finish callback follows only a successful
 * parse; it saves the contacts and posts ChangeDevice on the bus.
 */
package cz.ixnenia.android.hipmo.app.my2n.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.HttpAsyncTaskContactsListener;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.My2nGetContactsAsyncTask;
import cz.ixnenia.android.hipmo.app.otto.ChangeDevice;

public class My2nDialogContacts extends AlertDialog implements HttpAsyncTaskContactsListener{
    private TextView textStatus;
    private ProgressBar spinner;

    public My2nDialogContacts(Context context){
        super(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view and button are set before super.onCreate, since AlertDialog builds its content
        // there.
        View view = getLayoutInflater().inflate(R.layout.my2n_dialog_contacts, null);
        setView(view);
        textStatus = (TextView) view.findViewById(R.id.textStatus);
        spinner = (ProgressBar) view.findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        // The listener does nothing; AlertDialog buttons dismiss the dialog after any click.
        setButton(DialogInterface.BUTTON_NEGATIVE, App.get().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Back press and outside touches do not close it, which leaves the button as the way out.
        this.setCancelable(false);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart starts a new task; when the user is not logged in, no task runs and the
        // layout's initial text stays.
        if(App.get().getMy2nManager().isLogged()) {
            My2nGetContactsAsyncTask task = new My2nGetContactsAsyncTask(this);
            task.execute();
        }
    }

    @Override
    public void onGetContactsStart() {
        textStatus.setText(R.string.my2n_contacts_start);
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetContactsCompleted() {
        textStatus.setText(R.string.my2n_contacts_completed);
        spinner.setVisibility(View.GONE);
        Button button = this.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setText("OK");
        button.invalidate();
    }

    @Override
    public void onGetContactsError(int responseCode) {
        textStatus.setText(R.string.my2n_contacts_error);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onGetContactsFinish(String result) {
        App.get().getMy2nManager().saveContacts(result);
        App.get().getBusProvider().post(new ChangeDevice());
    }
}
