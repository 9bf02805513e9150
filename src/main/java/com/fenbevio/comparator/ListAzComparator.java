/*
 * Orders list items alphabetically by title, ignoring case, through one shared comparator instance
 * that is created on the first request.
 */
package com.fenbevio.comparator;

import com.fenbevio.item.ListItem;

import java.util.Comparator;

public class ListAzComparator implements Comparator<ListItem> {
	private static ListAzComparator instance;

	@Override
	public int compare(ListItem e1, ListItem e2) {
		String title1 = e1.getTitle();
		String title2 = e2.getTitle();
		
	    // Both titles must be non-null; "apple" sorts before "Banana" because case is ignored.
	    return title1.compareToIgnoreCase(title2);
	}

	  public static ListAzComparator getInstance() {
	        if (instance == null) {
	            instance = new ListAzComparator();
	        }

	        return instance;
	    }
}
