/*
 * Common base for the app's activities. On create it hides the soft keyboard, registers the
 * activity with ActivityTask and replaces the support action bar with an inflated custom layout
 * holding a back area, a title and an icon. Subclasses fill that bar through the
 * customizedActionBar overloads and ShowOrHideBackView, which rely on the views found in
 * initActionBar. On pause it records the back area's height in the static barHight, and on destroy
 * it unregisters the activity from ActivityTask.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnonex.pfu.util.ActivityTask;

public class BaseActivity extends AppCompatActivity{
	
	protected ActionBar mActionBar;

	protected View mAbContentView;
	protected LinearLayout layout_back;
	protected TextView m_txtTitle;
	
	protected ImageView btn_back;
	protected ImageView img_Icon;

	public final static int DO_NOT_SHOW_NEW_VERSION_INFO_DIALOG = 1;
	public final static int NEED_TO_CHECK_LAST_SCANNER_TYPE = 2;
	public final static int NEED_TO_SHOW_NEW_VERSION_INFO_DIALOG = 0;
	/**
	 * Shared by all activities. It holds the back-area height from the most recently paused
	 * activity and is 0 until the first pause.
	 */
	public static int barHight = 0;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityTask.getInstance().deleteActivity(this);
	}
	
	@Override
	protected void onPause() {
		// The height is 0 if the view has not been laid out yet.
		barHight = layout_back.getHeight();
		Log.i("barHight",""+barHight);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ActivityTask.getInstance().addActivity(this);
		initActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the activity, and every item is still passed on to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 设置actionbar标题和左侧按钮&图标
	private void initActionBar() {

		// Inflated with no parent, so the views are looked up on mAbContentView. These fields are
		// set before the action bar null check, so the customizedActionBar methods can use them
		// even without an action bar.
		mAbContentView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);

		layout_back = (LinearLayout) mAbContentView
				.findViewById(R.id.ab_layout_back);
		m_txtTitle = (TextView) mAbContentView.findViewById(R.id.ab_tv_title);
		btn_back = (ImageView) mAbContentView.findViewById(R.id.ab_btn_back);
		img_Icon = (ImageView) mAbContentView.findViewById(R.id.ab_img_icon);
		
		mActionBar = getSupportActionBar();// 得到ActionBar
		if (mActionBar != null) {
			// The mask covers custom, home and title, so of those three only the custom view stays
			// shown.
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
					ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_TITLE);// 设置ActionBar显示自定义布局
			mActionBar.setCustomView(mAbContentView,
					new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
							ActionBar.LayoutParams.MATCH_PARENT));

			// setCustomView placed the view inside the support Toolbar, so its parent is cast to
			// Toolbar to remove the default padding and content insets that would leave gaps
			// around the custom bar.
			Toolbar parent = (Toolbar) mAbContentView.getParent();

			parent.setPadding(0, 0, 0, 0);// 去除自定义标题栏空白边
			parent.setContentInsetsAbsolute(0, 0);

			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
		}
	}
	/**
	 * Default back handler, used when customizedActionBar is asked for a back event but given no
	 * listener.
	 */
	protected class BackBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			BaseActivity.this.finish();
		}
	};

	/**
	 * Hides the back arrow; only the overload called with withBackEvent true shows it.
	 */
	protected void customizedActionBar(int txtTitle, int imgIcon) {
		m_txtTitle.setText(txtTitle);
		img_Icon.setBackgroundDrawable(getResources().getDrawable(imgIcon));
		btn_back.setVisibility(View.GONE);
	}
	protected void customizedActionBar(int txtTitle) {
		m_txtTitle.setText(txtTitle);
		btn_back.setVisibility(View.GONE);
	}

	protected void customizedActionBar(int txtTitle, int imgIcon,
			int backDrawable, boolean withBackEvent, View.OnClickListener listener) {
		customizedActionBar(txtTitle, imgIcon);

		// The listener is attached to the whole back area rather than just the arrow image, so a
		// tap anywhere in that area triggers it.
		if (withBackEvent) {
			if (null == listener) {
				listener = new BackBtnListener();
			}
			btn_back.setVisibility(View.VISIBLE);
			btn_back.setBackgroundDrawable(getResources().getDrawable(
					backDrawable));
			layout_back.setOnClickListener(listener);
		}
	}
	/**
	 * Hiding also disables the back area, so its listener cannot fire while the arrow is gone.
	 */
	protected void ShowOrHideBackView(boolean isShow)
	{
		if(isShow)
		{
			btn_back.setVisibility(View.VISIBLE);
			layout_back.setEnabled(true);
		}else {
			btn_back.setVisibility(View.GONE);
			layout_back.setEnabled(false);
		}
	}
	
	protected void dissmissActionBar()
	{
		// Requires a support action bar; mActionBar is null when the theme provides none.
		mActionBar.hide();
	}
	
	protected void showActionBar()
	{

	}

}
