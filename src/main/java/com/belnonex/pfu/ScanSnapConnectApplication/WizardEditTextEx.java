/*
 * EditText that, when the back key is pressed while the keyboard is up, shows the continue button
 * of a parent view and enables it only when its key text field is not empty.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class WizardEditTextEx extends EditText {
	
    private View parentView = null;
	
	public WizardEditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WizardEditTextEx(Context context) {
		super(context );
	}
	
	
	/**
	 * Must be called before any back key press, since onKeyPreIme looks up its views through
	 * parentView.
	 */
	public void setEditTextEx(View view){
		parentView = view;
		
	}
	/**
	 * Runs on back key down before the keyboard handles it; it then still passes the event to the
	 * superclass so the keyboard closes as usual.
	 */
	public boolean onKeyPreIme(int keyCode, KeyEvent event) { 
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == 
                        KeyEvent.ACTION_DOWN) { 
        	EditText wizard_sskey_text = (EditText)parentView.findViewById(R.id.wizard_sskey_text);
    		Button wizard_ssid_continue_button = (Button)parentView.findViewById(R.id.wizard_ssid_continue_button);
    		wizard_ssid_continue_button.setVisibility(View.VISIBLE);
    		
    		String strSSID = wizard_sskey_text.getText().toString();
    		if(strSSID !=null && strSSID.equals("")!=true)
    			wizard_ssid_continue_button.setEnabled(true);
    		else
    			wizard_ssid_continue_button.setEnabled(false);
            } 
        return super.onKeyPreIme(keyCode, event); 
        }

}
