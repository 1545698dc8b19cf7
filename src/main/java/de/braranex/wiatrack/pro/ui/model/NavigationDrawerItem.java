/*
 * Mutable holder pairing two int resource ids, one for a drawer entry's text and one for its
 * image; both are set in the constructor and either may be changed later.
 */
package de.braranex.wiatrack.pro.ui.model;

public class NavigationDrawerItem {

	private int mStringResourceId;
	private int mImageResourceId;

	public NavigationDrawerItem(int stringResourceId, int imageResourceId) {
		mStringResourceId = stringResourceId;
		mImageResourceId = imageResourceId;
	}

	public int getStringResourceId() {
		return mStringResourceId;
	}

	public void setStringResourceId(int mStringResourceId) {
		this.mStringResourceId = mStringResourceId;
	}

	public int getImageResourceId() {
		return mImageResourceId;
	}

	public void setImageResourceId(int mImageResourceId) {
		this.mImageResourceId = mImageResourceId;
	}

}
