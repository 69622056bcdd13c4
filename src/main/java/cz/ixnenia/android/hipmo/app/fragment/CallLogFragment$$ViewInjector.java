/*
 * Fills the fragment's two view fields from its inflated layout and clears them again. inject
 * finds each required view by id, casts it to the field's type and assigns it, and the description
 * string names the field if the lookup fails.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

public class CallLogFragment$$ViewInjector<T extends CallLogFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
        target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
        view = (View) finder.findRequiredView(source, R.id.no_records_title, "field 'mNoRecordsTitle'");
        target.mNoRecordsTitle = (TextView) finder.castView(view, R.id.no_records_title, "field 'mNoRecordsTitle'");
    }

    /**
     * Runs through ButterKnife.reset in the fragment's onDestroyView, so the fragment keeps no
     * view references after its view is gone.
     */
    @Override public void reset(T target) {
        target.mRecyclerView = null;
        target.mNoRecordsTitle = null;
    }
}
