package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

public class MainActivity extends ServiceBindActivity {
    public static boolean m_bStopParsing = false;

    private BaseFileInfo m_fileInfoSel;
    private static Thread m_optThread;
    public static Object m_mainWaitObj = new Object();

    private ListView m_listView;
    public static EditText m_txtSearch;

    public static boolean m_bItemClicking;
    public AlertDialog m_stopSyncDlg;
    public static CloudAPIManager m_camManager = null;
    private String progressMsg = null;
    private Menu m_menu = null;
    private Boolean m_isConnecting = false;

    private Handler m_showPreviewHandler = new Handler();
    private ProgressDialog m_progressDialog = null;
    private RelativeLayout m_searchLayout;
    public boolean m_bLastStringSpanned = true;
    private boolean mSearchViewVisible = false;

    /**
     * Opens the preview for m_fileInfoSel, which must be non-null. While FileManager.m_bAdding is
     * set, it shows a blocking progress dialog and stops any PDF parse under way. It then waits on
     * m_mainWaitObj off the UI thread before showing the preview.
     */
    private void doShowPreview(final boolean bShowEditView) {
        // Files still being synced (status 2 or 1 with action 7) cannot be previewed
        if (((m_fileInfoSel.getSyncStatus() == 2)
                || (m_fileInfoSel.getSyncStatus() == 1))
                && (m_fileInfoSel.getSyncAction() == 7)) {
            handler.sendEmptyMessage(5);
            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
            // Every early return clears m_bItemClicking so another item can be clicked.
            m_bItemClicking = false;
            return;
        }

        // An entry of file type 3 with a non-null, empty sub list is not opened when cloud sync is
        // off. A null sub list falls through to the preview.
        if ((m_fileInfoSel.getSubFileList() != null) && (m_fileInfoSel.getSubFileList().size() == 0)
                && (m_fileInfoSel.getFileType() == 3))
        {
            if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                m_bItemClicking = false;
                return;
            }
        }

        m_bStopParsing = false;
        m_bItemClicking = true;
        if (FileManager.m_bAdding) {
            if (OSUtils.getAPILevel() >= 13) {
                // set only portrait mode
                forbitScreenRotate();
            }

            progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
            m_progressDialog = ProgressDialog.show(this, "", progressMsg, true);
            if (FileManager.m_curfileInfo != null && FileManager.m_curfileInfo.getClass().equals(PdfFileInfo.class)) {
                try {
                    // The flag is raised before the call and stays true even if stopParsing
                    // throws.
                    m_bStopParsing = true;
                    PdfFileInfo.stopParsing();
                } catch (RuntimeException e) {
                    MyLog.e("MainActivity", "Failed to stopParsing.", e);
                    e.printStackTrace();
                }
            }
            // The wait runs on this worker thread, not the UI thread, so the progress dialog can
            // draw. The preview and the dialog dismissal are posted back through
            // m_showPreviewHandler, which was created with the activity.
            m_optThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Wait until the file list has finished being added
                        if (FileManager.m_bAdding) {
                            synchronized (m_mainWaitObj) {
                                try {
                                    m_mainWaitObj.wait();
                                } catch (InterruptedException e) {
                                    MyLog.e("MainActivity", "Failed to wait.", e);
                                    e.printStackTrace();
                                }
                            }
                        }

                        m_showPreviewHandler.post(new Runnable() {
                            public void run() {
                                showPreview(bShowEditView);
                                // showPreview runs first, then the dialog is dismissed. The field
                                // is nulled so later checks see no dialog.
                                if (m_progressDialog != null && m_progressDialog.isShowing()) {
                                    m_progressDialog.dismiss();
                                    m_progressDialog = null;
                                }
                            }

                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog("MainActivity", "An error occurred during the execution of the thread ： " + e, false);
                    }
                }

            };
            m_optThread.start();
        } else
            showPreview(bShowEditView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Without Wi-Fi, menu1 is always used. With Wi-Fi and a host to connect, menu1 is used
        // only for the listed statuses; any other status inflates no menu. With no host, or no
        // bound service, menu is used.
        if (!ConnectionManager.m_bWifi) {
            inflater.inflate(R.menu.menu1, menu);
        } else {
            if (m_serviceBinder != null) {
                try {
                    if (m_serviceBinder.getHostInfoToConnect() != null) {
                        ConnectionManager.enmConnectionStatus conStatus = m_serviceBinder.getConStatus();
                        // compareTo(...) == 0 on an enum holds only for the same constant.
                        if (conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_IDLE) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_SHUTDOWN) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED) == 0) {
                            inflater.inflate(R.menu.menu1, menu);
                        }
                    } else
                        inflater.inflate(R.menu.menu, menu);
                } catch (Throwable e) {
                    MyLog.e("MainActivity", "Failed to CreateOptionsMenu.", e);
                    e.printStackTrace();
                }
            } else
                inflater.inflate(R.menu.menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Edit is enabled only when the list has rows and no connection is in progress, and the
        // icon matches that state.
        if (m_listView.getCount() > 0 && !m_isConnecting) {
            menu.findItem(R.id.edit).setEnabled(true);
            menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_up);
        } else {
            menu.findItem(R.id.edit).setEnabled(false);
            menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_disabled);
        }

        if (m_isConnecting) {
            menu.findItem(R.id.environment).setEnabled(false);
            menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences_disable);
            Log.d("MainActivity", "onPrepareOptionsMenu ic_main_menu_preferences disable");
        } else {
            menu.findItem(R.id.environment).setEnabled(true);
            menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences);
            Log.d("MainActivity", "onPrepareOptionsMenu ic_main_menu_preferences enable");
        }

        String cloudType = CloudPreferenceInfo.getInstance().getCloudType();
        // Refresh is disabled when the cloud type is null, empty or "Do not sync".
        if (cloudType == null || cloudType.equals("") || cloudType.equals("Do not sync")) {
            menu.findItem(R.id.refresh).setEnabled(false);
        } else {
            menu.findItem(R.id.refresh).setEnabled(true);
        }

        // Kept so the menu can be reached outside the menu callbacks.
        m_menu = menu;
        return true;
    }

    private void doShowStopSyncDlg() {
        // Only one stop-sync dialog exists at a time. It cannot be cancelled, so the reference is
        // cleared only by its two buttons, and then it can be shown again.
        if (m_stopSyncDlg != null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_cloud_sync_doing);
        builder.setTitle(R.string.application_title_name);
        builder.setPositiveButton(R.string.scan_stop_delete_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                m_stopSyncDlg = null;
                // Yes stops the sync loop and reloads the list filtered by the current search
                // text. The text is empty when the search field does not exist.
                m_camManager.stopSyncLoop();
                String searchStr = "";
                if (m_txtSearch != null)
                    searchStr = m_txtSearch.getText().toString();
                doRefreshFiles(true, searchStr);
            }
        });

        builder.setNegativeButton(R.string.scan_stop_delete_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                m_stopSyncDlg = null;
            }
        });

        m_stopSyncDlg = builder.create();
        m_stopSyncDlg.setCanceledOnTouchOutside(false);
        m_stopSyncDlg.setCancelable(false);
        m_stopSyncDlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        try {
            switch (item.getItemId()) {
            case R.id.edit:
                if (m_bIsScaning)
                    break;
                // Missing or unmounted storage shows the no-save-directory dialog, through the
                // service when bound. The case is not left here, so the edit screen can still open
                // below.
                if (false == ConnectionManager.m_bSDCardExists || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// The external memory card is unloaded
                    MyLog.d("MainActivity", "edit button===>return");
                    if (m_serviceBinder != null) {
                        m_serviceBinder.doShowNoSaveDirectoryDlg();
                    } else {
                        doShowNoSaveDirectoryDlg();
                    }
                }

                if (m_listView.getCount() > 0 && !m_isConnecting) {
                    Intent _multiEdit = new Intent(this, EditActivity.class);

                    Bundle bundle = new Bundle();
                    // The current search text reaches EditActivity under "searchEdit". Request
                    // code 1 marks the result when it returns.
                    bundle.putString("searchEdit", MainActivity.m_txtSearch.getText().toString());
                    _multiEdit.putExtras(bundle);

                    startActivityForResult(_multiEdit, 1);
                } else {
                    Log.d("MainActivity", "onOptionsItemSelected m_isConnecting = true edit");
                    MyLog.addLog("MainActivity", "onOptionsItemSelected m_isConnecting = true edit", false);
                    break;
                }
                break;

            case R.id.information:
                Intent infoIntent = new Intent(this, InfoActivity.class);
                startActivity(infoIntent);
                break;
            case R.id.environment:
                // Ignored while a scan is running.
                if (m_bIsScaning)
                    break;
                if (m_isConnecting == false) {
                    Intent szaIntent = new Intent(this, EnvironmentActivity.class);
                    startActivity(szaIntent);
                } else {
                    MyLog.d("MainActivity", "onOptionsItemSelected m_isConnecting = true");

                }
                break;

            case R.id.refresh:
                doRefresh(true);
                break;

            case R.id.sort:
                orderFileList();
                break;

            case R.id.main_btn_search:
                // Toggles the search bar. Hiding it also closes the keyboard and empties the
                // search text.
                if (!mSearchViewVisible) {
                    String cloudType = CloudPreferenceInfo.getInstance().getCloudType();
                    if (cloudType.equals("Do not sync")) {
                        m_txtSearch.setHint(R.string.search_hint_noCloud);
                    } else {
                        m_txtSearch.setHint(R.string.search_hint_cloud);
                    }
                    mSearchViewVisible = true;

                    m_searchLayout.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    // Focus and keyboard are requested 100 ms after the search layout is made
                    // visible.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            m_txtSearch.setFocusable(true);
                            m_txtSearch.setFocusableInTouchMode(true);
                            // 请求获得焦点
                            m_txtSearch.requestFocus();
                            InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            // 2 is InputMethodManager.SHOW_FORCED.
                            inputManager.showSoftInput(m_txtSearch, 2);
                        }
                    }, 100);
                } else {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_txtSearch.getApplicationWindowToken(), 0);
                    mSearchViewVisible = false;
                    // On Chrome OS the text is cleared through the Editable and
                    // m_bLastStringSpanned is reset. Elsewhere setText("") is used.
                    if (OSUtils.IsChromeOS()) {
                        MainActivity.m_txtSearch.getEditableText().clear();
                        m_bLastStringSpanned = false;
                    } else {
                        MainActivity.m_txtSearch.setText("");
                    }
                    m_searchLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.main_help:
                Intent HelpIntent = new Intent(this, HelpActivity.class);
                startActivity(HelpIntent);
                break;

            }
        } catch (Throwable e) {
            Log.e("MainActivity", "Unexpected error in onOptionsItemSelected.");
            MyLog.e("MainActivity", "Unexpected error in onOptionsItemSelected.", e);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sort dialog with the saved order type pre-checked. A choice re-sorts the file list and
     * redraws only when saving it succeeds. The positive button, labelled cancel, just closes.
     */
    private void orderFileList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] itemList = getResources().getStringArray(R.array.main_sort_array);
        int orderType = PreferenceInfo.getInstance().getOrderType();
        builder.setTitle(getResources().getString(R.string.str_sort));
        builder.setSingleChoiceItems(itemList, orderType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager preferenceManager = PreferenceManager.getInstance(MainActivity.this);
                if (preferenceManager.saveOrderType(which)) {
                    FileManager.sortFileList();
                    updateUI(FileManager.getFileList());
                }
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.input_button_cancel, null);
        builder.create();
        builder.show();

    }

    /**
     * Refuses when the network is down, with a 5000 ms message. It also refuses while a sync
     * delete or rename is running, telling the user only if bShowMsg. Otherwise it reloads with
     * the current search text.
     */
    private void doRefresh(final boolean bShowMsg) {
        CloudAPIManager.getInstance(curContext);
        // Check internet
        if (CloudAPIManager.isNetworkAvailable(curContext) == false) {
            MyToast.showMyToastOrDialog(curContext, getResources().getString(R.string.msg_sync_network_connect_failed), 5000);
            return;
        }

        if (m_camManager.isSyncDelRename()) {
            if (bShowMsg) {
                String message = getResources().getString(R.string.environment_settings_refresh_fobidden);
                // Above API level 27 the message goes through a service dialog closed after 8000
                // ms; otherwise it is an 8000 ms toast.
                if (OSUtils.getAPILevel() > 27) {
                    m_serviceBinder.doShowScanOverDlg(message);
                    m_serviceBinder.cancelScanDlg(8000);
                } else {
                    MyToast.showMyToast(curContext, message, 8000);
                }
            }
            return;
        }
        String searchStr = "";
        if (m_txtSearch != null)
            searchStr = m_txtSearch.getText().toString();
        doRefreshFiles(true, searchStr);
    }

}
