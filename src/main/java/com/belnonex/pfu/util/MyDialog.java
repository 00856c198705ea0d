/*
 * Keeps one shared instance that builds and tracks two blocking error dialogs: one for when no
 * save location is available and one for a failed callback to an external caller. Confirming the
 * save-location dialog takes one of two paths. When the app was started by another app, it calls
 * back to that launcher and falls through to the callback-error dialog if that fails. Otherwise it
 * records a preference flag, stops thumbnail creation and exits the app. The cancel and
 * showing-check methods work on the references held in the two dialog fields.
 */
package com.belnonex.pfu.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;

public class MyDialog {
    
    private static final String Tag = "MyDialog";
    
    
    //===================
    // Instance
    //===================
    private static MyDialog mInstance = null;
    
    //===================
    // filed
    //===================
    private boolean mStartDlg = false;
    
    // コールバックエラーメッセージダイアログ
    private AlertDialog m_callBackErrDLg = null;
    
    // 読取り保存先情報取得不可表示ダイアログ
    private AlertDialog saveNoDirectoryDlg = null;
    

    //============================
    // Constructer
    //============================
    public MyDialog() {
        
    }
    
    /**
     * Creates the instance lazily on the first call, and every later call returns that same
     * object.
     */
    public static MyDialog getInstance() {
        if (mInstance == null) {
            mInstance = new MyDialog();
        }
        return mInstance;
    }
    
    //==============================================================
    // ダイアログ表示関連
    //==============================================================
    /**
     * 保存先情報取得不可ダイアログ表示
     * 
     * @param context
     */
    public void showNoSaveDirectoryDialog(final Context context){

        // mStartDlg is set but never cleared here, so the dialog is built at most once per
        // instance. Later calls return without showing anything, even after
        // cancelNoSaveDirectoryDlg.
        if (mStartDlg) {
            return;
        }
        mStartDlg = true;

        Log.d("debug", "showNoSaveDirectoryDialog");
        
        saveNoDirectoryDlg = new AlertDialog.Builder(context).setCancelable(false)
            .setMessage(R.string.err_msg_no_storage)
            .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The context is later cast to Activity for the callback, so callers must pass
                    // an Activity.
                    CarrySettingControl mCtrlCarry = CarrySettingControl.getInstance(context);
                    
                    // 起動アプリ判別
                    if (mCtrlCarry.isExternalAppCall()) {
                        
                        // 外部アプリ連携の場合
                        
                        // コールバック
                        if (!mCtrlCarry.callBackLauncher(null, (Activity)context)) {
                            // コールバック失敗の場合、ダイアログ表示
                            showCallBackErrDlg(context);
                        }
                        
                    } else {
                        
                        // 外部アプリ連携でない場合
                        int fo = Context.MODE_PRIVATE;
                        // commit writes synchronously, so do_bind is stored before the thumbnail
                        // work is stopped and the app exits.
                        SharedPreferences pre = context.getSharedPreferences("environment_setting", fo);
                        SharedPreferences.Editor editor = pre.edit();
                        editor.putBoolean("do_bind", true);
                        editor.commit();
                        
                        // サムネイル作成処理終了
                        FileManager.stopCreateThumb();
                        
                        // アプリ終了
                        ActivityTask.getInstance().exit();
                    }
                }

            }).create();
        // The builder already disables back-key cancel; this also blocks outside touches, leaving
        // only OK or cancelNoSaveDirectoryDlg to close it.
        saveNoDirectoryDlg.setCanceledOnTouchOutside(false);
        saveNoDirectoryDlg.show();

    }
    
    /**
     * コールバックの実行に失敗したときのメッセージダイアログ
     * 
     * @param context コンテキスト
     */
    public void showCallBackErrDlg(final Context context){

        MyLog.d(Tag, Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        try {
            
            // With no context, no dialog is built, and any earlier dialog stays referenced in
            // m_callBackErrDLg.
            if (context == null) {
                MyLog.d(Tag, Thread.currentThread().getStackTrace()[2].getMethodName() + " Over , context is null");
                return;
            }
            
            // Each call replaces the field, so cancelCallBackErrDlg and callBackErrDlgShowing act
            // only on the most recently built dialog.
            m_callBackErrDLg = new AlertDialog.Builder(context)
            .setMessage(R.string.error_msg_callback_to_external_app).setCancelable(false).setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity)context).finish();
                }
            }).create();
            m_callBackErrDLg.setCanceledOnTouchOutside(false);
            m_callBackErrDLg.show();
        } catch (Throwable e) {
            MyLog.w(Tag, "Faile to show dialog.");
            MyLog.e(Tag, "Faile to show dialog.", e);
            e.printStackTrace();
        }
        MyLog.d(Tag, Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }
    
    /**
     * コールバックエラーのダイアログをクローズする
     */
    public void cancelCallBackErrDlg() {
        // The reference is cleared after cancelling, so a repeat call does nothing and
        // callBackErrDlgShowing then returns false.
        if (this.m_callBackErrDLg != null) {
            this.m_callBackErrDLg.cancel();
            this.m_callBackErrDLg = null;
        }
    }
    
    /**
     * コールバックエラーのダイアログが表示中か判定する
     * 
     * @return true ダイアログ表示中
     */
    public boolean callBackErrDlgShowing() {
        // Returns false when the dialog was never built, was cancelled through this class, or has
        // been closed by its OK button.
        return (this.m_callBackErrDLg != null) && this.m_callBackErrDLg.isShowing();
    }
    
    /**
     * 読取り保存先情報取得不可エラーダイアログをクローズする
     */
    public void cancelNoSaveDirectoryDlg() {
        // Clearing the reference makes repeat calls no-ops, but mStartDlg stays true, so the
        // dialog cannot be shown again.
        if (this.saveNoDirectoryDlg != null) {
            this.saveNoDirectoryDlg.cancel();
            this.saveNoDirectoryDlg = null;
        }
    }
    
    /**
     * 読取り保存先情報取得不可エラーのダイアログが表示中か判定する
     * 
     * @return true ダイアログ表示中
     */
    public boolean isNoSaveDirectoryDlgShowing() {
        return (this.saveNoDirectoryDlg != null) && this.saveNoDirectoryDlg.isShowing();
    }
}
