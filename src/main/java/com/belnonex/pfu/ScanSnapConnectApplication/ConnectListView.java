/*
 * List view that passes each checked-state change to the static adapter of ConnectionListActivity
 * before applying it to itself.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

class ConnectListView extends ListView {
	public ConnectListView(Context context, AttributeSet attributeSet,
                           int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public ConnectListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public ConnectListView(Context context) {
		super(context);
	}
	
	@Override
	public void setItemChecked(int position, boolean value)
	{
		if (null != ConnectionListActivity.mAdapter)
		{
			// Unchecking passes -1, telling the adapter that no row is selected. When there is no
			// adapter yet, only the list's own state changes.
			int select = value ? position : -1;
			ConnectionListActivity.mAdapter.setItemChecked(select);
		}

		super.setItemChecked(position, value);
	}
}
