package com.sydalor.eminstall.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydalor.eminstall.R;

import java.util.ArrayList;

/**
 * Presents a LocationsTree as one flat list in which each physical address is a header row
 * followed directly by its loadcenter rows.
 */
public final class LocationListAdapter extends BaseAdapter {
    private Context context;
    private final LayoutInflater inflator;
    private ArrayList<LocationData> flatList;

    public LocationListAdapter(Context context, LocationsTree locationsTree) {
        super();

        this.context = context;
        LayoutInflater from = LayoutInflater.from(context);
        this.inflator = from;
        this.flatList = flatList(locationsTree);
    }

    /** Flattens the tree into physical addresses, each followed by its viable loadcenters. */
    private final ArrayList<LocationData> flatList(LocationsTree locationsTree) {
        ArrayList<LocationData> arrayList = new ArrayList<>();
        for (LocationData next : locationsTree.getViablePhysicalAddresses()) {
            arrayList.add(next);
            // Children go in right after their address, so each header sits above its own
            // loadcenters.
            arrayList.addAll(next.viableLoadcenterChildren());
        }
        return arrayList;
    }

    /**
     * Rebuilds from the new tree but does not notify observers; call notifyDataSetChanged
     * afterwards to redraw.
     */
    public final void updateList(LocationsTree newLocationsTree) {
        this.flatList = this.flatList(newLocationsTree);
    }

    @Override
    public int getCount() {
        return flatList.size();
    }

    public final ArrayList<LocationData> getFlatList() {
        return flatList;
    }

    @Override
    public Object getItem(int i) {
        return this.flatList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift whenever the flat list is rebuilt.
        return i;
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView;
        String name;
        LocationData locationData = this.flatList.get(i);
        if (locationData.getLocationType() == LocationType.address) {
            view = this.inflator.inflate(R.layout.list_header, viewGroup, false);
            // Address headers swallow clicks and are not selectable
            view.setOnClickListener(v -> {
            });
            view.setEnabled(false);
            // Both layouts must hold a TextView with id list_row, because the cast depends on it.
            View findViewById = view.findViewById(R.id.list_row);
            textView = (TextView) findViewById;
            name = locationData.getPathName();
        } else {
            view = this.inflator.inflate(R.layout.list_row, viewGroup, false);
            View findViewById2 = view.findViewById(R.id.list_row);
            textView = (TextView) findViewById2;
            name = locationData.getName();
        }
        textView.setText(name);
        return view;
    }

    @Override // android.widget.BaseAdapter
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Takes the list as given without flattening a tree, and does not notify observers.
     */
    public final void setFlatList(ArrayList<LocationData> arrayList) {
        this.flatList = arrayList;
    }
}
