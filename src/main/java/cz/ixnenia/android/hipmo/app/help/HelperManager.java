package cz.ixnenia.android.hipmo.app.help;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.fragment.DevicesFragment;
import cz.ixnenia.android.hipmo.app.fragment.TypeFragment;
import cz.ixnenia.android.hipmo.app.widget.BubbleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the help bubbles for one screen and keeps every bubble it shows, so allDestroy can remove
 * them all together.
 */
public class HelperManager {

    List<BubbleView> instanceBubbleView = new ArrayList<>();
    private Context mContext;
    private View mView;
    private boolean mIsShowBubble;

    /**
     * Construct the HelperManager with the components needed for init bubble
     * @param context where the Helper is init
     * @param fragmentType fragment type of target view
     * @param currentTargetFragment for custom case
     * @param view where the Helper is init
     */

    public HelperManager(Context context, TypeFragment fragmentType, Fragment currentTargetFragment, View view) {
        mContext = context;
        mView = view;

        // Only these four screen types set mIsShowBubble to true. It stays true even when
        // createHelper finds no visible view and adds no bubble.
        switch (fragmentType) {
            case DEVICES:
                // init bubble for Add button
                createHelper(R.id.add, R.string.help_device_add);

                // check if Add Mode is Active, if yes create bubble for category actual tab
                DevicesFragment devicesFragment = (DevicesFragment) currentTargetFragment;
                // In the DEVICES case, currentTargetFragment must be a DevicesFragment or null, or
                // the cast above throws. With null, only the Add button bubble is tried.
                if(devicesFragment != null && devicesFragment.isAddModeActive()) {

                    // show bubble for Device Local
                    if(devicesFragment.getSelectedDeviceTabType() == DevicesFragment.DevicesTabType.LOCAL) {
                        createHelperWithCustomPosition(R.string.help_device_list_local, 2f, 1.5f, true);
                    }
                    // show bubble for Device Proxy
                    else {
                        createHelperWithCustomPosition(R.string.help_device_list_proxy, 2f, 1.5f, true);
                    }
                }
                mIsShowBubble = true;
                break;

            case CALL_LOG:
                // init bubble for ListView after empty list
                createHelperWithCustomPosition(R.string.help_calllog, 2f, 2f, true);
                mIsShowBubble = true;
                break;

            case DIAL_PAD:
                // init bubble for origination call Button
                createHelper(R.id.call, R.string.help_dialpad);
                mIsShowBubble = true;
                break;

            case DND_MODE:
                // init bubble for DND mode, without arrow
                createHelperWithCustomPosition(R.string.help_dnd, 2f, 2f, false);
                mIsShowBubble = true;
                break;

            default:
                mIsShowBubble = false;
                break;
        }

    }


    public boolean isShowBubble() {
        return mIsShowBubble;
    }

    /**
     * Adds a bubble only when the view with this id exists in mView and is VISIBLE. Otherwise it
     * does nothing, without error.
     */
    public void createHelper(int id, int helperId) {
        View view = mView.findViewById(id);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            BubbleView bubbleView = new BubbleView(mContext);
            bubbleView.show(view);
            bubbleView.setText(mContext.getResources().getString(helperId));
            instanceBubbleView.add(bubbleView);
        }
    }

    /**
     * Always adds a bubble, placed relative to mView itself rather than to a child view.
     */
    public void createHelperWithCustomPosition(int helperId, float heightOfCustomPosition, float widthOfCustomPosition, boolean pointOfArrow) {

        BubbleView bubbleView = new BubbleView(mContext);
        bubbleView.showWithCustomPosition(mView, heightOfCustomPosition, widthOfCustomPosition, pointOfArrow);
        bubbleView.setText(mContext.getResources().getString(helperId));
        instanceBubbleView.add(bubbleView);
    }

    /**
     * The list is cleared after destroying, so a second call destroys nothing twice.
     */
    public void allDestroy() {
        for (BubbleView bubbleView : instanceBubbleView) {
            bubbleView.destroy();
        }
        instanceBubbleView.clear();
    }
}
