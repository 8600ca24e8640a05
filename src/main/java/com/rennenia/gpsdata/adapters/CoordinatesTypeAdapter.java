/*
 * Backs a spinner whose closed state shows a short label from itemsShort and whose open drop-down
 * shows the full label from items, both picked by the same position. The item count comes from
 * items, so itemsShort must hold at least as many entries or the closed view fails with an index
 * error. Each call inflates a new row rather than reusing convertView.
 */
package com.rennenia.gpsdata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennenia.gpsdata.R;

public class CoordinatesTypeAdapter extends ArrayAdapter<String> {

    private String[] items;
    private String[] itemsShort;
    private Context context;


    public CoordinatesTypeAdapter(Context context, int textViewResourceId,
                               String[] items, String[] itemsShort) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.itemsShort = itemsShort;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomViewShort(position, convertView, parent);
    }

    /**
     * Drop-down rows use the chart_type_spinner_item layout with the full text.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View spinnerView = inflater.inflate(R.layout.chart_type_spinner_item, parent, false);

        TextView tv = spinnerView.findViewById(R.id.spinner_item_tv);
        tv.setText(items[position]);

        return spinnerView;
    }

    /**
     * The closed spinner uses the chart_type_spinner_header layout with the short text, so the
     * selected entry can read differently from its row in the open list.
     */
    public View getCustomViewShort(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View spinnerView = inflater.inflate(R.layout.chart_type_spinner_header, parent, false);

        TextView tv = spinnerView.findViewById(R.id.spinner_item_tv);
        tv.setText(itemsShort[position]);

        return spinnerView;
    }
}
