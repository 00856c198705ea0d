/*
 * Shows a single-choice list of connectable hosts (computers and scanners, plus no-connection,
 * manual IP and refresh rows) and passes the chosen host to the bound service through
 * m_serviceBinder. After binding, doRefresh starts five chained UpdateIPAddressTask passes, the
 * first pausing device finding for an immediate host list update and the last restarting it; with
 * auto update on, UpdateIPAddressHandler then rebuilds the list every three seconds. updateIPList
 * fills the static mListItems array that IPListAdapter renders, and the static m_listView is the
 * lock the rebuild, clicks and getView share. Row clicks start asynchronous host specification
 * whose completion usually returns to the previous screen.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ScanSnap connected PC selection screen
 * 
 */
public class ConnectionListActivity extends ServiceBindActivity {

    // Debug message Tag on logcat
    private static final String Tag = "ConnectionListActivity";

    // ListViewに表示するListItem配列
    private static ListItem mListItems[];

    // 表示リフレッシュボタン
    public static ImageButton m_updateButton;

    // リスト表示用ListView
    private static ConnectListView m_listView;

    // リスト表示用Adapter
    public static IPListAdapter mAdapter;

    // UpdateIpAddressHandlerに指定するメッセージ
    private final int MSG_UPDATE_IPADDRESS_VIEW = 1;
    /**
     * Posted by every UpdateIPAddressTask pass. Unlike MSG_UPDATE_IPADDRESS_VIEW it does not
     * rebuild the array; it pushes the array the pass already built into the adapter and is what
     * re-enables the list view that onResume and onStart disable.
     */
    private final int MSG_UPDATE_IPADDRESS_VIEW_FROM_TASK = 2;
    private boolean m_bIsItemClicking = false;

    // 単位:ミリ秒、リスト更新間隔
    private static final int UPDATE_IPADDRESS_VIEW_TIME = 3000;
    /**
     * Background sleep of every UpdateIPAddressTask pass in milliseconds, which spaces the list
     * rebuilds of one refresh chain about one second apart.
     */
    private static final int UPDATE_NOW_WAIT = 1000;
    /**
     * Counts finished task passes: doRefresh resets it to 0, each onPostExecute adds one, and the
     * chain stops once it reaches 5.
     */
    private int m_nUpdateTimes = 0;
    /**
     * The pass currently running in the refresh chain, kept so cancelUpdateTask can cancel it.
     * Passes started from the update button are never stored here.
     */
    private UpdateIPAddressTask m_updateIPAddressTask = null;

    /**
     * Id passed to showDialog; onCreateDialog and onPrepareDialog handle only this id.
     */
    private static final int DIALOG_IP_ADDRESS_INPUT = 1;
    // Dialog whose address fields already carry the focus watchers
    private Dialog m_ipWatchedDialog = null;
    // 表示更新中フラグ
    private static boolean m_bRefreshClicked = false;

    /**
     * Created in doChildOnBindComplete and set to null in onStop, which is why every place that
     * schedules the periodic rebuild checks it for null first.
     */
    private UpdateIPAddressHandler mtimeHandler;

    // onItemClick of list top page
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Dispatches on the type of the clicked row in mListItems. Every branch that specifies a
        // host assigns m_specifyHostListener before calling the async method and locks rotation
        // until that listener calls allowScreenRotate.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            // 設定ボタンを連打時に、多重処理防止
            if (m_bIsItemClicking == true) {
                return;
            }
            // Guards against rapid repeated clicks. The branches below reset it before returning.
            m_bIsItemClicking = true;

            // Locks on the static list view, the same object UpdateIPAddressHandler, onPostExecute
            // and IPListAdapter.getView lock on, so those blocks cannot replace mListItems while
            // this click reads it.
            synchronized (m_listView) {
                try {
                    m_toggle_check_change = false;

                    // Row 0 is always this row. The host is specified with two empty strings, 0
                    // and two false flags, the same call the IP row makes before its dialog, and
                    // on completion the screen goes back.
                    if (mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_NO_CONNECTION) {
                        try {
                            // スキャン中は実行しない
                            if (m_bIsScaning == true) {
                                m_bIsItemClicking = false;
                                return;
                            }

                            // 二重処理防止
                            if (WaitProgressManager.getInstance()
                                    .getWaitProgressFlag() == false) {
                                WaitProgressManager.getInstance()
                                        .setWaitProgressFlag(true);

                                // Specify host listener
                                m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
                                    @Override
                                    public void OnSpecifyHostAsyncCompleted() {
                                        allowScreenRotate();

                                        if (isFinishing() == false) {
                                            showPrevActivity();
                                        }
                                    }
                                };
                                // Rotation stays locked from here until
                                // OnSpecifyHostAsyncCompleted calls allowScreenRotate.
                                forbitScreenRotate();

                                m_serviceBinder.specifyHostAsync("", "",
                                        0, false, false);
                            }
                            m_bIsItemClicking = false;
                            return;
                        } catch (Throwable e) {
                            // An exception here skips the return below, so control falls through
                            // to the end of the method and goes back to the previous screen.
                            MyLog.e(Tag, "Failed to specifyHost.", e);
                            e.printStackTrace();
                        }
                    } else if (mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_IP_SPECIFY) {

                        // スキャン中は実行しない
                        if (m_bIsScaning == true) {
                            m_bIsItemClicking = false;
                            return;
                        }

                        // Unlike the other host branches this one neither checks nor sets the
                        // WaitProgressManager flag and does not go back; it first runs the empty
                        // specification and only opens the address dialog in the completion
                        // callback.
                        if (m_serviceBinder != null) {
                            // Specify host listener
                            m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
                                @Override
                                public void OnSpecifyHostAsyncCompleted() {
                                    try{
                                        allowScreenRotate();

                                        // Checks row 0, the no-connection row, once the empty
                                        // specification has completed.
                                        m_listView.setItemChecked(0, true);

                                        // Keep-screen-on follows the auto update preference: on
                                        // with auto update, cleared without it.
                                        if (m_prefInfo.getAutoUpdate()) {
                                            getWindow()
                                                    .addFlags(
                                                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        } else {
                                            getWindow()
                                                    .clearFlags(
                                                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        }

                                        // showDialog builds the dialog through onCreateDialog only
                                        // the first time and runs onPrepareDialog on every call,
                                        // which empties the four fields.
                                        showDialog(DIALOG_IP_ADDRESS_INPUT);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            forbitScreenRotate();
                            m_serviceBinder.specifyHostAsync("", "", 0, false,
                                    false);
                        }

                        m_bIsItemClicking = false;
                        return;
                    } else if (mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_REFERESHN) {
                        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);

                        // A refresh starts only with Wi-Fi on and no refresh chain running;
                        // otherwise the check is moved from the refresh row back to the chosen
                        // host's row.
                        if (wifi.isWifiEnabled() == true) {
                            // スキャン中ボタンロック
                            if (m_bRefreshClicked == true) {
                                m_bIsItemClicking = false;
                                return;
                            }

                            // A pending periodic rebuild is removed so it does not fire during the
                            // new chain; pass five schedules the next one again.
                            if (PreferenceManager.getInstance(ConnectionListActivity.this).getInfo().getAutoUpdate()
                                    && (mtimeHandler != null)) {
                                mtimeHandler.removeMessages(MSG_UPDATE_IPADDRESS_VIEW);
                            }

                            doRefresh();
                        } else {
                            setHostItemSelected();
                        }
                        m_bIsItemClicking = false;
                        return;
                    } else if (mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_COMPUTER_HEADER
                            || mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_SCANNER_HEADER
                            || mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_OTHER_HEADER) {
                        // Clicking a header only restores the check to the chosen host's row (or
                        // row 0) and keeps the screen open.
                        setHostItemSelected();
                        m_bIsItemClicking = false;
                        return;
                        
                    } else if (mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_COMPUTER_NAME) {

                        // スキャン中は実行しない
                        if (m_bIsScaning == true) {
                            m_bIsItemClicking = false;
                            return;
                        }

                        // 二重処理防止
                        if (WaitProgressManager.getInstance()
                                .getWaitProgressFlag() == false) {
                            WaitProgressManager.getInstance()
                                    .setWaitProgressFlag(true);

                            if (m_serviceBinder != null) {
                                try {
                                    // Specify host listener
                                    m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
                                        @Override
                                        public void OnSpecifyHostAsyncCompleted() {
                                            allowScreenRotate();

                                            if (isFinishing() == false) {
                                                showPrevActivity();
                                            }
                                        }
                                    };
                                    forbitScreenRotate();

                                    // Computers are specified by the row's address and name with
                                    // false and no product name; the scanner branch below passes
                                    // true and the row's product name. Nothing is sent when the
                                    // name is null.
                                    if (mListItems[position].getItemName() != null) {
                                        m_serviceBinder
                                                .specifyHostUnicastAsync(
                                                        mListItems[position]
                                                                .getIPAddress(),
                                                        mListItems[position]
                                                                .getItemName()
                                                                .toString(),
                                                        false, null);
                                    }
                                } catch (Throwable e) {
                                    MyLog.e(Tag, "Failed to specifyHost.", e);
                                    e.printStackTrace();
                                }

                            }
                        }
                        m_bIsItemClicking = false;
                        return;
                        
                    } else if (mListItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_SCANNER_NAME) {

                        // スキャン中は実行しない
                        if (m_bIsScaning == true) {
                            m_bIsItemClicking = false;
                            return;
                        }

                        // 二重処理防止
                        if (WaitProgressManager.getInstance()
                                .getWaitProgressFlag() == false) {
                            WaitProgressManager.getInstance()
                                    .setWaitProgressFlag(true);

                            if (m_serviceBinder != null) {
                                m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
                                    @Override
                                    public void OnSpecifyHostAsyncCompleted() {
                                        try{
                                            allowScreenRotate();

                                            if (isFinishing() == false) {
                                                showPrevActivity();
                                            }
                                        } catch (Throwable e) {
                                            MyLog.e(Tag, "Failed to specifyHost.", e);
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                forbitScreenRotate();

                                if (mListItems[position].getItemName() != null) {
                                   m_serviceBinder
                                   .specifyHostUnicastAsync(
                                           mListItems[position]
                                            .getIPAddress(),
                                           mListItems[position]
                                            .getItemName()
                                            .toString(),
                                           true,
                                           mListItems[position].getProductName());
                                }
                            }
                            // This return sits inside the wait-flag check, so when the flag is
                            // already set a scanner click falls through to the end of the method
                            // and leaves the screen, while a computer click returns and stays.
                            m_bIsItemClicking = false;
                            return;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.e(Tag, "OnItemClickListener Throwable", e);
                }
            }

            // Reached only when no branch returned, for example after a caught exception or from a
            // scanner click while the wait flag is set.
            if (isFinishing() == false) {
                showPrevActivity();
            }
            m_bIsItemClicking = false;
        }
    };

    /**
     * ネットワークに接続されたコンピュータの一覧を更新するスレッドを停止する
     * 
     */
    private void cancelUpdateTask() {
        // Acts only while a refresh chain holds the lock. A cancelled AsyncTask does not run
        // onPostExecute, so the chain stops and never reaches pass five; device finding, paused by
        // the first pass, is restarted here instead. The lock is cleared even when no task is
        // stored.
        if (m_bRefreshClicked) {
            if (m_updateIPAddressTask != null) {
                m_updateIPAddressTask.cancel(true);
                if (m_serviceBinder != null) {
                    m_serviceBinder.restartDeviceFinding();
                }
            }
            m_bRefreshClicked = false;
        }
    }

    /**
     * Back key event
     */
    @Override
    public void onBackPressed() {
        // Stops any refresh chain before the activity finishes, so no further pass rebuilds the
        // list after leaving.
        MyLog.d(Tag, "onBackPressed");

        cancelUpdateTask();

        super.onBackPressed();
    }

    /**
     * Go to the last screen
     */
    private void showPrevActivity() {
        MyLog.d(Tag, "showPrevActivity");
        // Goes back through onBackPressed, so leaving after a row click or a successful dialog
        // also cancels a running refresh.
        onBackPressed();
    }

    /**
     * 更新ボタンをクリックした場合の処理
     */
    private View.OnClickListener clickBtnUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setProgressBarIndeterminateVisibility(true);

            try {
                // Runs one pass with no arguments, so doInBackground skips pauseDeviceFinding and
                // updateHostListNow and only sleeps. Its onPostExecute still adds one to the
                // shared m_nUpdateTimes, and once that count is 4 or more it hides the spinner
                // turned on above.
                UpdateIPAddressTask updateIPAddrsTask = new UpdateIPAddressTask();
                updateIPAddrsTask.execute();
            } catch (Throwable e) {
                Log.e(Tag,
                        "Failed to start async task to update the host lists", e);
                MyLog.e(Tag,
                        "Failed to start async task to update the host lists.",
                        e);
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onStartScan() {
        // Disables the list whenever this scan hook runs; the next task pass's
        // MSG_UPDATE_IPADDRESS_VIEW_FROM_TASK message enables it again.
        m_listView.setClickable(false);
        m_listView.setEnabled(false);
    }

    /**
     * Sets up the connection list view and the update button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which is why the progress feature
        // is requested ahead of super.onCreate; the spinner is then toggled with
        // setProgressBarIndeterminateVisibility.
        MyLog.d(Tag, "onCreate");

        // Enable the loading indicator
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // Phone
        if ((OSUtils.IsChromeOS() == false)
                && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {

            try {
                // Portrait is forced unless OSUtils.IsChromeOS() is true or the screen layout size
                // is xlarge; an IllegalStateException from the request is only logged.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                MyLog.d(Tag,
                        "setRequestedOrientation() IllegalStateException");
            }
        }

        // レイアウト表示
        setContentView(R.layout.connectionlist);

        customizedActionBar(R.string.connection_list_title, R.drawable.icon1,
                R.drawable.return_unpressed, true, new BackBtnListener());

        // Replaces the static list view on each onCreate; the adapter and the synchronized blocks
        // all use whichever view was assigned last.
        m_listView = (ConnectListView) findViewById(R.id.ListView01);
        m_listView.setItemsCanFocus(false);
        m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        m_listView.setOnItemClickListener(itemClickListener);
        
        m_updateButton = (ImageButton) findViewById(R.id.ImageButtonUpdate);
        m_updateButton.setOnClickListener(clickBtnUpdateListener);

        // Handler that later clears keep-screen-on; only onPostExecute arms it, when auto update
        // is off.
        m_timeHandler = new KeepWindowOnHandler();
    }

    @Override
    protected void onStart() {
        MyLog.d(Tag, "onStart");
        super.onStart();

        // chrome os case
        if(OSUtils.IsChromeOS() == true){
            // Together with onResume, which disables the list when IsChromeOS() is false, the list
            // starts disabled in both cases until a task pass posts
            // MSG_UPDATE_IPADDRESS_VIEW_FROM_TASK.
            m_listView.setClickable(false);
            m_listView.setEnabled(false);
        }
    }

    /**
     * Enables the update button according to the Wi-Fi state.
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        MyLog.d(Tag, "onResume");

        super.onResume();

        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);

        // The update button's state is re-read from Wi-Fi on every resume: enabled only while
        // Wi-Fi is on.
        if (wifi.isWifiEnabled() == true) {
            m_updateButton.setEnabled(true);
        } else {
            m_updateButton.setEnabled(false);
        }

        // not chrome os case
        if(OSUtils.IsChromeOS() == false){
            m_listView.setClickable(false);
            m_listView.setEnabled(false);
        }

        curContext = this;
    }

    private class MyStoreData extends StoreData {

    }

    @Override
    protected void onBindComplete() {
        super.onBindComplete();
    }

    @Override
    protected void doChildOnBindComplete() {
        // Runs once the service is bound. Device finding is terminated, a refresh chain starts,
        // and the first periodic rebuild is scheduled three seconds out whatever the auto update
        // setting; later ones depend on it.
        if(m_serviceBinder != null){
            m_serviceBinder.terminateDeviceFinding();
        }

        // リストの更新を開始
        doRefresh();

        // リスト更新タイマー
        mtimeHandler = new UpdateIPAddressHandler();

        Message msg = mtimeHandler.obtainMessage(MSG_UPDATE_IPADDRESS_VIEW);
        mtimeHandler.sendMessageDelayed(msg, UPDATE_IPADDRESS_VIEW_TIME);
    }

    // レイアウトリセット時に情報保持
    @Override
    public MyStoreData onRetainCustomNonConfigurationInstance() {
        // On a configuration change the dialog manager is carried over in MyStoreData, and any
        // refresh chain is cancelled since its passes belong to this instance.
        MyStoreData myData = new MyStoreData();
        myData.managerDlg = m_managerDlg;

        cancelUpdateTask();

        return myData;
    }

    @Override
    protected void onStop() {
        MyLog.d(Tag, "onStop");

        super.onStop();

        // Removing the pending rebuild and dropping the handler stops the periodic cycle; a
        // running chain still finishes, but pass five skips scheduling because mtimeHandler is
        // null.
        if (mtimeHandler != null) {
            mtimeHandler.removeMessages(MSG_UPDATE_IPADDRESS_VIEW);
        }
        mtimeHandler = null;
    }

    // リストの表示更新
    private void doRefresh() {
        // Resets the list to the four fixed rows with a new adapter before the chain starts, so
        // hosts from the previous list vanish until the first pass rebuilds it.
        synchronized (this) {
            initListItem();

            mAdapter = new IPListAdapter(ConnectionListActivity.this,
                    android.R.layout.simple_list_item_single_choice, mListItems);
            m_listView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            
            setHostItemSelected();
        }

        // Static lock read by the click listener and by getView, which disables the refresh row
        // while it is set; pass five or cancelUpdateTask clears it.
        m_bRefreshClicked = true;

        // Enable the loading indicator
        setProgressBarIndeterminateVisibility(true);

        try {
            // 表示更新回数初期化
            m_nUpdateTimes = 0;

            m_updateIPAddressTask = new UpdateIPAddressTask();
            // true makes only this first pass pause device finding and request an immediate host
            // list update; later passes run with false.
            m_updateIPAddressTask.execute(true);
        } catch (Throwable e) {
            Log.e(Tag,
                    "Failed to start async task to update the host lists", e);
            MyLog.e(Tag,
                    "Failed to start async task to update the host lists.", e);
            e.printStackTrace();
        }
    }

    // Called each time before the dialog is shown; moves the focus between
    // the address fields
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        switch (id) {
        case DIALOG_IP_ADDRESS_INPUT:
            final AlertDialog alertDlg = (AlertDialog) dialog;
            final EditText ipText1 = (EditText) alertDlg
                    .findViewById(R.id.EditText01);
            final EditText ipText2 = (EditText) alertDlg
                    .findViewById(R.id.EditText02);
            final EditText ipText3 = (EditText) alertDlg
                    .findViewById(R.id.EditText03);
            final EditText ipText4 = (EditText) alertDlg
                    .findViewById(R.id.EditText04);
            // Empties all four fields, so the dialog opens blank each time.
            loadSelectedIPAddress(ipText1, ipText2, ipText3, ipText4);

            ipText1.requestFocus();
            // Focus moves to the next field after three characters. The fourth field has no
            // watcher. The watchers are added once for each dialog instance.
            if (m_ipWatchedDialog != dialog) {
            m_ipWatchedDialog = dialog;
            ipText1.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    // After a third character, e.g. typing 192, focus moves to the next field. The
                    // check reads the whole text s, so any edit that leaves a field at three
                    // characters also moves focus.
                    if (s.length() == 3) {
                        ipText2.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });

            ipText2.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    if (s.length() == 3) {
                        ipText3.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });

            ipText3.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    if (s.length() == 3) {
                        ipText4.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
            }

            // Posted 100 ms later rather than called now, because onPrepareDialog runs before the
            // dialog is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(ipText1, InputMethodManager.SHOW_FORCED);
                 }
              }, 100);

            break;
        }
        // Calls the two-argument super method for every id, including ones this switch does not
        // handle.
        super.onPrepareDialog(id, dialog);
    }

    // Called once when the dialog is created
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        // Returns null for any id other than DIALOG_IP_ADDRESS_INPUT.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_IP_ADDRESS_INPUT:
            View textEntryView = LayoutInflater.from(this).inflate(
                    R.layout.ip_address_input, null);

            final EditText txtIP1 = (EditText) textEntryView
                    .findViewById(R.id.EditText01);
            final EditText txtIP2 = (EditText) textEntryView
                    .findViewById(R.id.EditText02);
            final EditText txtIP3 = (EditText) textEntryView
                    .findViewById(R.id.EditText03);
            final EditText txtIP4 = (EditText) textEntryView
                    .findViewById(R.id.EditText04);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.ip_address_input_title)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.input_button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // All four fields must pass checkIPAddress. On any failure the
                                    // error text is shown with 5000 passed to MyToast, and the
                                    // dialog still closes because AlertDialog buttons dismiss it.
                                    if (checkIPAddress(txtIP1) == true
                                            && checkIPAddress(txtIP2) == true
                                            && checkIPAddress(txtIP3) == true
                                            && checkIPAddress(txtIP4) == true) {
                                        // Sends the address to the service, then goes back, which
                                        // also cancels a running refresh chain.
                                        connectSelectedIPAddress(txtIP1,
                                                txtIP2, txtIP3, txtIP4);
                                        if (isFinishing() == false) {
                                            showPrevActivity();
                                        }
                                    } else {
                                        MyToast.showMyToastOrDialog(
                                                ConnectionListActivity.this,
                                                getResources().getString(
                                                        R.string.err_msg_ip_incorrect),
                                                        5000);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.input_button_cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing beyond the dismissal AlertDialog performs
                                // itself.
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                }
                            }).create();
            break;
        }
        return dialog;
    }
    
    /**
     * Checks the row whose address equals the chosen host's address, copied into a new String
     * first. If several rows match, each is checked in turn and single choice mode leaves the last
     * one. With no binder, no chosen host, an empty address or no match, row 0 is checked.
     */
    void setHostItemSelected(){
        try {
            if (m_serviceBinder != null) {
                if (m_serviceBinder.getHostInfoToConnect() != null) {
                    String ip = null;
                    if (m_serviceBinder.getHostInfoToConnect().getIPAddress() != null) {
                        ip = new String(m_serviceBinder
                                .getHostInfoToConnect().getIPAddress());
                    }

                    boolean selected = false;
                    if (ip != null && ip.length() > 0) {
                        for (int i = 0; i < mListItems.length; i++) {
                            if (mListItems[i].getIPAddress() != null
                                    && mListItems[i].getIPAddress().equals(ip)) {
                                m_listView.setItemChecked(i, true);
                                selected = true;
                            }
                        }
                    }
                    if (!selected) {
                        m_listView.setItemChecked(0, true);
                    }
                } else {
                    m_listView.setItemChecked(0, true);
                }
            } else {
                m_listView.setItemChecked(0, true);
            }
        } catch (Throwable e) {
            MyLog.e(Tag, "Failed to setHostItemSelected.", e);
            e.printStackTrace();
        }        
    }

    /**
     * Created on the UI thread, so both messages are handled there. The periodic message rebuilds
     * mListItems itself from the service's host list; the task message only shows what a pass
     * already built.
     */
    private class UpdateIPAddressHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

            // Update list when it displays list(connect list)
            case MSG_UPDATE_IPADDRESS_VIEW:
                synchronized (m_listView) {
                    updateIPList();

                    // setItems is required because updateIPList assigns a new array and the
                    // adapter otherwise keeps reading the old one.
                    mAdapter.setItems(mListItems);
                    mAdapter.notifyDataSetChanged();
                    
                    setHostItemSelected();
                }
                if (PreferenceManager.getInstance(ConnectionListActivity.this).getInfo().getAutoUpdate()) {
                    // The rebuild repeats only with auto update on; otherwise this message runs
                    // once and the cycle ends.
                    resetUpdateViewTime();
                }
                break;

            case MSG_UPDATE_IPADDRESS_VIEW_FROM_TASK:
                synchronized (m_listView) {
                    // The adapter can be null only if doRefresh has not run yet in this process.
                    if (mAdapter != null) {
                        mAdapter.setItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                        
                        setHostItemSelected();
                        // The list stays disabled from onResume or onStart until this point, so
                        // clicks are possible only after a pass has shown fresh data.
                        m_listView.setClickable(true);
                        m_listView.setEnabled(true);
                    }
                }
                break;
            default:
                break;
            }

        }
    }

    /**
     * Accepts a field only if it is non-empty and parses to 0 through 255, e.g. 255 passes and 256
     * fails.
     */
    private boolean checkIPAddress(EditText editText) {
        String stripText = editText.getText().toString();

        if (stripText.length() == 0) {
            return false;
        }

        int value = Integer.parseInt(stripText);

        if (value > 255 || value < 0) {
            return false;
        }
        return true;
    }

    private void loadSelectedIPAddress(EditText ipText1, EditText ipText2,
            EditText ipText3, EditText ipText4) {
        ipText1.setText("");
        ipText2.setText("");
        ipText3.setText("");
        ipText4.setText("");
    }

    private void connectSelectedIPAddress(EditText ipText1, EditText ipText2,
            EditText ipText3, EditText ipText4) {
        String strIPAdress = ipText1.getText().toString() + "."
                + ipText2.getText().toString() + "."
                + ipText3.getText().toString() + "."
                + ipText4.getText().toString();

        try {
            Message msg = Message.obtain(null, 106);
            msg.obj = strIPAdress;

            if (m_serviceBinder != null) {
                m_serviceBinder.performMsgLater(msg, 0);
            }
        } catch (Throwable e) {
            MyLog.e(Tag, "Failed to specifyHost.", e);
            e.printStackTrace();
        }
    }

    /**
     * Removing first means a call replaces, rather than adds to, any rebuild already pending in
     * this handler.
     */
    private void resetUpdateViewTime() {
        if (mtimeHandler != null) {
            mtimeHandler.removeMessages(MSG_UPDATE_IPADDRESS_VIEW);
            Message msg = mtimeHandler.obtainMessage(MSG_UPDATE_IPADDRESS_VIEW);
            mtimeHandler.sendMessageDelayed(msg, UPDATE_IPADDRESS_VIEW_TIME);
        }
    }

    /**
     * Rebuilds mListItems from the service's host list, grouping rows into a computer section and
     * a scanner section that appear only when non-empty.
     */
    private void updateIPList() {
        ArrayList<ListItem> lstHost = new ArrayList<ListItem>();

        try {
            int computer = 0;
            int scanner = 0;

            // HostListを取得してリストを作成する
            if (m_serviceBinder != null) {
                ConcurrentHashMap<String, HostInfo> listHost = m_serviceBinder
                        .getHostList();

                // The host to connect is added even when it is not in the
                // host list.
                HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();

                @SuppressWarnings("rawtypes")
                Iterator iterator = null;

                boolean result = false;

                // With no binder or no host list the iterator stays null and only the chosen host,
                // if any, is added.
                if (listHost != null && listHost.entrySet() != null) {
                    iterator = listHost.entrySet().iterator();
                }

                while (iterator != null && iterator.hasNext()) {

                    HostInfo Info = (HostInfo) ((Map.Entry<?, ?>) iterator
                            .next()).getValue();

                    enmItemType itemType = null;
                    String name = Info.getHostName();
                    String ip = Info.getIPAddress();
                    int hostType = Info.getHostType();
                    String productName = Info.getProductName();

                    // 48: scanner
                    if (hostType == 48) {
                        itemType = enmItemType.CON_ITEM_TYPE_SCANNER_NAME;
                        scanner++;
                    } else {
                        itemType = enmItemType.CON_ITEM_TYPE_COMPUTER_NAME;
                        computer++;
                    }

                    lstHost.add(new ListItem(name, ip, itemType,
                            productName));

                    // Records whether the chosen host appeared, so the block below appends it only
                    // when it did not.
                    if (hostInfo != null && hostInfo.getIPAddress() != null
                            && hostInfo.getIPAddress().equals(ip)) {
                        result = true;
                    }
                }

                if (!result && hostInfo != null) {
                    enmItemType itemType = null;

                    if (hostInfo.getHostType() == 48) {
                        itemType = enmItemType.CON_ITEM_TYPE_SCANNER_NAME;
                        scanner++;
                    } else {
                        itemType = enmItemType.CON_ITEM_TYPE_COMPUTER_NAME;
                        computer++;
                    }

                    MyLog.addLog(Tag,
                            "hostInfo.getHostName()=>"
                                    + hostInfo.getHostName()
                                    + " hostInfo.getIPAddress()=>"
                                    + hostInfo.getIPAddress(), false);
                    lstHost.add(new ListItem(hostInfo.getHostName(), hostInfo
                            .getIPAddress(), itemType, hostInfo.getProductName()));
                }
            }

            // Four fixed rows (no connection, other header, IP entry, refresh) plus one header per
            // non-empty section. With two computers and one scanner the size is 4 + 2 + 3 = 9: 0
            // no connection, 1 computer header, 2-3 computers, 4 scanner header, 5 scanner, 6
            // other header, 7 IP entry, 8 refresh.
            int initCount = 4;

            if (computer > 0) {
                initCount++;
            }

            if (scanner > 0) {
                initCount++;
            }

            mListItems = new ListItem[initCount + lstHost.size()];

            mListItems[0] = new ListItem(
                    getResources().getString(R.string.txt_no_connection), "",
                    enmItemType.CON_ITEM_TYPE_NO_CONNECTION, "");

            int counter = 0;

            if (computer > 0) {
                mListItems[1] = new ListItem(getResources().getString(
                        R.string.txt_computer_list_head), "",
                        enmItemType.CON_ITEM_TYPE_COMPUTER_HEADER, "");

                // counter always holds the last filled index; each host row is written after
                // incrementing it.
                counter = 1;
                for (int i = 0; i < lstHost.size(); i++) {
                    if (lstHost.get(i).getItemType() == enmItemType.CON_ITEM_TYPE_COMPUTER_NAME) {
                        counter++;
                        mListItems[counter] = lstHost.get(i);
                    }
                }
            }

            if (scanner > 0) {
                // With no computers counter is still 0 here, so the scanner header lands at row 1.
                counter++;
                mListItems[counter] = new ListItem(getResources().getString(
                        R.string.txt_scanner_list_head), "",
                        enmItemType.CON_ITEM_TYPE_SCANNER_HEADER, "");

                for (int i = 0; i < lstHost.size(); i++) {
                    if (lstHost.get(i).getItemType() == enmItemType.CON_ITEM_TYPE_SCANNER_NAME) {
                        counter++;
                        mListItems[counter] = lstHost.get(i);
                    }
                }
            }

            // The three fixed rows always come last, which puts the refresh row at length - 1, the
            // position getView enables and disables.
            counter++;

            mListItems[counter] = new ListItem(getResources().getString(
                    R.string.txt_other_list_head), "",
                    enmItemType.CON_ITEM_TYPE_OTHER_HEADER, "");

            counter++;

            mListItems[counter] = new ListItem(getResources().getString(
                    R.string.ip_address_input_title), "",
                    enmItemType.CON_ITEM_TYPE_IP_SPECIFY, "");

            counter++;

            mListItems[counter] = new ListItem(getResources().getString(
                    R.string.user_list_refresh), "",
                    enmItemType.CON_ITEM_TYPE_REFERESHN, "");

        } catch (Throwable e) {
            // On any exception the list falls back to the four fixed rows from initListItem.
            MyLog.e(Tag, "Error occured while updateIPList.", e);

            initListItem();
        }
    }
    
    private class KeepWindowOnHandler extends Handler {
        private final static int KEEP_WINDOW_ON = 1;
        public static final int KEEP_SCREEN_ON_TIMEOUT = 1000 * 60;
        
        /**
         * Only KEEP_WINDOW_ON clears keep-screen-on; any other what is ignored.
         */
        public void handleMessage(Message message) {
            switch (message.what) {
            case KEEP_WINDOW_ON:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        
            default:
                break;
            }
        }
        
        /**
         * Schedules the clearing after 60000 ms minus the system screen-off timeout, e.g. a 30000
         * ms system timeout clears the flag after 30000 ms. A new call replaces a pending one, and
         * onPostExecute calls it only when the timeout is below 60000, so the delay stays
         * positive.
         */
        public void resetTime(int timeoutTimeFromSettings) {
            removeMessages(KEEP_WINDOW_ON);
            sendMessageDelayed(obtainMessage(KEEP_WINDOW_ON), KEEP_SCREEN_ON_TIMEOUT - timeoutTimeFromSettings);
        }
    }

    private KeepWindowOnHandler m_timeHandler;

    /**
     * Builds the four fixed rows in the same order as the tail of updateIPList, with no host rows
     * or headers.
     */
    private void initListItem(){
        mListItems = new ListItem[4];

        mListItems[0] = new ListItem(
                getResources().getString(R.string.txt_no_connection), "",
                enmItemType.CON_ITEM_TYPE_NO_CONNECTION, "");

        mListItems[1] = new ListItem(getResources().getString(
                R.string.txt_other_list_head), "",
                enmItemType.CON_ITEM_TYPE_OTHER_HEADER, "");

        mListItems[2] = new ListItem(getResources().getString(
                R.string.ip_address_input_title), "",
                enmItemType.CON_ITEM_TYPE_IP_SPECIFY, "");

        mListItems[3] = new ListItem(getResources().getString(
                R.string.user_list_refresh), "",
                enmItemType.CON_ITEM_TYPE_REFERESHN, "");
    }

    /**
     * One pass of a refresh: the background part optionally asks the service for hosts and sleeps,
     * and onPostExecute, on the UI thread, rebuilds the list and starts the next pass.
     */
    class UpdateIPAddressTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... isDoInitFinding) {

            // Only the first pass of doRefresh passes true; chained passes pass false and the
            // update button passes nothing, so they only sleep.
            if (isDoInitFinding.length > 0 && isDoInitFinding[0]) {
                try {
                    if (m_serviceBinder != null) {
                        // Finding stays paused until pass five calls restartDeviceFinding or
                        // cancelUpdateTask does.
                        m_serviceBinder.pauseDeviceFinding();

                        m_serviceBinder.updateHostListNow();
                    }
                } catch (Throwable e) {
                    MyLog.e(Tag, "Failed to updateHostListNow.", e);
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(UPDATE_NOW_WAIT);
            } catch (Throwable e) {
                MyLog.e(Tag, "Error occured while thread sleep.", e);
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            synchronized (m_listView) {

                updateIPList();

                // A refresh runs five passes (counts 0 to 4). The fifth pass, about five seconds
                // after doRefresh, and any later pass from the update button clear the refresh
                // lock and hide the spinner.
                if (m_nUpdateTimes >= 4) {
                    m_bRefreshClicked = false;

                    // ローディングアイコン不要
                    setProgressBarIndeterminateVisibility(false);
                }

                // A new handler is used rather than mtimeHandler, so the message that re-enables
                // the list is still delivered after onStop has set mtimeHandler to null.
                UpdateIPAddressHandler updateHandler = new UpdateIPAddressHandler();
                updateHandler
                        .sendMessage(updateHandler
                                .obtainMessage(MSG_UPDATE_IPADDRESS_VIEW_FROM_TASK));
                
                // With auto update off and ConnectionManager.m_bConnected false the screen is kept
                // on for a limited time. If the setting lookup fails, screenTimeout stays 0 and
                // the flag is cleared after the full 60000 ms.
                if(m_prefInfo.getAutoUpdate() == false
                        && ConnectionManager.m_bConnected == false){
                    int screenTimeout = 0;
                    try {
                        screenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                    } catch (Settings.SettingNotFoundException e) {
                        MyLog.e(Tag, "setting by the given name can't be found or the setting value is not an integer.", e);
                        e.printStackTrace();
                    }
                                    
                    if (screenTimeout < KeepWindowOnHandler.KEEP_SCREEN_ON_TIMEOUT) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        m_timeHandler.resetTime(screenTimeout);
                    }
                }
            }

            // 表示更新5回
            m_nUpdateTimes++;

            // Counts 1 to 4 start the next pass with false; at 5 the chain hands over to the
            // periodic handler and restarts finding. Higher counts, from update-button passes
            // after the chain, start nothing.
            if (m_nUpdateTimes < 5) {
                
                m_updateIPAddressTask = new UpdateIPAddressTask();
                m_updateIPAddressTask.execute(false);
            // 5回で終了
            } else if (m_nUpdateTimes == 5) {
                if (PreferenceManager.getInstance(ConnectionListActivity.this).getInfo().getAutoUpdate()
                        && (mtimeHandler != null)) {
                    Message msgInit = mtimeHandler.obtainMessage(MSG_UPDATE_IPADDRESS_VIEW);
                    mtimeHandler.sendMessageDelayed(msgInit, UPDATE_IPADDRESS_VIEW_TIME);
                }
                
                if (m_serviceBinder != null) {
                    // Begin find device
                    m_serviceBinder.restartDeviceFinding();
                }
            }
        }
    }

    @Override
    protected boolean onMessageHandle(Message message) {
        // retValue is never set to true, so every code returns false. Codes 200 and 209 check row
        // 0, 201 reselects the chosen host and goes back, 202 only keeps the screen on, and 203
        // reselects without leaving.
        boolean retValue = false;
        
        switch (message.what) {
        case 200:
        case 209:
            retValue = false;
            
            if (m_prefInfo.getAutoUpdate()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            synchronized (m_listView) {
                m_listView.setItemChecked(0, true);
            }
            break;

        case 201:

            if (m_prefInfo.getAutoUpdate()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            synchronized (m_listView) {
                setHostItemSelected();
            }

            if (isFinishing() == false) {
                showPrevActivity();
            }
            break;

        case 202:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            break;

        case 203:
            setHostItemSelected();

            if (m_prefInfo.getAutoUpdate()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            break;
            
        default:
            break;
        }
        
        return retValue;
    }

    public static class IPListAdapter extends ArrayAdapter<Object> {

        private LayoutInflater mInflater;
        ListItem[] listItems;
        private Context con;
        /**
         * Position getView marks checked; it starts at 0 and changes only through setItemChecked.
         */
        private int checkedItem = 0;

        public IPListAdapter(Context context, int textViewResourceId,
                Object[] objects) {
            super(context, textViewResourceId, objects);

            // Keeps its own reference to the array; getCount and getView read it, so setItems must
            // be called whenever mListItems is replaced.
            listItems = (ListItem[]) objects;
            con = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed, rather than the ListItem at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setItems(ListItem[] items) {
            listItems = items;
        }

        public void setItemChecked(int pos) {
            checkedItem = pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Locks on the outer class's static list view, the same lock the rebuild code holds
            // while replacing the array.
            synchronized (m_listView) {

                View layout = null;
                
                try {
                    
                    CheckedTextView textName = null;
                    CheckedTextView textIP = null;
                    
                    CheckedTextView smplCheckedTextView;
                    // A new row view is inflated on every call; the convertView argument is never
                    // reused and is overwritten below.
                    if (listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_REFERESHN) {
                        smplCheckedTextView = (CheckedTextView) mInflater
                                .inflate(R.layout.my_list_item_single_choice,
                                        null);
                    } else if (listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_IP_SPECIFY) {
                        smplCheckedTextView = (CheckedTextView) mInflater
                                .inflate(R.layout.my_list_item_ip_specify, null);
                    } else if (listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_COMPUTER_HEADER
                            || listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_SCANNER_HEADER
                            || listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_OTHER_HEADER) {
                        smplCheckedTextView = (CheckedTextView) mInflater
                                .inflate(R.layout.my_list_item_title, null);
                    } else {
                        // Position 0 gets the no-connection layout; other non-header rows get the
                        // two-line host layout with name, address and radio views.
                        if( position != 0){
                            layout = mInflater.inflate(R.layout.connect_list_item_single_choice, null);
                            textName = (CheckedTextView)layout.findViewById(R.id.text_connectlist_1);
                            textIP = (CheckedTextView)layout.findViewById(R.id.text_connectlist_2);
                            smplCheckedTextView = (CheckedTextView)layout.findViewById(R.id.radio_connect_list);
                        } else {
                            smplCheckedTextView = (CheckedTextView)mInflater.inflate(R.layout.my_list_item_no_connect, null);
                        }
                    }

                    if (((WifiManager) con.getSystemService(WIFI_SERVICE))
                            .isWifiEnabled() == true) {
                        // Only the last row, the refresh row, is enabled or disabled here:
                        // disabled when Wi-Fi is off or a refresh chain holds the lock.
                        if (position == (listItems.length - 1)) {
                            smplCheckedTextView.setEnabled(true);

                            if (m_bRefreshClicked == true) {
                                smplCheckedTextView.setEnabled(false);
                            }
                        }
                    } else {
                        if (position == (listItems.length - 1)) {
                            smplCheckedTextView.setEnabled(false);
                        }
                    }

                    if (smplCheckedTextView.isEnabled() == false) {

                    }
                    
                    if (listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_COMPUTER_NAME
                            || listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_SCANNER_NAME) {
                        if( textName != null ){
                            textName.setText(listItems[position].getItemName());
                        }
                        if( textIP != null ){
                            textIP.setText(listItems[position].getIPAddress());
                        }
                    } else {
                        smplCheckedTextView.setText(listItems[position].getItemName());
                    }

                    if (listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_COMPUTER_NAME
                            || listItems[position].getItemType() == enmItemType.CON_ITEM_TYPE_SCANNER_NAME) {
                        // Host rows return the whole inflated layout; every other row returns the
                        // single CheckedTextView, limited to two lines and ellipsized at the end.
                        convertView = layout;
                    } else {
                        smplCheckedTextView.setLines(2);
                        smplCheckedTextView.setHorizontallyScrolling(true);
                        smplCheckedTextView.setEllipsize(TextUtils.TruncateAt.END);

                        convertView = smplCheckedTextView;
                    }

                    if (checkedItem == position) {
                        smplCheckedTextView.setChecked(true);
                    }
                } catch (Throwable e) {
                    Log.e(Tag, "Host name disappeared.", e);
                    MyLog.e(Tag, "Host name disappeared.", e);
                    e.printStackTrace();
                }

                // After a caught exception this returns whatever convertView holds at that point,
                // which may still be the argument passed in.
                return convertView;
            }
        }
    }

}
