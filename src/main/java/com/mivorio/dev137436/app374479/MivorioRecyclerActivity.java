/*
 * List variant of MivorioActivity: after the layout is set it lays out the RecyclerView with the
 * id recycler as a grid from the getLayout* values, decorates it from the getDecoration* values
 * and gives it the adapter from createAdapter; swapCursor hands the adapter a new cursor.
 */
package com.mivorio.dev137436.app374479;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class MivorioRecyclerActivity extends MivorioActivity
{
    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    protected boolean isPullEnabled()
    {
        return false;
    }

    /** Padding around the list, in dp. */
    protected float getDecorationSize()
    {
        return 0f;
    }

    /** 0: none, 1: dividers between the items. */
    protected int getDecorationType()
    {
        return 0;
    }

    protected String getContentType()
    {
        return "";
    }

    public RssItemBindingUtils getItemBindingUtils()
    {
        return null;
    }

    /** 0: grid. */
    protected int getLayoutStyle()
    {
        return 0;
    }

    /** Columns per row when the items do not take their natural size. */
    protected int getLayoutColumns()
    {
        return 1;
    }

    /** True when an item spans as many spans as its natural size (getLayoutMinSpanSize dp) needs. */
    protected boolean getLayoutMatchNaturalSpanSize()
    {
        return false;
    }

    protected float getLayoutMinSpanSize()
    {
        return 0f;
    }

    /** Largest item width in dp; 0 for none. */
    protected float getLayoutMaxSpanSize()
    {
        return 0f;
    }

    protected int getLayoutMinSpans()
    {
        return 1;
    }

    protected int getLayoutMaxSpansPortrait()
    {
        return 1;
    }

    protected int getLayoutMaxSpansLandscape()
    {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int spans = Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        float spanWidth = getResources().getConfiguration().screenWidthDp / (float) spans;
        int itemSpans = Math.max(1, spans / getLayoutColumns());
        if (getLayoutMatchNaturalSpanSize() && spanWidth > 0)
            itemSpans = (int) Math.ceil(getLayoutMinSpanSize() / spanWidth);
        if (getLayoutMaxSpanSize() > 0 && spanWidth > 0)
            itemSpans = Math.min(itemSpans, (int) (getLayoutMaxSpanSize() / spanWidth));
        int fittedSpans = Math.min(spans, Math.max(1, itemSpans));
        // Whole items fill a row: an item's span rounds up to a divisor of the span count
        while (spans % fittedSpans != 0)
            fittedSpans++;
        final int span = fittedSpans;
        GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                return span;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        int padding = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
        recyclerView.setPadding(padding, padding, padding, padding);
        if (getDecorationType() == 1)
            recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void swapCursor(Cursor cursor)
    {
        if (adapter instanceof FeedItemAdapter)
            ((FeedItemAdapter) adapter).swapCursor(cursor);
    }
}
