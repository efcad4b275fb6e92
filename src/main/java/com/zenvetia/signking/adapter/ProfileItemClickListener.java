/*
 * Callback that receives a ProfileItem together with one ItemAction: ADD, MODIFY, DEL or MACRO.
 */
package com.zenvetia.signking.adapter;

import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

public interface ProfileItemClickListener {
    enum ItemAction { ADD, MODIFY, DEL, MACRO }

    void onProfileItemClick(ItemAction action, ProfileItem item);
}
