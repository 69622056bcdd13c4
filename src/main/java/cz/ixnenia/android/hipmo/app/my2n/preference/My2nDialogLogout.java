/*
 * Preference whose row button opens a logout confirmation dialog. Only a click on OK calls
 * afterLogout on the app's My2n manager; Cancel closes it without changes. The dialog cannot be
 * cancelled by back press or an outside touch, so one of its two buttons must close it.
 */
package cz.ixnenia.android.hipmo.app.my2n.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;

public class My2nDialogLogout extends DialogPreference {

    public My2nDialogLogout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    private void initPreference(Context context, AttributeSet attrs) {
        setDialogLayoutResource(R.layout.my2n_dialog_logout);
        setNegativeButtonText(R.string.cancel);
        setPositiveButtonText(R.string.ok);
        setDialogTitle(null);
   }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setCancelable(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Button bLogout = (Button)view.findViewById(R.id.buttonLogout);
        bLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(Bundle.EMPTY);
            }
        });
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        ButterKnife.inject(this, view);


        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // DialogPreference reports true only for a click on the positive button.
        if(positiveResult) {
            App.get().getMy2nManager().afterLogout();
        }
    }
}
