/*
 * Shows a progress dialog for one file transfer on top of a service-bound activity, and moves the
 * bar as messages arrive. onCreate recovers the amount transferred before a configuration change.
 * onStart builds a fresh dialog whose message and maximum come from the launching intent's extras,
 * and onResume shows it at the recovered position. Message 204 moves the bar and message 205
 * closes the activity. onPause finishes the activity except on API 13 and later when
 * isScreenRotated() reports true; in that case the progress saved by
 * onRetainCustomNonConfigurationInstance is picked up by the new instance.
 */
package com.belnonex.pfu.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;
import com.belnonex.pfu.preference.FileTransProgress;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

public class ProgressActivity extends ServiceBindActivity implements DialogInterface.OnCancelListener {

    /**
     * Intent extra keys read in onStart: FILE_NAME becomes the dialog message and FILE_SIZE, an
     * int, becomes the dialog maximum, so transferred sizes are measured in the same units.
     */
    public static final String FILE_NAME = "fileName";
    public static final String FILE_SIZE = "fileSize";
    /**
     * The 204 handler reads the same key as a literal string rather than through this constant, so
     * the two must change together.
     */
    public static final String SIZE_TRANSFERED = "sizeTransfered";
    /**
     * Null whenever no dialog is live, because every path that dismisses it also nulls it; both
     * message cases return early on null, so late messages after teardown are ignored.
     */
    private volatile FileTransProgress m_dlg = null;

    /**
     * Stays 0 on a fresh launch; it is only filled from retained data in recoverDatas and applied
     * to the bar in onResume.
     */
    private int m_nTransferred = 0;

    private static final String Tag = "ProgressActivity";

    private DisplayMetrics m_currentMetrics;

    private class MyStoreData extends StoreData {
        public int m_nTransferred;
    }

    @Override
    protected boolean onMessageHandle(Message msg) {

        switch (msg.what) {
            // Close the file progress.
            case 205:
                try {
                    MyLog.addLog(Tag, " Receive MSG_CLOSE_FIEL_PROGRESS ", false);
                    // Below API 13 the dialog is dismissed unconditionally; from 13 on it is left
                    // alone when isScreenRotated() is true. For example, API 12 dismisses, API 21
                    // unrotated dismisses, and API 21 rotated goes straight to finish().
                    if ((OSUtils.getAPILevel() < 13)
                            || (OSUtils.getAPILevel() >= 13 && !isScreenRotated())) {
                        MyLog.addLog(Tag, " Receive MSG_CLOSE_FIEL_PROGRESS " + OSUtils.getAPILevel(), false);
                        // Returning here also skips the finish() below, so this path leaves the
                        // activity open.
                        if (m_dlg == null) {
                            return true;
                        }
                        // Dismiss the dialog.
                        m_dlg.dismiss();
                        m_dlg = null;
                    }
                    finish();
                } catch (Throwable e) {
                    Log.e("Service", "Failed to close the progress dialog.", e);
                    MyLog.e("Service", "Failed to close the progress dialog.", e);
                    e.printStackTrace();
                }
                break;
            // Update the file progress.
            case 204:
                try {
                    if (m_dlg == null) {
                        return true;
                    }
                    // Set progress bar position.
                    int sizeTransfered = msg.getData().getInt("sizeTransfered");
                    m_dlg.setProgress(sizeTransfered);
                } catch (Throwable e) {
                    Log.e("Service", "Failed to update the progress dialog.", e);
                    MyLog.e("Service", "Failed to update the progress dialog.", e);
                    e.printStackTrace();
                }
                break;
            default:
                return false;
        }

        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Placed before super.onCreate because Android accepts window features only before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // When this check fails, recovery and the rotation lock are skipped, but onStart and
        // onResume still run.
        if (SplashActivity.m_isInitial != true) {
            return;
        }

        m_currentMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m_currentMetrics);

        // Recover data.
        recoverDatas();

        Log.w(Tag, "onCreate " + this);
        forbitScreenRotate();
    }

    /**
     * Recover data of briefly closed application.
     */
    private void recoverDatas() {
        // Restore non-configuration data.
        MyStoreData storeData = (MyStoreData) getLastCustomNonConfigurationInstance();
        if (storeData != null) {
            m_nTransferred = storeData.m_nTransferred;
        }
        MyLog.addLog(Tag, "recoverDatas : the m_nTransferred recover is "
                + m_nTransferred, false);
    }

    protected void onStart() {
        // onStart can run more than once per instance, so any earlier dialog is dismissed before a
        // new one replaces it.
        if (m_dlg != null) {
            m_dlg.dismiss();
            m_dlg = null;
        }

        new ConnectionManager().hideTopWindow();

        m_dlg = new FileTransProgress(ProgressActivity.this,
                R.style.AlertDialog);
        m_dlg.setOnCancelListener(this);
        m_dlg.setCancelable(false);// this line can disable the keyback button
        // Swallow the search key and a long press of the menu key.
        m_dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {

                // Returning true consumes the event. Key 84 is swallowed only on its first,
                // non-repeated event and key 82 only on a long press; any other key falls through
                // to the dialog.
                if (keyCode == 84 && event.getRepeatCount() == 0) {
                    return true;

                } else if (keyCode == 82 && event.isLongPress()) {
                    return true;
                }

                return false;
            }

        });

        Intent intent = getIntent();
        if (intent != null) {
            try {
                // Intent.getExtras returns null when there are none, so the next line throws; the
                // catch leaves the dialog without a message or maximum instead of crashing.
                Bundle extras = intent.getExtras();
                String fileName = extras.getString(FILE_NAME);
                int fileSize = extras.getInt(FILE_SIZE);

                m_dlg.setMessage(fileName);
                m_dlg.setMax(fileSize);
            } catch (Throwable e) {
                Log.e("Service", "Progress dialog no name or size.", e);
                MyLog.e("Service", "Progress dialog no name or size.", e);
                e.printStackTrace();
            }
        }

        // Called only after the dialog is fully configured.
        super.onStart();
    }

    protected void onPause() {
        if ((OSUtils.getAPILevel() < 13)
                || (OSUtils.getAPILevel() >= 13 && !isScreenRotated())) {
            MyLog.addLog(Tag, "onPause : Finish !" + OSUtils.getAPILevel(), false);
            finish();
        } else {
            MyLog.addLog(Tag, "onPause : No need finish !" + OSUtils.getAPILevel(), false);
        }
        super.onPause();
    }

    protected void onBindComplete() {
        super.onBindComplete();
    }

    protected void doChildOnBindComplete() {
        Message msg = Message.obtain(null, 107);
        try {
            // Message 107 carries no data or replyTo; a send failure is logged and swallowed, so
            // binding still completes.
            m_serviceMessenger.send(msg);
        } catch (Throwable e) {
            MyLog.e("Service", "failed to send msg.", e);
            e.printStackTrace();
        }
    }

    public void onCancel(DialogInterface arg0) {
        // Registered on the dialog in onStart; any cancel of the dialog ends the activity.
        finish();
    }

    @Override
    public MyStoreData onRetainCustomNonConfigurationInstance() {
        // Store non-configuration data.
        MyStoreData storeData = new MyStoreData();
        // With no dialog the stored value stays 0, so the next instance starts from an empty bar.
        if (null != m_dlg) {
            storeData.m_nTransferred = m_dlg.getProgress();
        }
        Log.e(Tag, "onRetainNonConfigurationInstance : Store m_nTransferred is " + storeData.m_nTransferred);

        return storeData;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Finish if back was pressed or the connection is lost.
        if (MainActivity.m_bBackPressed || !ConnectionManager.m_bConnected) {
            finish();
            // Returning keeps the dialog hidden; it is dismissed later in onDestroy.
            return;
        }

        MyLog.addLog(Tag, "onResume : the m_nTransferred is " + m_nTransferred, false);
        // Relies on onStart having built m_dlg. The recovered value is applied after show(), e.g.
        // 4096 against an 8192 maximum after a rotation.
        m_dlg.show();
        m_dlg.setProgress(m_nTransferred);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != m_dlg)
        {
            m_dlg.dismiss();
            m_dlg = null;
        }
        // Releases the lock taken by forbitScreenRotate in onCreate.
        allowScreenRotate();
        Log.w(Tag, "onDestroy " + this);
    }

}
