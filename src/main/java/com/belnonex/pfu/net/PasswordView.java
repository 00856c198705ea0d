/*
 * Shows the dialog through which the user confirms, or enters a password for, a connection that
 * the bound service has pending. When the bind completes, doChildOnBindComplete tells the service
 * input has started, sends it message 107 and reads the host to connect to. The host's
 * need-password flag selects either a password dialog or a plain connect confirmation. A typed
 * password is converted by PasswordManager and handed to the binder with setPassword, and onStop
 * reports a cancel to the service when no password was set. Static fields carry the target name,
 * the password type and the last typed password across instances.
 */
package com.belnonex.pfu.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belnonex.pfu.ScanSnapConnectApplication.EnvironmentActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.PasswordEdit;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.security.NoSuchAlgorithmException;

public class PasswordView extends ServiceBindActivity {
    private static final String Tag = "PasswordView";
    private static final int PSW_INPUT_DIALOG = 1;
    private static final int CONNECT_CONFIRM_DIALOG = 2;
    public static EditText m_edtTxt;
    private Dialog m_dlg = null;
    /**
     * Selects the converter in the OK handler: PASSWORD_TYPE_HOST, the default, uses MD5 and any
     * other value the 48-byte ScanSnap field. It is static, so a value set through setPasswordType
     * lasts for later instances.
     */
    private static int m_nPasswordType = 1;
    public static String m_strPassword = "";
    public static String m_targetName = "";
    /**
     * Last password accepted with OK; it prefills the edit box when the input dialog is built.
     */
    public static String m_strOrgPassword = "";

    public static int PASSWORD_TYPE_HOST = 1;
    public static int PASSWORD_TYPE_SCANSNAP = 2;

    private static final String DLG_SAVED_ID_CALLBACK_ERR = "id_callback_err_dlg";
    /**
     * Set by the first back key in either dialog so that repeated back events are ignored. onStop
     * also finishes the activity when it is set.
     */
    private boolean m_bBacked = false;

    /**
     * True once a password has been passed to the service. It is cleared in onStart and checked in
     * onStop to decide whether to report a cancel.
     */
    private boolean m_bPswSet = false;

    /**
     * Created during construction on the activity's thread; doShowPasswordDlg posts to it to show
     * a dialog on a later pass of the message loop.
     */
    Handler pswHandler = new Handler();

    public static void setPasswordType(int pwdType) {
        m_nPasswordType = pwdType;
    }

    /**
     * Data kept across a configuration change; strDlgID names a dialog to show again in the new
     * instance.
     */
    private class MyStoreData extends StoreData {
        public String strDlgID;

        private MyStoreData() {
            super();
        }
    }
    
    /**
     * Returns false, so the caller finishes the activity, when the service is not bound, gives no
     * host or a host without a name, or a call throws. Otherwise it stores the host name as the
     * dialog message and opens the dialog that matches the host's need-password flag.
     */
    private boolean updateHostName() {
        if ((!mIsBound) || (null == m_serviceBinder)) {
            return false;
        }
        HostInfo hostInfo = null;
        try {
            hostInfo = m_serviceBinder.getHostInfoToConnect();

            if ((null == hostInfo) || (hostInfo.getHostName() == null)) {
                return false;
            }
            new ConnectionManager().hideTopWindow();
            m_targetName = hostInfo.getHostName();
            if (hostInfo.getNeedPassword()) {
                this.showDialog(PSW_INPUT_DIALOG);
            } else {
                this.showDialog(CONNECT_CONFIRM_DIALOG);
            }

            return true;
        } catch (Throwable e) {
            Log.e("Service", "Password Input Activity: Host name refresh failed.", e);
            MyLog.e("Service", "Password Input Activity: Host name refresh failed.", e);
        }
        return false;
    }

    @Override
    protected void onBindComplete() {
        super.onBindComplete();
    }

    @Override
    protected void doChildOnBindComplete() {
        // The service is told input has started before the host is read.
        if (null != m_serviceBinder) {
            m_serviceBinder.setStartInputPassword();
        }

        // Message 107 is handled by the connection service
        Message msg = Message.obtain(null, 107);
        try {
            m_serviceMessenger.send(msg);
        } catch (Throwable e) {
            String output3 = "error occured when send msg.";
            MyLog.e("Service", output3, e);
            e.printStackTrace();
        }

        // Without a host there is nothing to show, so the activity closes.
        if (!updateHostName()) {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the splash initialisation flag is not set, onCreate stops here and skips both the
        // orientation lock and dialog recovery.
        if (!SplashActivity.m_isInitial) {
            return;
        }
        // Keep portrait view unless running on Chrome OS or on an extra large screen.
        if (!OSUtils.IsChromeOS()) {
            if ((getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                try {
                    setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
                } catch (IllegalStateException e) {
                    MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
                }
            }
        }
        // Shows the callback error dialog again if onRetainCustomNonConfigurationInstance saved
        // it.
        recoverData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start begins with no password set, so onStop reports a cancel unless OK is pressed
        // during this cycle.
        m_bPswSet = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes at once when ActivityTask reports an EnvironmentActivity instance or when
        // MainActivity recorded a back press.
        if (ActivityTask.getInstance().isExitClassInstance(EnvironmentActivity.class) || MainActivity.m_bBackPressed) {
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case PSW_INPUT_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);

            final View DialogView = factory.inflate(R.layout.file_password, null);

            m_edtTxt = (PasswordEdit) DialogView.findViewById(R.id.EditText01);
            InputFilter FilterArray[] = new InputFilter[1];

            // The 16-character limit matches the range PasswordManager accepts, so any non-empty
            // input converts to bytes instead of null.
            FilterArray[0] = new InputFilter.LengthFilter(16);
            m_edtTxt.setFilters(FilterArray);
            m_edtTxt.setText(m_strOrgPassword);
            m_edtTxt.setSelection(m_strOrgPassword.length());
            
            m_dlg = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.password_Input_Title))
                    .setMessage(m_targetName)
                    .setView(DialogView)
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Swallows the first search key press and a long menu press, so
                            // neither leaves the dialog.
                            if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
                                return true;
                            }
                            if (KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
                                return true;
                            }
                            // Back closes the activity only once. For an external caller, control
                            // is first handed back to the launcher, and a failed handback shows
                            // the error dialog. Returning false lets the dialog process the key as
                            // well.
                            if (KeyEvent.KEYCODE_BACK == keyCode) {
                                if (m_bBacked) {
                                    return true;
                                }
                                m_bBacked = true;

                                CarrySettingControl carrySetting = CarrySettingControl.getInstance(curContext);
                                if (carrySetting.isExternalAppCall()) {
                                    if (!carrySetting.callBackLauncher(null, (Activity) curContext)) {
                                        doShowCallBackErrDlg();
                                    }
                                }
                                finish();
                            }
                            return false;
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.input_button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    m_strPassword = m_edtTxt.getText().toString();

                                    // An empty password is refused and the dialog shown again: on
                                    // Android 12 and later after the user presses OK on an alert
                                    // fragment, on older versions straight after a 5-second toast.
                                    if ((m_strPassword == null) || m_strPassword.equals("")) {
                                        String strMsg = getText(R.string.err_msg_password_null).toString();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            MyAlertDialogFragment errDialog = MyAlertDialogFragment.getInstance(strMsg,
                                                    getResources().getString(R.string.input_button_ok));
                                            errDialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                                @Override
                                                public void onOkClicked() {
                                                    doShowPasswordDlg();
                                                }
                                            });
                                            errDialog.show(getFragmentManager(), "alert_dialog");
                                        } else {
                                            MyToast.showMyToast(PasswordView.this, getText(R.string.err_msg_password_null), 5000);
                                            doShowPasswordDlg();
                                        }

                                        return;

                                    }
                                    //Save the old password String
                                    m_strOrgPassword = m_strPassword;
                                    byte[] bytes = null;
                                    try {
                                        // Host passwords become a 16-byte MD5 digest; any other
                                        // type becomes the 48-byte ScanSnap field.
                                        if (m_nPasswordType == PASSWORD_TYPE_HOST) {
                                            bytes = PasswordManager.getMD5bytesFromString(m_strPassword);
                                        } else {
                                            bytes = PasswordManager.getEncryptionBytesFromString(m_strPassword);
                                        }
                                    } catch (NoSuchAlgorithmException e1) {
                                        // Without MD5 no password can be sent, so the activity
                                        // closes with m_bPswSet still false and onStop reports a
                                        // cancel.
                                        String strMsg = "MD5 module not available.";
                                        Log.e("Service", strMsg, e1);
                                        MyLog.e("Service", strMsg, e1);
                                        e1.printStackTrace();
                                        finish();
                                        return;
                                    }
                                    if (null != m_serviceBinder) {
                                        try {
                                            m_serviceBinder.setPassword(bytes);
                                        } catch (Throwable e) {
                                            MyLog.e("Service", "Failed to set Password ", e);
                                        }
                                    }
                                    // Set before finish so that onStop does not also send a
                                    // cancel.
                                    m_bPswSet = true;
                                    finish();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.input_button_cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel hides the soft keyboard and, for an external caller,
                                    // returns to its launcher before closing. The cancel reaches
                                    // the service through onStop, because m_bPswSet is still
                                    // false.
                                    CarrySettingControl carrySetting = CarrySettingControl.getInstance(curContext);
                                    if (carrySetting.isExternalAppCall()) {
                                        InputMethodManager imm = (InputMethodManager) m_edtTxt.getContext()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(m_edtTxt.getWindowToken(), 0);
                                        if (!carrySetting.callBackLauncher(null, (Activity) curContext)) {
                                            doShowCallBackErrDlg();
                                        }
                                    } else {
                                        if (null != m_edtTxt) {
                                            InputMethodManager imm = (InputMethodManager) m_edtTxt.getContext()
                                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(m_edtTxt.getWindowToken(), 0);
                                        }
                                    }
                                    finish();
                                }
                            }).create();
            final Handler mHandler = new Handler();
            // Forces the soft keyboard open 100 ms after the dialog is built, through a new
            // Handler on the same thread.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) m_edtTxt.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(m_edtTxt, InputMethodManager.SHOW_FORCED);
                }
            }, 100);
            // Touches outside the dialog do not dismiss it; only the buttons or the back key close
            // it.
            m_dlg.setCanceledOnTouchOutside(false);
            return m_dlg;
        case CONNECT_CONFIRM_DIALOG:
        	   m_dlg = new AlertDialog.Builder(this)
                   .setTitle(getResources().getString(R.string.norn_connect_confirm_title))
                   .setMessage(m_targetName)
                   .setOnKeyListener(new Dialog.OnKeyListener() {
                       public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                           if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
                               return true;
                           }
                           if (KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
                               return true;
                           }
                           if (KeyEvent.KEYCODE_BACK == keyCode) {
                               if (m_bBacked) {
                                   return true;
                               }
                               m_bBacked = true;

                               CarrySettingControl carrySetting = CarrySettingControl.getInstance(curContext);
                               if (carrySetting.isExternalAppCall()) {
                                   if (!carrySetting.callBackLauncher(null, (Activity) curContext)) {
                                       doShowCallBackErrDlg();
                                   }
                               }
                               finish();
                           }
                           return false;
                       }
                   })
                   .setPositiveButton(getResources().getString(R.string.str_connection),
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int whichButton) {
                               	// Confirming a host that needs no password sends a fresh
                               	// zero-filled 48-byte array, the same length as the ScanSnap
                               	// password field.
                               	byte[] bytes = new byte[48];
                                   if (null != m_serviceBinder) {
                                       try {
                                       	 m_serviceBinder.setPassword(bytes);                                       
                                       } catch (Throwable e) {
                                           MyLog.e("Service", "Failed to set Password ", e);
                                       }
                                   }
                                   finish();
                               }
                           })
                   .setNegativeButton(getResources().getString(R.string.input_button_cancel),
                           new DialogInterface.OnClickListener() {

                               public void onClick(DialogInterface dialog, int whichButton) {
                                   CarrySettingControl carrySetting = CarrySettingControl.getInstance(curContext);
                                   if (carrySetting.isExternalAppCall()) {
                                       if (!carrySetting.callBackLauncher(null, (Activity) curContext)) {
                                           doShowCallBackErrDlg();
                                       }
                                   }
                                   finish();
                               }
                           }).create();
           		m_dlg.setCanceledOnTouchOutside(false);     	
            return m_dlg;
        }
        return null;
    }

    /**
     * Posts the reopen to pswHandler so the dialog appears after the current click handler
     * returns. It asks getHostInfo() again for the need-password flag, and any failure is only
     * logged.
     */
    protected void doShowPasswordDlg() {
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    if (getHostInfo().getNeedPassword()) {
                        showDialog(PSW_INPUT_DIALOG);
                    } else {
                        showDialog(CONNECT_CONFIRM_DIALOG);
                    }
                } catch (Throwable e1) {
                    MyLog.e("debug", "Failed to doShowPasswordDlg.", e1);
                }
            }
        };
        pswHandler.post(r);
    }


    /**
     * Treats the stop as the end of input unless, on API 13 or later, the screen is rotating and
     * back was not pressed. At the end it tells the service input was cancelled when no password
     * was set, then finishes; during a rotation the activity is left alone to be recreated.
     */
    protected void onStop() {
        if (OSUtils.getAPILevel() < 13 ||
                (OSUtils.getAPILevel() >= 13 && !isScreenRotated()) ||
                m_bBacked) {
            if (!m_bPswSet) {
                if (m_serviceBinder != null) {
                    try {
                    m_serviceBinder.setCancelInputPassword();
                    } catch (Throwable e) {
                        MyLog.e("Service", "Failed to set Password", e);
                    }
                }
            }
            MyLog.addLog(Tag, "onPause : Finish !" + OSUtils.getAPILevel(), false);
            finish();
        } else {
            MyLog.addLog(Tag, "onPause : No need finish !" + OSUtils.getAPILevel(), false);
        }
        super.onStop();
    }
    
    @Override
    protected boolean onMessageHandle(Message msg) {
        switch (msg.what) {
        // Message 200: the connection was canceled
        case 200: {
            // Acts only while a dialog is open: it hides the keyboard if an input method is
            // active, dismisses and forgets the dialog, and closes the activity. The message
            // always goes on to the parent handler.
            if (m_dlg != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                m_dlg.dismiss();
                m_dlg = null;
                finish();
            }
            break;
        }
        default:
            break;
        }
        return super.onMessageHandle(msg);
    }

    /**
     * Restores the callback error dialog in a recreated activity when the retained data names it;
     * any other ID or no data does nothing.
     */
    private void recoverData() {
        MyStoreData mySavedData = (MyStoreData) getLastCustomNonConfigurationInstance();
        if (mySavedData != null) {
            String strDlgID = mySavedData.strDlgID;
            if (strDlgID != null) {
                if (strDlgID.equals(DLG_SAVED_ID_CALLBACK_ERR)) {
                    doShowCallBackErrDlg();
                }
            }
        }
    }

    @Override
    public MyStoreData onRetainCustomNonConfigurationInstance() {
        MyStoreData data = new MyStoreData();
        if (MyDialog.getInstance().callBackErrDlgShowing()) {
            data.strDlgID = DLG_SAVED_ID_CALLBACK_ERR;
            MyDialog.getInstance().cancelCallBackErrDlg();
        }
        return data;
    }
}
