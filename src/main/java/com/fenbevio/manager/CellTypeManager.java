package com.fenbevio.manager;

import java.util.HashMap;

public class CellTypeManager
{
	private static CellTypeManager instance = null;

	public static CellTypeManager getInstance()
	{
		if (instance == null)
		{
			instance = new CellTypeManager();
		}
		return instance;
	}

	private HashMap<String, Integer> hashMapCellTypes = new HashMap<String, Integer>();

	private CellTypeManager()
	{		
		// A null cell type is a valid HashMap key and gets id 0.
		hashMapCellTypes.put(null, 0);
		hashMapCellTypes.put("panotvResortinfo", 1);
		hashMapCellTypes.put("header", 2);
		
	}

	public int getCellTypeId(String cellType)
	{
		// A name not registered here is a header, as ListAdapter shows any other non-null cell type.
		Integer id = hashMapCellTypes.get(cellType);
		return id != null ? id : hashMapCellTypes.get("header");
	}

}
