/*
 * The private constructor allows only Holder.INSTANCE to exist, and the JVM creates it when
 * Holder is first used.
 */
package com.mivorio.dev137436.app374479;

/**
 * Singleton that uses a "Static Holder" for lazy initialization
 * without the overhead of synchronisation.
 */
public final class Singleton 
{
    static final class Holder 
    {
        public static final Singleton INSTANCE = new Singleton();
    }

    private Singleton() 
    {
    	
    }
}
