/*
 * Pager adapter with one page per row of a cursor; createFragment makes a row's page with the
 * cursor moved to that row.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter
{
    private Cursor cursor;

    public CursorFragmentPagerAdapter(Context context, FragmentManager manager)
    {
        super(manager);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor()
    {
        return cursor;
    }

    /** Returns the cursor it replaces. */
    public Cursor swapCursor(Cursor newCursor)
    {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public Fragment getItem(int position)
    {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
