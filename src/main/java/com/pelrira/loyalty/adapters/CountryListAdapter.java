/*
 * Feeds a spinner from a list of country maps, using Android's one-text spinner layouts and
 * putting each map's NAME value in text1. getView and getDropDownView share one row builder and
 * differ only in the layout they inflate. The closed spinner and its open list therefore show the
 * same text. Item ids are the positions, and getItem hands back the whole map, so callers read the
 * map's other keys from the selection.
 */
package com.pelrira.loyalty.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The country spinner of the registration: one row per country, showing its NAME. An item is the
 * country's HashMap (ID, COUNTRY_ID, NAME).
 */
public class CountryListAdapter extends BaseAdapter {

    private ArrayList<HashMap> data;
    private LayoutInflater inflater;

    public CountryListAdapter(Context context, ArrayList<HashMap> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    /**
     * A given convertView is reused and a new row is inflated only when there is none. NAME is
     * cast to String, so a value of any other type throws ClassCastException.
     */
    private View row(int layout, int position, View convertView, ViewGroup parent) {
        View vi = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) vi.findViewById(android.R.id.text1)).setText((String) data.get(position).get("NAME"));
        return vi;
    }
}
