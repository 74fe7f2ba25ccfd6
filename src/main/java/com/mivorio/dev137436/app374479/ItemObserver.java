/*
 * Observer of a row holder; ItemHandler keeps a set of them.
 */
package com.mivorio.dev137436.app374479;

public interface ItemObserver
{
}
