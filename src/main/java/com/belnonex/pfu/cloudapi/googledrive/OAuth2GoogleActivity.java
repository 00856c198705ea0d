/*
 * Runs an OAuth 2.0 authorization-code sign-in inside a WebView and hands the resulting code back
 * to the caller through setResult. Callers build the launch intent with getOpenIntent or
 * getErrOpenIntent, and onCreate either finishes at once with an error result or builds the
 * authorization URL from the extras, filling gaps with the DEF_ constants. Every finished page's
 * title is passed to getCode, and a title containing "code=" ends the activity with RESULT_OK and
 * the code. A ViewSwitcher shows the progress bar while a page loads and the WebView once content
 * is drawn; a load error ends the activity with RESULT_ERR_NETWORK.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.belnonex.pfu.ScanSnapConnectApplication.R;

import java.util.Locale;

/**
 * 認証を行います。
 * 認証が成功するとオーソライズコードを取得できます。<br/>
 * 
 */
public class OAuth2GoogleActivity extends Activity {
	/** キャンセルされました。 */
	public static final int		RESULT_CANCELED			= 0;
	/** 開始時のエラーです。 */
	public static final int		RESULT_ERR_START		= RESULT_FIRST_USER + 1;
	/** クライアントIDが設定されていません。 */
	public static final int		RESULT_NO_CRIENT_ID		= RESULT_FIRST_USER + 2;
	/** 正常終了です。authorizationCodeの取得ができています。 */
	public static final int		RESULT_OK				= -1;
	/** ネットワークエラーです。エラーコードの取得ができています。 */
	public static final int		RESULT_ERR_NETWORK		= RESULT_FIRST_USER + 3;

	/** 開始時のエラーを表します。 */
	public static final String	INTENTPARAM_START_ERROR_MSG	= "start_error";
	/** クライアントIDを表します。 */
	public static final String	INTENTPARAM_CLIENT_ID		= "client_id";
	/**
	 * Result extra keys; INTENTRESULT_ERR_START_MSG has the same value as
	 * INTENTPARAM_START_ERROR_MSG, so the start error copied from the launch intent can be read
	 * back under it.
	 */
	public static final String	INTENTRESULT_OK_AUTH_CODE   = "authorizationCode";
	public static final String	INTENTRESULT_ERR_START_MSG  = "start_error";
	/**
	 * Carries the int errorCode passed to WebViewClient.onReceivedError, one of the
	 * WebViewClient.ERROR_ constants.
	 */
	public static final String	INTENTRESULT_ERR_NETWORK_ECODE  = "net_err_cd";

	/** 認証サーバーURIを表します。 */
	public static final String	INTENTPARAM_AUTH_URI	= "auth_uri";

	/** リダイレクトURIを表します。 */
	public static final String	INTENTPARAM_REDIRECT_URI	= "redirect_uri";
	/** スコープを表します。 */
	public static final String	INTENTPARAM_SCOPE				= "scope";

	/** 認証タイムアウトが発生したことを表します。 */
	public static final String	AUTH_TIMEOUT				= "Unauthorized request.";

	/** OAuthのアクセストークンを表します。 */
	public static final String	ACCESS_TOKEN = "access_token";

	/**
	 * Defaults used by onCreate whenever the matching extra is null or empty.
	 */
	protected static final String	DEF_AUTH_URI			= "https://accounts.google.com/o/oauth2/auth";

	protected static final String	DEF_SCOPE				= "https://www.googleapis.com/auth/drive"; // DRIVEのフルアクセスをリクエストします。
	protected static final String	DEF_REDIRECT_URI		= "urn:ietf:wg:oauth:2.0:oob"; // 認可コードをページタイトルで受け取ります。
	/**
	 * Assigned only after onCreate's early-exit checks, so they stay null when the activity
	 * finished with an error result; onDestroy depends on that.
	 */
	protected WebView				wv = null;
	protected ProgressBar			pb = null;
	protected ViewSwitcher			vs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the title-bar spinner toggled in
		// onPageStarted and onPageFinished.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.oauth2google);

		final Intent intent = getIntent();
		String start_err = intent.getStringExtra(INTENTPARAM_START_ERROR_MSG);
		String client_id = intent.getStringExtra(INTENTPARAM_CLIENT_ID);
		// Sent as the hl parameter, for example "ja_JP", so the sign-in pages follow the device
		// language.
		String lang = Locale.getDefault().toString();
		String auth_uri = intent.getStringExtra(INTENTPARAM_AUTH_URI);
		String redirect_uri = intent.getStringExtra(INTENTPARAM_REDIRECT_URI);
		String scope = intent.getStringExtra(INTENTPARAM_SCOPE);


		// Checked before the client id, so an error intent wins even if a client id is present;
		// all launch extras are copied into the result.
		if(start_err != null) {
			Intent ret = new Intent();
			ret.putExtras(intent);

			setResult(RESULT_ERR_START, ret);
			finish();
			return;
		}

		if(TextUtils.isEmpty(client_id)) {
			setResult(RESULT_NO_CRIENT_ID, new Intent());
			finish();
			return;
		}

		// isEmpty treats null and "" alike, so the shorter getOpenIntent overloads, which pass
		// null, get these defaults.
		if(TextUtils.isEmpty(auth_uri))   auth_uri = DEF_AUTH_URI;
		if(TextUtils.isEmpty(redirect_uri)) redirect_uri = DEF_REDIRECT_URI;
		if(TextUtils.isEmpty(scope))      scope = DEF_SCOPE;

		// appendQueryParameter encodes each value, so with defaults the URL is DEF_AUTH_URI
		// followed by
		// ?client_id=…&response_type=code&redirect_uri=urn%3Aietf%3Awg%3Aoauth%3A2.0%3Aoob&scope=…&hl=…;
		// it is final so onPageFinished can reload it.
		final String initUrl  = Uri.parse(auth_uri).buildUpon()
			.appendQueryParameter("client_id", client_id)
			.appendQueryParameter("response_type", "code")
			.appendQueryParameter("redirect_uri", redirect_uri)
			.appendQueryParameter("scope", scope)
			.appendQueryParameter("hl", lang)
			.toString();

		vs = (ViewSwitcher)findViewById(R.id.vs);
		pb = (ProgressBar)findViewById(R.id.pb);
		wv = (WebView)findViewById(R.id.wv);

		wv.getSettings().setJavaScriptEnabled(true);
		// Gives the WebView focus on press or release if it lacks it; returning false lets the
		// WebView still handle the touch.
		wv.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
					if(!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});
		wv.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// newProgress runs 0 to 100 and drives the bar shown while the switcher is on the
				// progress view.
				pb.setProgress(newProgress);
			}
		});
		wv.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView wv, Picture p) {
				// Flips to the WebView once content is drawn, except when the title already holds
				// a code, so the code page is never shown before onPageFinished finishes the
				// activity.
				if(!(vs.getCurrentView() instanceof WebView)) {
					String title = wv.getTitle();
					if(getCode(title) != null) {
						return;
					}
					vs.showNext();
				}
			}
		});
		wv.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
      			setProgressBarIndeterminateVisibility(true);
				// Each new page switches back to the progress view and restarts the bar from 0.
				if(vs.getCurrentView() instanceof WebView) {
					vs.showPrevious();
					pb.setProgress(0);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any reported load error ends the whole sign-in; the caller gets
				// RESULT_ERR_NETWORK with the code under INTENTRESULT_ERR_NETWORK_ECODE.
				view.stopLoading();
				Log.v("onReceivedError", "errorCode=" +  errorCode );
				//errorCodeを呼び出し元でハンドリングできるよう、結果を返す
				final Intent intent = new Intent();
				intent.putExtra(INTENTRESULT_ERR_NETWORK_ECODE, errorCode);

				setResult(RESULT_ERR_NETWORK, intent);
				finish();

			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
			    SslError error) {
			    super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setProgressBarIndeterminateVisibility(false);
				final String title = view.getTitle();
				final String code  = OAuth2GoogleActivity.this.getCode(title);
				if(code != null) {
					Log.v("onPageFinished", "コード取得成功");
					// Hides the WebView and drops the picture listener so onNewPicture cannot flip
					// the view back while the activity is finishing.
					if(vs.getCurrentView() instanceof WebView) {
						vs.showPrevious();
					}
					wv.setPictureListener(null);

					final Intent intent = new Intent();
					intent.putExtra(INTENTRESULT_OK_AUTH_CODE, code);

					setResult(RESULT_OK, intent);
					finish();
				} else {
					// No code in the title: make sure the page is visible so the user can keep
					// signing in.
					if(!(vs.getCurrentView() instanceof WebView)) {
						vs.showNext();
					}

					//タイトルに認証タイムアウトが含まれる場合は
					//認証URIへ再リクエストします。
					if(title != null && title.indexOf(AUTH_TIMEOUT) >= 0) {
						// A title containing AUTH_TIMEOUT restarts the flow from the first
						// authorization URL.
						view.loadUrl(initUrl);
					}else{
						Log.v("onPageFinished", "コード取得成功ページ以外 url=" +  url );
					}
				}
			}
		});

		Log.v("onCreate"
				, "clientId="+client_id
				+" scope="+scope
				+" url="+initUrl);

		// On recreation the WebView's saved history is restored instead of starting the sign-in
		// again.
		if(savedInstanceState == null) {
			wv.loadUrl(initUrl);
		} else {
			wv.restoreState(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		wv.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops view references and detaches the callbacks so a late WebView callback cannot reach
		// this finished activity.
		vs = null;
		pb = null;
		// onCreateで早期終了した場合はWebViewが未取得
		if(wv != null) {
			wv.setWebChromeClient(null);
			wv.setPictureListener(null);
			wv.setWebViewClient(null);
		}
		wv = null;
	}

	/**
	 * 認証結果よりコードを取得します。
	 *
	 * @param title
	 *            認証結果を含むWebView.getTitle()を渡します。
	 * @return 取得できたオーソライズコード
	 */
	protected String getCode(String title) {
		// Returns everything after the first "code=" to the end of the title, e.g. "Success
		// code=4/xyz" gives "4/xyz"; a title ending in "code=" gives "", which is non-null and so
		// counts as a code; null or no match gives null.
		if(title != null) {
			final String key = "code=";
			int idx = title.indexOf(key);
			if(idx != -1) {
				final String code = title.substring(idx + key.length());
				return code;
			}
		}
		return null;
	}

	/**
	 * {@link OAuth2GoogleActivity } を起動するIntentを返します。
	 *
	 * @param context
	 *            this
	 * @param client_id
	 *            クライアントIDを渡します。
	 * @return {@link OAuth2GoogleActivity }を起動するIntent
	 */
	public static Intent getOpenIntent(Context context, String client_id) {
		// Missing values are passed as null and replaced by the DEF_ constants in onCreate.
		return getOpenIntent(context, client_id, null, null, null);
	}

	/**
	 * {@link OAuth2GoogleActivity } を起動するIntentを返します。
	 *
	 * @param context
	 *            this
	 * @param client_id
	 *            クライアントIDを渡します。
	 * @param auth_uri
	 *            認可エンドポイントURIを渡します。
	 * @return {@link OAuth2GoogleActivity }を起動するIntent
	 */
	public static Intent getOpenIntent(Context context, String client_id, String auth_uri) {
		return getOpenIntent(context, client_id, auth_uri, null, null);
	}

	/**
	 * {@link OAuth2GoogleActivity } を起動するIntentを返します。
	 *
	 * @param context
	 *            this
	 * @param client_id
	 *            クライアントIDを渡します。
	 * @param auth_uri
	 *            認可エンドポイントURIを渡します。
	 * @param redirect
	 *            認証後にリダイレクトするURLを上書きする場合に渡します。
	 * @param scope
	 *            認可スコープを上書きする場合に渡します。
	 * @return {@link OAuth2GoogleActivity }を起動するIntent
	 */
	public static Intent getOpenIntent(Context context, String client_id, String auth_uri, String redirect, String scope) {
		// Null arguments are still stored; getStringExtra then returns null for them, which
		// onCreate treats as absent.
		Intent intent = new Intent(context, OAuth2GoogleActivity.class);
		intent.putExtra(INTENTPARAM_CLIENT_ID, client_id);
		intent.putExtra(INTENTPARAM_AUTH_URI, auth_uri);
		intent.putExtra(INTENTPARAM_REDIRECT_URI, redirect);
		intent.putExtra(INTENTPARAM_SCOPE, scope);
		return intent;
	}

	/**
	 * エラーが発生している場合は{@link OAuth2GoogleActivity } を起動するIntentを返します。
	 *
	 * @param context
	 *            this
	 * @param start_err
	 *            開始時のエラーメッセージを渡します。
	 * @return {@link OAuth2GoogleActivity }を起動するIntent
	 */
	public static Intent getErrOpenIntent(Context context, String start_err) {
		// Sets no client id; since onCreate checks the start error first, this launch always ends
		// with RESULT_ERR_START.
		Intent intent = new Intent(context, OAuth2GoogleActivity.class);
		intent.putExtra(INTENTPARAM_START_ERROR_MSG, start_err);
		return intent;
	}
}
