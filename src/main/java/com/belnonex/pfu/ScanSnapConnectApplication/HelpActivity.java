/*
 * Shows a help web page in a WebView with back and forward buttons that fade out after a short
 * delay, and keeps the page across configuration changes. onCreate configures the WebView, its
 * SSL-error dialog and zoom, wires the buttons, then loads either the "search_err_link" intent
 * extra or the default help link. A URL retained from the previous instance skips that load,
 * leaving the page to the WebView state restored later in onRestoreInstanceState. The two buttons
 * and the touch listener share one Handler and one hide Runnable, so every interaction reschedules
 * the hide.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class HelpActivity extends ServiceBindActivity {

    private Handler mHandler = new Handler();
    private WebView webView;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private String m_strSearchErrUrl;
    private String m_strCurrentUrl;

    private static final String WEB_HISTORY_TOKEN = "historyList";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

        // Portrait is forced only on phones and normal tablets; Chrome OS and extra-large screens
        // keep free rotation.
        boolean isNotXLargeScreen = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (!OSUtils.IsChromeOS() && isNotXLargeScreen) {
	        try {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        } catch (IllegalStateException e) {
	            MyLog.d("HelpActivity", "setRequestedOrientation() IllegalStateException");
	        }
        }
		setContentView(R.layout.help);

		// dissmiss ActionBar
		dissmissActionBar();

		//WebView
        webView = (WebView) findViewById(R.id.webView);
        // ssl error deal with client
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // curContext is set in onResume; when it is not this activity, the load is
                // cancelled silently instead of showing a dialog over another screen.
                if (!curContext.getClass().equals(HelpActivity.class)) {
                    handler.cancel();
                } else {
                    AlertDialog.Builder bd = new AlertDialog.Builder(curContext);
                    bd.setTitle(getResources().getString(R.string.ssl_err_title));
                    bd.setMessage(getResources().getString(R.string.ssl_err_message));
                    bd.setPositiveButton(R.string.btn_continue_2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });

                    bd.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling also leaves the help screen, so the user is not left on a
                            // blank page.
                            handler.cancel();
                            onBackPressed();
                        }
                    });
                    final AlertDialog ssl_err_dialog = bd.create();
                    // The dialog cannot be dismissed by back or an outside tap, so the handler
                    // always gets exactly one proceed or cancel.
                    ssl_err_dialog.setCancelable(false);
                    ssl_err_dialog.setCanceledOnTouchOutside(false);
                    ssl_err_dialog.show();
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView open every link itself rather than passing it
                // to another app.
                return false;
            }
        };
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 16) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        // Below API 19 the WebView database needs an explicit path, here the app-private
        // "database" directory, created first if absent.
        if (Build.VERSION.SDK_INT < 19) {
            File dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE);
            if (!dir.exists())
                dir.mkdirs();

            String databasePath = dir.getPath();
            webView.getSettings().setDatabasePath(databasePath);
        }

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.setHorizontalScrollBarEnabled(false);

        // Hide the zoom controls while keeping pinch zoom enabled
        try
        {
            Field field = webView.getSettings().getClass().getDeclaredField( "mBuiltInZoomControls" );
            field.setAccessible(true);
            field.set(webView.getSettings(), false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            webView.getSettings().setBuiltInZoomControls(false);
        }

        btnPrev = (ImageButton) findViewById(R.id.imgBtnPrev);
        btnPrev.setOnClickListener(clickPrevListener);
		btnPrev.setVisibility(View.VISIBLE);
		btnNext = (ImageButton) findViewById(R.id.imgBtnNext);
		btnNext.setOnClickListener(clickNextListener);
		btnNext.setVisibility(View.VISIBLE);
		// Hides both navigation buttons; first run 1000 ms after creation, then 3000 ms after each
		// touch or button press.
		mUpdateImageButton = new Runnable() {
			public void run() {
				btnPrev.setVisibility(View.INVISIBLE);
				btnNext.setVisibility(View.INVISIBLE);
			}
		};
	    mHandler.postDelayed(mUpdateImageButton, 1000);
	    webView.setOnTouchListener(new View.OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			    // Removing the pending hide first keeps only one hide scheduled, so the buttons
			    // stay up a full 3 s after the latest touch.
			    mHandler.removeCallbacks(mUpdateImageButton);
			    mHandler.postDelayed(mUpdateImageButton, 3000);
				// Returning false lets the WebView still handle the touch for scrolling and
				// zooming.
				return false;
		    }
	    });

		recoverData();

        // Null means a fresh start; e.g. an intent with "search_err_link" missing or "" loads the
        // default help link.
        if (m_strCurrentUrl == null)
        {
            m_strSearchErrUrl = getIntent().getStringExtra("search_err_link");
            if (m_strSearchErrUrl == null || m_strSearchErrUrl.equals("")) {
                webView.loadUrl(getResources().getString(R.string.help_Link));
            } else {
                webView.loadUrl(m_strSearchErrUrl);
            }
        }
	}

    private Runnable mUpdateImageButton;

    private View.OnClickListener clickPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // goBack does nothing when there is no earlier page; the hide timer is still
            // restarted.
            webView.goBack();
            mHandler.removeCallbacks(mUpdateImageButton);
            mHandler.postDelayed(mUpdateImageButton, 3000);
        }
    };

    private View.OnClickListener clickNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.goForward();
            mHandler.removeCallbacks(mUpdateImageButton);
            mHandler.postDelayed(mUpdateImageButton, 3000);
        }
    };
	
	@Override
	protected void onResume() {
		super.onResume();
        curContext = this;
	}

	private void recoverData() {
		MyStoreData storedata = (MyStoreData) getLastCustomNonConfigurationInstance();
		if (storedata != null) {
            m_strCurrentUrl = storedata.m_strCurrentUrl;
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the restored history and page replace anything onCreate set up.
        if (webView != null && savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // saveState writes the WebView state into the Bundle and returns its history, or null if
        // nothing could be saved, in which case the URL list is omitted.
        WebBackForwardList webHistory = webView.saveState(outState);

        ArrayList<String> historyList = new ArrayList<String>();
        if (webHistory != null) {
            for (int i = 0; i < webHistory.getSize(); i++) {
                WebHistoryItem item = webHistory.getItemAtIndex(i);
                historyList.add(item.getUrl());
            }
            outState.putStringArrayList(WEB_HISTORY_TOKEN, historyList);
        }
        super.onSaveInstanceState(outState);
    }

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		MyStoreData storedata = new MyStoreData();
		storedata.managerDlg = m_managerDlg;
        // getOriginalUrl is null when no page has loaded, and then the next instance performs the
        // initial load again.
        storedata.m_strCurrentUrl = webView.getOriginalUrl();
		return storedata;
	}
	
	/**
	 * Carries the current URL alongside the dialog manager held by StoreData.
	 */
	private class MyStoreData extends StoreData {
        public String m_strCurrentUrl;
	}

}
