/*
 * What a ClickableCardBinding row shows: title, subtitle and a tinted icon. A tap and a long press
 * go to the two listeners with the row's holder.
 */
package com.mivorio.dev137436.app374479;

import android.text.TextUtils;
import android.view.View;

public class ItemViewModel extends android.databinding.BaseObservable
{
    public final String title;
    public final String subtitle;
    public final int iconRes;
    private final ItemClickListener clickListener;
    private final ItemClickListener longClickListener;

    public ItemViewModel(String title, String subtitle, int iconRes, ItemClickListener clickListener, ItemClickListener longClickListener)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public boolean hasDetail()
    {
        return !TextUtils.isEmpty(title);
    }

    public void onClick(View view, ItemHandler handler)
    {
        clickListener.onItemClick(view, handler);
    }

    public boolean onLongClick(ItemHandler handler)
    {
        longClickListener.onItemClick(handler.itemView, handler);
        return true;
    }
}
