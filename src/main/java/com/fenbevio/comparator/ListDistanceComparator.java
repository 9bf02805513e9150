/*
 * Orders list items by ascending distance through one shared comparator instance that is created
 * on the first request.
 */
package com.fenbevio.comparator;

import com.fenbevio.item.ListItem;

import java.util.Comparator;

public class ListDistanceComparator implements Comparator<ListItem> {
	private static ListDistanceComparator instance;

	@Override
	public int compare(ListItem e1, ListItem e2) {
		float distance1 = e1.getDistance();
		float distance2 = e2.getDistance();

		// Returns only -1, 0 or 1: 2.5 against 4.0 gives -1, so nearer items come first; NaN gives
		// 0 against any value.
		return distance1 > distance2 ? 1 : distance1 < distance2 ? -1 : 0;
	}

	public static ListDistanceComparator getInstance() {
		if (instance == null) {
			instance = new ListDistanceComparator();
		}

		return instance;
	}
}
