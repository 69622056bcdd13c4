package cz.ixnenia.android.hipmo.app.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import cz.ixnenia.android.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter with a provision for multi-selection.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Also the key of the saved selection in the instance-state bundle.
     */
    private static final String TAG = SelectableAdapter.class.getSimpleName();

    // Items which are currently selected
    private ArrayList<Integer> selectedItems = new ArrayList<>();

    /**
     * Indicates if the item at position position is selected
     *
     * @param position Position of the item to check
     * @return true if the item is selected, false otherwise
     */
    public boolean isSelected(int position) {
        // Entries are adapter positions, not items, so after the list changes they mark whatever
        // now sits at those positions.
        return selectedItems.contains(position);
    }

    /**
     * Toggles the selection state of the item at position position
     *
     * @param position Position of the item to toggle the selection state of
     * @return true if the item is now selected, false otherwise
     */
    public boolean toggleSelection(int position) {
        boolean isAdd;
        Integer positionTapped = position;
        // remove(int) below deletes by list index, not by value. Passing the position itself would
        // remove the wrong entry.
        int indexItem = selectedItems.indexOf(positionTapped);
        if (indexItem != -1) {
            Log.d("toggleSelection removing selection on position "+position);
            selectedItems.remove(indexItem);
            isAdd = false;
        } else {
            Log.d("toggleSelection adding selection on position "+position);
            selectedItems.add(positionTapped);
            isAdd = true;
        }
        Log.d("toggleSelection notifyItemChanged on position "+position);
        notifyItemChanged(position);
        Log.d("toggleSelection current selection "+selectedItems);
        return isAdd;
    }

    /**
     * Marks the item at position position as selected
     *
     * @param position Position of the item to select
     * @return always true
     */
    public boolean setSelected(int position) {
        Integer positionTapped = position;
        int indexItem = selectedItems.indexOf(positionTapped);
        // Removed first so a position is never stored twice.
        if (indexItem != -1) {
            selectedItems.remove(indexItem);
        }
        selectedItems.add(positionTapped);
        Log.d("toggleSelection notifyItemChanged on position "+position);
        notifyItemChanged(position);
        Log.d("toggleSelection current selection "+selectedItems);
        return true;
    }


    /**
     * Does not notify, so the caller must refresh the row.
     */
    protected void removeSelection(int position)
    {
        Log.d("removeSelection on position "+position);
        int indexItem = selectedItems.indexOf(position);
        if (indexItem != -1) {
            selectedItems.remove(indexItem);
        }
    }

    /**
     * Select all items
     */
    public void selectAll() {
        Log.d("selectAll");
        // getItemCount() is re-read on every pass, and the positions include any header rows a
        // subclass counts.
        selectedItems = new ArrayList<Integer>(getItemCount());
        for(int position=0;position<getItemCount();position++) {
            selectedItems.add(position);
            Log.d("selectAll notifyItemChanged on position "+position);
            notifyItemChanged(position);
        }
    }

    /**
     * Clear the selection status for all items, unless every item is selected
     */
    @SuppressWarnings("unchecked")
    public void clearSelection() {
        if(selectedItems.size()!=getItemCount()) {
            //noinspection Convert2streamapi
            for (Iterator<Integer> i = selectedItems.iterator(); i.hasNext(); ) {
                int position = i.next();
                i.remove();
                Log.d("clearSelection notifyItemChanged on position " + position);
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Count the selected items
     *
     * @return Selected items count
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Indicates the list of selected items
     *
     * @return List of selected item positions
     */
    public List<Integer> getSelectedItems() {
        // Live list, so changes by the caller alter the selection.
        return selectedItems;
    }

    public void onSaveInstanceState(Bundle outState) {
        // save currently selected positions
        outState.putIntegerArrayList(TAG, selectedItems);
    }

    /**
     * Replaces the selection with what onSaveInstanceState stored. Positions are not checked
     * against the current item count.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // restore previously saved selected positions
        selectedItems = savedInstanceState.getIntegerArrayList(TAG);
    }
}
