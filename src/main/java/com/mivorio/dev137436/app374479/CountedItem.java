/*
 * Exposes two integer counts that an item reports, a first and a second.
 */
package com.mivorio.dev137436.app374479;

public interface CountedItem<T> {
    int getFirstCount();

    int getSecondCount();
}
