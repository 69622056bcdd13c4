/*
 * Lists the stored call log records and sends item actions on to other screens of the main
 * activity. onCreateView injects the views, sets up the list and calls onShow. onHiddenChanged
 * also calls onShow whenever the fragment becomes visible again. onShow builds a new adapter,
 * toggles the empty-state title and resets the missing-call count. The clear-all menu action asks
 * for confirmation, then deletes each record's recording file and all call log rows, and reloads
 * the list.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.adapter.CallLogAdapter;
import cz.ixnenia.android.hipmo.app.database.DatabaseHelper;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.decorator.SimpleDividerItemDecoration;
import cz.ixnenia.android.hipmo.app.dialog.TextDialogFragment;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.util.List;

public class CallLogFragment extends BaseFragment implements
    CallLogAdapter.OnItemClickListener, IBackPressButtonCallback {
  @InjectView(R.id.recycler_view) RecyclerView mRecyclerView;
  @InjectView(R.id.no_records_title) TextView mNoRecordsTitle;

  private CallLogAdapter mAdapter;
  private LinearLayoutManager mLayoutManager;

  public static CallLogFragment newInstance() {
    return new CallLogFragment();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment is retained across configuration changes, but onCreateView still runs again and
    // replaces the layout manager and adapter each time.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater,
                                                                         ViewGroup container,
                                                                         Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_call_log, container, false);
    ButterKnife.inject(this, view);

    mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
        getResources()));
    mRecyclerView.setHasFixedSize(true);

    mLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);

    onShow();

    return view;
  }

  private void openCallLogProfile(int position) {
    Bundle bundle;

    // The position comes from an adapter click callback. getItem on the current adapter maps it to
    // the record, and that record's id is passed to the profile screen.
    CallLog callLogItem = mAdapter.getItem(position);

    bundle = new Bundle();
    bundle.putLong("call_log_id",
        callLogItem.getId());

    ((MainActivity) getActivity()).selectFragment(TypeFragment.PROFILE,
        bundle);
  }

  /**
   * Maps a call type code to its list icon: 0 gives the outgoing icon, 1 the incoming icon and 2
   * the missed icon. Any other code returns 0.
   */
  public static int getCallStatusIcon(int type) {
    int icon = 0;
    switch (type) {
      case 0:
        icon = R.drawable.out;
        break;
      case 1:
        icon = R.drawable.in;
        break;
      case 2:
        icon = R.drawable.missed;
        break;
    }

    return icon;
  }

  @Override public void onListItemClick(int position) {
    openCallLogProfile(position);
  }

  @Override public void onPlayCallRecordClick(int position) {
    openCallLogProfile(position);
  }

  @Override public void onCallClick(int position) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("fromCallLog", true);
    // The SIP URI and the type come from the same record at this position, and the fromCallLog
    // flag is sent with them.
    bundle.putString("sipURI",
        mAdapter.getItem(position).getSipUri());
    bundle.putInt("deviceType",
        mAdapter.getItem(position).type);
    ((MainActivity) getActivity()).selectFragment(TypeFragment.VIDEO_CALL,
        bundle);

    Log.dc("Call to XXX from CallLog");
  }

  @Override public boolean onListItemLongClick(int position) {
    return false;
  }

  @Override public void onListItemEditClick(int position) {
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Clears the injected view fields, because the retained fragment lives longer than its views.
    ButterKnife.reset(this);
  }

  @Override public void update(Bundle bundle) {
  }

  @Override public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // While hidden, the fragment does nothing here. Showing it again rebuilds the adapter and
    // rechecks the empty-state title.
    if (!hidden) {
      onShow();
    }
  }

  private void onShow() {
    // Fill adapter with call log records
    mAdapter = new CallLogAdapter(getActivity(), this);
    mRecyclerView.setAdapter(mAdapter);

    checkNoRecords();

    // Reset missing call count
    App.get().getSettings().resetMissingCallCount();
  }

  private void checkNoRecords() {
    // With zero items the no-records title is shown. With one or more items it is set to GONE, so
    // it takes up no space.
    mNoRecordsTitle.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE :
        View.VISIBLE);
  }

  @Override public boolean onBackButtonPressed() {
    return false;
  }

  private void deleteCallLogRecord(CallLog callLog) {
    // Only the incoming-call recording file keyed by the record's id is removed. If that file does
    // not exist, nothing is deleted.
    File oldFile = new File(App.get().getCallManager()
        .getCallRecorder().getRecordPath(callLog.getId(),
            "incoming_call_record.mkv"));
    if (oldFile.exists()) {
      oldFile.delete();
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu,
                                                                                MenuInflater inflater) {
    // Clearing first removes any items already in the menu before this fragment's menu is inflated
    // into it.
    menu.clear();
    inflater.inflate(R.menu.menu_call_log, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_clear_all: {
        FragmentManager fragmentManager = getFragmentManager();
        TextDialogFragment question = new TextDialogFragment();
        question.setText(getActivity().getString(
            R.string.question_delete_records));
        question.setListener(new TextDialogFragment
            .OnTextDialogListener() {
          @Override public void onClickOK() {
            // Records are loaded before the rows are deleted, because their ids are needed to
            // locate the recording files. After that, only the adapter reload and the empty-state
            // check remain.
            List<CallLog> logs = new Select().from(CallLog.class)
                .execute();
            for (CallLog callLog : logs) {
              deleteCallLogRecord(callLog);
            }
            DatabaseHelper.deleteCallLog(getActivity());
            new Delete().from(CallLog.class).execute();
            mAdapter.reload();
            checkNoRecords();
          }
        });
        question.show(fragmentManager, "QuestionDialog");
      }
      break;
    }

    // Returns whatever the superclass reports, and the clear-all case reaches this line as well.
    return super.onOptionsItemSelected(item);
  }
}
