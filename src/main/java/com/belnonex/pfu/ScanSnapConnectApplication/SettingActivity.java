/*
 * Runs the settings screen, which has four lists: a one-row view of the current connection,
 * scanner options, a cloud entry and a setup guidance entry. Bind callbacks and status messages
 * from the parent service-binding activity arrive at onMessageHandle and the bind hooks. These
 * rebuild the connection row adapter and call updateSettingStatus, which decides which scanner
 * option rows are enabled. A click on any list item clears clickFlag, and TimeThread sets it again
 * a second later, so repeated taps are ignored. Both the setup guidance and the access-point
 * switch start a host search through the service binder, and a completion listener then opens the
 * wizard or disables the switch row. An open switch dialog is carried across a configuration
 * change by MyStoreData and reopened by loadStoreData.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

/**
 * Screen activity; the service binder, m_prefInfo, curContext, getStatus and the connection
 * getters come from ServiceBindActivity.
 */
public class SettingActivity extends ServiceBindActivity {

    private final static String Tag = "SettingActivity";
    /**
     * Request code passed to startActivityForResult for the wizard and checked again in
     * onActivityResult.
     */
    private final int WIZARD_CODE = 1; //Wizard Request Code

    private ListView m_connectedList;
    private ListView m_scannerOptList;
    private ListView m_ScanSnapCloudList;
    private ListView m_setupList;
    private SetupAdapter m_setupAdapter;

    private CloudOptAdapter m_CloudOptAdapter;

    private ScannerOptAdapter m_settingAdapter;
    private ListView m_linkAPmode;

    /**
     * Written by onMessageHandle and also by every ConnectionItemAdapter constructor; while true,
     * taps on the connection row are ignored.
     */
    private Boolean m_isConnecting =false;
    private ProgressDialog m_pDialog = null;
    /**
     * Created during field initialisation on the main thread, so runnables posted from worker
     * threads or listeners run on the UI thread.
     */
    private Handler handler = new Handler();
    private AlertDialog m_switchAPDlg = null;

    private MyStoreData m_data = null;

    /**
     * Set by updateSettingStatus when the access-point switch row is offered; while set, message
     * 408 does not refresh the option rows.
     */
    private boolean m_bAPmodeSwitch = false;

    private CloudPreferenceInfo m_cloudPreferInfo = null;
    private CloudAPIManager m_cloudApiMng = null;
    /**
     * Debounce gate shared by all item click listeners: cleared on a click and set back to true by
     * TimeThread about one second later.
     */
    private volatile boolean clickFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!SplashActivity.m_isInitial) {// Check if the SPlashActivity has been executed or not.
            // Restores the static init flag from the value onSaveInstanceState stored, so a
            // process recreated without the splash screen can still continue.
            SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
            if (SplashActivity.m_isInitial) {

                MyLog.setContext(SettingActivity.this);
                MyLog.initLogArray();
                MyLog.d(Tag, "MyLog init over!!!!!!");
            }
        }
        
        MyLog.d(Tag, "onCreate");
        
        super.onCreate(savedInstanceState);

        // If initialisation never ran, the activity stops after super.onCreate without inflating a
        // layout, so none of the list fields are assigned.
        if (!SplashActivity.m_isInitial) {
            MyLog.d(Tag, "SplashActivity.m_isInitial");
            return;
        }

        // The mask 0x0F picks the screen size bits; phones and normal tablets are locked to
        // portrait, while Chrome OS and extra-large screens keep free rotation.
        if ((!OSUtils.IsChromeOS()) && ((getResources().getConfiguration().screenLayout & 0x0F) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }catch (IllegalStateException e){
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }

        setContentView(R.layout.setting);
        customizedActionBar(R.string.scanner_setting_button, R.drawable.icon1, R.drawable.return_unpressed, true, new BackBtnListener());

        // This list may be missing from the layout, so every use checks for null; when it is
        // missing, onMessageHandle writes status to MainActivity's static views instead.
        m_connectedList = (ListView) findViewById(R.id.connectedList);
        if(m_connectedList != null) {
            m_connectedList.setItemsCanFocus(true);
            m_connectedList.setOnItemClickListener(connectedItemClickListener);
        }

        m_ScanSnapCloudList = (ListView)findViewById(R.id.ScanSnapCloudList);
        m_CloudOptAdapter =  new CloudOptAdapter(this);
        m_ScanSnapCloudList.setAdapter(m_CloudOptAdapter);
        m_ScanSnapCloudList.setOnItemClickListener(cloudOptItemClickListener);

        m_scannerOptList = (ListView) findViewById(R.id.scannerOptList);
        // Three rows in fixed order: read mode (0), scanner info (1) and access-point switch (2).
        // The click listener and isEnabled both depend on these positions.
        m_settingAdapter = new ScannerOptAdapter(this, new String[]{
                getResources().getString(R.string.txt_scanner_opt_list_item_readmode_setting),
                getResources().getString(R.string.txt_scanner_opt_list_item_scanner_info),
                getResources().getString(R.string.txt_link_ap_mode),
        });
        m_scannerOptList.setAdapter(m_settingAdapter);
        m_scannerOptList.setItemsCanFocus(true);
        m_scannerOptList.setOnItemClickListener(scannerOptItemClickListener);

        m_ScanSnapCloudList = (ListView) findViewById(R.id.ScanSnapCloudList);

        // No adapter is attached here; doChildOnBindComplete, onUnbindComplete and each status
        // message attach m_setupAdapter.
        m_setupList = (ListView) findViewById(R.id.setupList);
        m_setupAdapter = new SetupAdapter(this);

        m_setupList.setItemsCanFocus(true);
        m_setupList.setOnItemClickListener(setupItemClickListener);
        // The connection list can be disabled through the environment settings.
        SharedPreferences setting = getSharedPreferences(
                "environment_setting", MODE_PRIVATE);
        // Defaults to true, so binding and the live connection row are used unless the environment
        // preference disables them.
        boolean doBind = setting.getBoolean("do_bind", true);
        if(m_connectedList != null) {
            m_connectedList.setEnabled(doBind);
            if(doBind == false) {
                // Shows a disabled placeholder row with "-" as its status. This constructor also
                // sets m_isConnecting to false, because "-" never matches the connecting text.
                m_connectedList.setAdapter(new ConnectionItemAdapter(this,
                        getResources().getString(R.string.txt_no_connection),
                        getResources().getString(R.string.network_type_no_connection),
                        "-",
                        false));
                if(m_setupList != null) {
                    m_setupAdapter.notifyDataSetChanged();
                }
            }
        }
        // A retained object exists only when the activity is being recreated after a configuration
        // change; it tells loadStoreData which dialog to reopen.
        if ((m_data = (MyStoreData) getLastCustomNonConfigurationInstance()) != null) {
            loadStoreData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreate, so the init flag survives process recreation.
        outState.putBoolean("init", SplashActivity.m_isInitial);
    }

    @Override
    protected void onResume() {
        MyLog.d(Tag, "onResume");
        
        super.onResume();

        // Registers this activity as the current context in the shared base field each time it
        // comes to the front.
        curContext = this;
        // The row is refreshed from the service only once the binder exists; before binding,
        // doChildOnBindComplete fills it.
        if (m_serviceBinder != null && m_connectedList != null) {
            m_connectedList.setAdapter(new ConnectionItemAdapter(this, getConnection(), getConnectionType(), getStatus(), true));
            if (m_setupList != null) {
                m_setupAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onBindComplete() {
        MyLog.d(Tag, "onBindComplete");
        
        super.onBindComplete();
    }

    @Override
    protected void doChildOnBindComplete() {
        // Called after binding finishes. It replaces the placeholder row with live connection data
        // and then recomputes which options are enabled.
        if(m_connectedList != null) {
            m_connectedList.setAdapter(new ConnectionItemAdapter(this, getConnection(), getConnectionType(), getStatus(), true));
            if (m_setupList != null) {
                m_setupList.setAdapter(m_setupAdapter);
            }
        }
        // Runs even when the connection list is missing, because the scanner option adapter is
        // always created in onCreate.
        updateSettingStatus();
    }

    @Override
    protected void onUnbindComplete() {
        MyLog.d(Tag, "onUnbindComplete");
        
        super.onUnbindComplete();

        // After unbinding, the row is rebuilt from whatever the base getters now report.
        if(m_connectedList != null) {
            m_connectedList.setAdapter(new ConnectionItemAdapter(this, getConnection(), getConnectionType(), getStatus(), true));
            if (m_setupList != null) {
                m_setupList.setAdapter(m_setupAdapter);
            }
        }
    }

    @Override
    protected boolean onMessageHandle(Message msg) {
        // Returns true when the message was shown, either in this screen's list or in
        // MainActivity's static views. It returns false for unknown codes or when neither place is
        // available to show it.
        HostInfo hostInfo = null;

        hostInfo = (HostInfo) msg.obj;
        String strConnection = getResources().getString(R.string.txt_no_connection);
        String strType = getResources().getString(R.string.network_type_no_connection);
        // Default used when msg.obj is null. The type text stays "no connection" in that case, and
        // the scanner-specific branches are skipped because 1 is not 48.
        int hostType = 1;
        if (hostInfo != null) {
            String host = hostInfo.getHostName();
            strConnection = host == null ? getResources().getString(R.string.txt_no_connection) : host;
            hostType = hostInfo.getHostType();
            // 48: scanner, 1 and 2: computer
            strType = hostType == 48 ? getResources().getString(R.string.network_type_scanner)
                    : (hostType == 2 || hostType == 1) ? getResources().getString(R.string.network_type_computer)
                    : getResources().getString(R.string.network_type_no_connection);
        }

        // Only code 201 marks the screen as connecting; every other code clears the flag. Building
        // a new ConnectionItemAdapter below can overwrite the flag again.
        if (msg.what == 201) {
            m_isConnecting=true;

        } else {
            m_isConnecting=false;
        }

        switch (msg.what) {
            case 202: // connected
                // Keeps the screen awake while connected, whatever the auto-update preference is.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                updateSettingStatus();

                boolean processedRendering = false;
                if(m_connectedList != null) {
                    // Scanners and computers use different "connected" status strings.
                    if(hostType == 48) { //scanner
                        m_connectedList.setAdapter(new ConnectionItemAdapter(this, strConnection, strType, getResources().getString(R.string.scanner_status_connected), true));
                    }else{
                        m_connectedList.setAdapter(new ConnectionItemAdapter(this, strConnection, strType, getResources().getString(R.string.network_status_connected), true));
                    }
                    if (m_setupList != null) {
                        m_setupList.setAdapter(m_setupAdapter);
                    }

                    processedRendering = true;
                }
                // Reached only when this screen has no connection list; if MainActivity's views
                // are also missing, the message counts as unhandled.
                if(!processedRendering) {
                    if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null &&
                            MainActivity.m_txtType != null) {
                        MainActivity.m_txtConection.setText(strConnection);
                        MainActivity.m_txtType.setText(strType);
                        if(hostType == 48) { //scanner
                            MainActivity.m_txtStatus.setText(getResources().getString(R.string.scanner_status_connected));
                        }else{
                            MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_connected));
                        }
                    } else {
                        return false;
                    }
                }

                break;

            case 201: // connecting
                // While connecting, the screen stays awake only if the auto-update preference is
                // on; otherwise the flag is cleared.
                if (m_prefInfo.getAutoUpdate())
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                processedRendering = false;
                if(m_connectedList != null) {
                    m_connectedList.setAdapter(new ConnectionItemAdapter(this, strConnection, strType, getResources().getString(R.string.network_status_connecting), true));
                    if (m_setupList != null) {
                        m_setupList.setAdapter(m_setupAdapter);
                    }

                    //Set to inactive if the connected to scanner
                    if(hostType == 48) {
                        //Deactivate ListView when the connected to scanner
                        m_settingAdapter.setSettingAvailable(false);
                        // Redraws so isEnabled greys out the read mode row. A later 202, 200, 203
                        // or 209 message calls updateSettingStatus, which works out the row state
                        // again.
                        m_settingAdapter.notifyDataSetChanged();
                    }
                    processedRendering = true;
                }
                if(!processedRendering) {
                    if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null &&
                            MainActivity.m_txtType != null) {
                        MainActivity.m_txtConection.setText(strConnection);
                        MainActivity.m_txtType.setText(strType);
                        MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_connecting));
                    } else {
                        return false;
                    }
                }
                break;

            case 200:
            case 203:
            case 209: // not connected or connection failed
                // The failure codes first recompute the enabled options, because the scanner is no
                // longer connecting.
                updateSettingStatus();

                if (m_prefInfo.getAutoUpdate())
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                processedRendering = false;
                if(m_connectedList != null) {
                    m_connectedList.setAdapter(new ConnectionItemAdapter(this, strConnection, strType, getResources().getString(R.string.network_status_failed), true));
                    if (m_setupList != null) {
                        m_setupList.setAdapter(m_setupAdapter);
                    }

                    processedRendering = true;
                }
                if(!processedRendering) {
                    if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null &&
                            MainActivity.m_txtType != null) {
                        MainActivity.m_txtConection.setText(strConnection);
                        MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_failed));
                        MainActivity.m_txtType.setText(strType);
                    } else {
                        return false;
                    }
                }
                break;

            case 301: // receiving
                processedRendering = false;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if(m_connectedList != null) {
                    if(hostType == 48) { //scanner
                        m_connectedList.setAdapter(new ConnectionItemAdapter(this, strConnection, strType, getResources().getString(R.string.scanner_status_read), true));
                    }else{
                        m_connectedList.setAdapter(new ConnectionItemAdapter(this, strConnection, strType, getResources().getString(R.string.network_status_recvfile), true));
                    }
                    if (m_setupList != null) {
                        m_setupList.setAdapter(m_setupAdapter);
                    }

                    processedRendering = true;
                }
                if(!processedRendering) {
                    // In the fallback for receiving, only the status text is changed; the name and
                    // type keep their earlier values.
                    if (MainActivity.m_txtStatus != null) {
                        MainActivity.m_txtStatus.setText(getStatus());
                    } else {
                        return false;
                    }
                }

                break;

            case 302: // transferring
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                processedRendering = false;
                if(m_connectedList != null) {
                    m_connectedList.setAdapter(new ConnectionItemAdapter(this, strConnection, strType, getStatus(),true));
                    if (m_setupList != null) {
                        m_setupList.setAdapter(m_setupAdapter);
                    }

                    processedRendering = true;
                }
                if(!processedRendering) {
                    if (MainActivity.m_txtStatus != null)
                        MainActivity.m_txtStatus.setText(getStatus());
                    else {
                        return false;
                    }
                }

                break;

            case 303: // no task
                if (m_prefInfo.getAutoUpdate())
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                processedRendering = false;
                if(m_connectedList != null) {
                    // Unlike the other codes, 303 uses the service getters instead of the host
                    // carried in the message.
                    m_connectedList.setAdapter(new ConnectionItemAdapter(this, getConnection(), getConnectionType(), getStatus(), true));
                    if (m_setupList != null) {
                        m_setupList.setAdapter(m_setupAdapter);
                    }

                    processedRendering = true;
                }
                if(!processedRendering) {
                    if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null &&
                            MainActivity.m_txtType != null) {
                        // The fallback shows fixed no-connection and searching texts, not the
                        // service values.
                        MainActivity.m_txtConection.setText(getResources().getString(R.string.network_status_no_connect));
                        MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_searching));
                        MainActivity.m_txtType.setText(getResources().getString(R.string.network_type_no_connection));
                    } else {
                        return false;
                    }
                }
                break;

            case 408:
                // Skipped while the access-point switch is offered, so the options are not
                // recomputed during that state.
                if (!m_bAPmodeSwitch) {
                    updateSettingStatus();
                }

                // Returns early, so 408 never touches the connection row or the keep-screen-on
                // flag.
                return true;

            default:
                return false;
        }
        return true;
    }

    /**
     * Background thread that sleeps one second and then reopens the click gate.
     */
    private class TimeThread extends Thread {
         @Override
       public void run() {
         try {
           sleep(1000);
            // If the sleep is interrupted, the catch runs instead and the gate stays closed.
            clickFlag = true;
             Log.i(Tag,"setClickFlag true");
         } catch (Exception e) {
           e.printStackTrace();
         }
       }
     }

    /**
     * Closes the click gate; each listener calls this before starting its work.
     */
    private synchronized void setClickFlag() {
        Log.i(Tag,"setClickFlag false");
        clickFlag = false;
    }

    private AdapterView.OnItemClickListener cloudOptItemClickListener =  new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Taps that arrive while the gate is closed are dropped silently.
            if (clickFlag) {
                setClickFlag();
                Intent nextActivity = new Intent(SettingActivity.this, SettingSyncingActivity.class);
                SettingActivity.this.startActivity(nextActivity);
                try {
                    // If the timer thread cannot start, the gate is reopened at once, so clicks
                    // are not blocked for good.
                    new SettingActivity.TimeThread().start();
                }catch (Throwable e) {
                    clickFlag = true;
                    e.printStackTrace();
                }
            }
        }
    };

private AdapterView.OnItemClickListener scannerOptItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (clickFlag) {
            setClickFlag();
            // Positions match the item order built in onCreate. Disabled rows are greyed out
            // through isEnabled.
            switch (position) {
                case 0:
                    Intent readModeSettintList = new Intent(SettingActivity.this, ScanerActivityExtendsServiceBindAct.class);
                    SettingActivity.this.startActivity(readModeSettintList);
                    break;
                case 1:
                    Intent ScannerInfo = new Intent(SettingActivity.this, ScannerInfoActivity.class);
                    SettingActivity.this.startActivity(ScannerInfo);
                    break;
                case 2:
                    // Position 2 opens the confirmation dialog instead of starting a new activity.
                    doShowSwitchDlg();
                    break;
            }

            try {
                new SettingActivity.TimeThread().start();
            }catch (Throwable e) {
                clickFlag = true;
                e.printStackTrace();
            }
        }
    }
};

private  AdapterView.OnItemClickListener setupItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (clickFlag) {
            setClickFlag();
            MyLog.addLog(Tag, "ITEM_CONNECT_GUIDANCE ItemClick!!!", false);

            String connectingText = getString(R.string.network_status_connecting);
            String searchingText = getString(R.string.network_status_searching);
            String strStatues = getStatus();

            // The guidance is opened only when a status exists and it is not the connecting text.
            if (strStatues != null && strStatues.equals(connectingText) == false) {
                try {
                    // The shared wait-progress flag means a host search is already running, so a
                    // second one is not started.
                    if(WaitProgressManager.getInstance().getWaitProgressFlag() == true) {
                        // do nothing
                    } else {
                        WaitProgressManager.getInstance().setWaitProgressFlag(true);

                        // The listener must be set before specifyHostAsync so that the completion
                        // callback can open the wizard.
                        m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {

                            @Override
                            public void OnSpecifyHostAsyncCompleted() {
                                Intent switchActivityIntent = new Intent(SettingActivity.this, SettingWizardActivity.class);
                                Bundle bundle = new Bundle();
                                MyLog.addLog(Tag, "Begin to show Guidance!", false);

                                // settingFlg and autoConnect tell the wizard it was opened from
                                // settings and pass the stored auto-connect preference.
                                bundle.putBoolean("settingFlg", true);
                                bundle.putBoolean("autoConnect", PreferenceManager.getInstance(SettingActivity.this).getInfo().getAutoConnect());
                                switchActivityIntent.putExtras(bundle);
                                startActivityForResult(switchActivityIntent, WIZARD_CODE);
                            }
                        };

                        // Uses the same arguments as the search started after switching to
                        // access-point mode.
                        m_serviceBinder.specifyHostAsync("","",0, false, false);
                    }
                } catch (Throwable e) {
                    MyLog.e(Tag, "Failed to specifyHost.", e);
                    e.printStackTrace();
                }
            }

            try {
                // The one-second gate reset is started whether or not a search began.
                new SettingActivity.TimeThread().start();
            }catch (Throwable e) {
                clickFlag = true;
                e.printStackTrace();
            }
        }
    }
};

private AdapterView.OnItemClickListener connectedItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps are ignored while the row shows the connecting state; the click gate is not changed
        // in that case.
        if(m_isConnecting){
            MyLog.addLog(Tag, "not -> nextActivity !!!!", false);
            Log.d(Tag, "onItemClick isConnecting!!!!");

        }else {
            if (clickFlag) {
                setClickFlag();
                MyLog.addLog(Tag, "onItemClick to nextActivity !!!!", false);
                MyLog.addLog(Tag, "Begin show connection list activity!", false);
                Log.d(Tag, "onItemClick to nextActivity!!!!");
                Intent nextActivity = new Intent(SettingActivity.this, ConnectionListActivity.class);

                SettingActivity.this.startActivity(nextActivity);
                try {
                    new SettingActivity.TimeThread().start();
                }catch (Throwable e) {
                    clickFlag = true;
                    e.printStackTrace();
                }
            }
        }
    }
};
    /**
     * A single guidance row that is inflated again on every request, so it always reflects the
     * current status.
     */
    public class SetupAdapter extends BaseAdapter {
        private String[] strings1 = null;
        private String[] strings2 = null;
        private int simpleListItem1;
        private LayoutInflater mInflater;

        public SetupAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns a freshly inflated view rather than a data item.
            return getView(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View getView(int position){
            CheckedTextView textView;

            textView = (CheckedTextView)mInflater.inflate(R.layout.my_list_item_ip_specify, null);
            textView.setText(getString(R.string.item_setting_guidance));

            String strStatues;
            String connectingText = getString(R.string.network_status_connecting);
            String searchingText = getString(R.string.network_status_searching);
            strStatues =getStatus();
            // While the status equals the connecting text, the row is disabled and its check mark
            // is removed. Any other status, including null, enables it.
            if (strStatues != null && strStatues.equals(connectingText)){
                MyLog.d(Tag,"「接続中」 - > 非活性!! ");
                textView.setEnabled(false);
                textView.setCheckMarkDrawable(null);
            }else{
                MyLog.d(Tag,"「接続中」じゃない - > 活性!! ");
                textView.setEnabled(true);
                textView.setCheckMarkDrawable(R.drawable.ip_specify);
            }
            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position);
        }

    }

    /**
     * Both enable flags start false, so read mode and the access-point switch stay disabled until
     * updateSettingStatus or message 201 sets them.
     */
    public class ScannerOptAdapter extends BaseAdapter {
        private LayoutInflater m_inflater;
        private String[] strings;
        public Context m_context;
        private boolean settingClickable = false;
        private boolean APmodeClickable = false;

        public ScannerOptAdapter(Context context, String[] items) {
            m_context = context;
            strings = items;

            m_inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSettingAvailable(boolean value){
            settingClickable = value;
        }

        public void setAPmodeAvailable(boolean value){
            APmodeClickable = value;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views reuse the ViewHolder stored in their tag, so only the texts and the
            // colour are reset below.
            View view = convertView;

            if (view == null) {
                view = m_inflater.inflate(R.layout.settingoptitem, null);
                ViewHolder holder = new ViewHolder();
                holder.text01 = (TextView) view.findViewById(R.id.textname);
                holder.text02 = (TextView) view.findViewById(R.id.textsummary);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            holder.text01.setText(strings[position]);
            // The read mode row shows its hint only when no scanner type is stored yet.
            if(position == 0){
                if(m_prefInfo.getScannerType() == null){
                    holder.text02.setVisibility(View.VISIBLE);
                    holder.text02.setText(R.string.txt_scanner_setting_comment);
                }else{
                    holder.text02.setVisibility(View.GONE);
                }
            }else {
                holder.text02.setVisibility(View.GONE);
                // This text is set, but the view stays hidden for these rows.
                holder.text02.setText(R.string.txt_scanner_setting_scanner_comment);
            }

            // Grey text mirrors isEnabled, so a disabled row looks inactive as well as refusing
            // clicks.
            if(!isEnabled(position)){
                holder.text01.setTextColor(Color.GRAY);
            }else {
                holder.text01.setTextColor(getResources().getColor(R.color.title_text_black));
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // For example, with settingClickable false and APmodeClickable true, row 0 is
            // disabled, row 2 follows the base class, and row 1 is never blocked here.
            if (!settingClickable && position == 0) {
                return false;
            }

            if (!APmodeClickable && position == 2){
                return false;
            }

            return super.isEnabled(position);
        }

        @Override
        public int getCount() {
            // mended: was 2, which hid the AP mode item (row 2) that the click and enable code handle
            return strings.length;
        }
    }
    /**
     * A single cloud entry whose click opens the syncing settings screen. The row is always
     * enabled and is rebuilt on every request.
     */
    public class CloudOptAdapter extends BaseAdapter {
        private String[] strings1 = null;
        private String[] strings2 = null;
        private int simpleListItem1;
        private LayoutInflater mInflater;

        public CloudOptAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return getView(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View getView(int position){
            CheckedTextView textView;

            textView = (CheckedTextView)mInflater.inflate(R.layout.my_list_item_ip_text, null);
            textView.setText(getString(R.string.txt_scanner_setting_content_ScanSnap));

            textView.setEnabled(true);

            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position);
        }

    }

    /**
     * Holds the name and summary text views of a scanner option row, so a recycled row does not
     * need new lookups.
     */
    public class ViewHolder {
        TextView text01;
        TextView text02;
    }
    /**
     * One-row adapter showing the connection name and its type and status. A new instance is
     * created for each status change instead of updating the old one.
     */
    public class ConnectionItemAdapter extends BaseAdapter {

        private String m_strConnectedName = null;
        private String m_strConnectedType = null;
        private String m_strConnectedStatus = null;
        private boolean m_bEnable;
        private LayoutInflater m_inflater;
        private Context m_context;

        public ConnectionItemAdapter(Context context, String strConnectedName, String strConnectedType, String strConnectedStatus, boolean bEnable) {
            m_context = context;
            m_inflater = LayoutInflater.from(context);
            m_strConnectedName = strConnectedName;
            m_strConnectedType = strConnectedType;
            m_strConnectedStatus = strConnectedStatus;
            m_bEnable = bEnable;
            String connectingText = getResources().getString(R.string.network_status_connecting);

            // Building the adapter also sets the activity's m_isConnecting flag, true exactly when
            // the status equals the connecting text.
            if(connectingText.compareTo(strConnectedStatus) == 0) {
                Log.d(Tag, "isConnecting = true!!!!"+connectingText+" =="+strConnectedStatus);
                m_isConnecting=true;
            }else {
                Log.d(Tag, "isConnecting = false!!!!"+connectingText+" =="+strConnectedStatus);
                m_isConnecting=false;
            }
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            try {
                // convertView is ignored and a new row is inflated each time.
                view = m_inflater.inflate(R.layout.my_list_item_connect_target, null);
                CheckedTextView ctvName = (CheckedTextView) view.findViewById(R.id.targettext1);
                CheckedTextView ctvType = (CheckedTextView) view.findViewById(R.id.targettext2);

                ctvName.setText(m_strConnectedName);
                // Type and status share one view, split by an HTML line break, which is why this
                // view gets two lines below.
                ctvType.setText(Html.fromHtml(String.format("%s<br>%s", m_strConnectedType, m_strConnectedStatus)));

                // sets the amount of available text lines available for each view 
                ctvName.setLines(1);
                // specify the view can be scrolled horizontally if the text does not fit within a single line on the screen.
                ctvName.setHorizontallyScrolling(true);
                // determine where text to add in case text is too long to fit in a particular view
                ctvName.setEllipsize(TextUtils.TruncateAt.END);

                // sets the amount of available text lines available for each view 
                ctvType.setLines(2);
                // specify the view can be scrolled horizontally if the text does not fit within a single line on the screen.
                ctvType.setHorizontallyScrolling(true);
                // determine where text to add in case text is too long to fit in a particular view
                ctvType.setEllipsize(TextUtils.TruncateAt.END);

                // A disabled adapter greys out both texts, as in the placeholder shown when
                // binding is turned off.
                ctvName.setEnabled(m_bEnable);
                ctvType.setEnabled(m_bEnable);

            } catch (Throwable e) {

                // If inflation itself failed, convertView is returned unchanged; otherwise the
                // partly filled row is returned.
                Log.e(Tag, "getview error.", e);
                MyLog.e(Tag, "Host name disappeared.", e);
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Retained across configuration changes. m_showedDlgID is 0 when no dialog was open and
     * SWITCH_AP_MODE_DLG when the switch confirmation was showing.
     */
    private class MyStoreData extends StoreData {
        private static final int SWITCH_AP_MODE_DLG = 1;
        private int m_showedDlgID = 0;
    }

    /**
     * Works out the two enable flags of the scanner option adapter from stored preferences and the
     * binder's current host and status, then redraws the list.
     */
    private void updateSettingStatus(){
        PreferenceInfo prefInfo = PreferenceManager.getInstance(this).getInfo();
        // not connect
        boolean available = true;

        // With no stored scanner type, read mode stays disabled whatever the connection state.
        if(prefInfo.getScannerType() == null) {
            available = false;
        }

        // connect to other device
        if(available && (m_serviceBinder == null || m_serviceBinder.getHostInfoToConnect() == null || m_serviceBinder.getHostInfoToConnect().getHostType() != 48
                || getStatus() == null || getStatus().compareTo(getResources().getString(R.string.network_status_connecting)) !=0 )) {
            available = true;
        }else{
            available = false;
        }

        m_settingAdapter.setSettingAvailable(available);

        available = true;
        // The switch row is considered only when a scanner is connected and the stored scanner
        // type contains the checked model string.
        if(m_serviceBinder != null &&
                m_serviceBinder.getHostInfoToConnect() != null &&
                m_serviceBinder.getHostInfoToConnect().getHostType() == 48  &&
                        prefInfo.getScannerType() != null && (prefInfo.getScannerType().contains("ix100")) &&
                m_serviceBinder.getConStatus().compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) == 0){
                // Only Wi-Fi mode 0 enables the row and sets m_bAPmodeSwitch. In the non-zero
                // case, m_bAPmodeSwitch keeps its earlier value.
                if(m_serviceBinder.getHostInfoToConnect().getDeviceWifiMode() == 0) {
                    m_bAPmodeSwitch = true;
                }else{
                    available = false;
                }
        }else{
            m_bAPmodeSwitch = false;
            available = false;
        }

        m_settingAdapter.setAPmodeAvailable(available);

        m_settingAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the access-point confirmation dialog. On OK, switchToAPmode runs on a worker thread
     * behind a progress dialog, and after a successful switch a new host search starts.
     */
    private void doShowSwitchDlg(){
        m_switchAPDlg = new AlertDialog.Builder(SettingActivity.this)
                .setMessage(R.string.switch_ap_mode_confirm)
                .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Rotation is locked for the whole operation, and each end path below
                        // unlocks it again.
                        if (OSUtils.getAPILevel() >= 13) {
                            forbitScreenRotate();
                        }
                        //Enter the interface synchronization is being processed
                        m_pDialog = ProgressDialog.show(SettingActivity.this, "",
                                getResources().getString(R.string.environment_settings_db_update_progress), true);

                        // switchToAPmode runs off the main thread, so the blocking call does not
                        // freeze the UI.
                        Thread th = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    if(m_serviceBinder != null && m_serviceBinder.switchToAPmode()){
                                        if (m_pDialog != null) {
                                            m_pDialog.dismiss();
                                            m_pDialog = null;
                                        }

                                        // If a search is already running, no new one is started,
                                        // and rotation is allowed again here.
                                        if(WaitProgressManager.getInstance().getWaitProgressFlag() == true) {
                                            // no search is started, so rotation is allowed again here
                                            if (OSUtils.getAPILevel() >= 13) {
                                                allowScreenRotate();
                                            }
                                        } else {
                                            WaitProgressManager.getInstance().setWaitProgressFlag(true);
                                            m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {

                                                @Override
                                                public void OnSpecifyHostAsyncCompleted() {

                                                    Runnable run = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            m_settingAdapter.setAPmodeAvailable(false);
                                                            m_settingAdapter.notifyDataSetChanged();
                                                        }
                                                    };

                                                    // The listener may be called off the main thread, so
                                                    // the adapter change is posted to the handler.
                                                    handler.post(run);

                                                    if (OSUtils.getAPILevel() >= 13) {
                                                        allowScreenRotate();
                                                    }
                                                }

                                            };

                                            m_serviceBinder.specifyHostAsync("","",0, false, false);
                                        }
                                    }else{
                                        if(m_pDialog != null){
                                            m_pDialog.dismiss();
                                            m_pDialog = null;
                                        }
                                        if (OSUtils.getAPILevel() >= 13) {
                                            allowScreenRotate();
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                                }
                            }
                        };
                        th.start();
                    }
                })
                .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    // Clearing the field means onRetainCustomNonConfigurationInstance will not
                    // record a dialog to reopen.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //User selection cancel
                        m_switchAPDlg = null;
                    }
                }).create();
        m_switchAPDlg.show();
    }

    private void loadStoreData() {
        // Zero means no dialog was open before recreation.
        if (m_data.m_showedDlgID != 0) {
            final int m_DlgID = m_data.m_showedDlgID;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(m_DlgID == MyStoreData.SWITCH_AP_MODE_DLG){
                            doShowSwitchDlg();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                    }
                }
            };
            // Posted so the dialog is shown after onCreate has returned and the window exists.
            handler.post(run);
        }
    }

    @Override
    public MyStoreData onRetainCustomNonConfigurationInstance() {
        // Keeps the base dialog manager and records whether the switch dialog was open.
        MyStoreData data = new MyStoreData();
        data.managerDlg = m_managerDlg;
        if (m_switchAPDlg != null && m_switchAPDlg.isShowing()) {
            data.m_showedDlgID = MyStoreData.SWITCH_AP_MODE_DLG;
            // The open dialog is dismissed here and shown again by loadStoreData in the new
            // instance.
            m_switchAPDlg.dismiss();
            m_switchAPDlg = null;
        }
        return data;
    }

  @Override
  protected void onPause() {
    // Writes the shared cloud settings each time the screen leaves the foreground.
    CloudPreferenceManager.saveCloudSetting(this, CloudPreferenceInfo.getInstance());
    super.onPause();
  }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = (data != null) ? data.getExtras() : null;

        // Only a successful wizard result that carries extras is handled; cancelled or empty
        // results change nothing.
        if (requestCode == WIZARD_CODE && resultCode == RESULT_OK && bundle != null) {
            int index = bundle.getInt("result");

            // Result 0 closes settings, result 2 opens the connection list, and any other value
            // leaves the screen as it is.
            switch (index) {
                case 0:
                    finish();
                    break;
                case 2:
                    Intent intent = new Intent(this, ConnectionListActivity.class);
                    startActivity(intent);
                    break;
            }
        }

    }
}
