/*
 * Checks ParcelableMaps on one parcel that holds a two-entry map followed by a null map. The first
 * read returns both intents, and reading the null map into a filled map leaves it empty.
 */
package com.mivorio.dev137436.app374479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableMapsTest {

    @Test
    public void mapSurvivesAParcelAndReadingIntoReplacesOldEntries() {
        Map<String, Intent> map = new HashMap<>();
        map.put("a", new Intent("first"));
        map.put("b", new Intent("second"));
        Parcel parcel = Parcel.obtain();
        ParcelableMaps.writeParcelableMap(map, parcel);
        ParcelableMaps.writeParcelableMap(null, parcel);
        // Rewinds to the start so the reads see the two maps in the order they were written.
        parcel.setDataPosition(0);

        Map<String, Intent> read = ParcelableMaps.readParcelableMap(parcel, Intent.class);
        assertEquals(2, read.size());
        assertEquals("first", read.get("a").getAction());
        assertEquals("second", read.get("b").getAction());

        Map<String, Intent> stale = new HashMap<>();
        stale.put("old", new Intent("old"));
        // The null map written second reads back as no entries, and the old entry is dropped.
        ParcelableMaps.readParcelableMapInto(stale, parcel, Intent.class);
        assertTrue(stale.isEmpty());
        parcel.recycle();
    }
}
