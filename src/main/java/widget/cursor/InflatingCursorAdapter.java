/*
 * A CursorAdapter that builds each row by inflating one layout resource. Drop-down rows use the
 * same layout unless dropDownLayoutResId is reassigned. Subclasses still have to bind cursor data
 * into these views.
 */
package widget.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class InflatingCursorAdapter extends CursorAdapter {
	public int dropDownLayoutResId;
	public int layoutResId;

	public LayoutInflater inflater;

	public InflatingCursorAdapter(Context context,
	                              int layoutResId,
	                              Cursor cursor,
	                              boolean autoRequery) {
		super(context, cursor, autoRequery);
		this.layoutResId = layoutResId;
		this.dropDownLayoutResId = layoutResId;
		// Looked up once and reused for every new row view.
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		// Passing parent with attachToRoot false gives the view the parent's layout params while
		// the adapter's caller does the attaching.
		return inflater.inflate(layoutResId, parent, false);
	}

	@Override
	public View newDropDownView(Context context, Cursor c, ViewGroup parent) {
		return inflater.inflate(dropDownLayoutResId, parent, false);
	}
}
