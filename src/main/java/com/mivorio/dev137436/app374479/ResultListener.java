/*
 * Base of the result listeners; ExtendedResultListener extends it.
 */
package com.mivorio.dev137436.app374479;

public interface ResultListener
{
}
