/*
 * A LinearLayout panel that reads an animation duration from its SlidingPanel styled attributes
 * and loads the fade animation at construction. SavedState carries a visibility value through a
 * Parcel after the superclass's view state. hideListener turns the panel GONE once an animation it
 * listens to finishes.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout 
{	
    private int animationDuration = 300;
	
	private boolean hidden = false;
	
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
		// The duration in milliseconds, defaulting to 300 when the attribute is absent.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
    static class SavedState extends BaseSavedState 
    {
		int visibility;

		private SavedState(Parcel p) 
		{
            // The superclass state must be read first and visibility second, the same order
            // writeToParcel writes them, or the fields shift.
            super(p);
            visibility = p.readInt();
        }

        public void writeToParcel(Parcel out, int flags) 
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * The platform finds this Creator by its exact name CREATOR when restoring the parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() 
        {
            public SavedState createFromParcel(Parcel in) 
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) 
            {
                return new SavedState[size];
            }
        };
	}
    
    final Animation.AnimationListener hideListener = new Animation.AnimationListener() 
    {
        public void onAnimationEnd(final Animation animation) 
        {
        	// Runs only after the animation ends, so the panel stays visible for the whole run.
        	setVisibility(GONE);
        }

        public void onAnimationStart(final Animation animation) 
        {
        }

        public void onAnimationRepeat(final Animation animation) 
        {
        }
    };
}
