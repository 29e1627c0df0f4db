/*
 * Feeds an Android list view from a LocationsTree by flattening it into one list, where each
 * viable physical address is followed by its viable loadcenter children. The constructor and
 * updateList both rebuild that list through flatList. getCount, getItem and getView all index into
 * it, so adapter positions follow the flattened order. getView draws addresses as disabled header
 * rows showing the path name, and draws every other entry as a normal row showing its name.
 */
package com.sydalor.eminstall.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydalor.eminstall.R;

import java.util.ArrayList;

public final class LocationListAdapter extends BaseAdapter {
    private Context context;
    private final LayoutInflater inflator;
    /**
     * Adapter positions index this list. updateList and setFlatList replace it as a whole rather
     * than editing it.
     */
    private ArrayList<LocationData> flatList;

    public LocationListAdapter(Context context, LocationsTree locationsTree) {
        super();

        this.context = context;
        this.inflator = LayoutInflater.from(context);
        this.flatList = flatList(locationsTree);
    }

    /** Flattens the tree into physical addresses, each followed by its viable loadcenters. */
    private final ArrayList<LocationData> flatList(LocationsTree locationsTree) {
        ArrayList<LocationData> arrayList = new ArrayList<>();
        for (LocationData address : locationsTree.getViablePhysicalAddresses()) {
            arrayList.add(address);
            arrayList.addAll(address.viableLoadcenterChildren());
        }
        return arrayList;
    }

    /**
     * Only swaps in the new list. The caller must still call notifyDataSetChanged so the attached
     * view redraws.
     */
    public final void updateList(LocationsTree newLocationsTree) {
        this.flatList = this.flatList(newLocationsTree);
    }

    @Override
    public int getCount() {
        return flatList.size();
    }

    /**
     * Returns the live list, so changes a caller makes to it appear in the adapter on its next
     * redraw.
     */
    public final ArrayList<LocationData> getFlatList() {
        return flatList;
    }

    @Override
    public Object getItem(int position) {
        return this.flatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay stable when the list is rebuilt.
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView textView;
        String name;
        LocationData locationData = this.flatList.get(position);
        // Both layouts hold their text view under the same id list_row, so the shared setText
        // below works for either branch.
        if (locationData.getLocationType() == LocationType.address) {
            view = this.inflator.inflate(R.layout.list_header, viewGroup, false);
            // Address headers swallow clicks and are not selectable
            view.setOnClickListener(v -> {
            });
            view.setEnabled(false);
            textView = view.findViewById(R.id.list_row);
            name = locationData.getPathName();
        } else {
            view = this.inflator.inflate(R.layout.list_row, viewGroup, false);
            textView = view.findViewById(R.id.list_row);
            name = locationData.getName();
        }
        textView.setText(name);
        return view;
    }

    @Override // android.widget.BaseAdapter
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public final void setFlatList(ArrayList<LocationData> flatList) {
        this.flatList = flatList;
    }
}
