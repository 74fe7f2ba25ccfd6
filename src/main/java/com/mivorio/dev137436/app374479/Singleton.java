/*
 * The private constructor allows only InstanceHolder.instance to exist, and the JVM creates it
 * when InstanceHolder is first used.
 */
package com.mivorio.dev137436.app374479;

/**
 * Singleton that uses a "Static Holder" for lazy initialization
 * without the overhead of synchronisation.
 */
public final class Singleton 
{
    static final class InstanceHolder 
    {
        public static final Singleton instance = new Singleton();
    }

    private Singleton() 
    {
    	
    }
}
