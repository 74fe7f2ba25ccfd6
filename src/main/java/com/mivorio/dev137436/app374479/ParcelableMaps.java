/*
 * Stores String-keyed Parcelable maps in a Parcel as a key array followed by a Bundle of values,
 * and reads them back in that same order. Writers emit both parts even for a null or empty map.
 */
package com.mivorio.dev137436.app374479;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** creates maps supporting parcel
 */
public final class ParcelableMaps
{
    static private final String[] EMPTY_STRINGS = new String[0];


    public static < K , V > HashMap< K, V > newHashMap()
    {
        return new HashMap< K, V>( 11 );
    }


    @SuppressWarnings("unchecked")
    public static < V extends Parcelable> Map< String, V > readParcelableMap( Parcel source , Class< ? extends V > c)
    {
        final Map<String, V> map = new HashMap< String, V >();

        if ( source != null )
        {
            final String[] keys = source.createStringArray();
            final Bundle values = source.readBundle( c.getClassLoader() );
            //noinspection ForLoopReplaceableByForEach
            for (int index = 0, s = keys.length; index < s; index++)
            {
                String key = keys[ index ];
                map.put(key, c.cast(values.getParcelable(key)) );
            }
            //noinspection UnnecessaryReturnStatement
            return map;
        }
        else
        {
            return map;
        }
    }

    public static void writeParcelableMap( Map< String, ? extends Parcelable > map, Parcel to )
    {
        // Null and empty maps take the else branch, which writes an empty array and Bundle.EMPTY
        // so the read side stays in step.
        if ( map != null && map.size() > 0 )
        {
            Bundle values = new Bundle();
            Iterator< ? extends Map.Entry< String, ? extends Parcelable > > elements =  map.entrySet().iterator();
            Map.Entry< String, ? extends Parcelable > item;
            while ( elements.hasNext() )
            {
                item = elements.next();
                values.putParcelable( item.getKey() , item.getValue() );
            }

            Set< String > keys = map.keySet();
            // The keys are gathered after the Bundle is filled but written ahead of it in the
            // parcel, matching the read order.
            to.writeStringArray( keys.toArray( new String[ keys.size() ] ) );
            to.writeBundle( values );
        }
        else
        {
            to.writeStringArray( EMPTY_STRINGS );
            to.writeBundle( Bundle.EMPTY );
        }
    }


    public static < V extends Parcelable > void readParcelableMapInto(final Map< String, V  > map, Parcel source  , Class<V> c)
    {
        if ( map != null )
        {
            // Clears first, so a null source leaves the map empty rather than holding stale
            // entries.
            map.clear();

            if ( source != null )
            {

                final String[] keys = source.createStringArray();
                final Bundle values = source.readBundle( c.getClassLoader() );

                //noinspection ForLoopReplaceableByForEach
                for (int index = 0, s = keys.length; index < s; index++)
                {
                    String key = keys[ index ];
                    map.put(key, c.cast(values.getParcelable(key)) );
                }
            }
        }

    }
}
