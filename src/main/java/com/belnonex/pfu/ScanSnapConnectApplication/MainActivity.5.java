package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.CrashHandler;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyNotification;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ServiceBindActivity{
	// **********************************************************
	// define
	// **********************************************************
	// this boolean is used to not to start the create thum thread while the thread is run 
	public static boolean b_FileStartCreateThumb = false;
	
	static public Handler dialogHandler;
	
	
 	// **********************************************************
	// member variables
	// **********************************************************
	// UI
	public static EditText m_txtSearch;
	public static TextView m_txtConection;
	public static TextView m_txtStatus;
	public static TextView m_txtType;
	private Button m_btnCancelSearch;
	private ListView m_listView;
	public static FileInfoListAdapter m_adapter;
	public static boolean m_bThemeDark;
	public static CloudAPIManager m_camManager = null;
	private RelativeLayout m_searchLayout;
	
	// list icons
	private Bitmap bmJpg;
	private Bitmap bmJpgStack;
	private Bitmap bmPDF;
	
	// file manager
	private FileManager m_fileManager;
	
	private BaseFileInfo rootFolder;
	
	private String[] m_contextMenuItems;
	private String[] m_contextFolderMenuItems;
	
	private AlertDialog.Builder m_contextBuilder;
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
	
	/**
	 * "Do not sync" means no cloud is used. It is compared literally when deciding on login and on
	 * creating the root folder.
	 */
	private String m_cloudType = "Do not sync";
	
	public static Map<String, BaseFileInfo> m_edit_list;
	public static boolean m_bBackPressed;
	private String strScannerName = null;

	public static ProgressDialog mProgressDialog;
	public static Object mWaitObj = new Object();
	
	/**
	 * True while the first login runs. It is cleared after mWaitObj is notified.
	 */
	public static Boolean isNeedWait = false;
	
    public static View refreshListProgressbarView = null;
    public static RelativeLayout refreshListProgressbar = null;
    public static TextView refreshListProgressbarText = null;
	
	private MyStoreData m_data = null;
	
	private Toolbar toolbar;
	
	// cleared at startup when the new version flag is set.
	private boolean isRestartedApp = true;
	
	private Context mSelfContext = null;
	
	public static boolean m_bIsLoadedWindow = true;
	
	// whether the data migration is shown at startup.
	public static boolean m_bShowDataMigration = true;
	
	// give the focus back to the search box when the system search closes
	private SearchManager.OnCancelListener cancelListener = new SearchManager.OnCancelListener() {
		@Override
		public void onCancel() {
			m_txtSearch.requestFocus();
		}
	};
	
	private SearchManager.OnDismissListener dismissListener = new SearchManager.OnDismissListener() {
		@Override
		public void onDismiss() {
			m_txtSearch.requestFocus();
		}
	};
	
	// **********************************************************
	// event handler
	// **********************************************************
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // The new-version flag is consumed once: it clears isRestartedApp and is written back as
        // false, so only the first start after it is set is affected.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("environment_setting", Activity.MODE_PRIVATE);
		boolean flag = preferences.getBoolean("new_version_info_2_8_21__2", false);
    	if (flag == true) {
        	isRestartedApp = false;
			if(preferences != null) {
				Editor editor = preferences.edit();
				editor.putBoolean("new_version_info_2_8_21__2", false);
				editor.commit();
			}
    	}

		m_bIsLoadedWindow = true;
		// After the process is recreated, the splash flag is restored from the saved state.
		// Without this, the whole setup below would be skipped.
		if(!SplashActivity.m_isInitial && savedInstanceState != null){
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
		}

		if(savedInstanceState != null){
			Log.d("debug", "set start");
			// Restores the thumbnail-thread flag so a running thread is not started a second time.
			b_FileStartCreateThumb = savedInstanceState.getBoolean("FileStartCreateThumb");
		}
		
		// A window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// All setup below runs only once the splash has initialised. Otherwise the activity shows
		// no layout.
		if (SplashActivity.m_isInitial) {
			// --- Handle screen orientation changes. ---
			//  If the detected OS is chrome OS or the screen size is xlarge, allow for any orientation.
			//  Otherwise set screen fixed as portrait mode.
			if (OSUtils.IsChromeOS() ||
			   ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
				// setRequestedOrientation can throw IllegalStateException. It is caught and logged
				// so startup continues with the current orientation.
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				catch(IllegalStateException e) {
					MyLog.d("MainActivity", "setRequestedOrientation() IllegalStateException");
				}
			}
			else {
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				catch(IllegalStateException e) {
					MyLog.d("MainActivity", "setRequestedOrientation() IllegalStateException");
				}
			}
        	OSUtils.getScreenReverseCode(this);

			setContentView(R.layout.main);
			
			toolbar = findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);
			
			refreshListProgressbarView = findViewById(R.id.refresh_list_progressbar_view);
			refreshListProgressbar = (RelativeLayout) findViewById(R.id.refresh_list_progressbar);
			refreshListProgressbarText = (TextView) findViewById(R.id.refresh_list_progressbar_text);	
			
			if(PreferenceManager.getInstance(this).getInstallCover()){
				showDialog(1);
			}
		
			SharedPreferences preference = getApplicationContext().getSharedPreferences("scanner_setting", Activity.MODE_PRIVATE);
			SharedPreferences preferenceUpdatePathSetting = getApplicationContext().getSharedPreferences("update_setting", Activity.MODE_PRIVATE);
			
			boolean isSavePathDefault = preference.getBoolean("scanner_scan_file_save_path_isdefault", true);
			boolean isSavePathReset = preferenceUpdatePathSetting.getBoolean("save_path_reset", true);
			boolean isSavePathShowDlg = preferenceUpdatePathSetting.getBoolean("save_path_reset_dlg_button", true);
			// On API 30 and above, a custom save path is reset to the default data path once,
			// unless this is a first install. The branch also runs whenever
			// save_path_reset_dlg_button is false, so the dialog keeps showing at each start until
			// that flag is set back to true.
			if(((Build.VERSION.SDK_INT >= 30) && (!isFirstInstall(this)) && (!isSavePathDefault)&& (isSavePathReset)) || (!isSavePathShowDlg)){

				doShowSavePathResetDialog();
				ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePath(PreferenceManager.getInstance(this).getInfo().getDataPath());
				ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePathIsDefault(true);;
				
				Editor editPreference = preference.edit();
				editPreference.putString("scanner_scan_pdf_save_path", ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFileSavePath());
				editPreference.putBoolean("scanner_scan_file_save_path_isdefault", true);
				editPreference.commit();
				
				Editor editUpdatePreference = preferenceUpdatePathSetting.edit();
				editUpdatePreference.putBoolean("save_path_reset_dlg_button", false);
				editUpdatePreference.commit();
			}else if((Build.VERSION.SDK_INT >= 30) && (isSavePathReset) && ((isFirstInstall(this) || isSavePathDefault))){
				Editor editUpdatePreference = preferenceUpdatePathSetting.edit();
				editUpdatePreference.putBoolean("save_path_reset", false);
				editUpdatePreference.putBoolean("save_path_reset_dlg_button", true);
				editUpdatePreference.commit();
			}
		
			m_searchLayout = (RelativeLayout) findViewById(R.id.SearchLayout);
		
			m_txtSearch = (EditText) findViewById(R.id.txt_query_prefill);
			m_txtSearch.addTextChangedListener(mTextWatcher);

			// Setting Search EditText search keyboard for CrOS.
			if (OSUtils.IsChromeOS()) {
				m_txtSearch.setOnEditorActionListener(setOnEditorActionListener());
				m_txtSearch.setOnKeyListener(setOnKeyListener());
			}
			
			m_btnCancelSearch = (Button) findViewById(R.id.btn_search_cancel);
			m_btnCancelSearch.setOnClickListener(mSearchCancelListener);
		
    	    // dark theme
    	    int ini_txtSearch_color = m_txtSearch.getCurrentTextColor();
    	    // The empty branch keeps the default text color on xlarge screens or a light theme.
    	    // Only the dark theme on smaller screens changes it.
    	    if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) || !m_bThemeDark) {		

    	    } else {
        	    m_txtSearch.setTextColor(getResources().getColor(R.color.title_text_black));
    	    }
    	    
    	    // set the hint text color.
    	    if(OSUtils.getAPILevel() >= 21) {
    	    	m_txtSearch.setHintTextColor(Color.GRAY);
    	    }

			MyNotification.setContext(this);

			m_txtConection = (TextView) findViewById(R.id.Txt_Connection_Name);
			m_txtType = (TextView) findViewById(R.id.txt_connection_type);
			m_txtStatus = (TextView) findViewById(R.id.txt_connection_status);

 	    	m_listView = (ListView) findViewById(R.id.ListView01);
 	    	mProgressDialog = new ProgressDialog(this);
 		    m_listView.setItemsCanFocus(true);
 		    m_listView.setOnItemClickListener(itemClickListener);
 		    m_listView.setOnItemLongClickListener(itemLongClickListener); 
    		    		 		    		 		    
    	    m_camManager = CloudAPIManager.getInstance(this);
    	    m_cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
    	    
    	    m_contextBuilder = new AlertDialog.Builder(this);    		    	
   		    
   		    SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
   		    searchManager.setOnCancelListener(cancelListener);
   		    searchManager.setOnDismissListener(dismissListener);
   		    
   		    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
   		    
   		    m_fileManager = FileManager.getInstance(this);
   		    MyLog.setContext(this);
	        MyLog.initLogArray();
	        // maxMemory is in bytes, so it is divided twice by 1024. For example, 268435456
	        // becomes 256M.
	        MyLog.d("Memory Info", "Memory size = " + Runtime.getRuntime().maxMemory() / 1024L / 1024L + "M");
	        MyLog.d("MainActivity", "onCreate");

    	    // This is non-null only when the activity is recreated after a configuration change.
    	    // Then the stored data is reused and the one-time setup in the else branch is skipped.
    	    m_data = (MyStoreData) this.getLastCustomNonConfigurationInstance();
    	    
    	    /**
    	     * if activity is restored, no need to run the following code.
    	     */
    	    if(m_data != null)
    	    {
    	    	loadStoreData();
    	    }
    	    else
    	    {    	    	
    	    	CrashHandler.getInstance().init();
    	    	
    	    	boolean isExternalAppCall = false;
 	    	   // For an external app call a missing scanner name is passed on as "", never null.
 	    	   // Cloud login is skipped in that case.
 	    	   Bundle bundle = getIntent().getExtras(); 
 		   	    if (bundle != null) {
 		   	        boolean external_app_call = bundle.getBoolean("external_app_call", false);
 		   	        if (external_app_call) {
 		   	        	isExternalAppCall = true;
 		   	        	
 		   	        	strScannerName = bundle.getString("scanner_name");
 		   		   	    CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(this);
 		   		        carrySettingControl.setExternalAppCall(true);
 		   		        if(strScannerName == null)
 		   		        	strScannerName = "";
 		   		        carrySettingControl.setScannerName(strScannerName);
 		   	        }
 		   	    }
 		   	    
 		   	    // when not external app call, do login cloud.
 		   	    if ((!isExternalAppCall) && (m_cloudPreferenceInfo != null)) {
	        	    // reload the cloud setting
        	    	CloudPreferenceManager.loadCloudSetting(this, m_cloudPreferenceInfo);
        	    	
		    	    // get the saving type
            		m_cloudType = m_cloudPreferenceInfo.getCloudType();
            		// try to login for the first time or refresh the token
            		if(!m_cloudType.equals("Do not sync") ) {
            			m_camManager.switchCloudApi(this, m_cloudType); 
		           
		    		    // isNeedWait is set before the worker starts, so code that checks it while
		    		    // waiting on mWaitObj cannot miss the login.
		    		    isNeedWait = true;
		    		    // Login runs off the UI thread while holding m_objRefreshWait, so a token
		    		    // refresh cannot run alongside it. mWaitObj is notified on both success
		    		    // and CloudException, so waiters never hang on a failed login.
		    		    Thread worker = new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									synchronized(CloudAPIManager.m_objRefreshWait){
										try {
											m_camManager.Login();
											synchronized (mWaitObj) {
												mWaitObj.notifyAll();
											}
											isNeedWait=false;
										} catch (CloudException e) {
											synchronized (mWaitObj) {
												mWaitObj.notifyAll();
											}
											isNeedWait=false;
											e.printStackTrace();
										}
										// The result is judged from the stored token, not from
										// whether Login threw. The message is 2 when logged in and
										// 1 otherwise.
										if(m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()))
											handler.sendEmptyMessage(2);
										else
											handler.sendEmptyMessage(1);
										
										// Wakes threads waiting on m_objRefreshWait. This happens
										// before the lock is released at the end of the block.
										CloudAPIManager.m_objRefreshWait.notifyAll();
									}
								} catch (Throwable e) {
									// Any failure in the worker, including errors, is only logged,
									// so a failed login never ends the process.
									e.printStackTrace();
									MyLog.addLog("MainActivity","An error occurred during the execution of the thread ： " + e, false);
								}
							}
		    	        	
		    	    	});
		    	    	worker.start();		    	    	
            		}
        	    }        	    
 		   	    
        	    PreferenceManager preferenceManager = PreferenceManager.getInstance(this);
        	    if (!preferenceManager.initPreference(getApplicationContext()))
        	    {
        	    	MyToast.showMyToast(this, getText(R.string.init_failed), 5000);
        	    }
        	            	
         	    if(!loadScanSnapSettings(getApplicationContext()))
        	    {
         	    	    MyToast.showMyToast(this, getText(R.string.init_scansnap_setting_failed), 5000);
        	    }
                
         	    m_edit_list = new HashMap<String, BaseFileInfo>();        	
        	
         	    // A root folder is only created when a cloud type is set and the trace list exists
         	    // and is empty. m_cloudType stays "Do not sync" for external app calls, so those
         	    // never get one.
         	    if (m_cloudType.equals("Do not sync") || FileManager.mTraceList == null)
         	    	;
         	    else
         	    {
	        	    //new a folder object
                	if(FileManager.mTraceList.size() == 0) {
                		// Level 0 marks this as the top of the trace list. It pairs the remote
                		// root path with the local data path.
                		rootFolder = new FolderFileInfo();
                		rootFolder.setRemotePath(m_cloudPreferenceInfo.getStrRemoteRootPath());
                		rootFolder.setStrFullPathName(preferenceManager.getInfo().getDataPath());
                		rootFolder.setStrName("ScanSnap");
                		rootFolder.setFolderLevel(0);
                		rootFolder.setFileType(4);
                		FileManager.mTraceList.add(rootFolder);
                	}
         	    }
                	        	
            	m_camManager.setNeedChkFolderChange(true);

    			// On a first install under API 30 and above, the old migration log files are
    			// removed. A failed delete is only logged and does not stop startup.
    			if (Build.VERSION.SDK_INT >= 30) {
					if (PreferenceManager.getInstance(this).getInfo().getIsFirstInstall() == true) {
						// delete the old data migration log files.
						String logPath = PreferenceManager.getInstance(this).getInfo().getDataPath();
        	    		File lootFileNoAccess = new File(logPath + "/SSCA_datamigration_noaccess.txt");
						if(lootFileNoAccess.exists()){
							boolean bDeleteAccess = lootFileNoAccess.delete();
							if(bDeleteAccess){
								MyLog.addLog("MainActivity","onCreate() old log file is deleted.(/SSCA_datamigration_noaccess.txt)", false);	
							}else{
								MyLog.addLog("MainActivity","onCreate() delete old log file is failed.(/SSCA_datamigration_noaccess.txt)", false);
							}
						}
						File lootFileSerialize = new File(logPath + "/SSCA_datamigration_serialize.txt");
						if(lootFileSerialize.exists()){
							boolean bDeleteSerialize = lootFileSerialize.delete();
							if(bDeleteSerialize){
								MyLog.addLog("MainActivity","onCreate() old log file is deleted.(/SSCA_datamigration_serialize.txt)", false);
							}else{
								MyLog.addLog("MainActivity","onCreate() delete old log file is failed.(/SSCA_datamigration_serialize.txt)", false);
							}
						}
						File lootFileNoFile = new File(logPath + "/SSCA_datamigration_nofile.txt");
						if(lootFileNoFile.exists()){
							boolean bDeleteNofile = lootFileNoFile.delete();
							if(bDeleteNofile){
								MyLog.addLog("MainActivity","onCreate() old log file is deleted.(/SSCA_datamigration_nofile.txt)", false);	
							}else{
								MyLog.addLog("MainActivity","onCreate() delete old log file is failed.(/SSCA_datamigration_nofile.txt)", false);
							}
						}
					}

    				// Data migration only runs for database versions up to 29. While a migration
    				// that copyDBFileInfo started is being shown, the adapter gets a null list so
    				// the view stays empty.
    				if(PreferenceManager.getInstance(this).getInfo().getDBVerForDataMigration() <= 29){
						if (m_fileManager.copyDBFileInfo(m_dataMigrationHandler) && m_bShowDataMigration) {
							// While the data migration runs, new an adapter with empty list.
							m_adapter = new FileInfoListAdapter(this, null);
						} else {
							m_adapter = new FileInfoListAdapter(this, m_txtSearch.getText().toString(),true);							
						}
    				} else {
    					m_adapter = new FileInfoListAdapter(this, m_txtSearch.getText().toString(),true);						
    				}
    			} else {
    				m_adapter = new FileInfoListAdapter(this, m_txtSearch.getText().toString(),true);
    			}

	            m_listView.setAdapter(m_adapter);
	            
	            m_bBackPressed = false;
	            		


 			    // Each icon is decoded only if it has not been decoded yet.
 			    if (bmJpg == null) bmJpg = BitmapFactory.decodeResource(getResources(), R.drawable.icon_jpg);
			    if (bmPDF == null) bmPDF = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pdf);
			    if (bmJpgStack == null) bmJpgStack = BitmapFactory.decodeResource(getResources(), R.drawable.icon_jpg_stack);				    							    	
			    
 			    updateTitle();
    	    }
    	    
    	    // The order here sets each item's position in the long-click dialog. The file menu has
    	    // six entries; the folder menu has four and lacks share and mail.
    	    ArrayList<String> selectList = new ArrayList<String>();
		    selectList.add(getResources().getString(R.string.longclick_menu_item_share));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_mail));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_move));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_edit));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_rename));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_delete));
    	
		    m_contextMenuItems = new String[selectList.size()];
		    selectList.toArray(m_contextMenuItems);
    	
		    ArrayList<String> folderSelectList = new ArrayList<String>();
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_move));
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_edit));
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_rename));
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_delete));    	
    	
		    m_contextFolderMenuItems = new String[folderSelectList.size()];
		    folderSelectList.toArray(m_contextFolderMenuItems);
                         			 
		    loadButton();    	
		    	     		    		  
		    // The static flag is set before the thread starts. An activity recreated while it runs
		    // then sees it and does not start a second one.
		    if(!b_FileStartCreateThumb)
   		    {
    			Log.d("debug", "start");
   			    b_FileStartCreateThumb = true;
			
			    FileManager.startCreateThumb();
			    
   		    }
		   	else
   		    {
   			    MyLog.addLog("MainActivity","Main -----------> the create thum thread is already run , not to start again", false);
   		    }
    	    
    	        // mProgressDialog is created earlier in onCreate, so it exists by the time this
    	        // dialog is shown.
    	        if(PreferenceManager.getInstance(getApplicationContext()).getInfo().getShowProgressInMain())
   			        showScanSnapSearchDlg();
    	   		    
   			    // The handler is rebuilt on every creation, and being static, it always points at
   			    // the newest activity.
   			    dialogHandler = new Handler()
   			    { 	
 	    		    @Override 
 	    		    public void handleMessage(Message msg) 
 	    		    { 
 		    			// Dialogs and toasts use the bound activity's current context when one is
 		    			// set, otherwise this activity.
 		    			mSelfContext = MainActivity.this;
 		    			if(ServiceBindActivity.curContext != null) {
 		    				mSelfContext = ServiceBindActivity.curContext;
 		    			}
 			    		    
 			    		    switch (msg.what) 
 			    		    { 
 			    		    case 1:
 				    		    {

 				    		    	AlertDialog.Builder builder = new AlertDialog.Builder(mSelfContext);
 				    		    	builder.setTitle(R.string.msg_datamerge_title);
 				    		    	builder.setCancelable(false);

 				    		    	// The header view added to the list takes position 0, so the
 				    		    	// array entries arrive here as 1 to 3. Position 1 stores
 				    		    	// merger_type 2 and position 2 stores 1; the order is swapped
 				    		    	// on purpose. Only a choice clears isBeWaitClick, because the
 				    		    	// dialog cannot be cancelled or closed by an outside touch.
 				    		    	builder.setItems(R.array.main_datamerge_msgbox, new DialogInterface.OnClickListener()
 				    		        {
 				    		            @Override
 				    		            public void onClick(DialogInterface dialog,int which)
 				    		            {
 				    		            	// store the chosen merge type
 				    		            	switch (which)
 				    		                {
 				    		                case 1:
											{
													getSharedPreferences("merger_type", MODE_PRIVATE).edit().putInt("merger_type", 2).commit();
 				    		            		CloudAPIManager.getInstance(mSelfContext).isBeWaitClick = false;
													break;
											}
 				    		                case 2:
											{
													getSharedPreferences("merger_type", MODE_PRIVATE).edit().putInt("merger_type", 1).commit();
 				    		            		CloudAPIManager.getInstance(mSelfContext).isBeWaitClick = false;
 				    		                    	break;
											}
											case 3:
											{
												getSharedPreferences("merger_type", MODE_PRIVATE).edit().putInt("merger_type", 3).commit();
												CloudAPIManager.getInstance(mSelfContext).isBeWaitClick = false;
												break;
											}
 				    		                default:
 				    		                }

 				    		            }
 				    		        });
 				    		    	View view = LayoutInflater.from(mSelfContext).inflate(R.layout.infotextview, null);
 				    		    	TextView txt = (TextView) view.findViewById(R.id.infotext);
 				    		    	txt.setText(getResources().getString(R.string.msg_datamerge_message));
 				    		    	txt.setOnClickListener(null);
 				    		    	AlertDialog alertDialog =  builder.create();
 					                ListView lisview = alertDialog.getListView();
 					                lisview.addHeaderView(view);
 					    		    alertDialog.setCanceledOnTouchOutside(false);
 				    		    	alertDialog.show();
 				    		    }    		    	
 				    		    break;
 			    		    case 2:
 			    		    {

 			    		    	// msg.obj must be the String cloud type that is put into the
 			    		    	// message.
 			    		    	String strType = (String) msg.obj;    
 			    		    	String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), strType);
									MyToast.showMyToastOrDialog(mSelfContext, str, 5000);
 			    		    }	
 			    		    break;
 			    		    case 3:
 			    		    	MyToast.showMyToast(mSelfContext, getResources().getString(R.string.cloud_server_busy), 5000);
 			    		    	break;
 			    		    case 4:
 			    		    {
 			    		    	MyToast.showMyToastOrDialog(mSelfContext, mSelfContext.getResources().getString(R.string.msg_getcloudfile_error), 5000);
 			    		    }
 			    		    break;		    		
 			    		    case 5:
 			    		    	// Above API 27 the message goes through the service's scan dialog,
 			    		    	// which closes after 8000 ms. Older levels show a toast for the
 			    		    	// same time.
 			    		    	if(OSUtils.getAPILevel() > 27) {
 			    		    		m_serviceBinder.doShowScanOverDlg(mSelfContext.getResources().getString(R.string.err_msg_multi_syncfolder_exist));
 			    		    		m_serviceBinder.cancelScanDlg(8000);
 			    		    	} else {
 			    		    		MyToast.showMyToast(mSelfContext, mSelfContext.getResources().getString(R.string.err_msg_multi_syncfolder_exist), 8000);
 			    		    	}
 			    		    	break;
 			    		    case 6:
 			    		    	MyToast.showMyToastOrDialog(mSelfContext, mSelfContext.getResources().getString(R.string.err_msg_cloudfile_over_10000), 5000);
 			    		    	break;
                                case 7:
                                    // The list and title are refreshed before the user is told
                                    // that no save directory exists.
                                    notifiyData();
                                    updateTitle();
                                    MyToast.showMyToastOrDialog(MainActivity.this, getString(R.string.no_save_directory), 5000);
                                    break;
 			    		    default:
 			    		    	break;
 			    		    } 
 	    		    
 			    		    super.handleMessage(msg); 
 	    		    }    		    	
 			    };
    	    
            OSUtils.getLocalNetWorkInfo(this);
			
			// From API 28, content may extend into a display cutout on the short edges.
			if(OSUtils.getAPILevel() >= 28){
				WindowManager.LayoutParams lp = this.getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				this.getWindow().setAttributes(lp);
			}
		}
	}
	
 	/**
 	 * Spinner shown while searching for a ScanSnap. It uses the static dialog created in onCreate,
 	 * so it must not be called before then.
 	 */
 	private void showScanSnapSearchDlg()
 	{
         mProgressDialog.setMessage(getResources().getString(R.string.wizard_search_scansnap));
 	    // the user can cancel this dialog.
 	    mProgressDialog.setCancelable(true);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         mProgressDialog.show();
 	}

}
