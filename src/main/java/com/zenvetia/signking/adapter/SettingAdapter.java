/*
 * Binds each string of the given list to the platform's single-text row layout, with no custom
 * view code.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The settings list: one row per string.
 */
public class SettingAdapter extends ArrayAdapter<String>
{
    public SettingAdapter(Context context, ArrayList<String> items)
    {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
