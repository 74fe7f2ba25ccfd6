/*
 * Content provider over one SQLite database: the subclass gives the open helper and does the
 * inserts, updates and deletes, and calls notifyChange for what changed.
 */
package com.mivorio.dev137436.app374479;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * query and getType are not implemented here, so each subclass supplies them alongside the
 * Internal methods.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
    /**
     * Set in onCreate from the subclass's helper; the Internal methods open their databases
     * through it.
     */
    protected SQLiteOpenHelper dbHelper;

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri insertInternal(Uri uri, ContentValues values);

    public abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate()
    {
        dbHelper = getDatabaseHelper(getContext());
        // true reports the provider as loaded; a failing helper shows up only on later calls.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Passes straight through: no transaction or notification is added here, so each Internal
        // method must call notifyChange itself.
        return insertInternal(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return updateInternal(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return deleteInternal(uri, selection, selectionArgs);
    }

    protected void notifyChange(Uri uri)
    {
        // A null observer means every registered observer of the uri is told, not only one to
        // skip.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
