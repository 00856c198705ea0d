package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;

public class MainActivity extends ServiceBindActivity {

    public static AlertDialog m_renameDlg = null;
    public static EditText    m_renameText = null;
    public static boolean     m_bBackPressed = false;

    public static AlertDialog m_filePswDlg = null;
    public static EditText    m_passwordText = null;
    public static boolean     m_bShowPasswordDlg = false;

    private Bitmap bmJpg;
    private Bitmap bmPDF;
    private Bitmap bmJpgStack;

    private BaseFileInfo m_fileInfoSel = null;

    private Handler pdfHandler = new Handler();

    private static ProgressDialog m_pDialog = null;
    private ProgressDialog progDailog;

    public static boolean b_FileStartCreateThumb = false;

    public static boolean m_bIsForceQuit = false;
    public static boolean m_bIsLoadedWindow = true;
    // Button
    public static Button m_btnScan = null;
    public static TextView m_txtStatus = null;
    public static TextView m_txtConection = null;
    public static TextView m_txtType = null;
    public static EditText m_txtSearch;

    private Menu m_menu = null;
    private Boolean m_isConnecting = false;
    private ProgressDialog m_progressDialog = null;
    private MyStoreData m_data = null;

    public static FileInfoListAdapter m_adapter = null;

    private ListView m_listView;
    public ProgressDialog m_updateSingerlFileDialog = null;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id)
        {
            case 4:
            {
                // The rename box is filled only when there is no stored data or the stored
                // shown-dialog ID is 5; the password dialog below uses ID 3 the same way. Both
                // dialogs share the view ID EditText01.
                if (m_data == null
                        || m_data != null && m_data.m_showedDlgID == 5)
                {
                    m_renameDlg = (AlertDialog)dialog;

                    String name = m_fileInfoSel.getFullPathName();
                    String nName = "";

                    // File type 4 keeps the whole last path segment; other types drop the
                    // extension and expect a '.' after the last '/'. Example: "/a/b/scan.pdf"
                    // gives "scan".
                    if (m_fileInfoSel.getFileType() == 4)
                    {
                        nName = name.substring(name.lastIndexOf('/')+1);
                    }
                    else
                    {
                        nName = name.substring(name.lastIndexOf('/')+1, name.lastIndexOf('.'));
                    }
                    m_renameText = (EditText) m_renameDlg.findViewById(R.id.EditText01);
                    EditText edittext = ((EditText)m_renameDlg.findViewById(R.id.EditText01));
                    edittext.setText(nName);

                    m_renameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                        {
                            // Hardware ENTER key events are consumed so they never act on the box.
                            // IME actions arrive with a null event and fall through to the default
                            // handling.
                            if (event != null)
                            {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    m_renameText.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            try
                            {
                                // Each replace fires this watcher again; the recursion ends
                                // because every pass turns one newline into a space and a text
                                // with no newline changes nothing. Example: "a\nb" becomes "a b",
                                // so a name never holds a line break, even when pasted.
                                if(null != s && s.length() > 0)
                                {
                                    int len = s.length();
                                    while(len > 0)
                                    {
                                        if(s.subSequence(len - 1, len).toString().equals("\n"))
                                        {
                                            s.replace(len - 1, len, " ");
                                        }
                                            len = len - 1;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                MyLog.e("MainActivity", "Rename Text Exception!", e);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,int after)
                        {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,int count)
                        {

                        }
                    });

                    EditText editText = ((EditText)m_renameDlg.findViewById(R.id.EditText01));
                    editText.selectAll();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            InputMethodManager imm;
                            imm = (InputMethodManager) m_renameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(m_renameText, InputMethodManager.SHOW_FORCED);
                        }

                    }, 100);
                }
                break;
            }
            case 10:
            {
                if (m_data == null
                        || m_data != null && m_data.m_showedDlgID == 3)
                {
                    m_filePswDlg = (AlertDialog)dialog;

                    m_passwordText = (EditText) m_filePswDlg.findViewById(R.id.EditText01);
                    EditText editText = ((EditText)m_filePswDlg.findViewById(R.id.EditText01));
                    editText.setText("");

                    m_bShowPasswordDlg = true;

                    // The keyboard is requested 100 ms later instead of while the dialog is being
                    // prepared.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            InputMethodManager imm;
                            imm = (InputMethodManager) m_passwordText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(m_passwordText, InputMethodManager.SHOW_FORCED);
                        }

                    }, 100);
                }
                break;
            }
            default:
                break;
        }
        // The two-argument super call does not pass args on.
        super.onPrepareDialog(id, dialog);
    }

    public FileInfoListAdapter getFileInfoListAdapter(Context context, String folderPath, boolean createThumb)
    {
        return new FileInfoListAdapter(context, folderPath, createThumb);
    }

    public FileInfoListAdapter getFileInfoListAdapter(Context context, ArrayList<BaseFileInfo> list)
    {
        return new FileInfoListAdapter(context, list);
    }

    @Override
    protected boolean onMessageHandle(Message msg)
    {
        // Host type 48 counts as a scanner, 1 and 2 as a computer, anything else as no connection.
        // With no HostInfo in the message, hostInfo falls back to 1, so scanner-only branches are
        // skipped while remark and connType keep the no-connection strings.
        int network_type_scanner = 48;
        String remark = getResources().getString(R.string.txt_no_connection);
        String connType = getResources().getString(R.string.network_type_no_connection);
        int hostInfo;
        HostInfo hostinfo = (HostInfo) msg.obj;
        if (hostinfo != null)
        {
            remark = hostinfo.getHostName();
            if (remark == null)
            {
                remark = getResources().getString(R.string.txt_no_connection);
            }
            hostInfo = hostinfo.getHostType();
            if (hostInfo == network_type_scanner)
            {
                connType = getResources().getString(R.string.network_type_scanner);
            }
            else if (hostInfo == 2 || hostInfo == 1)
            {
                connType = getResources().getString(R.string.network_type_computer);
            }
            else{
                connType = getResources().getString(R.string.network_type_no_connection);
            }
        }
        else
        {
            hostInfo = 1;
        }

        switch (msg.what)
        {
        case 206:
            // The adapter re-filters only while the search box has text; the list is reloaded from
            // FileManager either way.
            if(null != m_txtSearch.getText() && null != m_txtSearch.getText().toString()
                    && ! m_txtSearch.getText().toString().equals(""))
            {
                m_adapter.updateAdaptor();
            }

            notifiyData();
            updateTitle();
            if(m_menu != null)
            {
                // The edit item is enabled only when the list has rows and no connection is in
                // progress; this case never disables it.
                if(m_listView.getCount() > 0)
                {
                    if (m_isConnecting == false) {
                        m_menu.findItem(R.id.edit).setEnabled(true);
                        m_menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_up);
                    }
                }
            }
            return true;

        case 201:
        {
            MyLog.d("MainActivity", "ConnectionManager.MSG_CONNECTING");
            setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_1));
            // Keeps the screen on while connecting only when auto-update is on; the failure and
            // 303 cases use the same rule.
            if(m_prefInfo.getAutoUpdate())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Returns true only when the status labels exist and were updated.
            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(remark);
                m_txtType.setText(connType);
                Log.d("MainActivity", "onMessageHandle setConnecting");
                m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.network_status_connecting)));
                return true;
            }
            else
            {
                return false;
            }
        }
        case 202:
        {
            MyLog.d("MainActivity", "ConnectionManager.MSG_CONNECTED");
            updateBatteryBtnStatus();
            setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_3));
            // Once connected, the screen always stays on, and the scan button is restyled only for
            // a scanner host.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if ((hostInfo == network_type_scanner) && (m_btnScan != null))
            {
                m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.scan_up), null, null);
                if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog())
                {
                    m_btnScan.setText(R.string.scanner_scan_button);
                }
                m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
                m_btnScan.setBackgroundResource(R.drawable.selector);
                MyLog.d("MainActivity", "m_btnScan up MSG_CONNECTED");
            }

            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(remark);
                m_txtType.setText(connType);
                if(hostInfo == network_type_scanner)
                {
                    m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.scanner_status_connected)));
                }
                else
                {
                    m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.network_status_connected)));
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        // 200, 203 and 209 are all handled as a failed connection. The network icon shows
        // network_2 without Wi-Fi and network_1 with it.
        case 200:
        case 203:
        case 209:
            updateBatteryBtnStatus();
            MyLog.d("MainActivity", "ConnectionManager.MSG_CONNECT_FAILED");
            if (!ConnectionManager.m_bWifi)
            {
                setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_2));
                MyLog.d("MainActivity", "MSG_CONNECT_FAILED,m_bWifi = false");
            }
            else
            {
                setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_1));
                MyLog.d("MainActivity", "MSG_CONNECT_FAILED,m_bWifi = true");
            }
            if(m_prefInfo.getAutoUpdate())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.scan_disabled), null, null);
            MyLog.d("Service", "scan disabled (MSG_CONNECT_FAILED");
            // The button text is reset only when the no-scanner dialog is not pending.
            if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog())
            {
                m_btnScan.setText(R.string.scanner_scan_button);
            }
            m_btnScan.setTextColor(Color.GRAY);
            m_btnScan.setBackgroundResource(R.color.transparent);
            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(remark);
                m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.network_status_failed)));
                m_txtType.setText(connType);
                return true;
            }
            else
            {
                return false;
            }
        case 309:
            // A scan starts only when the service is bound and back was not pressed; false is
            // returned either way.
            if(m_serviceBinder != null && ! MainActivity.m_bBackPressed)
            {
                MyLog.d("MainActivity", "MSG_SCAN_PAPERS ");
                m_serviceBinder.startScan();
            }
            else
            {
                MyLog.d("MainActivity", "MSG_SCAN_PAPERS ==>cancel");
            }
            return false;
        case 301:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (m_txtStatus != null)
            {
                m_txtStatus.setText(getStatusAndUpdateConnFlag());
                return true;
            }
            else
            {
                return false;
            }
        case 302:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (m_txtStatus != null)
            {
                m_txtStatus.setText(getStatusAndUpdateConnFlag());
                return true;
            }
            else
            {
                return false;
            }
        case 303:
        {
            if(m_prefInfo.getAutoUpdate())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // 303 reads all three labels from the current state, not from the message's HostInfo.
            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(getConnection());
                m_txtStatus.setText(getStatusAndUpdateConnFlag());
                m_txtType.setText(getConnectionType());
                return true;
            }
            else
            {
                return false;
            }
        }
        case 403:
        case 404:
            notifiyData();
            updateTitle();
            return true;
        case 411:
            updateBatteryBtnStatus();
            return false;
        default:
            return false;
        }
    }

    /**
     * Returns true only when the manager exists and settings are present after loading; the
     * separate profile is tried after the main settings.
     */
    private boolean loadScanSnapSettings(Context context)
    {
        ScanSnapSettingManager manager = ScanSnapSettingManager.getInstance(this);
        if( manager != null )
        {
            manager.loadScanSnapSettings(context);

            // Try to load separate profile.
            manager.tryLoadSeparateSetting();

            if (manager.getScanSnapSettings() != null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the PDF with the password and writes page 0 as a PNG preview sized to the screen minus
     * the title bar. Example: 1080x1920 with a 150 px title renders into 1080x1770 at 1.5 scale.
     * Returns null when there is no preview path. The PDF is not closed here; closeFile does that.
     */
    private String openFileAndCreateThumb(String inputFile, String password) throws InvalidPasswordException, CryptographyException, Throwable
    {
        String outputFile = null;
        try
        {
            PdfFileInfo.openFile(inputFile, password, getCacheDir());

            PreferenceInfo prefInfo = PreferenceManager.getInstance(getApplicationContext()).getInfo();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int layoutWidth = dm.widthPixels;
            int layoutHeight = dm.heightPixels - prefInfo.getTitleHeight();

            // Create file output stream for storage file
            outputFile = FileManager.getPreviewPathName(this, inputFile, 1, false);
            if(null != outputFile)
            {
                //Start create thumbnail
                FileOutputStream fos;

                fos = new FileOutputStream(outputFile);

                MyLog.printNativeMemoryInfo(Thread.currentThread().getStackTrace()[2].getMethodName());

                // Get thumbnail from PDF file
                Bitmap thumbnail = PdfFileInfo.getImage(0, layoutWidth, layoutHeight, getCacheDir(), 1.5f, 1.5f);
                if (null != thumbnail)
                {
                    // Encode thumbnail to PNG and write to file output stream
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 70, fos);
                    thumbnail.recycle();
                }
                fos.close();
            }
        }
        catch (InvalidPasswordException e)
        {
            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        }
        catch (CryptographyException e)
        {
            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        }
        catch (Throwable e)
        {
            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        }
        return outputFile;
    }

    private void closeFile()
    {
        try
        {
            PdfFileInfo.closeFile();
        }
        catch (Exception e)
        {
            Log.e("MainActivity", "Failed to close file");
            MyLog.e("MainActivity", "Failed to close file", e);
            e.printStackTrace();
        }
    }

    /**
     * Posts to pdfHandler, which was created with the activity, so this may be called from another
     * thread. Dialog 10 is the password dialog prepared in onPrepareDialog.
     */
    protected void doShowPasswordDlg()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    showDialog(10);
                }
                catch (Throwable e)
                {
                    MyLog.e("MainActivity", "Failed to doShowPasswordDlg.", e);
                }
            }
        };
        pdfHandler.post(r);
    }

    /**
     * Static, and m_adapter must already be set. The adapter gets FileManager's list after
     * cloneFileList has run.
     */
    public static void notifiyData()
    {
        FileManager.cloneFileList();
        m_adapter.setList(FileManager.getFileList());
        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        MyLog.d("MainActivity", "onDestroy");
        Log.d("MainActivity", String.valueOf(SplashActivity.m_isInitial));
        super.onDestroy();
        m_bIsLoadedWindow = false;
        // On ChromeOS, leaving without the back key marks a forced quit.
        if(OSUtils.IsChromeOS() && ! MainActivity.m_bBackPressed)
        {
            MainActivity.m_bIsForceQuit = true;
        }

        // m_isInitial is read here before it is reset to false at the end of this method, so the
        // splash screen restarts only when it was already false and storage is available.
        if(SplashActivity.m_isInitial == false && (ConnectionManager.m_bSDCardExists || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
        {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
        if (ConnectionManager.m_bDialog != null)
        {
            ConnectionManager.m_bDialog.dismiss();
        }

        if (CloudAPIManager.notiMng != null)
        {
            CloudAPIManager.notiMng.cancelAll();
        }

        // Bitmaps are recycled only on a real finish; across a configuration change they are left
        // alone.
        if(m_bConfigurationChange == false)
        {
            if (bmJpg != null)
            {
                bmJpg.recycle();
                bmJpg = null;
            }

            if (bmPDF != null)
            {
                bmPDF.recycle();
                bmPDF = null;
            }

            if (bmJpgStack != null)
            {
                bmJpgStack.recycle();
                bmJpgStack = null;
            }

        }
        if (m_pDialog != null)
        {
            m_pDialog.dismiss();
            m_pDialog = null;
        }
        if (progDailog != null)
        {
            progDailog.dismiss();
            progDailog = null;
        }
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }


        try{
            if (m_updateSingerlFileDialog != null)
            {
                m_updateSingerlFileDialog.dismiss();
                m_updateSingerlFileDialog = null;
            }
        }catch(Exception e){}

        try
        {
            if (RefreshFile.m_pDialog != null)
            {
                RefreshFile.m_pDialog.dismiss();
                RefreshFile.m_pDialog = null;
                MyLog.addLog("MainActivity", "onDestory : close RefreshFile.m_pDialog success!!", false);
            }
        }catch(Throwable e)
        {
            MyLog.addLog("MainActivity", "onDestory : close m_refreshAsyncDialog has error !!", false);
        }

        MyLog.addLog("MainActivity", "MainActivity  onDestory  end", false);
        SplashActivity.m_isInitial = false;
    }

    /**
     * The init flag and thumbnail flag are saved so a recreated activity can restore them.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("init", SplashActivity.m_isInitial);
        savedInstanceState.putBoolean("FileStartCreateThumb", b_FileStartCreateThumb);
    }

    /**
     * Sets m_isConnecting by exact text match against the connecting status and refreshes the
     * options menu, so the edit item follows it. A null status counts as not connecting.
     */
    private String getStatusAndUpdateConnFlag()
    {
        String status = getStatus();

        String connectingStr = getResources().getString(R.string.network_status_connecting);
        if( status != null && connectingStr.compareTo(status) == 0)
        {
            Log.d("MainActivity", "getStatusAndUpdateConnFlag isConnecting = true!!!!" + connectingStr +" =="+ status);
            m_isConnecting = true;
        }else{
            Log.d("MainActivity", "getStatusAndUpdateConnFlag isConnecting = false!!!!" + connectingStr +" =="+ status);
            m_isConnecting = false;
        }
        UpdateOptionMenu();
        return  status;
    }

    /**
     * Same rule as getStatusAndUpdateConnFlag, but state must be non-null because compareTo is
     * called with it.
     */
    private String UpdateConnFlag(String state)
    {
        String connectingStr = getResources().getString(R.string.network_status_connecting);
        if( connectingStr.compareTo(state) == 0)
        {
            Log.d("MainActivity", "setTxtStatusAndUpdateConnFlag isConnecting = true!!!!" + connectingStr +" =="+ state);
            m_isConnecting = true;
        }else{
            Log.d("MainActivity", "setTxtStatusAndUpdateConnFlag isConnecting = false!!!!" + connectingStr +" =="+ state);
            m_isConnecting = false;
        }
        UpdateOptionMenu();
        return  state;
    }

}
