/*
 * Runnable that starts a given animation on a view later, holding the view only weakly so a
 * pending task does not keep it alive; a collected view, a null animation or a GONE view makes run
 * do nothing.
 */
package com.mivorio.dev137436.app374479;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * N.B. Will handle weak references and null animation gracefully...
 */
final class ViewAnimationStarter implements Runnable
{
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public ViewAnimationStarter(View v, Animation animation)
    {
        this.viewRef = new WeakReference<>(v);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        final View v = viewRef.get();

        if ( (v != null) && (animation != null))
        {
            //Do not bother if the view is GONE!
            if (v.getVisibility() == View.GONE)
                return;

            v.startAnimation(animation);
        }
    }
}
