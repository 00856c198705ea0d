/*
 * Installs a process-wide uncaught-exception hook. The hook writes the exception message and each
 * stack frame of the throwable to MyLog, then passes the same thread and exception to the default
 * handler that was in place when init ran. init must be called before the hook has any effect.
 */
package com.belnonex.pfu.util;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * アプリの想定外の処理を行う
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final static String Tag = "CrashHandler";
    //CrashHandlerのインスタンス
    private static CrashHandler instance = new CrashHandler();
   //システムのデフォルトのハンドラー
    private UncaughtExceptionHandler m_defaultHandler;

    private CrashHandler(){}


    //シングルトンのインスタンスを取得するメソッド
    public static CrashHandler getInstance(){
        return instance;
    }


    //CrashHandlerの初期化
    public void init(){
         // The previous default is saved before this instance replaces it, so uncaughtException
         // can hand the crash on to it; that forwarding depends on init having run first.
         m_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
         //自分のクラスをデフォルトのクラスに設定
         Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * クラッシュの処理
     * 例外のログを記録した後、デフォルトのハンドラーに処理を渡す
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        //例外のメッセージを取得し、ログを出す
		MyLog.addLog(Tag, "Uncaught exception occourred. Thread id=" + thread.getId() + ",Exception=" + ex.getMessage(), false);
		StackTraceElement[] stackTraceElements = ex.getStackTrace();
		for(StackTraceElement stackTraceElement : stackTraceElements){
			MyLog.addLog(Tag, stackTraceElement.toString(), false);
		}
        //デフォルトのハンドラーにも処理させる
        m_defaultHandler.uncaughtException(thread, ex);
    }
}
