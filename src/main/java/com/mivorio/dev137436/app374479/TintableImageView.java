/*
 * Tints an ImageView's drawable by setting a color filter from a ColorStateList. The tint is read
 * from the TintableImageView styled attribute in the attribute-taking constructors and applied
 * right away. drawableStateChanged reapplies it when the list varies by state. setTintList and
 * setImageResourceTinted replace it at runtime.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView subclass which displays a drawable with a configurable set of colours
 * 
 * Colour can come from either resources or colors
 */
public class TintableImageView extends ImageView 
{   
	public TintableImageView(Context context) 
	{
		// This constructor reads no attributes, so no tint applies until setTintList is called.
		super(context);
	}
	
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Field initializers run after super() returns and before this call, so tint is null and
		// tintMode SRC_IN when loading starts.
		this.loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		this.loadTintAttributes(context, attrs, defStyle);
	}
    
    private ColorStateList tint = null;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle)
    {
    	if (context != null)
		{
    		try
    		{
    			TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
    			
    			// A nonzero id means the attribute names a color resource, resolved through
    			// AppCompatResources so selector resources work on older platforms; otherwise an
    			// inline color is read, which may give null.
    			int id = a.getResourceId(R.styleable.TintableImageView_tintList, 0);                 
                
                if (id != 0) 
                {
                    tint = AppCompatResources.getColorStateList(context, id);
                }
                else
                {
                	tint = a.getColorStateList(R.styleable.TintableImageView_tintList);
                }
                
    			a.recycle();
    			applyTint();
    		}
    		catch(Resources.NotFoundException e)
    		{
    			// ignore
    		}
		}
    }
    
    private void applyTint()
    {
    	if (tint != null)
    	{
    		// Picks the color for the current drawable state, using 0 when no state in the list
    		// matches.
    		setColorFilter(tint.getColorForState(getDrawableState(),0), this.tintMode);
    	}
    }
    
    /**
     * sets the tint mode for the colours
     * 
     * Sets the tint list to apply tint mode, set it to null to disable the filter
     * 
     * @param tint The color state list to apply
     * @param tintMode the tint mode to apply the color states list to
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode)
    {
    	this.tint = tint;
    	this.tintMode = tintMode;
    	
    	// Passing null removes any color filter, including one set before through setColorFilter.
    	if (tint != null)
    	{
    		super.setColorFilter(tint.getColorForState(getDrawableState(),0), tintMode);
    		invalidate();
    	}
    	else
    	{
    		super.clearColorFilter();
    	}
    }
    
    public static void setImageResourceTinted(TintableImageView tintableImageView, int drawableResourceId, ColorStateList tint)
    {
    	if (tintableImageView == null)
    	{
    		throw new IllegalArgumentException("target tintableImageView is null");
    	}
    	
		// A resource id of 0 clears the image instead of loading one; the tint is applied either
		// way, always with SRC_IN.
		if (drawableResourceId != 0) 
		{
			tintableImageView.setImageResource(drawableResourceId);
		}
		else
		{
			tintableImageView.setImageDrawable(null);
		}
		
		tintableImageView.setTintList(tint, PorterDuff.Mode.SRC_IN);
    }
    
    @Override
    protected void drawableStateChanged() 
    {
    	super.drawableStateChanged();
    	
        if (tint != null) 
        {
        	// Only stateful lists return different colors for pressed, focused and other states,
        	// so only they need the filter recomputed here.
        	if (tint.isStateful())
        	{
        		applyTint();
        	}
        }
    }

}
