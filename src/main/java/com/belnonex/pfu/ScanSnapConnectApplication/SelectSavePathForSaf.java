/*
 * Opens the system folder picker, keeps persistent read/write access to the chosen folder, stores
 * its URI through PreferenceManager, and returns it to the caller as a "SAVE_PATH" string extra.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belnonex.pfu.preference.PreferenceManager;

public class SelectSavePathForSaf extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.savefolder_list);

	    // Choose a directory using the system's file picker
	    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	    // Request code 0 is the only one onActivityResult acts on.
	    startActivityForResult(intent, 0);
	}

    /**
     * Receives the directory picked by the picker started in onCreate()
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 0:
		    if (resultCode == Activity.RESULT_OK) {
		        Uri uri = data.getData();
		        if (uri != null) {
		            int flags = data.getFlags();
		            // takePersistableUriPermission accepts only the read and write grant bits, so
		            // other flag bits are masked off first.
		            flags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
		                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		            getContentResolver().takePersistableUriPermission(
		                uri, flags);
		            PreferenceManager.getInstance(this).setDataUri(uri);

	                Bundle result = new Bundle();
	                result.putString("SAVE_PATH",
	                        data.getData().toString());
	                Intent intentRet = new Intent();
	                intentRet.putExtras(result);
	                setResult(RESULT_OK, intentRet);
		        }
			}
			break;
		}
		// Runs for every outcome; on cancel or a null URI no result is set, so the caller gets
		// RESULT_CANCELED.
		finish();
	}
}
