/*
 * Hands out request codes that no other pending intent of the app uses.
 */
package com.mivorio.dev137436.app374479;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator
{
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    static int next()
    {
        return NEXT.getAndIncrement();
    }
}
