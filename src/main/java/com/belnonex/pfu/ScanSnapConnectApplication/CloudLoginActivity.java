/*
 * Login screen that collects a user name and a password and returns them to the calling activity
 * as result extras, without checking them itself. Two text watchers keep the submit button enabled
 * only while both fields hold non-blank text, tracked by userNameNull and userPswNull. On submit,
 * the field texts go into the result Intent under INTENT_USER_NAME and INTENT_USER_PASSWORD with
 * RESULT_OK, the keyboard is hidden and the activity finishes. MyStoreData carries the flags and
 * values through onRetainCustomNonConfigurationInstance.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CloudLoginActivity extends ServiceBindActivity {
    public static final String Tag = "CloudLoginActivity";
	public final static String INTENT_USER_NAME = "UserName";
	public final static String INTENT_USER_PASSWORD = "UserPassword";

    private EditText m_edtUserName = null;
    private EditText m_edtUserPassword = null;
    private InputMethodManager m_inputManager = null;
    /**
     * True while the trimmed field is empty. Both flags must be false for the submit button to be
     * enabled.
     */
    private boolean userNameNull = true;
    private boolean userPswNull = true;
    private String m_strUserName;
    private String m_strUserPsw;
    private Button wrk_button = null;
    static final int REQUEST_SUGARSYNC_LOGIN = 1;

    private TextWatcher m_userNameTextWatch = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	MyLog.addLog(Tag, "onTextChanged begin", false);
            // The text is trimmed before the length check, so a name of only spaces counts as
            // empty and disables the button. Example: typing " a" gives "a" with length 1, which
            // enables the button if the password is already filled in.
            m_strUserName = s.toString().trim();
            if (m_strUserName.length() >= 1) {
                userNameNull = false;
                if (!userPswNull) {
                    wrk_button.setEnabled(true);
                }
            }else{
            	userNameNull = true;
                wrk_button.setEnabled(false);
            }
            MyLog.addLog(Tag, "onTextChanged end", false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            
        }
    };
    
    private TextWatcher m_pswTextWatch = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	MyLog.addLog(Tag, "onTextChanged begin", false);
            // Same rule as the user name watcher, mirrored: a password field holding only spaces
            // keeps the button disabled.
            m_strUserPsw = s.toString().trim();
            if (m_strUserPsw.length() >= 1) {
                userPswNull = false;
                if (!userNameNull) {
                    wrk_button.setEnabled(true);
                }
            }else{
            	userPswNull = true;
                wrk_button.setEnabled(false);
            }
            MyLog.addLog(Tag, "onTextChanged false", false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            
        }
    };
    
    private View.OnClickListener cloudLoginlistener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	MyLog.addLog(Tag, "onClick begin", false);
        	Bundle bundle = new Bundle();
        	// The raw field text is sent rather than the trimmed copy, so any leading or trailing
        	// spaces reach the caller.
        	bundle.putString(INTENT_USER_NAME, m_edtUserName.getText().toString());
            bundle.putString(INTENT_USER_PASSWORD, m_edtUserPassword.getText().toString());
            
    		Intent intent = new Intent();
    		intent.putExtras(bundle);
    		
    		// The result is set before finish so that it is delivered to the caller.
    		setResult(Activity.RESULT_OK, intent);

            m_inputManager.hideSoftInputFromWindow(m_edtUserName.getWindowToken(), 0);
            
            CloudLoginActivity.this.finish();
            MyLog.addLog(Tag, "onClick end", false);
        }
    };
    
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_login_activity);

        // Chrome OS devices and extra-large screens may rotate freely, while other devices are
        // locked to portrait. An IllegalStateException from setRequestedOrientation is only
        // logged.
        if(OSUtils.IsChromeOS()|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ){
            try {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (IllegalStateException e) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }else{
            try {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }


        wrk_button = (Button)findViewById(R.id.sugarsync_authen_commit_button);
        m_edtUserName = (EditText) findViewById(R.id.sugarsync_authen_username_edit);
        m_edtUserPassword = (EditText) findViewById(R.id.sugarsync_authen_userpwd_edit);
        // Starts disabled because both fields begin empty; only the watchers enable it.
        wrk_button.setEnabled(false);
        
        m_edtUserName.addTextChangedListener(m_userNameTextWatch);
        m_edtUserName.setFocusableInTouchMode(true);
        m_edtUserName.requestFocus();
        
        m_edtUserPassword.addTextChangedListener(m_pswTextWatch);
        
        wrk_button.setOnClickListener(cloudLoginlistener);

        // After a 500 ms delay, shows the keyboard from the Timer thread. m_inputManager is
        // assigned here, before the task is scheduled.
        m_inputManager = (InputMethodManager) m_edtUserName.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The task cancels its own Timer after its single run, so the timer thread does not
        // linger.
        final Timer timer=new Timer();
        TimerTask timertask=new TimerTask() {
              public void run() {
    		  m_inputManager.showSoftInput(m_edtUserName, 0);
    		  timer.cancel();
              }
          };
          timer.schedule(timertask, 500);
    }
    
    /**
     * Copies the values saved by onRetainCustomNonConfigurationInstance back into the fields and
     * views. Each view is null-checked first. Calling setText also fires the watchers, which
     * recompute the flags and the button state.
     */
    private void restoreData() {
        MyStoreData data = null;
        data = (MyStoreData)getLastCustomNonConfigurationInstance();
        if ( null != data ) {
        	userNameNull = data.userNameNull;
        	m_strUserName = data.m_strUserName;
        	userPswNull = data.userPswNull;
        	m_strUserPsw = data.m_strUserPsw;
            if(m_strUserName != null && m_edtUserName != null) {
                m_edtUserName.setText(m_strUserName);
            }
            if(m_strUserPsw != null && m_edtUserPassword != null) {
                m_edtUserPassword.setText(m_strUserPsw);
            }
            if (!userNameNull && !userPswNull && (wrk_button != null)) {
                wrk_button.setEnabled(true);
            }
        }
    }

    //Store most one-time fetched data here
    public class MyStoreData extends StoreData {
        /**
         * Defaults are empty and flagged empty, matching a form where nothing was typed.
         */
        public boolean userNameNull = true;
        public String m_strUserName = "";
        public boolean userPswNull = true;
        public String m_strUserPsw = "";
    }

    ///Keeps the entered user name and password across configuration changes
    public MyStoreData onRetainCustomNonConfigurationInstance() {
        // A value is copied only when its field is non-empty, so a field that was never typed in
        // is saved as an empty string rather than null.
        MyStoreData data = new MyStoreData();
        if (! userNameNull) {
        	data.m_strUserName = m_strUserName;
        }
        data.userNameNull = userNameNull;
        if (! userPswNull) {
        	data.m_strUserPsw = m_strUserPsw;
        }
        data.userPswNull = userPswNull;
        return data;
    }
    
}
