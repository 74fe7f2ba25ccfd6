/*
 * Predicate on a row holder; returning true keeps the item.
 */
package com.mivorio.dev137436.app374479;

public interface ItemFilter
{
    public boolean accept( ItemHandler item );
}
