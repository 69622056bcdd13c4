/*
 * Preference that runs the proxy login inside its dialog and shows each step. Opening the dialog
 * starts the configuration download if the app's My2n manager is in INITIAL. The configuration
 * finish callback saves the configuration and starts the contacts download. The contacts finish
 * callback saves the contacts, marks LOGGED_IN and triggers proxy registration, whose outcome
 * arrives as bus events while the dialog is shown. The manager's state is also read by other
 * classes, and each callback checks it, so results that arrive after a reset are dropped. Download
 * errors and a failed registration return the state to INITIAL.
 */
package cz.ixnenia.android.hipmo.app.my2n.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.HttpAsyncTaskListener;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.My2nGetConfigAsyncTask;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.My2nGetContactsAsyncTask;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nConnState;
import cz.ixnenia.android.hipmo.app.otto.NetworkStateChange;
import cz.ixnenia.android.utils.Log;

import org.linphone.core.LinphoneCore;

public class My2nDialogLogin extends DialogPreference implements HttpAsyncTaskListener {
    private TextView textStatus;
    private ProgressBar spinner;
    /**
     * Kept to lock rotation; the preference must be created with a MainActivity context or the
     * casts below fail.
     */
    private Context mContext;

    /**
     * Kept as fields so onDialogClosed can cancel them; asGetContacts is null until the first
     * configuration result arrives.
     */
    My2nGetConfigAsyncTask asGetConfig;
    My2nGetContactsAsyncTask asGetContacts;

    public My2nDialogLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initPreference(context, attrs);

    }

    private void initPreference(Context context, AttributeSet attrs) {
        setDialogLayoutResource(R.layout.my2n_dialog_login);
        setNegativeButtonText(R.string.cancel);
        // A null positive text leaves only Cancel, so onDialogClosed always receives false.
        setPositiveButtonText(null);
        setDialogTitle(null);
   }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Runs each time the dialog is built; rotation stays locked and bus events are received
        // until onDismiss undoes both.
        super.onPrepareDialogBuilder(builder);
        ((MainActivity) mContext).lockScreenRotation(true);
        App.get().getBusProvider().register(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((MainActivity) mContext).lockScreenRotation(false);
        App.get().getBusProvider().unregister(this);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Button bLogin = (Button)view.findViewById(R.id.buttonLogin);
        bLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button in the preference's row opens the dialog directly.
                showDialog(Bundle.EMPTY);
            }
        });
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        ButterKnife.inject(this, view);

        textStatus = (TextView) view.findViewById(R.id.textStatus);
        spinner = (ProgressBar) view.findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        // Only INITIAL starts a login; any other state shows an error and is reset to INITIAL, so
        // the next opening starts a login.
        if(App.get().getMy2nManager().isState(My2nConnState.INITIAL)) {
            // Set before execute so that the finish callback's CONNECTING check matches.
            App.get().getMy2nManager().setState(My2nConnState.CONNECTING);
            asGetConfig = new My2nGetConfigAsyncTask(this);
            asGetConfig.execute();
        } else {
            textStatus.setText(R.string.my2n_connecting_error);
            App.get().getMy2nManager().setState(My2nConnState.INITIAL);
        }
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        //Cancel both asyncTask needed for login
        try{
            // A cancelled AsyncTask skips onPostExecute, so no finish callback follows, and true
            // also interrupts its 1.5 s sleep. A null field throws here, is logged, and skips any
            // cancel after it.
            asGetConfig.cancel(true);
            asGetContacts.cancel(true);
        } catch (Exception e) {
            Log.d(e.toString());
            //Probably not instantiate and null exception
        }

        if(App.get().getMy2nManager().isBetweenStates(My2nConnState.INITIAL, My2nConnState.LOGGED_IN)) {
            //Something go wrong and probably we got here in the middle of the process
            //So we have to clean and start again
            App.get().getMy2nManager().afterLogout();
        }
    }

    /* HttpAsyncTaskListener*/
    @Override
    public void onGetConfigurationStart() {
        textStatus.setText(R.string.my2n_config_start);
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetConfigurationCompleted() {

        textStatus.setText(R.string.my2n_config_completed);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onGetConfigurationError(int responseCode) {
        switch (responseCode) {
            // 401 is shown as an authentication error. Every other code, negative ones included,
            // is shown as a configuration error.
            case 401:
                textStatus.setText(R.string.my2n_auth_error);
                break;

            default:
                textStatus.setText(R.string.my2n_config_error);

        }
        // Back to INITIAL so a later opening starts over; no finish callback follows an error.
        App.get().getMy2nManager().setState(My2nConnState.INITIAL);

        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onGetConfigurationFinish(String result) {
        // Drops a result that arrives after a closed dialog has reset the state.
        if(App.get().getMy2nManager().isState(My2nConnState.CONNECTING))  {
            // Set before the contacts task starts, because onGetContactsFinish requires
            // CONFIGURATION_OK.
            App.get().getMy2nManager().setState(My2nConnState.CONFIGURATION_OK);

            App.get().getMy2nManager().saveConfiguration(result);

            asGetContacts = new My2nGetContactsAsyncTask(this);
            asGetContacts.execute();
        }

    }
    /*Contacts*/
    @Override
    public void onGetContactsStart() {
        textStatus.setText(R.string.my2n_contacts_start);
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetContactsCompleted() {
        textStatus.setText(R.string.my2n_contacts_completed);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onGetContactsError(int responseCode) {
        textStatus.setText(R.string.my2n_contacts_error);
        spinner.setVisibility(View.GONE);
        App.get().getMy2nManager().setState(My2nConnState.INITIAL);

    }

    @Override
    public void onGetContactsFinish(String result) {
        // Walks the state through CONTACTS_OK to LOGGED_IN around the save; any other state, for
        // instance INITIAL after a reset, resets again and drops the result.
        if(App.get().getMy2nManager().isState(My2nConnState.CONFIGURATION_OK))  {
            App.get().getMy2nManager().setState(My2nConnState.CONTACTS_OK);
            App.get().getMy2nManager().saveContacts(result);
            App.get().getMy2nManager().setState(My2nConnState.LOGGED_IN);

            App.get().getMy2nManager().afterLogin();
            // Registration results come back as RegistrationState events, handled below.
            App.get().getMy2nManager().reloadProxyRegistration();
        } else {
            App.get().getMy2nManager().setState(My2nConnState.INITIAL);
        }
    }

    /***************************************SIP-Proxy Events*************************************************/
    @Subscribe
    public void onNetworkStateChange(NetworkStateChange networkState) {
        // Any network change is shown as a registration error; the state is left as it is.
        textStatus.setText(R.string.my2n_register_error);
        spinner.setVisibility(View.GONE);
    }

    @Subscribe
    public void onSipProxyStateChange(LinphoneCore.RegistrationState state){
        // Other registration states are ignored.
        if (state.equals(LinphoneCore.RegistrationState.RegistrationProgress)) {
            textStatus.setText(R.string.my2n_register_start);
            spinner.setVisibility(View.VISIBLE);
        } else if (state.equals(LinphoneCore.RegistrationState.RegistrationFailed)) {
            textStatus.setText(R.string.my2n_register_error);
            spinner.setVisibility(View.GONE);
            // Logs out first, then forces INITIAL so that a new login can start.
            App.get().getMy2nManager().afterLogout();
            App.get().getMy2nManager().setState(My2nConnState.INITIAL);
        } else if (state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
            textStatus.setText(R.string.my2n_register_completed);
            spinner.setVisibility(View.GONE);

            if(App.get().getSettings().isMy2nProxyEnabled()) {
                // Turn the negative button into the confirmation button
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    // android.R.id.button2 is the negative button; once it is relabelled OK,
                    // closing through it is still a negative result handled by onDialogClosed.
                    final Button button = (Button) dialog.findViewById(android.R.id.button2);
                    button.setText(R.string.ok);
                    button.invalidate();
                }
            }
        }
    }
}
