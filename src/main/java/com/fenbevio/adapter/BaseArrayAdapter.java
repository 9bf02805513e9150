/*
 * Passes the context, row layout id and backing list straight to ArrayAdapter, so that list is the
 * adapter's data and its built-in filter works on it without more code.
 */
package com.fenbevio.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the list adapters. Each subclass draws its own rows; ArrayAdapter's filter matches the
 * typed text against the words of each item's toString().
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T>
{
	public BaseArrayAdapter(Context context, int resource, List<T> objects)
	{
		super(context, resource, objects);
	}
}
