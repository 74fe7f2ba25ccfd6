/*
 * The feed list's adapter: one ClickableCardBinding row per row of the cursor that the activity
 * swaps in. A tap hands the cursor, moved to the row, to the OnItemClickListener; a long press
 * hands it to the OnItemShareListener.
 */
package com.mivorio.dev137436.app374479;

import android.database.Cursor;
import android.databinding.ObservableInt;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app374479.databinding.ClickableCardBinding;

/**
 * The two click listeners are built once and shared by every row. They read the adapter's cursor
 * field at tap time, not at bind time, so after swapCursor they move and hand out the new cursor.
 * Binding and clicks move that one cursor, so a listener should read what it needs at once rather
 * than keep the cursor.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<ItemHandler>
{
    public interface OnItemClickListener
    {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener
    {
        void onItemShare(Cursor cursor, int position);
    }

    private final MivorioRecyclerActivity activity;
    private final String aspectRatio;
    /**
     * One observable colour, set once from the resource, is handed to every row's binding.
     */
    private final ObservableInt iconTint = new ObservableInt();
    private Cursor cursor;

    private final ItemClickListener openListener;
    private final ItemClickListener shareListener;

    public FeedItemAdapter(MivorioRecyclerActivity activity, final OnItemClickListener clickListener,
                           final OnItemShareListener itemShareListener, boolean pullEnabled, String aspectRatio)
    {
        this.activity = activity;
        this.aspectRatio = aspectRatio;
        iconTint.set(ContextCompat.getColor(activity, R.color.icon_tint));
        openListener = new ItemClickListener()
        {
            @Override
            public void onItemClick(View view, ItemHandler item)
            {
                // For a row being removed, getAdapterPosition is RecyclerView.NO_POSITION (-1);
                // moveToPosition(-1) returns false, so the tap is dropped instead of reporting a
                // wrong row.
                int position = item.getAdapterPosition();
                if (cursor != null && cursor.moveToPosition(position))
                    clickListener.onItemClick(cursor, position);
            }
        };
        shareListener = new ItemClickListener()
        {
            @Override
            public void onItemClick(View view, ItemHandler item)
            {
                int position = item.getAdapterPosition();
                if (cursor != null && cursor.moveToPosition(position))
                    itemShareListener.onItemShare(cursor, position);
            }
        };
    }

    public void swapCursor(Cursor newCursor)
    {
        // Passing the same cursor again skips the refresh. The old cursor is not closed here, so
        // the caller still owns it.
        if (newCursor != cursor)
        {
            cursor = newCursor;
            notifyDataSetChanged();
        }
    }

    @Override
    public ItemHandler onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ClickableCardBinding binding = new ClickableCardBinding(null,
                LayoutInflater.from(parent.getContext()).inflate(R.layout.clickable_card, parent, false));
        ((ConstraintLayout.LayoutParams) binding.icon.getLayoutParams()).dimensionRatio = aspectRatio;
        // Bound once when the holder is created, because the tint is the same for every position.
        binding.setVariable(4, iconTint);
        return new ItemHandler(binding);
    }

    @Override
    public void onBindViewHolder(ItemHandler holder, int position)
    {
        // Safe without a null check: getItemCount returns 0 while the cursor is null, so no row is
        // bound then.
        cursor.moveToPosition(position);
        holder.binding.setVariable(8, activity.getItemBindingUtils().createItem(cursor, openListener, shareListener));
    }

    @Override
    public int getItemCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }
}
