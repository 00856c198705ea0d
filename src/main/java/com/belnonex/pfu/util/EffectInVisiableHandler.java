/*
 * Hides a set of registered views after 5 seconds without interaction, using this handler's own
 * message queue as the timer. The constructor posts the first delayed MOBILE_QUERY message.
 * showControls restarts that delay on each user action and then toggles or shows views depending
 * on the action type. When the message arrives, handleMessage makes every registered view
 * invisible. The no-argument Handler constructor binds to the creating thread's Looper, so the
 * object must be created on a thread that has one, such as the UI thread.
 */
package com.belnonex.pfu.util;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.belnonex.pfu.ScanSnapConnectApplication.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 画面のコントロールの表示・非表示を時間で制御するクラス
 * 5秒間操作がなかったら、登録したコントロールを隠す
 */
public class EffectInVisiableHandler extends Handler{
	private static final int BUTTON_SHOW_TIME = 5000;//5秒
	/**
	 * The message code for the hide timeout; it is the only message handleMessage acts on.
	 */
	private static final int MOBILE_QUERY = 1;

	private final static String Tag = "EffectInVisiableHandler";

	/**
	 * Action codes for showControls: ACTION_SINGLE toggles views, while the other three only
	 * reveal the page number and the seek bar.
	 */
	public static final int ACTION_SINGLE = 201;
	public static final int  ACTION_FLIP = 202;
	public static final int  ACTION_ZOOM = 203;
	public static final int  ACTION_SEEK_BAR_PRO_CHANGR = 204;

	/**
	 * Registered views keyed by view id; adding a second view with the same id replaces the first.
	 */
	private Map<Integer, View> m_arrayControls = new HashMap<Integer,View >();

	//初期化処理
	public EffectInVisiableHandler()
	{
		// The first hide is scheduled right away, so views added within 5 seconds are hidden
		// unless resetTime runs first.
		super();
		// セッタイマー
		sendMessageDelayed(obtainMessage(MOBILE_QUERY), BUTTON_SHOW_TIME);
	}

	public void  handleMessage(Message msg)
	{
		// Views are hidden but stay registered, so the next showControls can show them again.
		if (msg.what == MOBILE_QUERY)
		{
			Iterator   it   =   m_arrayControls.values().iterator();
		    while(it.hasNext()){
		    	View  or=(View)it.next();
		    	or.setVisibility(View.INVISIBLE);
		    }
		}
	}

	//利用者処理
	/**
	 * 制御の追加処理
	 * タイマー（5秒）で表示・非表示を制御する画面のコントロールを登録する
	 * @param view
	 */
	public void addControl(View view)
	{
		MyLog.d(Tag, "addControl begin " + view);
		m_arrayControls.put(view.getId(),view);
		MyLog.d(Tag, "addControl over ");
	}

	/**
	 * 制御のクリア処理
	 * @param view
	 */
	public void clearSingleControl(View view)
	{
		MyLog.d(Tag, "clearSingleControl begin " + view);
		m_arrayControls.remove(view.getId());
		MyLog.d(Tag, "clearSingleControl over ");
	}
	public void clearControl()
	{
		// Removing the pending message stops the timer as well as dropping the views; nothing is
		// hidden again until resetTime reschedules it.
		removeMessages(MOBILE_QUERY);
		m_arrayControls.clear();
	}


	/**
	 * タイマー（5秒）をリスタートする
	 */
	public void resetTime()
	{
		MyLog.d(Tag, "resetTime begin ");
		// Removing before sending leaves at most one pending hide, so the 5 seconds always count
		// from the latest call.
		removeMessages(MOBILE_QUERY);
		sendMessageDelayed(obtainMessage(MOBILE_QUERY), BUTTON_SHOW_TIME);
		MyLog.d(Tag, "resetTime over ");
	}

	//シングルクリック時の表示切替
	public void singleClick()
	{
		MyLog.d(Tag, "singleClick begin ");

		// Both ids must be registered, since their views are read directly. A visible page number
		// with a hidden rename button is a mixed state, so every view is made visible; otherwise
		// each view flips its own visibility.
		if(m_arrayControls.get(R.id.currentPageNo).getVisibility()== View.VISIBLE && m_arrayControls.get(R.id.renameImageButton).getVisibility() == View.INVISIBLE)
		{
			Iterator   it   =   m_arrayControls.values().iterator();
		    while(it.hasNext()){
		    	View  or=(View)it.next();
		    	or.setVisibility(View.VISIBLE);
		    }
		}else{

			Iterator it = m_arrayControls.values().iterator();
		    while(it.hasNext()){
		    	View  or=(View)it.next();
		    	// A view in the GONE state is treated like a visible one and becomes INVISIBLE.
		    	if(or.getVisibility()==View.INVISIBLE)
		    	{
		    		or.setVisibility(View.VISIBLE);
		    	}else
		    	{
		    		or.setVisibility(View.INVISIBLE);
		    	}

		    }
		}
		MyLog.d(Tag, "singleClick over ");
	}

	//zoom 処理 ONLY PAGENO & SEEKBAR
	public void showPageView()
	{
		MyLog.d(Tag, "showPageView begin " + m_arrayControls);
		if(m_arrayControls != null)
		{
			// If the page number or seek bar is not registered, get returns null and the call
			// throws NullPointerException; that is caught and logged, and any view not yet reached
			// keeps its state.
			try{
				m_arrayControls.get(R.id.currentPageNo).setVisibility(View.VISIBLE);
				m_arrayControls.get(R.id.page_seekbar).setVisibility(View.VISIBLE);
			}catch (Exception e){
				MyLog.d(Tag, "showPageView : catch exception " + e);
			}


		}
       MyLog.d(Tag, "showPageView over");
	}

	/**
	 * タイマーをリスタートし、操作の種類に応じてコントロールを表示する
	 * @param nFlag
	 */
	public void showControls(int nFlag)
	{
		MyLog.d(Tag, "showControls begin " + nFlag);
		// The timer restarts before the views change, so each action gives a full 5 seconds; an
		// unknown flag only restarts it.
		resetTime();
		if(nFlag == ACTION_SINGLE)
		{
			singleClick();
		}else if(nFlag == ACTION_ZOOM){
			showPageView();
		}else if(nFlag == ACTION_FLIP){
			showPageView();
		}else if(nFlag == ACTION_SEEK_BAR_PRO_CHANGR){
			showPageView();
		}

		MyLog.d(Tag, "showControls over " + nFlag);
	}
}
