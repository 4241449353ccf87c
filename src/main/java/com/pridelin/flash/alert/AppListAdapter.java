package com.pridelin.flash.alert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row per app with its icon, label and a check. A checked app has priority 1, an unchecked
 * one 0; AppListActivity saves the priorities when it pauses.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final List<MonitoredApp> items;

    AppListAdapter(Context context, List<MonitoredApp> items) {
        this.context = context;
        this.items = items;
    }

    public List<MonitoredApp> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
        }
        final MonitoredApp app = items.get(position);
        ((ImageView) convertView.findViewById(R.id.appIcon)).setImageDrawable(app.getIcon());
        ((TextView) convertView.findViewById(R.id.appLabel)).setText(app.getLabel());

        // The listener is cleared first, so that binding a recycled row changes no priority.
        CheckBox appCheck = convertView.findViewById(R.id.appCheck);
        appCheck.setOnCheckedChangeListener(null);
        appCheck.setChecked(app.getPriority() == 1);
        appCheck.setOnCheckedChangeListener((button, isChecked) -> app.setPriority(isChecked ? 1 : 0));
        return convertView;
    }
}
