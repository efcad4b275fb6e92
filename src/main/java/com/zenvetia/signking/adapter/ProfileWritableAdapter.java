/*
 * Binds an editable list of ProfileItems to rows with a title, a value and a delete icon, reusing
 * rows through a ViewHolder kept in each row's tag. Tapping a row reports the item at that index
 * with the MODIFY action, and tapping the icon reports it with DEL. The adapter only reports the
 * tap; changing the list is left to the owner of the ProfileItemClickListener. The first three
 * rows never show the icon, so they offer no delete tap.
 */
package com.zenvetia.signking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.signking.R;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileWritableAdapter extends BaseAdapter
{
    //<editor-fold desc="Instance">
    private LayoutInflater mLayoutInflater = null;
    private ArrayList<ProfileItem> mProfileItems = null;
    private ProfileItemClickListener mProfileItemClickListener = null;
    private String mInsertString = "";
    private final int mMaxCount = 20;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public ProfileWritableAdapter(Context context, ArrayList<ProfileItem> datas, ProfileItemClickListener listener)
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
        // A null list gives zero rows, so getView never indexes a missing list.
        if (mProfileItems != null)
        {
            return mProfileItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the boxed position rather than the ProfileItem; callers index their own list to
        // get the item.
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
        // Both click listeners are replaced on each bind, so a recycled row reports its current
        // position.
        ViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.layout_profile_item_writable, null);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_profile_item_title);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_profile_item_value);
            // The view with the ID iv_profile_item_modify is the one used as the delete icon, and
            // it gets the DEL listener below.
            holder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_profile_item_modify);
            holder.ll_profile_item = (LinearLayout) convertView.findViewById(R.id.ll_profile_item);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.iv_delete != null)
        {
            holder.iv_delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Remove item
                    if (mProfileItemClickListener != null)
                    {
                        // The item is read from the list when the icon is tapped, not when the row
                        // is bound, so it is whatever sits at this index at that moment.
                        mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.DEL, mProfileItems.get(position));
                    }
                }
            });
        }

        if (holder.ll_profile_item != null)
        {
            holder.ll_profile_item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Modify item
                    if (mProfileItemClickListener != null)
                    {
                        mProfileItemClickListener.onProfileItemClick(ProfileItemClickListener.ItemAction.MODIFY, mProfileItems.get(position));
                    }
                }
            });
        }

        if (holder != null)
        {
            ProfileItem item = mProfileItems.get(position);
            if (item != null)
            {
                if (holder.tv_title != null)
                {
                    holder.tv_title.setText(item.title);
                }

                if (holder.tv_value != null)
                {
                    // Visibility is forced to VISIBLE on every bind, so the value shows whatever
                    // state a recycled row arrives in.
                    if(holder.tv_value.getVisibility() != View.VISIBLE)
                    {
                        holder.tv_value.setVisibility(View.VISIBLE);
                    }
                    holder.tv_value.setText(item.value);
                }

                if (holder.iv_delete != null)
                {
                    // Rows 0 to 2 keep the icon INVISIBLE, which hides it but keeps its space so
                    // the rows line up. From row 3 on, the icon shows del_item. For example, row 2
                    // gets no icon and row 3 does. Both branches are needed because a recycled row
                    // may arrive in the other state.
                    if (position > 2)
                    {
                        holder.iv_delete.setVisibility(View.VISIBLE);
                        holder.iv_delete.setImageResource(R.drawable.del_item);
                    }
                    else
                    {
                        holder.iv_delete.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // The tag is set after binding so the else branch above can reuse this holder when the
            // row is recycled.
            convertView.setTag(holder);
        }
        return convertView;
    }
    //</editor-fold>

    //<editor-fold desc="Class">
    private class ViewHolder
    {
        /**
         * Child views are looked up once when a row is inflated, then reused on every later bind
         * of that row.
         */
        TextView tv_title = null;
        TextView tv_value = null;
        ImageView iv_delete = null;
        LinearLayout ll_profile_item = null;
    }
    //</editor-fold>
}
