/*
 * RecyclerView row holder wrapping a data binding; it hands the binding's root to ViewHolder as the row
 * view, stores itself into the binding, and keeps one request object that callers set and read
 * through RequestHolder.
 */
package com.mivorio.dev137436.app374479;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class ItemHandler  extends RecyclerView.ViewHolder implements RequestHolder
{
    /**
     * Null until setRequest is first called.
     */
    private Request request;

    public Set<ItemObserver> observers  = new android.support.v4.util.ArraySet<ItemObserver> ();
    public final ViewDataBinding binding;


    public ItemHandler(ViewDataBinding itemBinding)
    {
        super ( itemBinding.getRoot() );
        binding = itemBinding;
        // binds this holder to the layout's variable with id 49
        binding.setVariable( 49, this );
    }


    @Override
    public final Request getRequest ()
    {
        return request;
    }

    @Override
    public final void setRequest (Request request)
    {
        this.request    = request;
    }
}
