package me.raldavel.news;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the stored news, newest first, with each title over its description.
 */
public class MainActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sorting by "_id desc" puts the highest nid first. Flag 0 registers no content observer,
		// so the list does not change while the activity is open.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
				getContentResolver().query(DataProvider.CONTENT_URI_NEWS, null, null, null, "_id desc"),
				new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

}
