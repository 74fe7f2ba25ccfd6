/*
 * Picks out, from a row's data binding, the view that shows the row's image.
 */
package com.mivorio.dev137436.app374479;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageProvider {
    View getItemImageViewFromBinding( ViewDataBinding binding );
}
