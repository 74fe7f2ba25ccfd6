/*
 * Draws a list divider between RecyclerView items and adds spacing around them, for a linear list
 * in either orientation. The divider drawable comes from the theme's listDivider attribute. Each
 * item's view holder decides whether its divider shows through SelectableHolder. getItemOffsets
 * reserves room above or left of each item (divider size plus padding), and onDraw paints the
 * divider into that room using the same per-item visibility check. The start and end padding both
 * come from the material_padding dimension.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
	 private Drawable divider;
	  private int orientation;
	  private boolean includeFirst;
	  private boolean defaultDividerEnabled;
	  private int startSpacing;
	  private int endSpacing;

	  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
	  {
		  // Resolves android.R.attr.listDivider against the theme and the given attributes; index
		  // 0 of the array is that single attribute.
		  TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		  divider = a.getDrawable(0);
		  a.recycle();
		  // Only the two LinearLayoutManager orientations are accepted, since onDraw and
		  // getItemOffsets branch on VERTICAL and treat anything else as horizontal.
		  if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
		  {
			  throw new IllegalArgumentException("invalid orientation");
		  }
		  this.orientation = orientation;
		  includeFirst = true;
		  startSpacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		  endSpacing = startSpacing;
	  }
	  
	  /**
	   * Holders that do not implement SelectableHolder fall back to defaultDividerEnabled; nothing
	   * here assigns it, so it stays false and such items get no divider.
	   */
	  private boolean isDividerVisible(View view, RecyclerView parent) 
	  {
		  RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		  
		  if (holder instanceof SelectableHolder) 
		  {
			  SelectableHolder selectableView = (SelectableHolder)holder;
		    
			  return selectableView.isDividerEnabled();
		  }
		  
		  return defaultDividerEnabled;
	  }
	 
	  /**
	   * Draws horizontal or vertical dividers onto the parent RecyclerView.
	   *
	   * @param canvas The {@link Canvas} onto which dividers will be drawn.
	   * @param parent The RecyclerView onto which dividers are being added.
	   * @param state The current RecyclerView.State of the RecyclerView.
	   */
	  @Override
	  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
	  {
	    if (orientation == LinearLayoutManager.VERTICAL)
	    {
	      final int left = parent.getPaddingLeft();
	      final int right = parent.getWidth() - parent.getPaddingRight();
	      final int childCount = parent.getChildCount();
	      final int height = divider.getIntrinsicHeight();
	      // Every attached child but the one at adapter position 0 gets the divider that
	      // getItemOffsets reserved room for, the topmost visible one too.
	      for (int i = 0; i < childCount; i++)
	      {
	    	  View child = parent.getChildAt(i);
	    	  if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent))    		  
	    	  {	    		  
		    	  final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
		    	  // Adding 0.5 before the int cast rounds non-negative translations to the nearest
		    	  // pixel, so 2.6 becomes 3. The divider then follows items that are animating.
		    	  final int translation = (int) (child.getTranslationY() + 0.5f);
		    	  // The divider's top edge sits at the outer edge of the child's top margin. This
		    	  // is the space getItemOffsets reserved above the item.
		    	  final int childTopWithTranslations = (child.getTop() - params.topMargin) + translation;
		    	  final int top = childTopWithTranslations;
		    	  final int bottom = top + height;
		    	  divider.setBounds(left, top, right, bottom);
		    	  divider.draw(canvas);
	    	  }
	      }
	    }
	    else
	    {
	      final int top = parent.getPaddingTop();
	      final int bottom = parent.getHeight() - parent.getPaddingBottom();
	      final int childCount = parent.getChildCount();
	      final int width = divider.getIntrinsicWidth();
	      for (int i = 0; i < childCount; i++)
	      {
	        View child = parent.getChildAt(i);
	        if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent))
	        {
	        	final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
		        final int translation = (int) (child.getTranslationX() + 0.5f);
		        final int childLeftWithTranslations = (child.getLeft() - params.leftMargin) + translation;
		        final int left = childLeftWithTranslations;
		        final int right = left + width;
		        divider.setBounds(left, top, right, bottom);
		        divider.draw(canvas);	        	
	        }
	      }
	    }
	  }
	  
	  @Override
	  public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
	                             RecyclerView.State state)
	  {
		  // May be RecyclerView.NO_POSITION (-1) for a view being removed; that fails the pos > 0
		  // test and gets only the else-branch offsets.
		  int pos = parent.getChildLayoutPosition(view);
		  int itemCount = parent.getAdapter().getItemCount();
		  int spacing = 0;
		  int endSpacing = 0;
		  // includeFirst is always true here, so position 1 takes the leading padding. Because
		  // this is an else-if, a list of exactly two items gives its last item (position 1) no
		  // trailing padding.
		  if (pos == (includeFirst ? 1 : 0))
		  {
			  spacing = this.endSpacing;
		  }
		  else if (pos == (parent.getAdapter().getItemCount() - 1))
		  {
			  endSpacing = this.endSpacing;
		  }
		  // Worked example with a 2px divider and 16px padding, vertical: position 1 gets top
		  // 2+16+16=34; a middle item gets 2+16=18; the last item gets top 18 and bottom 16.
		  // Position 0 gets nothing.
		  if (pos > 0 && isDividerVisible(view, parent)) 
		  {
			  spacing += startSpacing;
			  if (orientation == LinearLayoutManager.VERTICAL) 
			  {				
				  outRect.set(0, divider.getIntrinsicHeight(), 0, 0);	
				  outRect.set(0, divider.getIntrinsicHeight() + spacing, 0, endSpacing);
			  }
			  else
			  {
				  outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				  outRect.set(divider.getIntrinsicWidth() + spacing, 0, endSpacing, 0);
			  }				
		  }
		  else
		  {			
			  if (orientation == LinearLayoutManager.VERTICAL) 
			  {
				 outRect.set(0, spacing, 0, endSpacing);
			  }
			  else
			  {
				  outRect.set(spacing, 0, endSpacing, 0);
			  }
		  }
	  }
	 
	  /**
	   * Classes that wish to use {@link SelectiveDividerItemDecoration} are required
	   * to have their {@link RecyclerView.ViewHolder} subclass implement this interface.
	   *
	   * All that is required for using this interface is to fill out the
	   * {@link SelectableHolder#isDividerEnabled()} method to specify whether or
	   * not the divider should be enabled on this ViewHolder.
	   */
	  public interface SelectableHolder
	  {
	    boolean isDividerEnabled();
	  }
}
