/*
 * Binds a list of ProfileItems to read-only rows of a title and a value, reusing inflated rows
 * through a ViewHolder stored in each row's tag. It has no click handling. It shows the caller's
 * list directly, so changes to that list need notifyDataSetChanged before they appear.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvetia.signking.R;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileReadableAdapter extends BaseAdapter
{
    //<editor-fold desc="Instance">
    private LayoutInflater mLayoutInflater = null;
    private ArrayList<ProfileItem> mProfileItems = null;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public ProfileReadableAdapter(Context context, ArrayList<ProfileItem> datas)
    {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProfileItems = datas;
    }
    //</editor-fold>

    //<editor-fold desc="Override Method">
    @Override
    public int getCount()
    {
        // The row count equals the list size, or zero for a null list, since addCount is always 0
        // here. With zero rows, getView, which indexes the list unguarded, is not called.
        int listCount = mProfileItems != null ? mProfileItems.size() : 0;
        int addCount = 0;
        return listCount + addCount;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the boxed position rather than the ProfileItem itself.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.layout_profile_item_readable, null);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_profile_item_title);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_profile_item_value);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null)
        {
            // A null item leaves both texts untouched, so a recycled row would still show the
            // values from its previous position.
            ProfileItem item = mProfileItems.get(position);
            if (item != null)
            {
                if (holder.tv_title != null)
                {
                    holder.tv_title.setText(item.title);
                }

                if (holder.tv_value != null)
                {
                    holder.tv_value.setText(item.value);
                }
            }
            // Tagging the holder after binding lets the else branch above recover the child views
            // when this row is recycled.
            convertView.setTag(holder);
        }
        return convertView;
    }
    //</editor-fold>

    //<editor-fold desc="Class">
    private class ViewHolder
    {
        TextView tv_title = null;
        TextView tv_value = null;
    }
    //</editor-fold>
}
