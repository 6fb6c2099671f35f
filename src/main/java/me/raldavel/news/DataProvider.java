/*
 * Maps every content-resolver call straight onto the single "news" table of DbHelper's database.
 * The Uri is never matched, so any Uri given here reaches that table, and only insert reads it, to
 * build its result; projection, selection and sort order pass through unchanged.
 */
package me.raldavel.news;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the news table of DbHelper's database to NewsListener and MainActivity.
 */
public class DataProvider extends ContentProvider {

	public static final Uri CONTENT_URI_NEWS = Uri.parse("content://me.raldavel.news.provider/news");
	private DbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Group-by and having are null, so each stored row comes back as its own result row.
		return dbHelper.getReadableDatabase().query("news", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, so a refused row yields
		// a Uri ending in /-1.
		return ContentUris.withAppendedId(uri, dbHelper.getWritableDatabase().insert("news", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update("news", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete("news", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
