/*
 * Shows the newest call log records from the ActiveAndroid database in a RecyclerView. reload
 * queries the CallLog table, newest first and capped at Settings.CALL_LOG_COUNT_LIMIT, into
 * mCallLog and then refreshes the view; delete and the constructor both go through it.
 * onBindViewHolder fills a row from the record at that position: a thumbnail file if one exists,
 * the device name, the call type with a relative time, a status icon and the record and call
 * buttons. Each ViewHolder turns clicks into position-based calls on the shared
 * OnItemClickListener.
 */
package cz.ixnenia.android.hipmo.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.fragment.CallLogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class CallLogAdapter extends SelectableAdapter<CallLogAdapter.ViewHolder> {

    public static final int touchIco = R.drawable.indoortouch_icon_do_seznamu_tablet;
    /**
     * Replaced as a whole on every reload; positions from the listener index into this list.
     */
    private List<CallLog> mCallLog;
    private final OnItemClickListener mListener;
    private Context mContext;

    public CallLogAdapter(Context context, OnItemClickListener listener) {

        // Runs before mContext is assigned; reload does not read mContext.
        reload();
        mContext = context;
        mListener = listener;
    }

    public void reload() {
        mCallLog = new Select().from(CallLog.class)
                .orderBy("time_stamp_start DESC")
                .limit(Settings.CALL_LOG_COUNT_LIMIT)
                .execute();

        notifyDataSetChanged();
    }

    /**
     * Finds the record by running the same newest-first query without the limit, so a position
     * counts the same way as in mCallLog, then reloads the list after deleting.
     */
    public void delete(int position) {
        long id = new Select().from(CallLog.class)
                .orderBy("time_stamp_start DESC")
                .execute().get(position).getId();

        CallLog.delete(CallLog.class, id);

        reload();
    }

    public CallLog getItem(int position) {
        return mCallLog.get(position);
    }

    @Override
    public CallLogAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_callog_item, parent, false);
        return new ViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CallLog callLog = mCallLog.get(position);
        String name = callLog.getLocalDeviceName();

        ColorDrawable cd = new ColorDrawable(0);
        cd.setAlpha(255);
        holder.mCircleImageView.setImageDrawable(cd);

        // The thumbnail name comes from the record id, so each record maps to at most one jpeg
        // file under the app's thumbs folder.
        File imgFile = new File(mContext.getFilesDir()+"/thumbs/"+ Settings.getCallLogSnapShotFileName(callLog.getId(),"jpeg"));
        if(imgFile.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            holder.mCircleImageView.setImageBitmap(myBitmap);
        }
        else{
            holder.mCircleImageView.setImageResource(R.drawable.indoortouch_icon_do_seznamu_tablet);
        }


        holder.mTextLineOne.setText(name);

        // Times within the last week come out relative to now, at minute resolution; older ones
        // fall back to a date.
        String elapsedTime = DateUtils.getRelativeDateTimeString(mContext, callLog.timeStampStart,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
                .toString();

        // type is used as an index into CallType.values(), so a type of 0 shows the first
        // constant's name in lower case; a value outside that range throws.
        holder.mTextLineTwo.setText(CallLog.CallType.values()[callLog.type].name().toLowerCase()
                + ", "
                + elapsedTime);

        Drawable drawableIcon = mContext.getResources()
                .getDrawable(CallLogFragment.getCallStatusIcon(callLog.type));
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its intrinsic size.
        drawableIcon.setBounds(0, 0, drawableIcon.getIntrinsicWidth(), drawableIcon.getIntrinsicHeight());
        holder.mTextLineTwo.setCompoundDrawables(drawableIcon, null, null, null);
        holder.mTextLineTwo.setCompoundDrawablePadding(mContext.getResources()
                .getDimensionPixelSize(R.dimen.activity_margin_small));

        // The play button appears only when a recording file exists for this record id.
        File callRecordFile = new File(App.get().getCallManager().getCallRecorder().getRecordPath(callLog.getId(), "incoming_call_record.mkv"));
        if (callRecordFile.exists()) {
            holder.mPlayRecordButton.setVisibility(View.VISIBLE);
            // Unseen recordings get one icon and seen ones the black icon.
            if(!callLog.recordSeen) {
                holder.mPlayRecordButton.setImageResource(R.drawable.zaznamnik);
            }
            else
            {
                holder.mPlayRecordButton.setImageResource(R.drawable.zaznamnik_black);
            }
        } else {
            // INVISIBLE keeps the button's space in the row, unlike the GONE used for the call
            // button below.
            holder.mPlayRecordButton.setVisibility(View.INVISIBLE);
        }

        // Records created by GPIO get no call-back button.
        if(callLog.createdByGPIO){
            holder.mCallFromCallRecordButton.setVisibility(View.GONE);
        }else{
            holder.mCallFromCallRecordButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mCallLog.size();
    }

    // holds the views of one row of the RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @InjectView(R.id.textView1) TextView mTextLineOne;
        @InjectView(R.id.textView2) TextView mTextLineTwo;
        @InjectView(R.id.circleImageView) CircleImageView mCircleImageView;
        @InjectView(R.id.editImage) ImageView mEditImage;
        @InjectView(R.id.playCallRecord) ImageButton mPlayRecordButton;
        @InjectView(R.id.callFromCallRecord) ImageButton mCallFromCallRecordButton;

        private final OnItemClickListener mListener;

        /**
         * The fields are injected before any listener is attached, since they are null until
         * inject runs.
         */
        public ViewHolder(View v, OnItemClickListener listener) {
            super(v);
            mListener = listener;
            ButterKnife.inject(this, v);
            mEditImage.setOnClickListener(this);
            mEditImage.setVisibility(View.GONE);

            mPlayRecordButton.setOnClickListener(this);
            mCallFromCallRecordButton.setOnClickListener(this);
            // The row view itself is a click target as well as its three buttons.
            v.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id; getAdapterPosition can return -1 while the
            // adapter is changing.
            switch (v.getId()) {
                case R.id.row:
                    mListener.onListItemClick(getAdapterPosition());
                    break;
                case R.id.editImage:
                    mListener.onListItemEditClick(getAdapterPosition());
                    break;
                case R.id.playCallRecord:
                    mListener.onPlayCallRecordClick(getAdapterPosition());
                    break;
                case R.id.callFromCallRecord:
                    mListener.onCallClick(getAdapterPosition());
                    break;
            }

        }

    }

    /**
     * Every callback gets a position in the adapter's list; the holder never calls
     * onListItemLongClick.
     */
    public interface OnItemClickListener {
        public void onListItemClick(int position);
        public void onListItemEditClick(int position);
        public void onPlayCallRecordClick(int position);
        public void onCallClick(int position);
        public boolean onListItemLongClick(int position);
    }
}
