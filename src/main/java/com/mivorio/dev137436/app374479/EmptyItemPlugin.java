/*
 * Inert BannerHelperBase implementation whose hooks all decline: isEnabled and shouldShow return
 * false, getPriority returns 0, and onCreateItem returns false without touching the given
 * ViewGroup.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class EmptyItemPlugin extends BannerHelperBase
{


    @Override
    protected final boolean isEnabled() {
        return false;
    }


    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean shouldShow(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean onCreateItem(Activity activity, ViewGroup view, int index) {
        return false;
    }
}
