/*
 * Callback that receives a click or long click with the view and its index.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.view.View;

public interface onFileItemClickLitsener {

	public void onItemClick(View view,int index);
	public void onItemLongClick(View view,int index);
}
