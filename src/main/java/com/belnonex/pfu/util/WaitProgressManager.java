/*
 * A process-wide singleton that holds at most one indeterminate ProgressDialog. show does nothing
 * unless setShouldShowFlag(true) was called and no dialog exists. dismiss closes the dialog, drops
 * the reference and clears both flags, so every new show must set the flag again. showInThread
 * posts show to the Handler's thread. All entry points lock the single instance.
 */
package com.belnonex.pfu.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.belnonex.pfu.ScanSnapConnectApplication.R;

public class WaitProgressManager {


    public ProgressDialog m_waitProgressDialog = null;
    private static WaitProgressManager instance;
    private Context m_context = null;
    /**
     * The no-arg Handler binds to the Looper of the thread that first loads this class through the
     * static initializer, so showInThread runs show on that thread.
     */
    private Handler m_waitHandler = new Handler();
    private static final String Tag = "WaitProgressManager";
    private boolean m_bShouldShowFlag = false;
    /**
     * Only stored and returned through its accessors, and cleared by dismiss.
     */
    private boolean m_bWaitFlag = false;

    static {
        instance = new WaitProgressManager();
    }
    private WaitProgressManager() {

    }
    public static WaitProgressManager getInstance(){
        return instance;
    }

    public void setWaitProgressFlag(boolean bWaitFlag){m_bWaitFlag = bWaitFlag;}
    public boolean getWaitProgressFlag(){ return m_bWaitFlag;}
    public void setShouldShowFlag(boolean bShouldShowFlag){m_bShouldShowFlag = bShouldShowFlag;}
    public boolean getShouldShowFlag(){ return m_bShouldShowFlag;}

    /**
     * The guards return silently for a null context, an existing dialog or a cleared flag. If
     * ProgressDialog.show fails, the error is logged and the reference stays null, so a later call
     * can try again.
     */
    public synchronized void show(Context ctx){

        if(ctx == null){
            return ;
        }

        if(m_waitProgressDialog != null){
            return ;
        }

        if(!m_bShouldShowFlag){
            return;
        }

        MyLog.addLog(Tag, "WaitProgressManager show dialog", false);

        try {
            m_waitProgressDialog = ProgressDialog.show( ctx, "", ctx.getResources().getString(R.string.environment_settings_db_update_progress), true);
        }catch (Throwable t){
            t.printStackTrace();
            MyLog.addLog(Tag , "Error Occoured when show waiting dialog."+"Error=" + t.toString(), false);
        }
    }

    /**
     * A null or empty message falls back to the same default string the one-argument show uses.
     */
    public synchronized void show(Context ctx , String message){

        if(ctx == null){
            return ;
        }

        if(m_waitProgressDialog != null){
            return ;
        }

        if(!m_bShouldShowFlag){
            return;
        }

        MyLog.addLog(Tag, "WaitProgressManager show dialog", false);

        try {
            if(message == null || message.equals("")){
                m_waitProgressDialog = ProgressDialog.show( ctx, "", ctx.getResources().getString(R.string.environment_settings_db_update_progress), true);
            }else {
                m_waitProgressDialog = ProgressDialog.show( ctx, "", message, true);
            }
        }catch (Throwable t){
            t.printStackTrace();
            MyLog.addLog(Tag , "Error Occoured when show waiting dialog."+"Error=" + t.toString(), false);
        }
    }

    /**
     * The reference is nulled even if the dialog was not showing or dismiss threw, so the next
     * show can create a fresh one.
     */
    public synchronized void dismiss(){
        if(m_waitProgressDialog != null && m_waitProgressDialog.isShowing()){
            MyLog.addLog(Tag, "WaitProgressManager dismiss dialog", false);
            try {
                m_waitProgressDialog.dismiss();
            }catch (Throwable t){
                t.printStackTrace();
                MyLog.addLog(Tag , "Error Occoured when dismiss waiting dialog."+"Error=" + t.toString(), false);
            }
            m_waitProgressDialog = null;
        }
        m_waitProgressDialog = null;

        setWaitProgressFlag(false);
        setShouldShowFlag(false);
    }

    /**
     * The context is handed over through a field. The posted Runnable takes the instance lock,
     * calls show, and then clears the field so the context is not held afterwards.
     */
    public synchronized void showInThread(Context ctx){
        m_context = ctx;
        m_waitHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (WaitProgressManager.this) {
                    show(m_context);
                    m_context = null;
                }
            }
        });
    }
}
