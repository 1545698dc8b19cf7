/*
 * Renders navigation drawer entries from a fixed array given at construction, each as a text label
 * with an optional icon on its left. getView and getCount both read that array, so the
 * ArrayAdapter's own item list, which stays empty, is ignored.
 */
package de.braranex.wiatrack.pro.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.model.NavigationDrawerItem;

public class NavigationDrawerItemAdapter extends ArrayAdapter<NavigationDrawerItem> {
	
	private LayoutInflater vi = null;
	private NavigationDrawerItem[] mItems;

	public NavigationDrawerItemAdapter(Activity context, int resourceId, NavigationDrawerItem[] items) {
		super(context, resourceId);
		vi = LayoutInflater.from(context);
		mItems = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigationDrawerItem item = mItems[position];
		
		if (convertView == null) {
			convertView = vi.inflate(R.layout.drawer_list_item, null);
		}
		if (item != null) {
			TextView textView = (TextView) convertView.findViewById(R.id.text);
			// The label is set from a string resource ID.
			textView.setText(item.getStringResourceId());
			Drawable d = null;
			int imageId = item.getImageResourceId();
			// An image ID of zero or less means no icon. d then stays null, which also clears any
			// icon left on a recycled row.
			if (imageId > 0) {
				d = getContext().getResources().getDrawable(imageId);
			}
			textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		// The list length always comes from the array, never from the superclass's count.
		super.getCount();
		return mItems.length;
	}


}
