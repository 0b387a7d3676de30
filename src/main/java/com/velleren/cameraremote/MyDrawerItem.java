package com.velleren.cameraremote;

/**
 * One row of AppPlay's drawer: the logo header, a section header or an entry with an icon.
 * Title and Icon come from ListItemData; headers are not clickable.
 */
public class MyDrawerItem extends ListItemData {
	public boolean IsHeader;

	// logo header: the app's logo and name
	public MyDrawerItem(int icon, String title) {
		super(title, icon);
		IsHeader = true;
	}

	// section header: a title only
	public MyDrawerItem(String title) {
		super(title, 0);
		IsHeader = true;
	}

	// entry
	public MyDrawerItem(String title, int icon) {
		super(title, icon);
	}
}
