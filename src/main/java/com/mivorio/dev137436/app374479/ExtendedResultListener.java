package com.mivorio.dev137436.app374479;

public interface ExtendedResultListener extends ResultListener
{
}
