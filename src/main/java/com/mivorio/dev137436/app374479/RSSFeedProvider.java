/*
 * Serves a store of RSS channels and their entries through content URIs, backed by a SQLite
 * database with the tables rssfeed_channel and rssfeed_entry. URI_MATCHER turns each URI into a
 * numeric code. getType, query, insertInternal, updateInternal, deleteInternal and openFile switch
 * on that code to pick the table and to decide whether to restrict to the row id taken from the
 * path. Inserts deduplicate: a channel is reused when its title and link match, and an entry is
 * matched first by guid, then by title and thumbnail, and an existing row is rewritten instead of
 * duplicated. DatabaseHelper creates and migrates the schema, and each time it is constructed it
 * stores the external cache directory in the static cacheDir and trims over-long channels; the
 * thumbnail paths written into _data point into that directory.
 */
package com.mivorio.dev137436.app374479;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Identity maps from column name to column name. Given to SQLiteQueryBuilder for the list
     * URIs, a map makes a null projection expand to exactly these columns, and it makes the
     * builder reject requested names that are not keys.
     */
    private static HashMap<String, String> CHANNEL_PROJECTION_MAP;
    private static HashMap<String, String> ENTRY_PROJECTION_MAP;
    /**
     * Created on the first call to getDatabaseHelper and returned unchanged after that.
     */
    private DatabaseHelper openHelper;
    /**
     * Static and shared: the DatabaseHelper constructor assigns it, while deleteCachedFiles and
     * the thumbnail path built in insertInternal read it, so a helper must exist before either of
     * them runs.
     */
    private static File cacheDir;

    static {
	// Codes: 1 is all channels, 2 is one channel by id, 7 is a channel icon, 3 is all entries, 4
	// is one entry by id, and 5 is the entries of the channel whose id is in the path; "#" matches
	// a numeric segment only.
	URI_MATCHER.addURI("com.mivorio.dev137436.app374479.provider.RSSFeed", "channels", 1);
	URI_MATCHER.addURI("com.mivorio.dev137436.app374479.provider.RSSFeed", "channels/#", 2);
	URI_MATCHER.addURI("com.mivorio.dev137436.app374479.provider.RSSFeed", "channels/#/icon", 7);
	URI_MATCHER.addURI("com.mivorio.dev137436.app374479.provider.RSSFeed", "entries", 3);
	URI_MATCHER.addURI("com.mivorio.dev137436.app374479.provider.RSSFeed", "entries/#", 4);
	URI_MATCHER.addURI("com.mivorio.dev137436.app374479.provider.RSSFeed", "entrieslist/#", 5);

	CHANNEL_PROJECTION_MAP = new HashMap<String, String>();
	CHANNEL_PROJECTION_MAP.put("_id",
		"_id");
	CHANNEL_PROJECTION_MAP.put("title",
		"title");
	CHANNEL_PROJECTION_MAP.put("last_update",
		"last_update");
	CHANNEL_PROJECTION_MAP.put("link",
		"link");
	// Includes _data, so clients of the entry list URIs can read the thumbnail file path.
	ENTRY_PROJECTION_MAP = new HashMap<String, String>();
	ENTRY_PROJECTION_MAP.put("_id", "_id");
	ENTRY_PROJECTION_MAP.put("channel_id",
		"channel_id");
	ENTRY_PROJECTION_MAP.put("title", "title");
	ENTRY_PROJECTION_MAP.put("description",
		"description");
	ENTRY_PROJECTION_MAP.put("summary", "summary");
	ENTRY_PROJECTION_MAP.put("content", "content");
	ENTRY_PROJECTION_MAP.put("guid", "guid");
	ENTRY_PROJECTION_MAP.put("link", "link");
	ENTRY_PROJECTION_MAP.put("pubdate",
		"pubdate");
	ENTRY_PROJECTION_MAP.put("updated",
		"updated");
	ENTRY_PROJECTION_MAP.put("author", "author");
	ENTRY_PROJECTION_MAP.put("thumb",
		"thumb");
	ENTRY_PROJECTION_MAP.put("has_been_read",
		"has_been_read");
	ENTRY_PROJECTION_MAP.put("last_update",
		"last_update");
	ENTRY_PROJECTION_MAP.put("media_link",
		"media_link");
	ENTRY_PROJECTION_MAP.put("_data", "_data");
    }

    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
	if (openHelper == null) {
	    openHelper = new DatabaseHelper(context);
	}
	return openHelper;
    }

    @Override
    public String getType(Uri uri) {
	// Directory MIME types go to the list codes 1, 3 and 5, and item types go to the single-row
	// codes 2 and 4; any other code, 7 included, throws.
	switch (URI_MATCHER.match(uri)) {
	case 1:
	    return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
	case 2:
	    return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
	case 3:
	    return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
	case 5:
	    return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
	case 4:
	    return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
	default:
	    throw new IllegalArgumentException("Unknown URI " + uri);
	}
    }

    /**
     * Opens the file rssfeed.db at schema version 4.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "rssfeed.db";
	private static final int DATABASE_VERSION = 4;

	DatabaseHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    cacheDir = context.getExternalCacheDir();
	    // trimOldEntries calls getWritableDatabase, which runs onCreate or onUpgrade first if they
	    // are needed, so the schema is current before any trimming query runs.
	    trimOldEntries();
	}

	/**
	 * Deletes each entry listed directly inside cacheDir without descending into subfolders; it is
	 * called only when onUpgrade rebuilds the schema from scratch.
	 */
	private static void deleteCachedFiles() {
	    File dir = cacheDir;
	    if (dir.isDirectory()) {
		String[] children = dir.list();
		for (int i = 0; i < children.length; i++) {
		    new File(dir, children[i]).delete();
		}
	    }
	}

	// once a channel holds more than 200 entries, only the newest 100 are kept
	private void trimOldEntries() {
	    // For each channel this counts its entries and compares the count with 200; the cut itself
	    // keeps 100. For example, 250 entries give a subquery ORDER BY pubdate DESC LIMIT -1
	    // OFFSET 100, where LIMIT -1 means no limit in SQLite, so the 150 rows after the first 100
	    // are chosen. Ordering compares pubdate as text.
	    final int numEntries = 200;
	    SQLiteDatabase db = getWritableDatabase();
	    String query = "SELECT * FROM rssfeed_channel";
	    Cursor cursor = db.rawQuery(query, null);
	    Cursor fileCursor = null;
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    // Column 0 is _id, because onCreate declares it first.
		    long id = cursor.getLong(0);
		    String itemCountQuery = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id="
			    + String.valueOf(id);
		    SQLiteStatement itemCountStmt = db
			    .compileStatement(itemCountQuery);
		    final long count = itemCountStmt.simpleQueryForLong();
		    itemCountStmt.close();
		    if (count > numEntries) {
			query = "SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
				+ id
				+ " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
			fileCursor = db.rawQuery(query, null);
			// Thumbnail files go before the rows, because the DELETE below removes the only record
			// of their paths.
			if (fileCursor.moveToFirst()) {
			    do {
				final int dataIntIndex = fileCursor
					.getColumnIndex("_data");
				// getColumnIndex returns -1 when the table has no _data column; in that case no
				// files are removed.
				if (dataIntIndex != -1) {
				    String path = fileCursor
					    .getString(dataIntIndex);
				    // A stored empty path gives a File for which exists() is false, so entries
				    // without a thumbnail are skipped.
				    File f = new File(path);
				    if (f.exists()) {
					f.delete();
				    }
				}
			    } while (fileCursor.moveToNext());
			}
			fileCursor.close();
			// Uses the same subquery as the file scan, so exactly the rows whose files were just
			// removed get deleted.
			query = "DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
				+ id
				+ " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
			db.execSQL(query);
		    }
		} while (cursor.moveToNext());
	    }

	    if (cursor != null) {
		cursor.close();
	    }

	    if (fileCursor != null) {
		fileCursor.close();
	    }
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
	    // title and link are each UNIQUE among channels, and _id is the first column in both
	    // tables, which the positional getLong(0) reads elsewhere rely on.
	    db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
	    db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
		int newVersion) {
	    // The cases deliberately fall through, so an old version runs every later ALTER step. For
	    // example, oldVersion 2 adds guid and then last_update. A caught SQLException, such as one
	    // for a column that already exists, does not stop the steps that follow.
	    assert newVersion == 4;
	    if (newVersion == 4 && oldVersion > 0 && oldVersion <= 4) {
		switch (oldVersion) {
		case 1:
		    try {
			// implemented in version 2, upgrade for version 1
			db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
		    } catch (final SQLException ex) {
		    }
		case 2:
		    try {
			// implemented in version 3, upgrade for version 1 & 2
			db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
		    } catch (final SQLException ex) {
		    }
		case 3:
		    // implemented in version 4, upgrade for version 1, 2 & 3
		    try {
			db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
		    } catch (final SQLException ex) {
		    }
		case 4:
		    // Do nothing
		    break;
		}
		// Any oldVersion outside 1 to 4 skips this block and reaches the full rebuild below, which
		// drops both tables, deletes the cached files and recreates the schema empty.
		return;
	    }
	    // if we don't have a default handling, complete refresh:
	    db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
	    db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
	    deleteCachedFiles();
	    onCreate(db);
	}

    }

    @Override
    public final int updateInternal(Uri url, ContentValues values, String where,
	    String[] whereArgs) {
	SQLiteDatabase db = dbHelper.getWritableDatabase();
	int count;
	String table;
	// The single-row codes fall through into their list code after prefixing the id. For example,
	// channels/5 with where "title=?" becomes "_id=5 AND (title=?)", and the parentheses keep an
	// OR inside the caller's clause from escaping the id restriction.
	switch (URI_MATCHER.match(url)) {
	case 2:
	    String segment = url.getPathSegments().get(1);
	    where = "_id"
		    + "="
		    + segment
		    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
			    : "");
	case 1:
	    table = "rssfeed_channel";
	    break;
	case 4:
	    String segment1 = url.getPathSegments().get(1);
	    where = "_id"
		    + "="
		    + segment1
		    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
			    : "");
	case 3:
	    table = "rssfeed_entry";
	    break;
	default:
	    throw new IllegalArgumentException("Unknown URI " + url);
	}
	count = db.update(table, values, where, whereArgs);
	// Observers are notified on the given URI even when count is 0.
	notifyChange(url);
	return count;
    }

    @Override
    public final int deleteInternal(Uri url, String where, String[] whereArgs) {
	SQLiteDatabase db = dbHelper.getWritableDatabase();
	int count;
	String table;
	// The same id-prefix and fall-through scheme as updateInternal. Only the chosen table is
	// touched, so deleting a channel leaves its rows in rssfeed_entry and their thumbnail files.
	switch (URI_MATCHER.match(url)) {
	case 2:
	    String segment = url.getPathSegments().get(1);
	    where = "_id"
		    + "="
		    + segment
		    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
			    : "");
	case 1:
	    table = "rssfeed_channel";
	    break;
	case 4:
	    String segment1 = url.getPathSegments().get(1);
	    where = "_id"
		    + "="
		    + segment1
		    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
			    : "");
	case 3:
	    table = "rssfeed_entry";
	    break;
	default:
	    throw new IllegalArgumentException("Unknown URI " + url);
	}
	count = db.delete(table, where, whereArgs);
	notifyChange(url);
	return count;
    }

    /**
     * On a matched entry, a difference in any of these columns rewrites the row and notifies
     * observers.
     */
    private static final List<String> SIMPLE_UPDATE_CHANGE = Arrays.asList(
	    "title", "pubdate", "updated",
	    "thumb", "media_link");

    /**
     * A difference in these columns alone rewrites the row without notifying observers.
     */
    private static final List<String> VALUE_CHANGE = Arrays.asList(
	    "description", "summary", "content",
	    "link", "author", "last_update");

    @SuppressWarnings("unchecked")
    @Override
    public final Uri insertInternal(Uri url, ContentValues initialValues) {

	// has_date is a control key, not a column. It defaults to true and is removed from the copied
	// values before any write. When it is false, pubdate is left out of the title and thumbnail
	// duplicate check.
	Boolean has_date = initialValues.getAsBoolean("has_date");
	if (has_date == null) {
	    has_date = true;
	}
	final ContentValues values = (initialValues != null) ? new ContentValues(
		initialValues) : new ContentValues();
	if (values.containsKey("has_date")) {
	    values.remove("has_date");
	}
	int urimatch = URI_MATCHER.match(url);
	SQLiteDatabase db = dbHelper.getWritableDatabase();
	// Channel insert: missing columns get defaults, and a row with the same title and link is
	// reused; its URI is returned without a write or a notification.
	if (urimatch == 1) {
	    if (values.containsKey("title") == false) {
		values.put("title",
			Resources.getSystem().getString(
				android.R.string.untitled));
	    }
	    if (values.containsKey("link") == false) {
		values.put("link", "");
	    }
	    if (values.containsKey("last_update") == false) {
		values.put("last_update", "");
	    }

	    String title = (String) values
		    .get("title");
	    String link = (String) values.get("link");
	 // check for existing entry
	    Long cid = findChannelId(db, title, link);
	    if (cid == null) {
		// "title" is the null-column hack for an empty row. insert returns -1 on failure, which is
		// turned into an exception here.
		final long rowId = db.insert(
			"rssfeed_channel",
			"title", values);
		if (rowId >= 0) {
		    Uri uri = ContentUris.withAppendedId(
			    FeedContract.ChannelsTable.CONTENT_URI, rowId);
		    assert (uri != null);
		    notifyChange(uri);
		    return uri;
		} else {
		    throw new IllegalStateException(
			    "could not insert content values: " + values);
		}
	    } else {
		return ContentUris.withAppendedId(
			FeedContract.ChannelsTable.CONTENT_URI, cid);
	    }
	} else if (urimatch == 3) {
	    // Every missing entry column gets a default, so the lookups and the hasChanged comparisons
	    // below see stored-style values rather than absent keys. update_date becomes true only
	    // when the caller supplies a non-empty updated value.
	    boolean update_date = false;
	    if (values.containsKey("channel_id") == false) {
		values.put("channel_id", 0L);
	    }
	    if (values.containsKey("title") == false) {
		values.put("title", Resources.getSystem()
			.getString(android.R.string.untitled));
	    }
	    if (values.containsKey("description") == false) {
		values.put("description", "");
	    }
	    if (values.containsKey("summary") == false) {
		values.put("summary", "");
	    }
	    if (values.containsKey("content") == false) {
		values.put("content", "");
	    }
	    if (values.containsKey("link") == false) {
		values.put("link", "");
	    }
	    if (values.containsKey("pubdate") == false) {
		values.put("pubdate", FeedDateUtils.now());
	    }
	    if (values.containsKey("updated") == false) {
		values.put("updated", "");
	    } else if (!values.get("updated")
		    .equals("")) {
		update_date = true;
	    }
	    if (values.containsKey("thumb") == false) {
		values.put("thumb", "");
	    }
	    if (values.containsKey("has_been_read") == false) {
		values.put("has_been_read", false);
	    }
	    if (values.containsKey("media_link") == false) {
		values.put("media_link", "");
	    }
	    if (values.containsKey("guid") == false) {
		values.put("guid", "");
	    }
	    // last_update is stamped with the current time when it is missing and also when it was
	    // given as an empty string.
	    if (values.containsKey("last_update") == false
		    || values.get("last_update").equals(
			    "")) {
		values.put("last_update",
			FeedDateUtils.now());
	    }

	    // check for existing entry
	    Long chid = (Long) values.get("channel_id");
	    String title = (String) values.get("title");
	    String guid = (String) values.get("guid");
	    String thumbUrl = (String) values
		    .get("thumb");

	    // attempt to look up existing entry
	    Map<String, String> existing = findEntryByGuid(db,
		    chid, guid, title);
	    Long changeBumpId = null;
	    if (existing == null) {
		// second attempt to look up existing entry using other
		// properties
		String pubDate = has_date ? (String) values
			.get("pubdate") : null;
		existing = findEntryByTitleThumb(db, chid, title, pubDate, thumbUrl);
	    }
	    if (existing == null) {
		// Any exception in this block, including the IllegalStateException thrown when insert
		// fails, is caught, and the method returns null.
		try {
		    final long rowId = db.insert("rssfeed_entry", "title",
			    values);
		    if (rowId >= 0) {
			Uri uri = ContentUris.withAppendedId(
				FeedContract.ItemsTable.CONTENT_URI, rowId);
			if (thumbUrl != null && !thumbUrl.equals("")) {
			    File dir = cacheDir;
			    if (!dir.exists()) {
				dir.mkdirs();
			    }
			    // The file name needs the new row id, so _data is filled by a second update after
			    // the insert. For example, rowId 42 becomes thumb_42.bmp inside cacheDir, and an
			    // empty thumb stores "".
			    values.put(
				    "_data",
				    new File(dir, "thumb_" + rowId + ".bmp")
					    .getPath());
			} else {
			    values.put("_data", "");
			}
			db.update("rssfeed_entry", values,
				"_id" + "=?",
				new String[] { String.valueOf(rowId) });
			assert (uri != null);
			notifyChange(uri);
			return uri;
		    }
		    throw new IllegalStateException(
			    "could not insert content values: " + values);
		} catch (Exception ex) {
		    ex.getMessage();
		    return null;
		}
	    } else {
		final String existingId = existing.get("_id");
		if (existingId != null) {
		    changeBumpId = Long.parseLong(existingId);
		}
		// When the caller supplied a non-empty updated value, the matched row is overwritten
		// unconditionally. Observers are notified only when the stored updated text is null or
		// differs from the new one, so an identical updated value is rewritten silently.
		if (update_date && changeBumpId != null) {
		    String oldValue = existing.get("updated");
		    String newValue = (String) values
			    .get("updated");
		    Uri uri = ContentUris.withAppendedId(
			    FeedContract.ItemsTable.CONTENT_URI, changeBumpId);
		    db.update("rssfeed_entry", values, "_id"
			    + "=?",
			    new String[] { String.valueOf(changeBumpId) });
		    assert (uri != null);
		    if (oldValue != null) {
			boolean changed = oldValue.equals(newValue);
		    }
		    if (oldValue == null || !oldValue.equals(newValue)) {
			notifyChange(uri);
		    }
		    return uri;
		}
		// With no new updated date, the row is written only if a tracked column differs, and only
		// a difference in SIMPLE_UPDATE_CHANGE triggers a notification.
		boolean simple_change = hasChanged(existing, values,
			SIMPLE_UPDATE_CHANGE);
		boolean valueChanged = simple_change || hasChanged(existing,
			values, VALUE_CHANGE);
		if (valueChanged) {
		    Uri uri = ContentUris.withAppendedId(
			    FeedContract.ItemsTable.CONTENT_URI, changeBumpId);
		    db.update("rssfeed_entry", values, "_id"
			    + "=?",
			    new String[] { String.valueOf(changeBumpId) });
		    assert (uri != null);

		    if (simple_change) {
			notifyChange(uri);
		    }
		    return uri;
		}
	    }
	    // Reached when a matching entry exists and nothing tracked changed: the existing row's URI
	    // is returned without any write.
	    return ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, changeBumpId);
	} else {
	    throw new IllegalArgumentException("Unknown URI " + url);
	}
    }

    /**
     * Exact match on both title and link. Returns the _id of the first matching row, or null when
     * none matches.
     */
    private static Long findChannelId(final SQLiteDatabase database,
	    String title, String channelUrl) {
	Long existingId = null;
	Cursor cursor = null;
	try {
	    cursor = database.rawQuery(
		    "SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
		    new String[] { title, channelUrl });
	    if (cursor.moveToFirst()) {
		// might be more than one item but we just take the first one
		final long id = cursor.getLong(0);
		existingId = Long.valueOf(id);
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return existingId;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> findEntryByGuid(
	    final SQLiteDatabase database, long chid, String guid,
	    String title) {
	Map<String, String> result = null;
	Cursor cursor = null;
	if (guid != null && guid.length() > 0) {
	    try {
		final List<String> args = new ArrayList<String>();
		args.add(guid);
		args.add(Long.toString(chid));
		String query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
		if (title != null) {
		    args.add(title);
		    query += " AND title=?";
		}
		cursor = database.rawQuery(query,
			(String[]) args.toArray(new String[args.size()]));
		if (cursor.moveToFirst()) {
		    // might be more than one item but we just take the first one
		    final long id = cursor.getLong(0);
		    result = new HashMap<String, String>();
		    result.put("_id", Long.toString(id));
		    result.put("updated",
			    cursor.getString(cursor
				    .getColumnIndexOrThrow("updated")));
		    for (int i = 1; i < cursor.getColumnCount(); ++i) {
			final String name = cursor.getColumnName(i);
			final String value = cursor.getString(i);
			result.put(name, value);
		    }
		}
	    } finally {
		if (cursor != null) {
		    cursor.close();
		}
	    }
	}
	return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> findEntryByTitleThumb(
	    final SQLiteDatabase database, long chid, String title, String pubDate,
	    String thumbUrl) {
	Map<String, String> result = null;
	Cursor cursor = null;
	try {
	    final List<String> args = new ArrayList<String>();
	    args.add(title);
	    args.add(Long.toString(chid));
	    args.add(thumbUrl);
	    String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
	    if (pubDate != null) {
		args.add(pubDate);
		query += " AND pubdate=?";
	    }
	    cursor = database.rawQuery(query,
		    (String[]) args.toArray(new String[args.size()]));
	    if (cursor.moveToFirst()) {
		// might be more than one item but we just take the first one
		final long id = cursor.getLong(0);
		result = new HashMap<String, String>();
		result.put("_id", Long.toString(id));
		result.put("updated",
			cursor.getString(cursor
				.getColumnIndexOrThrow("updated")));
		for (int i = 1; i < cursor.getColumnCount(); ++i) {
		    final String name = cursor.getColumnName(i);
		    final String value = cursor.getString(i);
		    result.put(name, value);
		}
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return result;
    }

    /**
     * Returns true if any listed column differs. It compares the stored string with the new object
     * using equals, so a new value that is not a String never counts as equal. Other examples: "x"
     * against "x" is unchanged, and null against "" is changed.
     */
    private static boolean hasChanged(Map<String, String> existing,
	    ContentValues changes, List<String> relevantColumns) {
	boolean valueChanged = false;
	for (final String column : relevantColumns) {
	    final String oldValue = existing.get(column);
	    final Object newValue = changes.get(column);
	    if ((oldValue != null && newValue != null) ? !oldValue
		    .equals(newValue) : oldValue != newValue) {
		valueChanged = true;
	    }
	}
	return valueChanged;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
	    String[] selectionArgs, String sortOrder) {

	// The list codes 1, 3 and 5 install a projection map, while the single-row codes 2 and 4 do
	// not, so their projection is passed through as given.
	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	String orderBy;
	switch (URI_MATCHER.match(uri)) {
	case 1:
	    qb.setTables("rssfeed_channel");
	    qb.setProjectionMap(CHANNEL_PROJECTION_MAP);
	    orderBy = null;
	    break;
	case 2:
	    qb.setTables("rssfeed_channel");
	    qb.appendWhere("_id" + "="
		    + uri.getPathSegments().get(1));
	    orderBy = null;
	    break;
	case 3:
	    qb.setTables("rssfeed_entry");
	    qb.setProjectionMap(ENTRY_PROJECTION_MAP);
	    orderBy = "pubdate DESC";
	    break;
	case 4:
	    qb.setTables("rssfeed_entry");
	    qb.appendWhere("_id" + "="
		    + uri.getPathSegments().get(1));
	    orderBy = null;
	    break;
	case 5:
	    qb.setTables("rssfeed_entry");
	    qb.appendWhere("channel_id" + "="
		    + uri.getPathSegments().get(1));
	    qb.setProjectionMap(ENTRY_PROJECTION_MAP);
	    orderBy = "pubdate DESC";
	    break;
	default:
	    throw new IllegalArgumentException("Unknown URI " + uri);
	}

	// A non-empty caller sortOrder overrides the default, which is newest pubdate first for entry
	// lists and unspecified otherwise.
	String order = TextUtils.isEmpty(sortOrder) ? orderBy : sortOrder;
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	Cursor c = qb.query(db, projection, selection, selectionArgs, null,
		null, order);
	// The cursor observes this URI and its descendants, so a list cursor also hears notifyChange
	// calls made on row URIs beneath it.
	c.setNotificationUri(getContext().getContentResolver(), uri);
	return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String fileMode)
	    throws FileNotFoundException {
	// Only single-entry URIs are accepted. openFileHelper resolves the file path from the row's
	// _data column, which holds the thumbnail path set during insertInternal.
	if (URI_MATCHER.match(uri) != 4) {
	    throw new IllegalArgumentException(
		    "openFile only supported for entry id");
	}
	try {
	    return openFileHelper(uri, fileMode);
	} catch (FileNotFoundException ex) {
	    throw new FileNotFoundException();
	}
    }

}
