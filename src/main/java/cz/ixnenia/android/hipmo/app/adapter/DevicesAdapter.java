/*
 * Feeds a RecyclerView with devices loaded from the ActiveAndroid database, in one of four modes:
 * devices marked as added (Helios, proxy and ICU merged), all LAN Helios and ICU devices, visible
 * proxy devices, or my2n proxy devices. In the two proxy modes, one or two button rows come before
 * the devices, and mAddCount, recomputed by getOffsetCount, maps adapter positions to list
 * indexes. Selected positions are kept in SelectableAdapter and include the header rows.
 * checkSelectedDevices fills the selection from each device's add flag, and saveToDb writes it
 * back. Clicks reach the OnItemClickListener through the two holder classes.
 */
package cz.ixnenia.android.hipmo.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.linphone.SipProxySettings;
import cz.ixnenia.android.hipmo.app.widget.FlipCircleImageView;
import cz.ixnenia.android.utils.Log;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class DevicesAdapter extends SelectableAdapter<DevicesAdapter.ViewItemHolder> {

    /**
     * Mode flags: both false shows devices marked as added, mLocalDeviceShow alone shows LAN
     * devices, and mIsProxy alone shows proxy or my2n devices. reloadDevices chooses what to load
     * from these flags.
     */
    private boolean mLocalDeviceShow;
    private boolean mIsProxy;
    /**
     * Number of button rows ahead of the devices: 0 outside proxy mode, otherwise 1 or 2. Only
     * getOffsetCount updates it, so getAddCount, getItem and getItemViewType read the value left
     * by the last getItemCount or getItemId call.
     */
    private int mAddCount;

    private SipProxySettings mSipProxy;

    public static final int touchIco = R.drawable.indoortouch_icon_do_seznamu_tablet;

    private List<Device> mDevices;
    private boolean mWithSelector = false;

    private final OnItemClickListener mListener;
    private final Context mContext;

    public DevicesAdapter(Context context, OnItemClickListener listener) {
        // With mIsProxy false the offset is 0, and getOffsetCount does not read mSipProxy, which
        // is only loaded at the end of the constructor.
        loadSelectDevices();
        mListener = listener;
        mIsProxy = false;
        mContext = context;
        reloadSipProxySettings();
    }

    public int getAddCount() {
        return mAddCount;
    }

    private void reloadSipProxySettings() {
        mSipProxy = App.get().getSettings().getSipProxySettings();
    }

    public void loadSelectDevices() {
        mLocalDeviceShow = false;
        mIsProxy = false;
        // The lists are joined in the order Helios, proxy, ICU, and each query takes a device
        // class and a column name. Unlike the other load methods, this one does not rebuild the
        // selection.
        mDevices = Device.getSelectSelectedDevice(HeliosDevice.class, "ipAddress");
        List<Device> proxyDev = Device.getSelectSelectedDevice(ProxyDevice.class, "sipUri");
        List<Device> icuDevice = Device.getSelectSelectedDevice(IcuDevice.class, "ipAddress");
        mDevices.addAll(proxyDev);
        mDevices.addAll(icuDevice);
        notifyDataSetChanged();
    }

    public void loadLanDevices()
    {
        mLocalDeviceShow = true;
        mIsProxy = false;
        reloadLanDevice();
        checkSelectedDevices();
    }

    public void reloadLanDevice() {
        mDevices = Device.getSelectAll(HeliosDevice.class, "sipUri");
        List<Device> icuDevice = Device.getSelectAll(IcuDevice.class, "sipUri");
        mDevices.addAll(icuDevice);
        notifyDataSetChanged();
    }

    /**
     * selectAll must come first. Besides marking every adapter position, its getItemCount call
     * refreshes mAddCount, so index starts at the first device row. Header rows stay selected, and
     * only devices without the add flag are deselected. Example: two headers plus device A (added)
     * and device B (not added) leave positions 0, 1 and 2 selected and remove position 3.
     */
    private void checkSelectedDevices()
    {
        this.selectAll();
        int index = mAddCount;
        for (Device device : mDevices) {
            if (!device.isDeviceAdd()) {
                removeSelection(index);
            }
            index++;
        }
    }

    public void loadProxyDevices()
    {
        reloadSipProxySettings();
        mLocalDeviceShow = false;
        mIsProxy = true;
        // Only proxy devices whose DeviceVisible column is true; showHideProxyDevice sets that
        // flag.
        mDevices = new Select().from(ProxyDevice.class).where("DeviceVisible = ? ", true).execute();
        notifyDataSetChanged();
        checkSelectedDevices();
    }

    public void loadMy2nDevices()
    {
        mLocalDeviceShow = false;
        mIsProxy = true;
        // Shares mIsProxy with loadProxyDevices, so reloadDevices picks between the two by the
        // current my2n login state.
        mDevices = new Select().from(ProxyDevice.class).where("isMy2n = ? ", true).execute();
        notifyDataSetChanged();
        checkSelectedDevices();
    }

    public void reloadDevices() {
        if (mIsProxy) {
            if (App.get().getMy2nManager().isLogged()) {
                loadMy2nDevices();
            } else {
                loadProxyDevices();
            }
        } else {
            if (mLocalDeviceShow) {
                loadLanDevices();
            } else {
                loadSelectDevices();
            }
        }
    }

    public boolean isLocalDeviceShow() {
        return mLocalDeviceShow;
    }

    public static final int VIEW_BUTTON_PROXY = 1;
    public static final int VIEW_BUTTON_ADD_DEVICE = 2;
    public static final int VIEW_ITEM = 0;
    @Override
    public int getItemViewType(int position) {
        // The button types apply only to positions below mAddCount, and only while header rows
        // exist. Example: a registered proxy with the my2n proxy disabled gives two headers, so
        // position 0 is VIEW_BUTTON_PROXY, position 1 is VIEW_BUTTON_ADD_DEVICE and position 2 is
        // the first device. With the my2n proxy enabled there is one header, so position 1 fails
        // the first test. The left operand reads mAddCount before getItemCount refreshes it.
        return  position < mAddCount && getItemCount() > mDevices.size() ? (mSipProxy.isRegistered() && position == 1  ? VIEW_BUTTON_ADD_DEVICE : VIEW_BUTTON_PROXY):VIEW_ITEM;
    }

    public Device getItem(int position) {
        // Converts an adapter position to a list index; a header position gives a negative index,
        // which the list rejects.
        return mDevices.get(position - mAddCount);
    }

    public Device.DeviceType getItemDeviceType(int position) {
        return getItem(position).getDeviceType();
    }


    @Override
    public long getItemId(int position) {
        long deviceId = 0;
        // Header positions and out-of-range positions get id 0 and an error log. Example: with two
        // headers, position 1 maps to index -1.
        int devicePosition = position - getOffsetCount();

        if (devicePosition < 0 || mDevices.size() <= devicePosition) {
            Log.e("Invalid index mDevices: " + devicePosition);
        } else {
            Device d = mDevices.get(devicePosition);
            deviceId = d.getId();
        }
        return deviceId;
    }

    @Override
    public DevicesAdapter.ViewItemHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        DevicesAdapter.ViewItemHolder vh;
        // Both kinds inflate the same row layout; only the holder class differs. Both button types
        // get a ViewButtonHolder and are told apart later by position.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_item, parent, false);
            vh = new DevicesAdapter.ViewItemHolder(v, mListener, viewType);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_item, parent, false);
            vh = new DevicesAdapter.ViewButtonHolder(v, mListener, viewType);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(DevicesAdapter.ViewItemHolder holder, int position) {
        if (holder instanceof DevicesAdapter.ViewButtonHolder) {
            // With no registered SIP proxy and no my2n login, the first header becomes a setup
            // prompt, for my2n or for a plain proxy depending on the setting, and the reload icon
            // is hidden.
            if (!mSipProxy.isRegistered() && !App.get().getMy2nManager().isLogged()) {
                if (App.get().getSettings().isMy2nProxyEnabled()) {
                    holder.mTextLineOne
                            .setText(mContext.getString(R.string.setup_my2n_title));
                    holder.mTextLineTwo.setText("");
                    ((DevicesAdapter.ViewButtonHolder) holder).mImage.setImageResource(R.drawable.setup_icon);
                } else {
                    holder.mTextLineOne
                            .setText(mContext.getString(R.string.setup_proxy_title));
                    holder.mTextLineTwo
                            .setText(mContext.getString(R.string.setup_proxy_subtitle));
                    ((DevicesAdapter.ViewButtonHolder) holder).mImage.setImageResource(R.drawable.setup_icon);
                }
                ((DevicesAdapter.ViewButtonHolder) holder).mReloadIcon.setVisibility(View.GONE);
            } else {
                // Position 1 is the add-device button, which exists only when a second header is
                // counted; position 0 shows the proxy account as connected.
                if (position == 1) {
                    holder.mTextLineOne
                            .setText(mContext.getString(R.string.setup_proxy_add_device_title));
                    holder.mTextLineTwo
                            .setText(mContext.getString(R.string.setup_proxy_add_device_subtitle));
                    ((DevicesAdapter.ViewButtonHolder) holder).mImage.setImageResource(R.drawable.add_icon);
                } else {
                    holder.mTextLineOne
                            .setText(mSipProxy.getUsername());
                    holder.mTextLineTwo
                            .setText(mContext.getString(R.string.setup_proxy_connected));
                    ((DevicesAdapter.ViewButtonHolder) holder).mImage.setImageResource(R.drawable.ok_icon);
                    // The reload icon, which calls onReloadDevicesClick, appears only while logged
                    // in to my2n.
                    if (App.get().getMy2nManager().isLogged()) {
                        ((DevicesAdapter.ViewButtonHolder) holder).mReloadIcon.setVisibility(View.VISIBLE);
                    } else {
                        ((DevicesAdapter.ViewButtonHolder) holder).mReloadIcon.setVisibility(View.GONE);
                    }
                }
            }

        } else {

            Device device = mDevices.get(position - mAddCount);

            holder.mTextLineOne
                    .setText(device.getDisplayName());

            holder.mTextLineTwo.setVisibility(View.VISIBLE);
            // The address line shows in LAN and proxy modes; the selected-devices list hides it
            // and uses the medium text style instead.
            if (mLocalDeviceShow || mIsProxy) {
                holder.mTextLineTwo.setText(device.getIpAddress());
                holder.mTextLineOne
                        .setTextAppearance(mContext, R.style.TextAppearance);
            } else {
                holder.mTextLineTwo.setVisibility(View.GONE);
                holder.mTextLineOne
                        .setTextAppearance(mContext, R.style.TextAppearance_Medium);
            }

            // Stored so that the holder's long-click and edit callbacks can pass the type of the
            // bound device.
            holder.mDeviceType = getItemDeviceType(position);

            // The thumbnail file is looked up in the thumbs folder under the app's files
            // directory, named from the device IP address with a jpeg extension.
            String imageAbsolutePath = mContext.getFilesDir()
                    + "/thumbs/"
                    + Settings.getThumbFileName(device.getIpAddress(), "jpeg");
            File imgFile = new File(imageAbsolutePath);

            // Only Helios devices use the thumbnail. ICU and proxy devices get the touch icon, and
            // a Helios device with no thumbnail file falls through to a plain color drawable.
            if (imgFile.exists() && device.getDeviceType() == Device.DeviceType.HELIOS) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
                        .getAbsolutePath());
                holder.mCircleImageView
                        .setDrawable(new BitmapDrawable(mContext.getResources(), myBitmap));
            } else if (device.getDeviceType() == Device.DeviceType.ICU ||
                    device.getDeviceType() == Device.DeviceType.PROXY) {
                holder.mCircleImageView
                        .setDrawable(mContext.getResources().getDrawable(touchIco));
            } else {
                ColorDrawable cd = new ColorDrawable(0);
                cd.setAlpha(255);
                holder.mCircleImageView
                        .setDrawable(cd);
            }

            if (mWithSelector) {
                holder.mEditImage.setVisibility(View.VISIBLE);
                // The flip state is keyed by adapter position, the same key the selection uses,
                // and the border turns red when the device's time stamp has expired.
                holder.mCircleImageView.setFlipped(isSelected(position), false);

                holder.mCircleImageView.setBorderColor(device.isTimeStampExpired() ?
                        mContext.getResources().getColor(R.color.red) :
                        mContext.getResources().getColor(R.color.white));

            } else {
                holder.mEditImage.setVisibility(View.GONE);
                holder.mCircleImageView.setFlipped(false, false);
                holder.mCircleImageView.setBorderColor(mContext.getResources().getColor(R.color.white));
            }
        }
    }

    public void showHideProxyDevice(boolean show, boolean withoutMy2nDevices) {
        // Every proxy device, or only the non-my2n ones when withoutMy2nDevices is set, gets the
        // visibility flag that loadProxyDevices filters on. Each row is saved on its own, outside
        // a transaction.
        From sel = new Select().from(ProxyDevice.class);
        if (withoutMy2nDevices) {
            sel = sel.where("isMy2n = ? ", false);
        }
        List<Device> proxyDevices = sel.execute();
        for (Device device : proxyDevices) {
            device.setDeviceVisible(show);
            device.save();
        }
        reloadDevices();
        this.notifyDataSetChanged();
    }

    public void saveToDb()
    {
        if (mDevices != null && !mDevices.isEmpty())
        {
            // All add flags are written in one transaction. If any save throws, endTransaction in
            // the finally block runs without setTransactionSuccessful, so nothing is committed.
            ActiveAndroid.beginTransaction();
            try {
                for (int i = 0, size = mDevices.size(); i < size; i++) {
                    final Device row = mDevices.get(i);
                    // List index i sits at adapter position offset plus i, because selection keys
                    // include the header rows. Example: with one header, device 0 is read from
                    // position 1.
                    final boolean selected = isSelected(getOffsetCount() + i);
                    row.setDeviceAdd(selected);
                    row.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Only stores the flag; callers must refresh the list for rows to show or hide the edit icon.
     */
    public void showSelector(boolean enable) {
        mWithSelector = enable;
    }

    @Override
    public int getItemCount() {
        // Calling getOffsetCount here is what keeps mAddCount current for the other methods.
        return mDevices.size() + getOffsetCount();
    }

    private int getOffsetCount() {
        if (mIsProxy) {
            // Two headers (status plus add-device) when the SIP proxy is registered and the my2n
            // proxy is off; otherwise one.
            mAddCount = mSipProxy.isRegistered() && !App.get().getSettings().isMy2nProxyEnabled() ? 2 : 1;
        } else {
            mAddCount = 0;
        }

        return mAddCount;
    }

    public boolean isProxy() {
        return mIsProxy;
    }

    public boolean areAllItemsChecked() {
        // Counts header rows too, so this holds after selectAll, or after checkSelectedDevices
        // when every device has its add flag.
        return getSelectedItemCount() >= getItemCount();
    }

    public void checkAllItem(boolean checked) {
        if(checked) {
            this.selectAll();
        } else {
            this.clearSelection();
        }
    }

    /**
     * Holder for device rows. Its click, long-click and edit-icon click report getAdapterPosition
     * to the listener, and onBindViewHolder sets mDeviceType.
     */
    public static class ViewItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        @InjectView(R.id.textView1)
        TextView mTextLineOne;
        @InjectView(R.id.textView2)
        TextView mTextLineTwo;
        @InjectView(R.id.circleImageView)
        FlipCircleImageView mCircleImageView;
        @InjectView(R.id.editImage)
        ImageView mEditImage;

        public Device.DeviceType mDeviceType;
        private final OnItemClickListener mListener;

        public ViewItemHolder(View v, OnItemClickListener listener, int viewType) {
            super(v);
            mListener = listener;
            ButterKnife.inject(this, v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            mEditImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onListItemEditClick(getAdapterPosition(), mDeviceType);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return (mListener != null) && mListener.onListItemLongClick(getAdapterPosition(), mDeviceType);
        }
    }

    /**
     * Holder for header rows. It redeclares the parent's view fields, with both sets bound to the
     * same views, and adds the reload icon.
     */
    public static class ViewButtonHolder extends ViewItemHolder {

        @InjectView(R.id.textView1)
        TextView mTextLineOne;
        @InjectView(R.id.textView2)
        TextView mTextLineTwo;
        @InjectView(R.id.circleImageView)
        CircleImageView mImage;
        @InjectView(R.id.editImage)
        ImageView mEditIcon;
        @InjectView(R.id.reloadImage)
        ImageView mReloadIcon;

        private final OnItemClickListener mListener;

        public ViewButtonHolder(View v, OnItemClickListener listener, int viewType) {
            // Passing null makes the inherited edit and long-click handlers do nothing; clicks use
            // this class's own listener instead.
            super(v, null, viewType);
            mListener = listener;
            ButterKnife.inject(this, v);
            v.setOnClickListener(this);

            mEditIcon.setVisibility(View.GONE);
            mReloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onReloadDevicesClick();
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getAdapterPosition());
            }
        }
    }

    /**
     * Positions passed to these callbacks are adapter positions that include header rows, so
     * device indexes need mAddCount subtracted.
     */
    public interface OnItemClickListener {

        void onListItemClick(int position);

        boolean onListItemEditClick(int position, Device.DeviceType type);

        boolean isSelectableMode();

        boolean onListItemLongClick(int position, Device.DeviceType type);

        boolean onReloadDevicesClick();
    }

}
