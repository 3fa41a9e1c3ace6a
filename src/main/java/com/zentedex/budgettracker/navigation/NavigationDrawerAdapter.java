package com.zentedex.budgettracker.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentedex.budgettracker.R;

/**
 * Drawer rows: each item's title and icon in the given layout. An icon id of -1 shows no icon.
 */
public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {
    private int mLayoutResId;
    private LayoutInflater mInflater;

    public NavigationDrawerAdapter(Context context, int layoutResId, NavigationDrawerItem[] items) {
        super(context, layoutResId, items);
        mLayoutResId = layoutResId;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(mLayoutResId, parent, false);
        NavigationDrawerItem item = getItem(position);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.drawerItemIconImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.drawerItemTitleTextView);
        titleTextView.setText(item.getTitle());
        // Rows are recycled, so the icon is set or cleared on every bind.
        if (item.getIconResId() != -1) {
            iconImageView.setImageResource(item.getIconResId());
        } else {
            iconImageView.setImageDrawable(null);
        }
        return view;
    }
}
