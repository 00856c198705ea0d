/*
 * Shows a text message for a given number of milliseconds, as a toast or, in the "OrDialog"
 * variants on Android 12 (API S) and above, as an alert dialog. Before each toast, execToast arms
 * a one-shot Timer that later cancels the shared toast and sets m_bCancel. On API 27 and below,
 * fireToast then starts a thread that shows a short toast again and again until that flag is set,
 * so the toast lasts as long as the requested duration. On higher levels, fireToast shows one long
 * toast. m_bMyToastCanShow is false while a repeating toast runs, and canShowMyToast exposes it.
 */
package com.belnonex.pfu.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;

import java.util.Timer;
import java.util.TimerTask;

public class MyToast {

    /**
     * Written by fireToast on the caller's thread, shown by the repeat thread and cancelled by the
     * timer thread.
     */
    private static Toast myToast;
    /**
     * This is the stop signal for the repeat loop. It is volatile because the timer thread writes
     * it and the toast thread polls it.
     */
    private static volatile boolean m_bCancel = false;
    private static boolean m_bMyToastCanShow = true;

    /**
     * The duration is the Timer delay in milliseconds. The flag is reset after the timer is armed
     * and before the loop starts, so the loop starts out running.
     */
    public static void showMyToast(final Context ctx, final CharSequence buf ,int duration){
        execToast(duration);
        m_bCancel = false;
        fireToast(ctx, buf) ;
    }

    /**
     * When checkBackground is true and the app is in the background, the method returns before
     * arming a timer, so nothing is shown.
     */
    public static void showMyToast(final Context ctx, final CharSequence buf, boolean checkBackground,int duration) {
        if(checkBackground){
            boolean isOnBackground = SplashActivity.isApplicationSentToBackground(ctx);
            if(isOnBackground){
                return;
            }
        }
        execToast(duration);
        m_bCancel = false;
        fireToast(ctx, buf);
    }
    /**
     * On S and above, duration is ignored and the OK listener is empty, so OK only closes the
     * dialog. ServiceBindActivity.fragmentManager must already be set.
     */
    public static void showMyToastOrDialog(final Context ctx, final CharSequence buf ,int duration){
        m_bCancel = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.getInstance(buf.toString(), ctx.getResources().getString(R.string.input_button_ok));
            myAlertDialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                @Override
                public void onOkClicked() {
                }
            });

            myAlertDialogFragment.show(ServiceBindActivity.fragmentManager, "alert_dialog");
        } else {
            execToast(duration);
            fireToast(ctx, buf);
        }
    }

    /**
     * The background check applies only to the toast branch; on S and above the dialog is shown
     * even when the app is in the background.
     */
    public static void showMyToastOrDialog(final Context ctx, final CharSequence buf, boolean checkBackground,int duration) {
        m_bCancel = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.getInstance(buf.toString(), ctx.getResources().getString(R.string.input_button_ok));
            myAlertDialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                @Override
                public void onOkClicked() {
                }
            });

            myAlertDialogFragment.show(ServiceBindActivity.fragmentManager, "alert_dialog");
        } else {
            if(checkBackground){
                boolean isOnBackground = SplashActivity.isApplicationSentToBackground(ctx);
                if(isOnBackground){
                    return;
                }
            }
            execToast(duration);
            fireToast(ctx, buf);
        }
    }

    public static boolean canShowMyToast(){
        return m_bMyToastCanShow;
    }

    /**
     * Each call makes a new Timer whose task runs once. Errors from cancel, such as no toast yet
     * existing, are logged and not rethrown.
     */
    private static void execToast(int duration){
        final Timer t = new Timer();
        t.schedule(new TimerTask(){
            public void run(){
                try{
                    myToast.cancel();
                    m_bCancel = true;
                    m_bMyToastCanShow = true;
                }catch(Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MyToast", "An error occurred during the execution of the thread ： " + e , false);
                }
                // This sits outside the try so the Timer thread is stopped even when cancelling
                // the toast fails.
                t.cancel();
            }
        }, duration);
    }

    /**
     * For example, with a duration of 3000 ms on API 27, the loop calls show at about 0, 500 and
     * so on up to 2500 ms, and then sees the stop flag.
     */
    private static void fireToast(final Context ctx, final CharSequence str ){
        if(OSUtils.getAPILevel() <= 27){
            myToast = Toast.makeText(ctx, str, Toast.LENGTH_SHORT);
            m_bMyToastCanShow = false;
            // Re-show the toast repeatedly until the timer cancels it
            Thread toastThread = new Thread(){
                @Override
                public void run(){
                    try{
                        while(!m_bCancel) {
                            myToast.show();
                            sleep(500);
                        }
                    } catch(Exception e){
                        MyLog.e("firetoast", "failed to show toast", e);
                    }
                }
            };

            toastThread.start();

        } else {
            Toast.makeText(ctx, str, Toast.LENGTH_LONG).show();
        }
    }

}
