package de.braranex.wiatrack.pro.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists unit names, one per row.
 */
public class UnitAdapter extends ArrayAdapter<String> {

	public UnitAdapter(Context context, List<String> units) {
		super(context, android.R.layout.simple_list_item_1, units);
	}
}
