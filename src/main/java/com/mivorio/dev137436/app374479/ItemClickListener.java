/*
 * Callback for a tapped list row, handed both the clicked view and that row's holder.
 */
package com.mivorio.dev137436.app374479;

import android.view.View;

public interface ItemClickListener {

    /**
     * <p>Callback method to be invoked when an item in this view has been
     * clicked.</p>
     *
     * @param item        The clicked item
     */
    void onItemClick(View view, ItemHandler item);
}
