/*
 * Turns DialogCustom's option strings into rows: getView reuses a recycled row when one is
 * offered, otherwise inflates row_dialog, then writes that position's string into the row's
 * TextView.
 */
package com.fenbevio.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenbevio.feratelpanoramatv.R;

import java.util.List;

/**
 * One R.layout.row_dialog row per option of DialogCustom's list.
 */
public class DialogListAdapter extends ArrayAdapter<String>
{
	public DialogListAdapter(Context context, List<String> objects)
	{
		// Resource 0 is passed because getView is overridden and inflates its own layout, so
		// ArrayAdapter's default view creation, which would use that id, is never reached.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		// A reused row already holds the layout, so only its text is replaced and each position
		// always shows its own string.
		if (rowView == null)
		{
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_dialog, parent, false);
		}
		((TextView) rowView.findViewById(R.id.textView)).setText(getItem(position));
		return rowView;
	}
}
