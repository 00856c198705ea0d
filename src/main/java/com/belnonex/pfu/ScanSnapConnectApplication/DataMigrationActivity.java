/*
 * Runs the one-time move of the app's stored data. The "showMode" intent extra picks one of four
 * starting screens: a choice screen, a retry prompt for a copy that did not finish, a variant of
 * the choice screen with a back arrow, or the result screen. FileManager.copyFileToDocuments runs
 * on a worker thread and reports back through m_dataMigrationHandler with Message objects. Each
 * message's obj is one of the DATA_MIGRATION_* strings and its what carries a count. The handler
 * moves the progress bar and writes completion flags to both PreferenceManager and the
 * "environment_setting" shared preferences. It then ends with a timed dialog, a blocking dialog,
 * or a result screen that can open three log files as lists. Static fields here and in
 * MainActivity pass state to other screens.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.InitFailedDialog;
import com.belnonex.pfu.util.InitFailedDialogCallback;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only one dialog is tracked at a time: each dialog method overwrites m_Dialog. The timer in
 * cancelDataMigrationCompletedDlg and the button handlers therefore act on whichever dialog was
 * shown last.
 */
public class DataMigrationActivity extends ServiceBindActivity {
    private static final String Tag = "DataMigrationActivity";

    /**
     * Message tokens for m_dataMigrationHandler, compared against msg.obj with equals. A sender
     * must pass exactly these String values. With COPY_START, msg.what carries the total item
     * count; with UPDATE_PROGRESS it carries the current position.
     */
    public static final String DATA_MIGRATION_COPY_START = "data migration copy start";

    public static final String DATA_MIGRATION_NO_DATA = "data migration no data";

    public static final String DATA_MIGRATION_UPDATE_PROGRESS = "data migration update progress";

    public static final String DATA_MIGRATION_COMPLETED = "data migration completed";

    /**
     * Ends the screen with finish() alone: no dialog, no preference writes, and
     * MainActivity.m_bDataMigrationActivity is left unchanged.
     */
    public static final String DATA_MIGRATION_COMPLETED_NO_MSG = "data migration completed no msg";

    /**
     * Clears the pending flag and stamps the SDK level the same way as COMPLETED. It then opens
     * the result screen built by doDataMigrationCompleted instead of a timed dialog.
     */
    public static final String DATA_MIGRATION_COMPLETED_HAVE_ERROR = "data migration completed have error";

    private ProgressBar m_dataCopyBar;

    private TextView m_tvProgressCount = null;

    public static final String DATA_MIGRATION_UPDATE_TIMER = "data migration update timer";

    /**
     * Total count taken from msg.what of COPY_START and used as the progress bar maximum; the
     * label reads the maximum back from the bar itself.
     */
    private int m_maxCount = 0;

    private Timer m_updateTimer = null;

    private ListView m_dataMigrationListView;

    public static long m_lDataCount = 0L;

    /**
     * Byte count that showDataMigrationSpaceNotEnoughMsg converts to megabytes. Nothing in this
     * class assigns it; it is only read here.
     */
    public static long m_lDataSpace = 0L;

    public static boolean m_bOutOfMemoryError;

    /**
     * Static so the static LogListAdapter can lock on it in getView. doCompleteResult assigns it
     * before attaching the adapter.
     */
    private static ListView m_logView;

    public static final String DATA_MIGRATION_SPACE_NOT_ENOUGH = "data migration space not enough";

    /**
     * Values for the "showMode" extra read in onCreate; a missing extra defaults to 1. Any value
     * other than 2 or 4 builds the choice screen. Mode 3 adds the back arrow, the back-key exit
     * and the do-not-migrate confirmation.
     */
    public static int DATA_MIGRATION_SHOW_MODE_NORMAL = 1;

    public static int DATA_MIGRATION_SHOW_MODE_NOT_COMPLETED = 2;

    public static int DATA_MIGRATION_SHOW_MODE_ENVIONMENT = 3;

    public static int DATA_MIGRATION_SHOW_MODE_RESULT = 4;

    /**
     * True while a copy may be running. It is set when the progress layout is shown, and cleared
     * by each ending message (no data, completed, no space, no msg, error) and by onDestroy.
     */
    public static boolean m_bCopyProcessing = false;

    private AlertDialog m_Dialog;

    /**
     * Set in onStop from SplashActivity's background check, and reset to false in onCreate and
     * onRestart.
     */
    public static boolean isAppBackground = false;

    private int m_ShowMode = DATA_MIGRATION_SHOW_MODE_NORMAL;
    
    /**
     * True only while a log list from doCompleteResult is on screen. This makes the back key
     * return to the result screen instead of acting on the show mode.
     */
    private boolean isLogResult = false;

    private InitFailedDialog m_initFailedDialog = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isAppBackground = false;

        // Switch the screen display
        if (OSUtils.IsChromeOS()
                || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (IllegalStateException e) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        } else {// other screen
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }
        // Do not switch off the screen
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            // Without an intent, or without the extra, the mode stays NORMAL (1).
            m_ShowMode = intent.getIntExtra("showMode", 1);
        }

        // An earlier copy did not finish: the progress layout and bar fields are set up first so
        // that a retry from the dialog can report into them. The copy flag is raised before the
        // user answers.
        if (m_ShowMode == DATA_MIGRATION_SHOW_MODE_NOT_COMPLETED) {
            setContentView(R.layout.data_migration_progress);

            customizedActionBar(R.string.txt_toolbar_data_migration, R.drawable.icon1);

            m_bCopyProcessing = true;

            m_tvProgressCount = (TextView)findViewById(R.id.file_move_progressbar_hint);

            m_dataCopyBar = (ProgressBar)findViewById(R.id.file_move_progressbar);

            // The data migration is not completed, and the dialog is displayed
            showDataMigrationNotCompletedMsg();
        } else if (m_ShowMode == DATA_MIGRATION_SHOW_MODE_RESULT) {
            // doDataMigrationCompleted calls setContentView itself, so this mode sets no layout
            // here.
            doDataMigrationCompleted();
        } else {
            setContentView(R.layout.data_migration);

            Button completedButton = (Button)findViewById(R.id.id_datamigration_button);
            final Button laterButton = (Button)findViewById(R.id.id_datamigration_later_button);

            // Mode 3 shows a back arrow wired to onBackPressed, and labels the second button for
            // declining migration instead of postponing it.
            if (m_ShowMode == DATA_MIGRATION_SHOW_MODE_ENVIONMENT) {
                customizedActionBar(R.string.txt_toolbar_data_migration, R.drawable.icon1, R.drawable.return_unpressed, true,
                        backListener);

                laterButton.setText(getResources().getString(R.string.txt_data_migration_opt_3_title));
            } else {
                customizedActionBar(R.string.txt_toolbar_data_migration, R.drawable.icon1);

                laterButton.setText(getResources().getString(R.string.txt_data_migration_opt_2_title));
            }

            // The Migrate button opens a three-choice dialog from data_migration_start: close it,
            // migrate while keeping the source, or migrate and delete the source.
            completedButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    MyLog.addLog(Tag, "clickListViewListener [Migrate] button is clicked.", false);

                    AlertDialog.Builder build = new AlertDialog.Builder(DataMigrationActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.data_migration_start, (ViewGroup)findViewById(R.id.dialog));

                    TextView remindView = (TextView)view.findViewById(R.id.id_button_cannel);
                    TextView notDeleteView = (TextView)view.findViewById(R.id.id_button_not_delete);
                    TextView deleteView = (TextView)view.findViewById(R.id.id_button_delete);

                    remindView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            m_Dialog.dismiss();
                        }
                    });

                    // Stores the keep-source choice in both the in-memory preference info and the
                    // "environment_setting" file before the copy starts, so both hold the same
                    // value; commit writes synchronously. The same steps with true follow for the
                    // delete choice.
                    notDeleteView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            m_Dialog.dismiss();

                            PreferenceManager.getInstance(DataMigrationActivity.this).getInfo()
                                    .setDataMigrationDelete(false);

                            SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
                                    "environment_setting", Context.MODE_PRIVATE);
                            SharedPreferences.Editor mEdit;
                            if (mSharedPref != null) {
                                mEdit = mSharedPref.edit();
                                mEdit.putBoolean("data_migration_delete", false);
                                mEdit.commit();
                            }

                            doDataMigration();
                        }
                    });

                    deleteView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            m_Dialog.dismiss();

                            PreferenceManager.getInstance(DataMigrationActivity.this).getInfo()
                                    .setDataMigrationDelete(true);

                            SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
                                    "environment_setting", Context.MODE_PRIVATE);
                            SharedPreferences.Editor mEdit;
                            if (mSharedPref != null) {
                                mEdit = mSharedPref.edit();
                                mEdit.putBoolean("data_migration_delete", true);
                                mEdit.commit();
                            }

                            doDataMigration();
                        }
                    });

                    build.setView(view);
                    build.setCancelable(false);
                    // m_Dialog is assigned here, before any of the three text buttons can be
                    // tapped, so their dismiss calls find this dialog.
                    m_Dialog = build.create();

                    m_Dialog.setCanceledOnTouchOutside(true);
                    m_Dialog.show();
                }
            });

            laterButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // In mode 3, declining is permanent after confirmation; in the other modes the
                    // button only postpones.
                    if (m_ShowMode == DATA_MIGRATION_SHOW_MODE_ENVIONMENT) {
                        MyLog.addLog(Tag, "clickListViewListener [Do not migrate] button is clicked.", false);

                        m_Dialog = new AlertDialog.Builder(DataMigrationActivity.this)
                                // message
                                .setMessage(R.string.msg_data_migration_cancel)
                                .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {

                                    // Declining writes the same end state as a finished copy:
                                    // migration not pending, the current SDK level as the
                                    // migration DB version, and an emptied migration table. The
                                    // screen then closes with RESULT_CANCELED.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // change DataMigrationNotCompleted
                                        PreferenceManager.getInstance(DataMigrationActivity.this).getInfo()
                                                .setDataMigrationNotCompleted(false);

                                        // change DBVer
                                        PreferenceManager.getInstance(DataMigrationActivity.this).getInfo()
                                                .setDBVerForDataMigration(Build.VERSION.SDK_INT);

                                        SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
                                                "environment_setting", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor mEdit;
                                        if (mSharedPref != null) {
                                            mEdit = mSharedPref.edit();
                                            mEdit.putBoolean("data_migration_not_completed", false);
                                            mEdit.putInt("data_migration_db_version", Build.VERSION.SDK_INT);
                                            mEdit.commit();
                                        }

                                        // clear DataMigration data
                                        FileManager.getInstance(DataMigrationActivity.this)
                                                .clearDataMigrationTable();

                                        // MainActivity.m_bDataMigrationActivity is set to false
                                        // when the choice screen is built, and to true on each
                                        // path that leaves this activity through a dialog.
                                        MainActivity.m_bDataMigrationActivity = true;

                                        finish();
                                        setResult(Activity.RESULT_CANCELED);
                                    }
                                }).setNegativeButton(R.string.input_button_cancel,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                .create();

                        m_Dialog.setCanceledOnTouchOutside(true);
                        m_Dialog.show();

                    } else {
                        // Postponing only clears MainActivity.m_bShowDataMigration and closes the
                        // screen. Unlike declining, it writes no preference and leaves the
                        // migration table alone.
                        MyLog.addLog(Tag, "clickListViewListener [Migrate Later] button is clicked.", false);

                        AlertDialog.Builder build = new AlertDialog.Builder(DataMigrationActivity.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View view = inflater.inflate(R.layout.data_migration_after, (ViewGroup)findViewById(R.id.dialog));

                        TextView content1View = (TextView)view.findViewById(R.id.id_show_dialog_content);
                        TextView content2View = (TextView)view.findViewById(R.id.id_show_dialog_content2);

                        content1View.setText(getResources().getString(R.string.msg_data_migration_after));
                        content2View.setText(getResources().getString(R.string.msg_data_migration_after_chbox));

                        build.setView(view);
                        build.setCancelable(false);
                        build.setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.m_bShowDataMigration = false;

                                MainActivity.m_bDataMigrationActivity = true;
                                finish();
                                setResult(Activity.RESULT_CANCELED);
                            }
                        });
                        build.setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        m_Dialog = build.create();
                        m_Dialog.setCanceledOnTouchOutside(true);
                        m_Dialog.show();
                    }

                }
            });

            // Reloads stored preferences. When no data path is stored it shows the fatal init
            // dialog, because getLogList and doCompleteResult build file paths from this value.
            PreferenceManager pref1 = PreferenceManager.getInstance(this);
            pref1.loadPreferenceInfo(this);
            String path = pref1.getInfo().getDataPath();
            if (path == null || path.equals("")) {
                showInitFailedMsg();
            }

            MainActivity.m_bDataMigrationActivity = false;
        }
    }

   
    @Override
    public void onBackPressed() {
        if (isLogResult) {
            isLogResult = false;
            doDataMigrationCompleted();
        } else if (m_ShowMode == DATA_MIGRATION_SHOW_MODE_ENVIONMENT) {
            MainActivity.m_bDataMigrationActivity = true;

            finish();
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Shared by the action-bar arrow on the mode-3 choice screen and on the log list, so both
     * behave exactly like the back key.
     */
    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Replaces the choice screen with the progress layout and binds the bar and label again,
     * because setContentView discarded the earlier views. The copy then runs off the main thread,
     * and its results come back through m_dataMigrationHandler.
     */
    private void doDataMigration() {
        setContentView(R.layout.data_migration_progress);

        customizedActionBar(R.string.txt_toolbar_data_migration, R.drawable.icon1);

        m_tvProgressCount = (TextView)findViewById(R.id.file_move_progressbar_hint);
        m_dataCopyBar = (ProgressBar)findViewById(R.id.file_move_progressbar);

        m_bCopyProcessing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                FileManager.getInstance(DataMigrationActivity.this).copyFileToDocuments(m_dataMigrationHandler);
            }
        }).start();
    }

    /**
     * Cannot be dismissed by back or outside touch. Retry restarts the copy in the progress layout
     * that onCreate already set up. The other button hides the migration menu for MainActivity and
     * closes the screen.
     */
    private void showDataMigrationNotCompletedMsg() {
        m_Dialog = new AlertDialog.Builder(DataMigrationActivity.this)
                // title
                .setTitle(R.string.msg_data_migration_not_completed_title)
                // message
                .setMessage(R.string.msg_data_migration_not_completed_content)
                .setPositiveButton(R.string.button_retry_data_migration, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileManager.getInstance(DataMigrationActivity.this).copyFileToDocuments(m_dataMigrationHandler);
                            }
                        }).start();
                    }
                }).setNegativeButton(R.string.button_not_retry_data_migration, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do not show the migration menu.
                        MainActivity.m_bShowDataMigration = false;

                        MainActivity.m_bDataMigrationActivity = true;

                        finish();
                        setResult(Activity.RESULT_CANCELED);
                    }
                }).create();
        m_Dialog.setCanceledOnTouchOutside(false);
        m_Dialog.setCancelable(false);
        m_Dialog.show();
    }

    private void showDataMigrationSpaceNotEnoughMsg() {
        // Required space in MB plus a 100 MB margin
        int mb = (int)(m_lDataSpace / 1024 / 1024) + 100;

        // Integer division truncates the megabytes before the margin is added. For example,
        // 524288000 bytes gives 500 + 100 = 600, and 1572864 bytes (1.5 MB) gives 1 + 100 = 101.
        // The result fills the format placeholder in the message string.
        String strContent = String.format(getResources().getString(R.string.msg_data_migration_not_enough_content), mb);

        m_Dialog = new AlertDialog.Builder(DataMigrationActivity.this)
                // title
                .setTitle(R.string.msg_data_migration_not_enough_title)
                // message
                .setMessage(strContent).setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainActivity.m_bDataMigrationActivity = true;

                        finish();
                        setResult(Activity.RESULT_CANCELED);
                    }
                }).create();
        // OK is the only way out: it closes the screen without writing any flag, so the migration
        // state is left as it was.
        m_Dialog.setCanceledOnTouchOutside(false);
        m_Dialog.setCancelable(false);
        m_Dialog.show();
    }

    /**
     * Created without a Looper argument during activity construction, so it runs on the main
     * thread and may touch views. msg.obj must be a non-null String, otherwise the cast or equals
     * call throws. Strings that match no branch only reach super.
     */
    private Handler m_dataMigrationHandler = new Handler() {
        public void handleMessage(Message msg) {
            final String strInfo = (String)msg.obj;

            if (strInfo.equals(DATA_MIGRATION_COPY_START)) {
                // The data migration starts
                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo().setDataMigrationNotCompleted(true);
                {
                    SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
                            "environment_setting", Context.MODE_PRIVATE);

                    SharedPreferences.Editor mEdit;
                    if (mSharedPref != null) {
                        mEdit = mSharedPref.edit();
                        mEdit.putBoolean("data_migration_not_completed", true);
                        mEdit.commit();
                    }
                }

                // For example, what = 40 sets the maximum to 40 and the position to 1. The label
                // update then shows "1/40" before any progress message arrives.
                m_maxCount = msg.what;

                if (m_dataCopyBar != null) {
                    // Set the maximum value
                    m_dataCopyBar.setMax(m_maxCount);
                    // The initial value is set to 1.
                    m_dataCopyBar.setProgress(1);

                    m_viewUpdateHandler.sendEmptyMessage(0);
                }
            } else if (strInfo.equals(DATA_MIGRATION_NO_DATA)) {
                // There is no target data.
                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo().setDataMigrationNotCompleted(false);

                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo()
                        .setDBVerForDataMigration(Build.VERSION.SDK_INT);

                {
                    SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
                            "environment_setting", Context.MODE_PRIVATE);

                    SharedPreferences.Editor mEdit;
                    if (mSharedPref != null) {
                        mEdit = mSharedPref.edit();
                        mEdit.putBoolean("data_migration_not_completed", false);
                        mEdit.putInt("data_migration_db_version", Build.VERSION.SDK_INT);
                        mEdit.commit();
                    }
                }

                // clear DataMigration data
                FileManager.getInstance(DataMigrationActivity.this).clearDataMigrationTable();

                m_bCopyProcessing = false;

                showDataMigrationCompletedDlg(getResources().getString(R.string.msg_data_migration_no_data_completed));

                cancelDataMigrationCompletedDlg(3000);
            } else if (strInfo.equals(DATA_MIGRATION_UPDATE_PROGRESS)) {
                // msg.what is the new position. The bar is set from a short-lived thread, and the
                // label refresh is posted back to the main thread through m_viewUpdateHandler.
                final int current = msg.what;

                // update progressbar
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_dataCopyBar != null) {
                            m_dataCopyBar.setProgress(current);
                            // update text
                            m_viewUpdateHandler.sendEmptyMessage(0);
                        }
                    }
                }).start();

            } else if (strInfo.equals(DATA_MIGRATION_COMPLETED)) {
                // Same bookkeeping as NO_DATA: both stores are updated before the migration table
                // is cleared. The completion dialog then closes the screen after 3000 ms.
                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo().setDataMigrationNotCompleted(false);
                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo()
                        .setDBVerForDataMigration(Build.VERSION.SDK_INT);

				{
					SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
					        "environment_setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor mEdit;
					if (mSharedPref != null) {
						mEdit = mSharedPref.edit();
						mEdit.putBoolean("data_migration_not_completed", false);
						mEdit.putInt("data_migration_db_version", Build.VERSION.SDK_INT);
						mEdit.commit();
					}
				}
                
                // clear DataMigration data
                FileManager.getInstance(DataMigrationActivity.this).clearDataMigrationTable();

                m_bCopyProcessing = false;

                showDataMigrationCompletedDlg(getResources().getString(R.string.msg_data_migration_completed));

                cancelDataMigrationCompletedDlg(3000);
            } else if (strInfo.equals(DATA_MIGRATION_SPACE_NOT_ENOUGH)) {
                // No flags are cleared here, so a pending flag written at COPY_START stays stored.
                m_bCopyProcessing = false;

                showDataMigrationSpaceNotEnoughMsg();
            } else if (strInfo.equals(DATA_MIGRATION_COMPLETED_NO_MSG)) {
                m_bCopyProcessing = false;

                finish();
            } else if (strInfo.equals(DATA_MIGRATION_COMPLETED_HAVE_ERROR)) {
                m_bCopyProcessing = false;
                
                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo().setDataMigrationNotCompleted(false);
                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo()
                        .setDBVerForDataMigration(Build.VERSION.SDK_INT);

                
    			{
    				SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
    				        "environment_setting", Context.MODE_PRIVATE);
    				SharedPreferences.Editor mEdit;
    				if (mSharedPref != null) {
    					mEdit = mSharedPref.edit();
    					mEdit.putBoolean("data_migration_not_completed", false);
    					mEdit.putInt("data_migration_db_version", Build.VERSION.SDK_INT);
    					mEdit.commit();
    				}
    			}
                
                // clear DataMigration data
                FileManager.getInstance(DataMigrationActivity.this).clearDataMigrationTable();
                
                // Unlike COMPLETED, this leaves the activity open on the result screen until the
                // user presses its close button.
                doDataMigrationCompleted();
              
            }

            super.handleMessage(msg);
        }
    };

    /**
     * what 0 redraws the "current/max" label from the bar's own values; other codes are ignored.
     * For example, a position of 12 with a maximum of 40 shows "12/40".
     */
    private Handler m_viewUpdateHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                int current = m_dataCopyBar.getProgress();
                int max = m_dataCopyBar.getMax();

                m_tvProgressCount.setText(String.format("%d/%d", current, max));
                break;
            }
        }
    };

    /**
     * Closes the current dialog and finishes the activity after tempTime milliseconds on a Timer
     * thread. The task cancels its own Timer first so that thread can end. Any Throwable is logged
     * instead of being thrown out of the timer thread.
     */
    private void cancelDataMigrationCompletedDlg(int tempTime) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    if (m_Dialog != null) {
                        m_Dialog.cancel();
                        m_Dialog = null;
                    }

                    MainActivity.m_bDataMigrationActivity = true;

                    finish();
                    setResult(Activity.RESULT_CANCELED);
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };
        timer.schedule(task, tempTime);
    }

    /**
     * Has no buttons: an outside touch or the timer started right after it closes it.
     */
    private void showDataMigrationCompletedDlg(String msg) {
        AlertDialog.Builder build = new AlertDialog.Builder(DataMigrationActivity.this);
        build.setMessage(msg);
        m_Dialog = build.create();

        m_Dialog.setCanceledOnTouchOutside(true);
        m_Dialog.show();
    }

    /**
     * Hides ConnectionManager's top window and turns off the wait-progress display before the
     * activity becomes visible.
     */
    @Override
    protected void onStart() {

        ConnectionManager cm = new ConnectionManager();
        cm.hideTopWindow();

        WaitProgressManager mgr = WaitProgressManager.getInstance();
        mgr.setShouldShowFlag(false);

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isAppBackground = SplashActivity.isApplicationSentToBackground(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Clears the copy flag even if a copy thread is still running, then passes this class to
        // ActivityTask.finishActivity.
        super.onDestroy();
        m_bCopyProcessing = false;
        ActivityTask.getInstance().finishActivity(this.getClass());
    }

    @Override
    protected void onResume() {
        // The keep-screen-on flag is added again on every resume, in addition to the one set in
        // onCreate.
        super.onResume();
        // Keep the screen on.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onRestart() {
        if (isAppBackground) {
            isAppBackground = false;
        }
        super.onRestart();
    }

    /**
     * Cannot be dismissed by back or outside touch. Its OK sets RESULT_OK before finishing, unlike
     * the other exit dialogs.
     */
    private void showDataMigrationCompletedHaveError() {
        m_Dialog = new AlertDialog.Builder(DataMigrationActivity.this)
                // title
                .setTitle(R.string.msg_data_migration_have_error_completed_title)
                // message
                .setMessage(R.string.msg_data_migration_have_error_completed_content)
                .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainActivity.m_bDataMigrationActivity = true;

                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }).create();
        m_Dialog.setCanceledOnTouchOutside(false);
        m_Dialog.setCancelable(false);
        m_Dialog.show();
    }
    
    /**
     * Select the title, path label and log file that doCompleteResult shows. Each value matches
     * one link on the result screen.
     */
    public static int DATA_MIGRATION_LOG_MODE_NO_ACCESS = 1;
    public static int DATA_MIGRATION_LOG_MODE_SERIALIZE = 2;
    public static int DATA_MIGRATION_LOG_MODE_NO_FILE = 3;

    /**
     * Builds the result screen. Each of the three sections is shown only when
     * FileManager.isHaveError reports its log file, and each link opens that log through
     * doCompleteResult.
     */
    private void doDataMigrationCompleted() {
        MyLog.addLog(Tag, "doDataMigrationCompleted( )  begin", false);

        setContentView(R.layout.data_migration_completed);
        
        customizedActionBar(R.string.txt_toolbar_data_migration, R.drawable.icon1);
        
        TextView title = (TextView)findViewById(R.id.id_datamigration_completed_title);
        
        LinearLayout noAccessLayout = (LinearLayout)findViewById(R.id.id_noaccess_layout);
        LinearLayout serializeLayout = (LinearLayout)findViewById(R.id.id_serialize_layout);
        LinearLayout noFileLayout = (LinearLayout)findViewById(R.id.id_nofile_layout);
        LinearLayout noAccessIconLayout = (LinearLayout)findViewById(R.id.id_noaccess_icon_layout);
        LinearLayout serializeIconLayout = (LinearLayout)findViewById(R.id.id_serialize_icon_layout);
        
        Button completedButton = (Button)findViewById(R.id.id_datamigration_completed_button);
        
        TextView noAccessContentView = (TextView)findViewById(R.id.id_noaccess_content);
        TextView noAccessLinkView = (TextView)findViewById(R.id.id_noaccess_link);
       
        TextView serializeContentView = (TextView)findViewById(R.id.id_serialize_content);
        TextView serializeLinkView = (TextView)findViewById(R.id.id_serialize_link);
        ImageView serializeIconView = (ImageView)findViewById(R.id.id_serialize_icon);
        
        TextView noFileContentView = (TextView)findViewById(R.id.id_nofile_content);
        TextView noFileLinkView = (TextView)findViewById(R.id.id_nofile_link);
        
        ImageView noAccessIconView = (ImageView)findViewById(R.id.id_noaccess_icon);
        final CheckBox showCheckBox = (CheckBox)findViewById(R.id.id_show_dialog_chbox);
        
        title.setText(getResources().getString(R.string.txt_data_migration_completed_result_title));
        
        completedButton.setText(getResources().getString(R.string.data_migration_log_result_button_close));
      
        if (FileManager.isHaveError("/SSCA_datamigration_noaccess.txt")) {
            noAccessLayout.setVisibility(View.VISIBLE);
            noAccessContentView.setVisibility(View.VISIBLE);
            noAccessLinkView.setVisibility(View.VISIBLE);
            
            noAccessIconLayout.setVisibility(View.VISIBLE);
            noAccessIconView.setVisibility(View.VISIBLE);

            noAccessLinkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    doCompleteResult(DATA_MIGRATION_LOG_MODE_NO_ACCESS);
                }
            });
            
        } else {
            noAccessLayout.setVisibility(View.GONE);
            noAccessContentView.setVisibility(View.GONE);
            noAccessLinkView.setVisibility(View.GONE);
            
            noAccessIconLayout.setVisibility(View.GONE);
            noAccessIconView.setVisibility(View.GONE);
        }
        
        // The icon row is hidden first because both the serialize and the no-file branches can
        // show it. It stays visible if either log reports errors.
        serializeIconLayout.setVisibility(View.GONE);
        serializeIconView.setVisibility(View.GONE);
        if (FileManager.isHaveError("/SSCA_datamigration_serialize.txt")) {
            serializeLayout.setVisibility(View.VISIBLE);
            serializeContentView.setVisibility(View.VISIBLE);
            serializeLinkView.setVisibility(View.VISIBLE);
            serializeIconView.setVisibility(View.VISIBLE);
            serializeIconLayout.setVisibility(View.VISIBLE);
            serializeIconView.setVisibility(View.VISIBLE);

            serializeLinkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    doCompleteResult(DATA_MIGRATION_LOG_MODE_SERIALIZE);
                }
            });
            
        } else {
            serializeLayout.setVisibility(View.GONE);
            serializeContentView.setVisibility(View.GONE);
            serializeLinkView.setVisibility(View.GONE);
            serializeIconView.setVisibility(View.GONE);
        }
        
        if (FileManager.isHaveError("/SSCA_datamigration_nofile.txt")) {
            noFileLayout.setVisibility(View.VISIBLE);
            noFileContentView.setVisibility(View.VISIBLE);
            noFileLinkView.setVisibility(View.VISIBLE);

            serializeIconLayout.setVisibility(View.VISIBLE);
            serializeIconView.setVisibility(View.VISIBLE);
            
            noFileLinkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    doCompleteResult(DATA_MIGRATION_LOG_MODE_NO_FILE);
                }
            });
            
        } else {
            noFileLayout.setVisibility(View.GONE);
            noFileContentView.setVisibility(View.GONE);
            noFileLinkView.setVisibility(View.GONE);
        }

        // The checkbox is inverted before storing: checked stores false for
        // is_show_envionment_menu. The value goes to both the preference info and the shared file.
        completedButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PreferenceManager.getInstance(DataMigrationActivity.this).getInfo().setIsShowEnvionmentMenu(!showCheckBox.isChecked());
                SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(
                        "environment_setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor mEdit;
                if (mSharedPref != null) {
                    mEdit = mSharedPref.edit();
                    mEdit.putBoolean("is_show_envionment_menu", !showCheckBox.isChecked());
                    mEdit.commit();
                }
                               
                MainActivity.m_bDataMigrationActivity = true;
                
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        
        MyLog.addLog(Tag, "doDataMigrationCompleted( )  end", false);
    }
    
    /**
     * Reads the data path followed by strLogName, for example the stored path plus
     * "/SSCA_datamigration_nofile.txt". Read errors are only printed, and the lines gathered so
     * far are still returned, so the caller always gets a list, possibly empty. InputStreamReader
     * decodes with the platform default charset.
     */
    private ArrayList<String> getLogList(String strLogName) {
        MyLog.addLog(Tag, "getLogList()  begin strLogName=" + strLogName, false);

        ArrayList<String> list = new ArrayList<String>();

        String strExternalPath = PreferenceManager.getInstance(this).getInfo().getDataPath();

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(strExternalPath + strLogName);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            // Only lines starting with a middle dot are log entries
            String data = null;
            while ((data = br.readLine()) != null) {
                if (data.startsWith("・"))
                    list.add(data);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the file stream is closed explicitly.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        MyLog.addLog(Tag, "getLogList()  end", false);

        return list;
    }

    private void doCompleteResult(int logMode) {
        MyLog.addLog(Tag, "doCompleteResult()  begin logMode=" + logMode, false);
        // Set before the layout switch so that the back key and the back arrow return to the
        // result screen.
        isLogResult = true;
        setContentView(R.layout.data_migration_log);
        customizedActionBar(R.string.txt_toolbar_data_migration, R.drawable.icon1, R.drawable.return_unpressed, true,
                backListener);

        // The serialize log shows the app's data path with a trailing separator. The other two
        // logs show the ScanSnap folder under external storage.
        String strExternalPathWithSeport = PreferenceManager.getInstance(this).getInfo().getDataPath()
                + File.separator;

        File file = Environment.getExternalStorageDirectory();
        String strExternalPath = "";
        // If there is no external storage directory, the path label for the no-access and no-file
        // logs is left empty.
        if (file != null) {
            strExternalPath = file.getAbsolutePath() + File.separator + "ScanSnap" + File.separator;
        }

        String strLogName = null;
        ArrayList<String> list = null;

        m_logView = (ListView)findViewById(R.id.id_log_listview);

        TextView title = (TextView)findViewById(R.id.id_log_title);

        TextView path = (TextView)findViewById(R.id.id_log_path);

        if (logMode == DATA_MIGRATION_LOG_MODE_NO_ACCESS) {
            title.setText(getResources().getString(R.string.log_result_title_no_access));
            path.setText(strExternalPath);
            strLogName = "/SSCA_datamigration_noaccess.txt";
        } else if (logMode == DATA_MIGRATION_LOG_MODE_SERIALIZE) {
            title.setText(getResources().getString(R.string.log_result_title_serialize));
            path.setText(strExternalPathWithSeport);
            strLogName = "/SSCA_datamigration_serialize.txt";
        } else if (logMode == DATA_MIGRATION_LOG_MODE_NO_FILE) {
            title.setText(getResources().getString(R.string.log_result_title_no_file));
            path.setText(strExternalPath);
            strLogName = "/SSCA_datamigration_nofile.txt";
        }

        list = getLogList(strLogName);

        LogListAdapter adapter = new LogListAdapter(DataMigrationActivity.this, list);

        m_logView.setAdapter(adapter);

        MyLog.addLog(Tag, "doCompleteResult()  end", false);
    }
    
    /**
     * Cannot be dismissed by an outside touch. Its callback closes every activity tracked by
     * ActivityTask and then kills this process.
     */
    private void showInitFailedMsg() {
        // Show initialization failed msg.
        m_initFailedDialog = new InitFailedDialog(this, R.style.CustomDialog);
        m_initFailedDialog.setCallback(new InitFailedDialogCallback() {
            @Override
            public void callback() {
                m_initFailedDialog.dismiss();
                ActivityTask.getInstance().exit();
                Process.killProcess(Process.myPid());
            }
        });
        m_initFailedDialog.setCanceledOnTouchOutside(false);
        m_initFailedDialog.show();
    }
    
    /**
     * Shows one log line per row; the list passed in is used as given.
     */
    public static class LogListAdapter extends BaseAdapter {
        ArrayList<String> list;

        private LayoutInflater mInflater;

        private Context con;

        public LogListAdapter(Context context_p, ArrayList<String> list) {
            super();
            this.list = list;
            this.con = context_p;
            mInflater = LayoutInflater.from(context_p);
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new data_migration_result_text row on each call and fills it with the line at
         * position. If anything throws, the error is logged and convertView is returned unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            synchronized (m_logView) {
                try {
                    View itemView = mInflater.inflate(R.layout.data_migration_result_text, null);

                    TextView hostTextView = (TextView)itemView.findViewById(R.id.id_log_text);
                    String strHost = list.get(position);
                    hostTextView.setText(strHost);
                    view = itemView;
                } catch (Throwable e) {
                    android.util.Log.e(Tag, "Host name disappeared.", e);
                    MyLog.e(Tag, "Host name disappeared.", e);
                    e.printStackTrace();
                }
            }

            return view;
        }
    }
}
