/*
 * Maps a data binding to the views that fill the icon, title, subtitle, badge and action roles in
 * a row; ViewBindingLocator returns null for bindings it does not know.
 */
package com.mivorio.dev137436.app374479;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface BindingViewLocator
{
    public View getIconView( ViewDataBinding viewDataBinding );

    public View getTitleView(ViewDataBinding viewDataBinding );

    public View getSubtitleView(ViewDataBinding viewDataBinding );
    public View getBadgeView(ViewDataBinding viewDataBinding );

    public View getActionView( ViewDataBinding viewDataBinding );
}
