/*
 * Adapts a list of ServiceDescription items into two-line rows, with each one's friendly name
 * above its IP address.
 */
package com.connectsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;

/** The rows of the TV chooser: each TV's name and IP address. */
public class CustomList extends ArrayAdapter<ServiceDescription> {

    public CustomList(Activity activity) {
        // Uses the built-in two-line layout; text1 is the field the superclass fills, and getView
        // then overwrites both text1 and text2.
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView when one is given.
        View row = super.getView(position, convertView, parent);
        ServiceDescription service = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(service.getFriendlyName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(service.getIpAddress());
        return row;
    }
}
