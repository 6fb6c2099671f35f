/*
 * Owns the SQLite file that holds one news table. The framework calls onCreate only when the
 * database file does not yet exist. There it builds the table whose columns match the fields that
 * NewsListener stores for each item.
 */
package me.raldavel.news;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "news0.db";
	private static final int DATABASE_VERSION = 1;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Every column except _id is text, so numeric fields such as time and category_id are kept
		// as strings.
		String DATABASE_CREATE = "create table news (_id integer primary key autoincrement, "
				+ "title text, description text, image text, "
				+ "image_id text, category_name text, category_id text, "
				+ "thread_id text, time text);";
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

}
