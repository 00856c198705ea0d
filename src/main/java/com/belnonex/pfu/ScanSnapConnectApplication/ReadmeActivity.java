/*
 * Shows a readme page from a string resource in a WebView with JavaScript enabled and no title
 * bar. It also keeps the shared context and dialog manager across resumes and configuration
 * changes.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.lang.reflect.Field;

public class ReadmeActivity extends ServiceBindActivity {
	public static final int SCREENLAYOUT_SIZE_XLARGE = 4;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, so the title bar is dropped
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Portrait is forced except on ChromeOS or extra-large screens; an IllegalStateException
		// is only logged.
		if (!OSUtils.IsChromeOS()) {
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} catch (IllegalStateException e) {
					MyLog.d("ReadmeActivity", "setRequestedOrientation() IllegalStateException");
				}
			}
		}
		setContentView(R.layout.readme);
		dissmissActionBar();
		webView = ((WebView) findViewById(R.id.webView));
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getResources().getString(R.string.readme_Link));
		webView.setBackgroundColor(0xFF000000);
		// Zoom is enabled, then the private mBuiltInZoomControls field of the settings is set to
		// false by reflection. If that field can't be found or set, built-in zoom is switched off
		// through the public setter instead.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.setHorizontalScrollBarEnabled(false);
		try {
			Field cacheFlage;
			cacheFlage = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			cacheFlage.setAccessible(true);
			cacheFlage.set(webView.getSettings(), false);
		} catch (Exception e) {
			e.printStackTrace();
			webView.getSettings().setBuiltInZoomControls(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Updates the shared curContext to this screen.
		curContext = this;
	}

	private class MyStoreData extends StoreData {
		private MyStoreData() {
		}
	}

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		MyStoreData data = new MyStoreData();
		data.managerDlg = m_managerDlg;
		return data;
	}
}
