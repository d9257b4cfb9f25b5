/*
 * Turns a list of NavItem entries into drawer rows: each position maps to the entry at that index,
 * whose title and subtitle fill a drawer_item view. The list is kept by reference, so the adapter
 * shows whatever that list holds when rows are drawn.
 */
package com.zaltalio.oneplusBlog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One drawer row per category: its title and subtitle.
 */
class DrawerListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<NavItem> mNavItems;

    public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
        mContext = context;
        mNavItems = navItems;
    }

    @Override
    public int getCount() {
        return mNavItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its layout and only has its two texts replaced; a new one is
        // inflated with attachToRoot false since the list view adds it itself.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.drawer_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.title)).setText(mNavItems.get(position).mTitle);
        ((TextView) view.findViewById(R.id.subtitle)).setText(mNavItems.get(position).mSubtitle);
        return view;
    }
}
