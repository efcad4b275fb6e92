/*
 * Binds a list of ProfileItems to rows that show a title and a value, reusing row views through a
 * ViewHolder kept in each row's tag. A tap anywhere on a row reports the item at that row's index
 * to the ProfileItemClickListener with the MACRO action. The adapter keeps a reference to the
 * caller's list, not a copy, so the caller has to call notifyDataSetChanged after changing it.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.signking.R;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter
{
    //<editor-fold desc="Instance">
    private LayoutInflater mLayoutInflater = null;
    private ArrayList<ProfileItem> mProfileItems = null;
    private ProfileItemClickListener mProfileItemClickListener = null;
    private String mInsertString = "";
    private final int mMaxCount = 20;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public ProfileAdapter(Context context, ArrayList<ProfileItem> datas, ProfileItemClickListener listener)
    {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProfileItems = datas;
        mProfileItemClickListener = listener;
        mInsertString = context.getString(R.string.profile_insert_item);
    }
    //</editor-fold>

    //<editor-fold desc="Override Method">
    @Override
    public int getCount()
    {
        // A null list reports zero rows, so getView, which indexes the list without a null check,
        // is never called for it.
        if (mProfileItems != null)
        {
            return mProfileItems.size();
        }
        return 0;
    }

    /**
     * Returns the boxed position, not the ProfileItem; callers that want the item index their own
     * list.
     */
    @Override
    public Object getItem(int position)
    {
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
        // A fresh row gets its ViewHolder here, and its tag is set further down after binding. A
        // recycled row brings its holder back through getTag.
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.layout_macro_item, null);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_profile_item_title);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_profile_item_value);
            holder.ll_profile_item = (LinearLayout) convertView.findViewById(R.id.ll_profile_item);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.ll_profile_item != null)
        {
            // A recycled row gets a new listener on each bind, so it reports its current position.
            // The listener looks up the item when tapped, not when bound, so it passes whatever
            // sits at that index then.
            holder.ll_profile_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProfileItemClickListener != null) {
                        mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.MACRO, mProfileItems.get(position));
                    }
                }
            });
        }

        if (holder != null)
        {
            // A null item skips both text updates, so a recycled row keeps the title and value it
            // last showed.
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
            // Storing the holder in the tag is what lets the else branch above find the child
            // views when the row is reused.
            convertView.setTag(holder);
        }
        return convertView;
    }
    //</editor-fold>

    //<editor-fold desc="Class">
    private class ViewHolder
    {
        /**
         * Child views are looked up once when a row is inflated, so later binds avoid repeated
         * findViewById calls.
         */
        TextView tv_title = null;
        TextView tv_value = null;
        LinearLayout ll_profile_item = null;
    }
    //</editor-fold>
}
