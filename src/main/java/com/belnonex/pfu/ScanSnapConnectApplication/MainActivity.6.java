package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import java.util.Map;

public class MainActivity extends ServiceBindActivity
{
    public static Handler mTitleHhandler;

    static public Map<String, BaseFileInfo> m_edit_list;
    
    private static ProgressDialog m_pDialog = null;
    
    public static EditText m_txtSearch = null;

    private int m_fileCount = 0;

    private boolean m_isRenamingOrDelete = false;
    
    public static FileInfoListAdapter m_adapter = null;
    
    private MyStoreData m_data = null;
    
    private ListView m_listView;

    private FileManager m_fileManager;

    private Toolbar toolbar;
    
    public static boolean m_bMoved = false;
    
    public String m_editSearch = null;
    
    public static boolean m_bEditActivity = false;
   
    public static boolean m_bSearching = false;

    private boolean isRestartedApp = true;
    private boolean isAppBackground = false;
    
    public static boolean m_bDataMigrationActivity = false;
    
    private boolean m_isNeedReplaces = false;
    
    public boolean isDoUpDateAdapter = true;// Whether onStart updates the adapter
    public boolean m_bIsNeedInvisibleKeyboard = true;
    public boolean m_bIsOccurOnTextChanged = false;
    public static boolean m_bShowBatteryIcon = true;

    public static ImageButton m_btnNetwork;
    private ImageButton m_btnSetting;
    public static ImageButton m_btnBattery;
    public static TextView m_txtBtnGroupTail;
    public static TextView m_txtConection;
    public static TextView m_txtStatus;
    public static TextView m_txtType;
    public static TextView m_txtBattery;
    public static Button m_btnScan;

    public static CloudAPIManager m_camManager = null;
    private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
    private static boolean m_bIsCloudChanged = false;

    private CloudException loginException = null;
    private boolean bNeedRefresh = true;

    public static View refreshListProgressbarView = null;
    public static RelativeLayout refreshListProgressbar = null;
    public static TextView refreshListProgressbarText = null;


    private void loadButton()
    {
        // Network btn setting
        m_btnNetwork = (ImageButton)findViewById(R.id.network_button);
        m_btnNetwork.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                Intent intent = null;
                intent = new Intent(MainActivity.this, NetworkSettingActivity.class);
                startActivity(intent);
            }
        });

        // Setting btn setting
        m_btnSetting = (ImageButton)findViewById(R.id.setting_button);
        m_btnSetting.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                Intent intent = null;
                intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        // Battery level btn setting
        m_btnBattery = (ImageButton)findViewById(R.id.battery_button);
        m_btnBattery.setVisibility(View.INVISIBLE);
        m_btnBattery.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                m_bShowBatteryIcon = false;
                updateBatteryBtnStatus();
            }
        });

        // Button group tail setting
        m_txtBtnGroupTail = (TextView)findViewById(R.id.buttongrouptail);

        // Battery level txt setting
        m_txtBattery = (TextView)findViewById(R.id.batterylevelText);
        m_txtBattery.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                m_bShowBatteryIcon = true;
                updateBatteryBtnStatus();
            }
        });

        // Scan btn setting
        boolean isNoScanner = false;
        // m_btnScan is static, so at this point it still holds the button of an earlier instance
        // of this activity. Its caption must be read before the findViewById below replaces it, or
        // the no-scanner state would be lost when the activity is recreated.
        if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog() // No need to show dialog.
                && m_btnScan != null
                && m_btnScan.getText() != null
                && m_btnScan.getText().equals(getResources().getString(R.string.str_connection))) // No scanner is connected.
        {
            isNoScanner = true;
        }
        m_btnScan = (Button)findViewById(R.id.scan_button);
        // Carries the no-scanner look over to the new button only when that earlier button showed
        // the connection caption and the no-scanner dialog is not to be shown.
        if (isNoScanner && !PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog())
        {
            m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.no_scanner), null, null);
            m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
            m_btnScan.setText(R.string.str_connection);
        }
        m_btnScan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (m_serviceBinder != null)
                {
                    MyLog.addLog("MainActivity", "Mobile scan button clicked.", false);
                    m_serviceBinder.startScan();
                }
            }
        });
    }

    /**
     * @return return a listener to listen the key down event.
     */
    private TextView.OnEditorActionListener setOnEditorActionListener(){
        return new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView view, int actionId, KeyEvent event)
            {
                // Detection called this function for pressing the Enter key
                if (m_bIsNeedInvisibleKeyboard && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        InputMethodManager imm = (InputMethodManager)m_txtSearch.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(m_txtSearch.getWindowToken(), 0);
                    }
                }
                else
                {
                    m_bIsNeedInvisibleKeyboard = true;
                }
                // Always consumes the editor action, whether or not the keyboard was hidden.
                return true;
            }
        };
    }

    /**
     * @return  return a listener to listen the key event on keyboard.
     */
    private View.OnKeyListener setOnKeyListener(){
        return new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Consume the Enter key release while text is being changed
                // and the keyboard is not to be hidden.
                if (m_bIsOccurOnTextChanged
                        && !m_bIsNeedInvisibleKeyboard
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                    return true;
                }
                else
                {
                    m_bIsOccurOnTextChanged = false;
                    return false;
                }
            }
        };
    }

    /**
     * Show battery information on UI.
     *
     * @param drawable  Battery icon.
     * @param batteryText Battery text.
     */
    private void showBattery(Drawable drawable, String batteryText)
    {
        // Both null means no battery information, so every battery view is hidden.
        if (drawable == null && batteryText == null) // Do not show battery.
        {
            m_btnBattery.setVisibility(View.INVISIBLE);
            m_txtBattery.setVisibility(View.INVISIBLE);
            m_txtBtnGroupTail.setVisibility(View.GONE);
        }
        else if (m_bShowBatteryIcon) // Show battery icon
        {
            // In icon mode a drawable wins. Text is shown only for "-", and any other text with a
            // null drawable leaves the views as they were.
            if (drawable != null) // Show battery icon
            {
                m_btnBattery.setVisibility(View.VISIBLE);
                m_btnBattery.setImageDrawable(drawable);
                m_txtBattery.setVisibility(View.INVISIBLE);
                m_txtBtnGroupTail.setVisibility(View.GONE);
            }
            else if (batteryText != null && batteryText.equals("-")) // Show text instead of icon. -> Can not get the battery level correctly.
            {
                m_btnBattery.setVisibility(View.GONE);
                m_txtBattery.setVisibility(View.VISIBLE);
                m_txtBtnGroupTail.setVisibility(View.INVISIBLE);
                m_txtBattery.setText(batteryText);
            }
        }
        else // Show battery text
        {
            // In text mode a null text also leaves the views unchanged.
            if (batteryText != null) // Show battery text.
            {
                m_btnBattery.setVisibility(View.GONE);
                m_txtBattery.setVisibility(View.VISIBLE);
                m_txtBtnGroupTail.setVisibility(View.INVISIBLE);
                m_txtBattery.setText(batteryText);
            }
        }
    }

    /**
     * Set list view.
     * 
     * @param context app context
     * @param search key word
     */
    private void setListView(Context context, String search)
    {
        // The progress bar views exist only in the Chrome OS layout, so they are looked up only
        // there.
        if (OSUtils.IsChromeOS()) 
        {
            refreshListProgressbarView = (View)findViewById(R.id.refresh_list_progressbar_view);
            refreshListProgressbar = (RelativeLayout)findViewById(R.id.refresh_list_progressbar);
            refreshListProgressbarText = (TextView)findViewById(R.id.refresh_list_progressbar_text);
        }
        
        // The adapter must be set on the list before updateTitle, because updateTitle reads the
        // count from m_adapter.
        m_adapter = new FileInfoListAdapter(context, search, false);
        setProgressBarIndeterminateVisibility(true);
        m_bSearching = true;
        m_listView.setAdapter(m_adapter);
        updateTitle();
    }
    
    public void setCreateThumbProgressVisibility(boolean visibility)
    {
        setProgressBarIndeterminateVisibility(visibility);
    }

    @Override
    protected void onRestart()
    {
        // Show the search dialog when returning from the settings view
        PreferenceInfo info = PreferenceManager.getInstance(getApplicationContext()).getInfo();
        // The flag is cleared only after the dialog is shown, so it appears once per return from
        // the settings view.
        if(info.getIsComeSettingActy() && info.getShowProgressInMain())
        {
            showScanSnapSearchDlg();
            info.setIsComeSettingActy(false);
        }

        if(isAppBackground)
        {
            isAppBackground = false;
            m_bDataMigrationActivity = false;

            // Refresh after refresh files done.
            if(!RefreshFile.m_bRefreshFiles)
            {
                // bNeedRefresh is set back to true after every check, so a false value skips only
                // one restart.
                if(bNeedRefresh)
                {
                    // Check cloud folder changes on refresh
                    m_camManager.setNeedChkFolderChange(true);
                    // onStart runs after onRestart, and this keeps it from updating the adapter a
                    // second time. onStart sets the flag back to true.
                    isDoUpDateAdapter = false;

                    // Refresh file list.
                    doRefresh(false);
                }
                bNeedRefresh = true;
            }
        }
        super.onRestart();
    }

    /**
     * Start the main UI.
     */
    @Override
    protected void onStart(){
        MyLog.d("MainActivity", "onStart");
        super.onStart();

        // Judge whether have SD card and show prompt dialog if have not.
        if(!ConnectionManager.m_bSDCardExists || 
                !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
        {
            MyLog.d("MainActivity", "onStart  show no save dialog");
            doShowNoSaveDirectoryDlg();
        }

        // m_data is cleared in onResume, so this block is skipped only while m_data is set.
        if (m_data == null)
        {
            if (m_adapter != null && !m_isRenamingOrDelete)
            {
                MyLog.d("MainActivity", "onStart m_adapter != null");
                // The adapter is updated only when a search word is present and the cached cloud
                // setting was "Do not sync".
                if (isDoUpDateAdapter && 
                        m_txtSearch.getText() != null && 
                        !m_txtSearch.getText().toString().equals("") &&  
                        m_cloudPreferenceInfo != null &&
                        m_cloudPreferenceInfo.getCloudType().equals("Do not sync"))
                {
                    // Judge whether the file list needs to be replaced when a cloud service is now set.
                    CloudPreferenceInfo info = CloudPreferenceInfo.getInstance();
                    // m_isNeedReplaces changes only when a cloud service is now set. While the
                    // type is still "Do not sync" it keeps its old value.
                    if(!info.getCloudType().equals("Do not sync"))
                    {
                        if(CloudAPIManager.m_synclist.size() > 0)
                        {
                            m_isNeedReplaces = true;
                        }else
                        {
                            m_isNeedReplaces = false;
                        }
                    }
                    m_adapter.updateAdaptor();
                }

                isDoUpDateAdapter = true;
                notifiyData();
            }
            updateTitle();
        }
    }

    /**
     * Stop the main UI.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Read after super.onStop, so onRestart can tell a return from the background from a
        // return from one of this app's own screens.
        isAppBackground = SplashActivity.isApplicationSentToBackground(getApplicationContext());
    }

    /**
     * Do the re-login cloud server.
     */
    private void relogin(){
        // The dialog is shown on the UI thread and dismissed from the worker thread. That
        // dismissal runs the listener below, which handles the login result.
        m_pDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.environment_settings_db_update_progress), true);
        Thread thread = new Thread() {
            public void run() {
                try {
                    // If is dropbox, don't need login
                    if(!m_camManager.currentAPIEquals("Dropbox"))
                    {
                        m_camManager.Login();
                    }
                } catch (CloudException e) {
                    loginException = e;
                    MyLog.addLog("MainActivity", "doAuthorization CloudException " + e, false);
                } finally {
                    if( m_pDialog != null ){
                        m_pDialog.dismiss();
                        m_pDialog = null;
                    }		    
                }
            }
        };

        // The listener is attached before thread.start, so the dismissal in the worker's finally
        // block always reaches it.
        m_pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Do something after authorization
                if( loginException == null ){
                    if(m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken())){
                        m_cloudPreferenceInfo.saveCloudSetting(MainActivity.this);
                        updateUI();
                        return;
                    }
                }else
                {
                    // Connection error
                    // Reset the setting to do not sync.
                    m_cloudPreferenceInfo.setCloudToken("");
                    m_cloudPreferenceInfo.setCloudType("Do not sync");
                    m_cloudPreferenceInfo.setStrRemoteRootPath("");
                    m_cloudPreferenceInfo.saveCloudSetting(MainActivity.this);
                    CloudException.CloudError error = loginException.getErrorCode();
                    error.ordinal();
                }

                // Refresh display on the status bar
                updateUI();
            }
        });

        thread.start();
    }

    @Override
    protected void onResume(){
        MyLog.d("MainActivity", "onResume");
        super.onResume();

        // m_edit_list is static and must already exist here. Clearing it drops any selection left
        // from an editing screen.
        m_edit_list.clear();
        MapleSettingWizardActivity.m_conntecdSSID = "";
        MapleSettingWizardActivity.m_nDirSecurityType = 1;
        if( m_data != null)
        {
            m_data = null;
        }

        String cloudType = CloudPreferenceInfo.getInstance().getCloudType();
        CloudAPIManager manager = CloudAPIManager.getInstance(curContext);

        // Process logic for re-login cloud server.
        if(!cloudType.equals("Do not sync"))
        {
            manager.onLoginResume();
            // A re-login is started only for a configured cloud service whose token is no longer
            // logged in.
            if(!manager.isLogin(CloudPreferenceInfo.getInstance().getCloudToken()))
            {
                relogin();
            }
        }

        // The flags are cleared after the new adapter is built, so the rebuild with an empty
        // search happens once per change.
        if(CloudSettingActivity.m_bCloudTypeChange || EnvironmentActivity.m_bDataInit)
        {
            m_bIsCloudChanged = true;
            // Refresh flags before refresh.
            if( CloudSettingActivity.m_bCloudTypeChange )
                m_camManager.setNeedChkFolderChange(true);
            // Do the refresh
            m_adapter = new FileInfoListAdapter(this, "",true);
            MyLog.d("MainActivity", "dorefresh");
            m_bIsCloudChanged = false;
            m_listView.setAdapter(m_adapter);
            CloudSettingActivity.m_bCloudTypeChange = false;	
            EnvironmentActivity.m_bDataInit = false;	
        }

        // notifyAll needs the monitor of m_fileManagerWaitObj, otherwise Java throws
        // IllegalMonitorStateException. This wakes threads waiting on it so they can go on while
        // the screen is in front.
        synchronized (FileManager.m_fileManagerWaitObj)
        {
            FileManager.m_fileManagerWaitObj.notifyAll();
        }
        setCreateThumbProgressVisibility(FileManager.m_bAdding);

        // mTitleHhandler is static, so it is created only once for all instances. It reacts only
        // to message 1002, by updating the title.
        if (mTitleHhandler == null)
        {
            // Set title handler
            mTitleHhandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == 1002)
                    {
                        updateTitle();
                    }
                }
            };
            mTitleHhandler.sendEmptyMessageDelayed(1001, 500);
        }
        curContext = this;

        SharedPreferences setting = this.getSharedPreferences("environment_setting",MODE_PRIVATE);
        boolean isReubindFlg = setting.getBoolean("do_bind", true);
        // A false "do_bind" value means binding failed, so the network button falls back to its
        // default state.
        if( isReubindFlg == false)
        {
            // When bind failed, set the default UI.
            updateNetworkBtnStatus();
        }

        // Set the connection type information.
        if( m_serviceBinder != null)
        {
            try
            {
                // These static views may not have been set yet, so each one is checked for null
                // before it is used.
                if (m_txtConection != null) // Need to check.
                {
                    m_txtConection.setText(this.getConnection()); // Set the wifi name.
                }
                if(m_txtStatus != null)
                    m_txtStatus.setText(this.getStatusAndUpdateConnFlag()); // Set the status.
                if(m_txtType != null)
                    m_txtType.setText(this.getConnectionType()); // Set the connection type.
            }
            catch (Throwable t)
            {
                Log.e("MainActivity", "Failed to do onResume.", t);
                MyLog.e("MainActivity", "Failed to do onResume", t);
                t.printStackTrace();
            }
        }

        // Refresh if preview or move view modified scan files
        // Preview View
        if(PreviewActivity.m_isRefresh)
        {
            PreviewActivity.m_isRefresh = false;
            notifiyData();
            updateTitle();
        }
        // Move File Activity
        if(MoveFileActivity.m_isMoved)
        {
            MoveFileActivity.m_isMoved = false;
            notifiyData();
            updateTitle();
        }

        // Refresh edit text status
        if ((m_editSearch != null && !m_editSearch.equals(m_txtSearch.getText().toString())) || m_bMoved)
        {
            // A changed search word takes precedence over m_bMoved. When both apply, only the text
            // is replaced. Both markers are then consumed.
            if ((m_editSearch != null && !m_editSearch.equals(m_txtSearch.getText().toString())))
            {
                m_txtSearch.setText(m_editSearch);
            }
            else if(m_bMoved)
            {
                // Do the refresh
                setListView(this,m_txtSearch.getText().toString());
            }
            m_editSearch = null;
            EditActivity.m_bChange = false;
            m_bMoved = false;
        }
        m_bEditActivity = false;

        SharedPreferences scanner_pdf_setting = this.getSharedPreferences("scanner_setting",MODE_PRIVATE);
        SharedPreferences.Editor editor = scanner_pdf_setting.edit();
        boolean bisPDFImport = scanner_pdf_setting.getBoolean("scanner_pdf_import", false);
        if(bisPDFImport)
        {
            // The flag is committed as false before the dialog opens, so the notice is shown only
            // once.
            editor.putBoolean("scanner_pdf_import", false);
            editor.commit();

            new AlertDialog.Builder(MainActivity.this).setMessage(R.string.environment_settings_pdf_import_stop)
                    .setNegativeButton(R.string.input_button_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * To update the file title.
     */
    private void updateTitle()
    {
        int totalPage =0;
        // Calculate the file count.
        if(!m_isRenamingOrDelete)
        {
            int nCount = m_adapter.getCount();	// The adaptive number of page.
            m_fileCount = 0;
            // The loop is bounded by the adapter count but reads items from m_fileManager, so both
            // must list the same files in the same order.
            for(int i = 0; i < nCount; i++)		// Get and display page information one by one.
            {
                BaseFileInfo fileInfo = m_fileManager.getItem(i);
                if( fileInfo != null )
                {
                    if( CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") )
                    {
                        // File type 3 counts all of its pages
                        if( fileInfo.getFileType() == 3)
                        {
                            totalPage = m_fileManager.getItem(i).getTotalPages();
                            m_fileCount += totalPage;
                        }
                        else
                        {
                            m_fileCount++;
                        }
                    }
                    else
                    {
                        m_fileCount++;
                    }
                }
                else
                {
                    MyLog.d("MainActivity", "updateTitle-> if( fileInfo == null)!");
                }
            }
        }

        // Update file information.
        String str = "";
        if( CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") )
        {
            str = String.format(getResources().getString(R.string.file_list),m_fileCount);
            toolbar.setTitle(str);
        }
        
        if( !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") )
        {
            // One trace entry means the cloud root. With more, the title is the last folder name
            // plus the count, for example "Invoices (7)". With no entries the title is left
            // unchanged.
            if(FileManager.mTraceList.size() == 1)
            {
                str = String.format(getResources().getString(R.string.cloud_file_list),m_fileCount);
                toolbar.setTitle(str);
            }
            if(FileManager.mTraceList.size() > 1)
            {
                String cloudFileCntInfo = FileManager.mTraceList.get(FileManager.mTraceList.size()-1).getName()+" ("+m_fileCount+")";
                toolbar.setTitle(cloudFileCntInfo);
            }
        }
    }

    @Override
    protected void onBindComplete()
    {
        MyLog.d("MainActivity", "onBindComplete");
        // Each dialog returns early, so the next dialog, or the storage permission check, waits
        // for a later bind completion.
        if(isRestartedApp)
        {
            if(m_NewVersionInfoDlg != null && m_NewVersionInfoDlg.isShowing())
            {
                return;
            }
            // Get whether shown NewVersionInfo.
            SharedPreferences savedPref = getApplicationContext().getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
            int versionInfo = 2;
            if(savedPref!=null)
            {
                // The stored value defaults to 2. Any value other than 1 shows the new version
                // dialog.
                versionInfo = savedPref.getInt("new_version_info_2_8_21", 2);
            }
            // Pupup NewVersionInfo dialog.
            if(versionInfo != 1)
            {
                showNewVersionInfoDlg();
                return;
            }
        }
        if(m_GoogleDriveInfoDlg != null && m_GoogleDriveInfoDlg.isShowing())
        {
            return;
        }
        // Get whether shown GoogleDriveInfo.
        SharedPreferences savedPref = getApplicationContext().getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
        boolean versionInfo = false;
        if(savedPref!=null)
        {
            versionInfo = savedPref.getBoolean("google_drive_info_2_8_20", false);
        }
        // Pupup GoogleDriveInfo dialog.
        if(!versionInfo && PreferenceManager.getInstance(this).getInfo().getIsFirstInstall() == false)
        {
            showGoogleDriveInfoDlg();
            return;
        }
        // The base bind handling runs only once storage permission has been granted.
        if(checkStoragePermission())
        {
            super.onBindComplete();
        }
    }

    private Dialog m_NewVersionInfoDlg;
    private Dialog m_GoogleDriveInfoDlg;
}
