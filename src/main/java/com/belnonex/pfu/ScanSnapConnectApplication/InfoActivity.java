/*
 * An information screen with a home page button and a hidden log-mode switch. onCreate leaves
 * early unless SplashActivity has initialised, then binds the views and reads the saved log mode
 * from default SharedPreferences under "logmode". A long press on the build text toggles log mode,
 * saves it, and on switching on starts a fresh log file; a long press on the logo shows the build
 * string, for 5 s only when log mode is off. The home page button ignores repeat clicks until
 * TimeThread clears clickFlag after one second.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;

public class InfoActivity extends ServiceBindActivity {

    final static String Tag="InfoActivity";

    static ImageView imgLogo;
    static TextView textBuildVersion;
    /**
     * Any value above 0 means on; the value is written to SharedPreferences by setLogMode.
     */
    private int mLogMode = 0; // 0..not set, 1.. On
    private String mBuildVersionStr;

    /**
     * Volatile because TimeThread writes it from a background thread while the click listener
     * reads it on the UI thread.
     */
    private volatile boolean clickFlag = true;

    private static void setLogMode(Context context, int logMode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the mode is stored before the listener returns.
        sp.edit().putInt("logmode", logMode).commit();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
        // The early return follows super.onCreate, leaving the activity with no content view.
        if (!SplashActivity.m_isInitial) {
            MyLog.d(Tag, "SplashActivity.m_isInitial");
            return;
        }

        boolean isNotXLargeScreen = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (!OSUtils.IsChromeOS() && isNotXLargeScreen) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }

        customizedActionBar(R.string.info_name, R.drawable.icon1, R.drawable.return_unpressed,
                true, new BackBtnListener());
        setContentView(R.layout.info);

        Button button = (Button)findViewById(R.id.ButtonHomepage);
        button.setOnClickListener(clickHomepageListener);

        textBuildVersion = (TextView) findViewById(R.id.txtBuildVersion);
        textBuildVersion.setOnLongClickListener(longClickBuildVersionListener);
        imgLogo = (ImageView) findViewById(R.id.View01);
        imgLogo.setOnLongClickListener(longClickImageLogoListener);

        mBuildVersionStr = "build: "+getString(R.string.build_version);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mLogMode = sp.getInt("logmode", 0);
        if (mLogMode > 0) {
            textBuildVersion.setText(mBuildVersionStr + "\nLog Mode: On");
        } else {
            textBuildVersion.setText(null);
        }
	}

	@Override
	protected void onResume() {
		MyLog.d(Tag, "onResume");
		super.onResume();
        curContext = this;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MyLog.d(Tag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // The layout is inflated again here, so every view lookup and listener must be redone and
        // the build text rebuilt from mLogMode.
        setContentView(R.layout.info);
        Button button = (Button)findViewById(R.id.ButtonHomepage);
        button.setOnClickListener(clickHomepageListener);
        textBuildVersion = (TextView) findViewById(R.id.txtBuildVersion);
        textBuildVersion.setOnLongClickListener(longClickBuildVersionListener);
        imgLogo = (ImageView) findViewById(R.id.View01);
        imgLogo.setOnLongClickListener(longClickImageLogoListener);

        if (mLogMode > 0) {
            textBuildVersion.setText(mBuildVersionStr + "\nLog Mode: On");
        } else {
            textBuildVersion.setText(null);
        }
    }

    private View.OnClickListener clickHomepageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignore repeated clicks until TimeThread re-enables the button
            if (!clickFlag) {
                MyLog.addLog(Tag, "Does not allow the continuous click!", false);
                Log.d(Tag, "Does not allow the continuous click");
                return;
            }
            // The flag is cleared before the browser is launched; if the timer thread cannot start
            // it is restored so the button does not stay locked.
            setClickFlag(false);

            Uri uri = Uri.parse(getString(R.string.homepage_Link).toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

            try {
                Thread timeThread = new TimeThread();
                timeThread.start();
            } catch (Throwable t) {
               setClickFlag(true);
                t.printStackTrace();
            }
        }
    };

    private class TimeThread extends Thread {
        @Override
        public void run() {
            try {
                // One second after the click the home page button accepts clicks again.
                Thread.sleep(1000);
                setClickFlag(true);
                Log.i(Tag,"setClickFlag true!");
                MyLog.addLog(Tag, "setClickFlag true!", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void setClickFlag(boolean flag){
        Log.i(Tag,"setClickFlag false");
        clickFlag = flag;
    }

    private View.OnClickListener clickHelpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(InfoActivity.this, HelpActivity.class);
            startActivity(intent);
        }
    };

    private View.OnLongClickListener longClickImageLogoListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mLogMode > 0) {
                textBuildVersion.setText(mBuildVersionStr+"\nLog Mode: On");
            } else {
                textBuildVersion.setText(mBuildVersionStr+"\nLog Mode: Off");

                // Hide the build version string after 5 seconds.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked when the timer fires, so if log mode was turned on within the
                        // 5 s the text stays visible.
                        if (mLogMode <= 0) {
                            textBuildVersion.setText(null);
                        }
                    }
                }, 5000);
            }
            return false;
        }
    };

    private View.OnLongClickListener longClickBuildVersionListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Each long press flips the mode, e.g. 1 becomes 0 and clears the text, 0 becomes 1
            // and shows "Log Mode: On".
            if (mLogMode > 0) {
                mLogMode = 0;
                textBuildVersion.setText(null);
            } else {
                mLogMode = 1;
                textBuildVersion.setText(mBuildVersionStr+"\nLog Mode: On");
            }
            setLogMode(InfoActivity.this, mLogMode);
            // A new log file is created only on switching on, not on switching off.
            if (mLogMode == 1) {
                // Delete and re-create a log file.
                createNewLogFile();
            }
            return false;
        }
    };

	@Override
	protected boolean onMessageHandle(Message msg) {
		switch (msg.what) {
		case 201:
		case 203:
		case 209: {
            // For these codes the keep-screen-on flag follows the auto-update preference: set when
            // it is on, cleared when it is off.
            if (m_prefInfo.getAutoUpdate()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
			break;
		}
		case 202: {
            if (m_prefInfo.getAutoUpdate()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            break;
		}
		default:
			return false;
		}
		// Handled codes also return false, the same result as the default branch.
		return false;
	}

    private void createNewLogFile()
    {
        String logfilepath = "";
        // An empty data path falls back to a fixed log location under external storage; otherwise
        // the log sits in the data path.
        if("".equals(PreferenceInfo.getInstance().getDataPath())) {
            logfilepath = Environment.getExternalStorageDirectory().toString() + "/Documents/ScanSnap/SSCA_Log.txt";
        } else {
            logfilepath = PreferenceInfo.getInstance().getDataPath() + "/SSCA_Log.txt";
        }
        File file = new File(logfilepath);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Throwable t) {
                Log.i("debug","Failed to delete the log file ");
            }
        }
        // After the old file is removed, MyLog is asked to start a new log.
        MyLog.initLogFile();
    }

	private class MyStoreData extends StoreData {
	}

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		MyStoreData storedata = new MyStoreData();
		storedata.managerDlg = m_managerDlg;
		return storedata;
	}
}
