/*
 * Lets the user browse folders under the parent of the scan data path and move every item selected
 * in MainActivity.m_edit_list into the folder shown in the path text. Folder lists come from
 * LoadFileListTask into FileListAdapter, and m_pathList is kept in the same order so a tapped row
 * can be opened. The Move button starts the "mutliMove" worker thread, which calls move() for each
 * item. That thread works with main-thread dialogs (name clash, cancelable copy, error) through
 * handlers and through wait/notify on a static lock. Browsing state survives recreation through
 * MyStoreData, returned by onRetainCustomNonConfigurationInstance and read back in recoverData.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The current destination is whatever path m_pathTextView shows. Navigation, reloading and the
 * move itself all read it from that view, not from a separate field.
 */
public class MoveFileActivityExtendsActicity extends ServiceBindActivity{

	private final static String Tag = "MoveFileActivityExtendsActicity";
	/**
	 * Absolute paths of the listed folders, in the same order as the adapter's names, so a tap at
	 * position n opens m_pathList.get(n). Each LoadFileListTask run rebuilds it.
	 */
	private ArrayList<String> m_pathList = null;
	private FileListAdapter m_adapter = null;
	private Button m_moveButton = null;
	private Button m_cancelButton = null;
	private ListView m_fileListView = null;
	private TextView m_pathTextView = null;
	/**
	 * m_progDailog covers folder loading. m_moveFileprogDailog shows while the batch starts.
	 * m_deleteFileDialog appears after the user cancels a copy and stays until move() finishes
	 * that item.
	 */
	private ProgressDialog m_progDailog, m_moveFileprogDailog, m_deleteFileDialog;
	private String m_strToastMessage = null;
	private ProgressDialog m_moveFileprogCancelDailog;	
	private LoadFileListTask m_loadFileListTask;
	private AlertDialog.Builder m_fileExitDlg = null;
	/**
	 * True while a copy thread started by move() is running. The worker waits on the lock only
	 * when this is set, and the copy thread clears it before notifying.
	 */
	private boolean m_isMoving = false;
	/**
	 * Monitor shared by the worker thread and by the threads and dialog clicks that let it
	 * continue. It is static, so every instance uses the same one.
	 */
	private static Object multipleMoveLockObject = new Object();
	private static Thread multipleMoveThread;
	private BaseFileInfo m_fileInfoSel;
	private FileManager m_fileManager;
	private Imagebt m_homeIma;
	private Imagebt m_backIma;
	/**
	 * Holds the last moveFileTo or copyFile result during a move and is set true once the whole
	 * batch has run. Being public and static, it outlives this instance.
	 */
	public static boolean m_isMultiMoved = false;
	/**
	 * Parent of the scan data path, computed in onCreate. Home navigation returns here, and back
	 * navigation stops here.
	 */
	public static String m_rootPath = null;
	/**
	 * Set from the checkbox when the user confirms an overwrite. While true, later name clashes
	 * are overwritten without asking. onResume resets it.
	 */
	private boolean isEverCovered = false;
	private AlertDialog.Builder showErrorInfoBuilder = null;
	public static final String MOUNTED_ERR_DLG = "dlg_mount_err";
	private boolean m_bShowErrorInfo = false;
	/**
	 * When true, remaining items are unchecked and skipped. It is set by cancelling the clash
	 * dialog with the box ticked, or by cancelling a copy while overwrite-for-all is active.
	 */
	private boolean m_bIsAllCancel = false;
	/**
	 * Message codes for progressHandler: 0 shows the cancelable copy dialog, and 1 dismisses it
	 * together with the delete-wait dialog.
	 */
	private final int SHOW_CANCEL_PROGRESS_DLG = 0;
	private final int DISMISS_CANCEL_PROGRESS_DLG = 1;
	/**
	 * Counts items rejected for lack of free space. When it equals the number of selected items,
	 * the disk-full message is used instead of the general error.
	 */
	private int m_largeFileNumber = 0; 
	private ArrayList<String> m_nameList = null;
	private String m_strCurrentPath;
	private CheckBox checkBox;
	private View view;
	public static AlertDialog m_fileDlg;
	/**
	 * recoverData sets this when retained state exists. Together with m_bLoadInProgress being
	 * false, it lets onResume reuse the retained list instead of listing the folder again.
	 */
	private boolean m_bActivityReCreate = false;
	private boolean m_bLoadInProgress;
	
	///////////////////////////////////////////////////////////////////
	private class MyStoreData extends StoreData
	{
		/**
		 * Carries browsing state into the recreated activity: the dialog to show again, the listed
		 * names and paths, the shown path, and whether a listing was cut off.
		 */
		public String m_strDlgName = null;
		public ArrayList<String> m_nameList;
		public ArrayList<String> m_pathListh;
		public String m_strCurrentPath;
		public boolean m_bLoadInProgress;
	}
	///////////////////////////////////////////////////////////////////
	/** 
	 * The class extends from AsyncTask is used to list the files of the specified path asynchronously
	 *
	 */
	class LoadFileListTask extends AsyncTask<String, Void, Void>{
		/**
		 * Names produced by this run. onPostExecute hands them to the adapter on the main thread.
		 */
		ArrayList<String> list = null;
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so the adapter and dialog can be touched here. If the
			// folder could not be read, list is empty and the view is cleared.
			if (m_adapter != null){
				m_adapter.setList(list);
				m_adapter.notifyDataSetChanged();
			}
			if (m_progDailog != null)
				m_progDailog.dismiss();
					
		}

		@Override
		protected Void doInBackground(String... params) {
			// All three lists are replaced before listing, so an unreadable folder leaves them
			// empty rather than showing the previous folder's entries.
			m_pathList = new ArrayList<String>();
			list = new ArrayList<String>();
			m_nameList = new ArrayList<String>();
			PreferenceInfo pref = PreferenceManager.getInstance(MoveFileActivityExtendsActicity.this).getInfo();
			
			// The scan data folder is left out of the list, so it is never offered as a
			// destination.
			String scanSnapFolder = new String(pref.getDataPath());
			File[] jpegFiles = null;
			File checkFile = null;
			try{
				checkFile = new File(params[0]);
				jpegFiles = checkFile.listFiles();
				// listFiles returns null when the path is not a readable directory. The task then
				// ends with empty lists.
				if (null == jpegFiles){
					MyLog.d("MoveFileActivityExtendsActicity", "Scansnap jpegFiles = null");
					return null;
				}
				
				Arrays.sort(jpegFiles, new FileManager.FileComparator(5));
				for (File file : jpegFiles) {
						// Only visible subdirectories are kept, excluding the data folder and any
						// folder named after this app's package. Each kept folder's name goes into
						// both name lists and its absolute path into m_pathList, all at the same
						// index.
						if (!file.getAbsolutePath().equalsIgnoreCase(scanSnapFolder))
							if (file.isDirectory() && !file.isHidden() && null != file.getName())
								if (!file.getName().equalsIgnoreCase(MoveFileActivityExtendsActicity.this.getPackageName()))
												{
													list.add(file.getName());
													m_nameList.add(file.getName());
													m_pathList.add(file.getAbsolutePath());
												}
				}
			} catch (Exception e) {
				// Any failure posts a toast to the main thread through progressHandler. toastMsg
				// also disables the Cancel button.
				m_strToastMessage = getResources().getString(R.string.no_save_directory);
				progressHandler.post(toastMsg);
			}	
			return null;
		}
	}
	
    /**
     * Shows folder names from the list set by setList. When built with load true, it starts a
     * LoadFileListTask for the given path, and the result arrives through onPostExecute.
     */
    public class FileListAdapter extends BaseAdapter {

		   class ViewHolder{
				TextView text01;
				ImageView icon;
			}
			
			private LayoutInflater m_inflater;
			public Context m_context;
			private ArrayList<String> list = null;
			
			public FileListAdapter(Context context, String path, boolean load)
			{
				m_context = context;
				this.m_inflater = LayoutInflater.from(context);
				if (load)
				{
					m_loadFileListTask = new LoadFileListTask();
					m_loadFileListTask.execute(path);
				}
			}
			
			public void setList(ArrayList<String> list){
				this.list = list;
			}
			public int getCount() {
				if (null != list)
					return list.size();
				return 0;
			}

			/**
			 * Rows are identified only by position; callers look the path up in m_pathList.
			 */
			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			
			public View getView(int position, View convertView,
                    ViewGroup parent) {
				ViewHolder holder = null;
				// Rows are reused through the ViewHolder tag, so findViewById runs only when a row
				// is first inflated.
				if (convertView == null){
					convertView = m_inflater.inflate(R.layout.folders_listitems, null);
					holder = new ViewHolder();
					
					holder.text01 = (TextView) convertView.findViewById(R.id.folder_text);
					holder.icon = (ImageView) convertView.findViewById(R.id.folder_icon);
					
					convertView.setTag(holder);
				}
				else
					holder = (ViewHolder) convertView.getTag();
				if (list == null || list.size() < position)
					return convertView;
				
				String  name = list.get(position);
					holder.text01.setText(name);
					holder.text01.setTextColor(MoveFileActivityExtendsActicity.this.getResources().getColor(R.color.title_text_black));
					
					Bitmap bm = null;
					// The folder icon is decoded from resources each time a row is bound.
					bm = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder); 
					holder.icon.setImageBitmap(bm);
				return convertView;
		}
    }
	
	
	/**
	 * The action bar back arrow is handled the same way as the device back key.
	 */
	private View.OnClickListener backListener = new View.OnClickListener(){		
		public void onClick(View arg0) {
			onBackPressed();
		}
		
	};
	/**
	 * Posted through progressHandler so the toast appears from the main thread. It reads
	 * m_strToastMessage when it runs, so the text set just before posting is the one shown.
	 */
	final Runnable toastMsg = new Runnable(){ 
		public void run(){
			try {
				if (m_strToastMessage != null)
					MyToast.showMyToast(MoveFileActivityExtendsActicity.this, m_strToastMessage,5000); 
				m_cancelButton.setEnabled(false);
			} catch (Throwable e) {
				e.printStackTrace();
				MyLog.addLog("MoveFileActivityExtendsActicity", "An error occurred during the execution of the thread ："+e,false);
			}
		}
	};
	
	/**
	 * Opens the tapped folder: enables home and back, shows its path and lists it in the
	 * background. It does nothing while storage is unavailable.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int whichButton, long id) {
			if (checkUsbMounted() )
				return;
			m_homeIma.setHomeButtonEnable(true,getResources().getString(R.string.move_file_home),m_homeIma);
			m_backIma.setBackButtonEnable(true,getResources().getString(R.string.move_file_back),m_backIma);
			try{
				// whichButton is the row position, and m_pathList shares its order with the
				// adapter's list.
				m_pathTextView.setText(m_pathList.get(whichButton));
				m_progDailog = ProgressDialog.show(MoveFileActivityExtendsActicity.this, "", getResources().getString(R.string.loading), true);
				m_loadFileListTask = new LoadFileListTask();
				m_loadFileListTask.execute(m_pathList.get(whichButton));
			}
				catch (Exception e)
				{
					MyLog.e(Tag, "On Item Click Listener is error", e);
				}
		}
	};
	/**
	 * Created on the main thread along with the activity. Dialogs shown here therefore come from
	 * that thread even when move() or the worker sends the message.
	 */
	final Handler progressHandler = new Handler(){ 
		  public void handleMessage(Message msg) { 
		    switch (msg.what) {
		    case 0:
		    	// The starting spinner is replaced by a dialog with a Cancel button. If that
		    	// dialog already exists, it is kept as is.
		    	if (null != m_moveFileprogDailog) {
		    		m_moveFileprogDailog.dismiss();
		    		m_moveFileprogDailog = null;
		    	}
		    	if (m_moveFileprogCancelDailog == null)
		    	{
		    		m_moveFileprogCancelDailog = new ProgressDialog(MoveFileActivityExtendsActicity.this);
		    		m_moveFileprogCancelDailog.setTitle(getResources().getString(R.string.move_file_here));
		    		m_moveFileprogCancelDailog.setMessage(getResources().getString(R.string.move_file_moving));
		    		m_moveFileprogCancelDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    		m_moveFileprogCancelDailog.setCancelable(false);
		    		m_moveFileprogCancelDailog.setCanceledOnTouchOutside(false);
		    		m_moveFileprogCancelDailog.setButton3(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() {  
		                 // Cancel raises MoveFileActivity.m_bCopyPause. move() checks that flag so
		                 // a stopped copy is not reported as an error, and clears it after the
		                 // item. A wait dialog stays up until move() closes it.
		                 public void onClick(DialogInterface dlg, int sumthin) {
		                	 MoveFileActivity.m_bCopyPause = true;
		                	 
		                	 dlg.cancel();
		              		// With overwrite-for-all active, cancelling one copy also stops the
		              		// rest of the batch.
		              		if (isEverCovered)
		            		{
		            			 m_bIsAllCancel = true;
		            		}
		            		m_moveFileprogCancelDailog = null;
		            		m_deleteFileDialog = ProgressDialog.show(MoveFileActivityExtendsActicity.this, "", getResources().getString(R.string.environment_settings_db_update_progress), true);

		                   } 
		             }); 
		            m_moveFileprogCancelDailog.setOnKeyListener(new DialogInterface.OnKeyListener() { 
		            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
		                // A first Search press and a long Menu press are consumed; other keys pass
		                // through.
		                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
		                    return true;
		                } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
		                    return true;
		                } else {
		                    return false;
		                }
		           }                               
		        });
		            m_moveFileprogCancelDailog.show();   
		    	}   		    	        
			 	    break; 
		    case 1:
		    	// Closes both the wait dialog and the cancelable copy dialog, and clears the
		    	// fields so a later message 0 builds a new one.
		    	if (null != m_deleteFileDialog) {
		    		m_deleteFileDialog.cancel();
		    		m_deleteFileDialog = null;
		    	}

		    	if (null != m_moveFileprogCancelDailog) {
		    		m_moveFileprogCancelDailog.cancel();
		    		m_moveFileprogCancelDailog = null;
		    	}

		    	break; 
		    } 
		  } 
		}; 

	public void onCreate(Bundle savedInstanceState) {
		// When the process was recreated, the splash flag is restored from the bundle saved in
		// onSaveInstanceState. If initialization still has not happened, the activity finishes at
		// once.
		if (!SplashActivity.m_isInitial)
		{
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
		}
		MyLog.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
		if (!SplashActivity.m_isInitial)
		{
			finish();
			MyLog.d(Tag, "SplashActivity.m_isInitial");
			return;
		}
		
		// Phones are locked to portrait, while ChromeOS and extra-large screens may rotate.
		// allowScreenRotate applies the same rule after a move.
		if((!OSUtils.IsChromeOS()) && ((getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE))
		{
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}catch(IllegalStateException e){
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
        } else {
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}catch(IllegalStateException e){
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
		}
		
		setContentView(R.layout.folders_list);
		customizedActionBar(R.string.application_title_name,R.drawable.icon1,R.drawable.return_unpressed,true,backListener);
		
		m_homeIma = ((Imagebt)findViewById(R.id.home));
		m_backIma = ((Imagebt)findViewById(R.id.back));
		m_homeIma.setHomeButtonEnable(false,getResources().getString(R.string.move_file_home),m_homeIma);
		m_backIma.setBackButtonEnable(false,getResources().getString(R.string.move_file_back),m_backIma);
		m_pathTextView = ((TextView)findViewById(R.id.pathView));
		// Runs before the path text is set, because it restores m_strCurrentPath from the retained
		// data.
		recoverData();

		PreferenceInfo pref = PreferenceInfo.getInstance();
		String dataPath = pref.getDataPath();
		// The root is the data path with its last segment removed, e.g. /a/b/c gives /a/b. A path
		// without '/' makes lastIndexOf return -1, substring throws, and a toast is shown.
		int strIndex = dataPath.lastIndexOf("/");
		try
		{
			m_rootPath = dataPath.substring(0, strIndex);
		}
		catch(Exception e)
		{
			MyToast.showMyToast(MoveFileActivityExtendsActicity.this, "Failed to get root path", 5000);
		}
		
		// A recreated activity reopens the folder it showed before; otherwise browsing starts at
		// the root.
		if (null != m_strCurrentPath){
			m_pathTextView.setText(m_strCurrentPath);
		}
		else{
			m_pathTextView.setText(m_rootPath);
		}
		m_homeIma.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View view) {
				if (checkUsbMounted() )
					return;
				String path = m_pathTextView.getText().toString();
				// Home reloads the root only when not already there, then disables both navigation
				// buttons.
				if ((null != path) && !(path.equals(m_rootPath))){
					m_progDailog = ProgressDialog.show(MoveFileActivityExtendsActicity.this, "", getResources().getString(R.string.loading), true);
					m_loadFileListTask = new LoadFileListTask();
					m_loadFileListTask.execute(m_rootPath);
					m_pathTextView.setText(m_rootPath);
					m_homeIma.setHomeButtonEnable(false,getResources().getString(R.string.move_file_home),m_homeIma);
					m_backIma.setBackButtonEnable(false,getResources().getString(R.string.move_file_back),m_backIma);
				}
			}
		});

		m_backIma.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View view) {
				if (checkUsbMounted() )
					return;
				String path =null;
				File file = null;
				if (null != m_pathTextView.getText()){
					path = m_pathTextView.getText().toString();
					 file = new File(path);
					}

				// Back opens the parent of the shown path unless the shown path is already the
				// root.
				if ((null != file) && (null != path) && !(path.equals(m_rootPath))){
					m_progDailog = ProgressDialog.show(MoveFileActivityExtendsActicity.this, "", getResources().getString(R.string.loading), true);
					m_loadFileListTask = new LoadFileListTask();
					m_loadFileListTask.execute(file.getParentFile().getAbsolutePath());
					m_pathTextView.setText(file.getParentFile().getAbsolutePath());
									}
				// When the parent is the root, home and back are disabled, since there is nothing
				// above it.
				if (null != file &&null!=file.getParentFile().getAbsolutePath())
				{
					if (file.getParentFile().getAbsolutePath().toString().equals(m_rootPath))
					{
					m_homeIma.setHomeButtonEnable(false,getResources().getString(R.string.move_file_home),m_homeIma);
					m_backIma.setBackButtonEnable(false,getResources().getString(R.string.move_file_back),m_backIma);
					}
				}
			}
		});

		m_moveButton = (Button) findViewById(R.id.move);
		m_cancelButton = (Button) findViewById(R.id.cancel);
		m_fileListView = (ListView) findViewById(R.id.FileListView01);
		m_moveButton.setClickable(true);
		m_fileManager=FileManager.getInstance(this);
		m_moveButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {	
				if (checkUsbMounted() )
					return; 
				// A plain spinner shows first. move() swaps it for the cancelable dialog when a
				// copy begins, and backToEdit dismisses it.
				m_moveFileprogDailog = new ProgressDialog(MoveFileActivityExtendsActicity.this);
				m_moveFileprogDailog.setTitle(getResources().getString(R.string.move_file_here));
				m_moveFileprogDailog.setMessage(getResources().getString(R.string.move_file_moving));
				m_moveFileprogDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_moveFileprogDailog.setCancelable(false);
				m_moveFileprogDailog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
		                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
		                    return true;
		                } else {
		                    return false;
		                }
	           }
	        });
				m_moveFileprogDailog.show();
								// The move runs on its own thread, so this click returns at once.
								startMultipleMove();
			}
		});
		// Leaves without moving anything.
		m_cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
					finish();			
			}
		});
		

	    
		m_fileListView.setItemsCanFocus(true);        
		m_fileListView.setOnItemClickListener(itemClickListener); 


	}
	
	///////////////////////////////////////////////////////////////////
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the splash flag so onCreate can restore it after the process is recreated.
		super.onSaveInstanceState(outState);
		outState.putBoolean("init", SplashActivity.m_isInitial);
	}

	
	private void recoverData()
	{
		// Reads the state returned by onRetainCustomNonConfigurationInstance; null means a fresh
		// start.
		MyStoreData data = (MyStoreData)MoveFileActivityExtendsActicity.this.getLastCustomNonConfigurationInstance();

		if (null != data)
		{
			m_strCurrentPath = data.m_strCurrentPath;
			m_bLoadInProgress = data.m_bLoadInProgress;
			m_nameList = data.m_nameList;
			m_pathList= data.m_pathListh;
			m_bActivityReCreate = true;
			
			String dlgName = data.m_strDlgName;
			if (dlgName != null)
			{
				// The no-save-directory dialog was cancelled when the state was saved, so it is
				// shown again here if it had been open.
				if (dlgName.equals(MOUNTED_ERR_DLG))
				{
					MyDialog.getInstance().showNoSaveDirectoryDialog(MoveFileActivityExtendsActicity.this);
				}
			}		
		}
	}
	
	
	/**
	 * Returns true when storage is not usable, that is when external storage is not mounted or
	 * ConnectionManager reports no SD card. It then disables navigation and shows the
	 * no-save-directory dialog itself, so callers simply return.
	 */
	private boolean checkUsbMounted()
	{
		String status = Environment.getExternalStorageState();
		if (!(status.equals(Environment.MEDIA_MOUNTED)) || (!ConnectionManager.m_bSDCardExists))
		{
			m_homeIma.setHomeButtonEnable(false,getResources().getString(R.string.move_file_home),m_homeIma);
			m_backIma.setBackButtonEnable(false,getResources().getString(R.string.move_file_back),m_backIma);
			MyDialog.getInstance().showNoSaveDirectoryDialog(MoveFileActivityExtendsActicity.this);
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Ends the move: unchecks and clears the shared selection, closes the progress dialog and
	 * resets the FileManager failure flag. It then brings EditActivity forward with CLEAR_TOP and
	 * finishes. It is called from the worker thread or from the error dialog.
	 */
	private void backToEdit()
	{
		for (BaseFileInfo file : MainActivity.m_edit_list.values()) {
			file.setCheck(false);
		}
		
		MainActivity.m_edit_list.clear();
		 Intent intent = new Intent();
		 intent.setClass(this, EditActivity.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 if (null != m_moveFileprogDailog)
		 {
			 m_moveFileprogDailog.dismiss();
			 m_moveFileprogDailog = null;
		 }
		 
		 if ((m_fileManager != null) && (m_fileManager.failedDuringAutoMove == true))
		 {
		 	MyLog.addLog(Tag, "backToEdit( ) m_fileManager.failedDuringAutoMove reset to default: false", false);
			m_fileManager.failedDuringAutoMove = false;
		 }
		 startActivity(intent);
		 finish();
	}

	/**
	 * Moves one item to the shown path. It first tries moveFileTo. If that fails, type 3 falls
	 * back to extraSDMoveFolder, and other types fall back to a copy on a new thread followed by
	 * deleting the source. On success the source is deleted through FileManager, taken off the
	 * cloud sync list, and its sync status is set to 0.
	 */
	public void move(BaseFileInfo bfi)
	{
		String desName = m_pathTextView.getText().toString();
		// For type 3 the destination is a same-named entry under the shown path, which
		// startMultipleMove has already created.
		if (bfi.getFileType() == 3)
			desName = m_pathTextView.getText().toString()+File.separator+bfi.getName();
		
		m_isMultiMoved = m_fileManager.moveFileTo(this, bfi.getFullPathName(), desName, bfi.getFileType(), bfi.getName());
		
		if( !m_isMultiMoved )
		{
			if (bfi.getFileType()==3)
			{
				// The value set here is the one deleteFile sees; after a successful delete the
				// flag is forced back to true.
				if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || (bfi.getSyncAction() == 1))
					MainActivity.m_bNeedDelInList = true;
				else
					MainActivity.m_bNeedDelInList = false;
					
				if( m_fileManager.extraSDMoveFolder(bfi, desName) )
				{
					m_fileManager.deleteFile(this,bfi);
					MainActivity.m_bNeedDelInList = true;
					CloudAPIManager.m_synclist.remove(bfi);
					bfi.setSyncStatus(0);
				}
				else
				{
					m_bShowErrorInfo = true;
				}
				if (m_deleteFileDialog != null)
				{
					m_deleteFileDialog.cancel();
					m_deleteFileDialog = null;
				}
				if(MoveFileActivity.m_bCopyPause)
				{
					MoveFileActivity.m_bCopyPause = false;
				}
				// Wakes the worker if it is waiting. When the worker itself calls move() while
				// holding the lock, nothing is waiting and this has no effect.
				synchronized(MoveFileActivityExtendsActicity.multipleMoveLockObject)
				{
					multipleMoveLockObject.notify();
				}
			}
			else
			{
				long lSpace = 0;
				try {
						StatFs statfs = new StatFs(desName);
					// The cast to long comes before the multiply, so large cards do not overflow
					// int; e.g. 1,000,000 free blocks of 4096 bytes is 4,096,000,000. If StatFs
					// rejects the path, the space stays 0 and the item counts as too large.
					lSpace = (long) statfs.getAvailableBlocks() * statfs.getBlockSize();
				}catch (IllegalArgumentException e) {
					Log.e("debug", "Failed to get the free space on the SD card.", e);
					e.printStackTrace();						
				} 
				
				// Items that are too large are skipped without setting m_isMoving, so the worker
				// does not wait. The count is checked after each rejection: with 3 selected items
				// that are all too large, the first two post the general error and the third the
				// disk-full text.
				if (lSpace < bfi.getSize())
				{
					m_largeFileNumber++;
					if (m_largeFileNumber == MainActivity.m_edit_list.size())
						m_strToastMessage = getResources().getString(R.string.move_file_disk_full);
					else
						m_strToastMessage = getResources().getString(R.string.error_during_moving);
					progressHandler.post(toastMsg);
					return; 
				}
				// Set before the copy thread starts, so the worker, which checks it after move()
				// returns, waits for the copy to finish.
				m_isMoving = true;
				//////////////////////////////////////////////////////////
				Message msg = Message.obtain();
				msg.what = SHOW_CANCEL_PROGRESS_DLG;
				progressHandler.sendMessage(msg);
				//////////////////////////////////////////////////////////
				new Thread() {
					public void run() {
						try
						{
							m_isMultiMoved = m_fileManager.copyFile(bfi.getFullPathName(), m_pathTextView.getText().toString(), 4);
							
							// On success, type 1 items are registered with the gallery under their
							// new path before the source is deleted.
							if (m_isMultiMoved)
							{
								if (bfi.getFileType() == 1)
									FileManager.updateInfoToGallery(MoveFileActivityExtendsActicity.this, bfi.getFullPathName(), m_pathTextView.getText().toString()+File.separator + bfi.getName(), bfi.getName());
								
								if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || (bfi.getSyncAction() == 1))
									MainActivity.m_bNeedDelInList = true;
								else
									MainActivity.m_bNeedDelInList = false;
								
								m_fileManager.deleteFile(MoveFileActivityExtendsActicity.this,bfi);
								MainActivity.m_bNeedDelInList = true;
								//remove from m_synclist
								CloudAPIManager.m_synclist.remove(bfi);
								bfi.setSyncStatus(0);
							}
							else
							{
								if( !m_isMultiMoved )
								{
									// A copy stopped by the user's Cancel is not reported as an
									// error.
									if( !MoveFileActivity.m_bCopyPause )
										m_bShowErrorInfo = true;
								}
							}
							if (null != m_deleteFileDialog)
							{
								m_deleteFileDialog.cancel();
								m_deleteFileDialog = null;
							}
							if(MoveFileActivity.m_bCopyPause)
							{
								MoveFileActivity.m_bCopyPause = false;
							}
							// m_isMoving is cleared and the worker woken under the lock. The
							// worker checks the flag while holding that same lock, so it cannot
							// miss the change between checking and waiting.
							synchronized(MoveFileActivityExtendsActicity.multipleMoveLockObject)
							{
								m_isMoving = false;
								multipleMoveLockObject.notify();
							}
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog("MoveFileActivityExtendsActicity", "An error occurred during the execution of the thread ："+e,false);
							// The same release runs on any error, so a failed copy still lets the
							// waiting worker continue.
							synchronized(MoveFileActivityExtendsActicity.multipleMoveLockObject)
							{
								m_isMoving = false;
								multipleMoveLockObject.notify();
							}
						}
					}
				}.start();
			}

		}
		else
		{
			// moveFileTo succeeded. Sources of types other than 3 are always removed from the list
			// and the sync list; type 3 sources only when cloud sync is on.
			if (bfi.getFileType()!=3)
			{
				if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || (bfi.getSyncAction() == 1))
					MainActivity.m_bNeedDelInList = true;
				else
					MainActivity.m_bNeedDelInList = false;
				
				m_fileManager.deleteFile(MoveFileActivityExtendsActicity.this,bfi);
				MainActivity.m_bNeedDelInList = true;
				//remove from m_synclist
				CloudAPIManager.m_synclist.remove(bfi);
				bfi.setSyncStatus(0);
			}
			else
			{
				if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") )
				{
					if (bfi.getSyncAction() == 1)
						MainActivity.m_bNeedDelInList = true;
					else
						MainActivity.m_bNeedDelInList = false;
					m_fileManager.deleteFile(MoveFileActivityExtendsActicity.this,bfi);
					MainActivity.m_bNeedDelInList = true;
					CloudAPIManager.m_synclist.remove(bfi);
					bfi.setSyncStatus(0);
				}
			}
		}
	}
	
	/**
	 * Resets the per-visit choices (all-cancel, overwrite-for-all, error flag) and then fills the
	 * list in one of three ways. It reloads the root if the shown folder no longer exists. It
	 * reuses the retained names after a recreation whose listing had finished. Otherwise it lists
	 * the shown folder in the background.
	 */
	protected void onResume() {
		MyLog.d(Tag, "onResume");
		super.onResume();
		curContext = this;
		m_bIsAllCancel = false;
		isEverCovered = false;
		m_bShowErrorInfo = false;
		if (checkUsbMounted() ){
			MyLog.d(Tag, "checkUsbMounted--doing");
			return; 
		}
			
		// Below the root, home and back are enabled.
		if ((null != m_pathTextView.getText()) && !(m_pathTextView.getText().toString().equals(m_rootPath))){
			m_homeIma.setHomeButtonEnable(true,getResources().getString(R.string.move_file_home),m_homeIma);
			m_backIma.setBackButtonEnable(true,getResources().getString(R.string.move_file_back),m_backIma);
			m_moveButton.setEnabled(true);
		}
		
		try
		{
			File checkFile = new File(m_pathTextView.getText().toString());
			if (!checkFile.exists()){
				m_progDailog = ProgressDialog.show(MoveFileActivityExtendsActicity.this, "", getResources().getString(R.string.loading), true);
				m_loadFileListTask = new LoadFileListTask();
				m_loadFileListTask.execute(m_rootPath);
				m_pathTextView.setText(m_rootPath);
				m_homeIma.setHomeButtonEnable(false,getResources().getString(R.string.move_file_home),m_homeIma);
				m_backIma.setBackButtonEnable(false,getResources().getString(R.string.move_file_back),m_backIma);
			}
			else if (m_bActivityReCreate == true && m_bLoadInProgress == false)
			{
				// With load false the adapter starts no task, and the lists retained across
				// recreation are shown as they were.
				m_adapter = new FileListAdapter(MoveFileActivityExtendsActicity.this, m_pathTextView.getText().toString(), false);
				m_fileListView.setAdapter(m_adapter);
				m_adapter.setList(m_nameList);
				m_adapter.notifyDataSetChanged();
			}
			else
			{
				// load true starts the listing in the constructor. onPostExecute runs later on
				// this thread, so the dialog shown next is still dismissed by it.
				m_adapter = new FileListAdapter(MoveFileActivityExtendsActicity.this, m_pathTextView.getText().toString(),true);
				m_progDailog = ProgressDialog.show(MoveFileActivityExtendsActicity.this, "", getResources().getString(R.string.loading), true);
				m_fileListView.setAdapter(m_adapter);
			}
		
		}catch(Exception e){
			Log.i("debug", "fail to decide whether the folder exist");
		}

	}
	/**
	 * Guards onBackPressed against re-entry. It is set false on entry and back to true only after
	 * navigating up a level.
	 */
	private  boolean isBackAvailable = true;
    private synchronized void setBackAvailable(boolean isAvailable){
       Log.i("MoveFileActivityExtendsActicity", "isBackAvailable value : " + isBackAvailable);
       isBackAvailable = isAvailable;
    }
	/**
	 * Navigates to the parent folder while below the root. At the root, or when storage is not
	 * mounted, the activity closes.
	 */
	public void onBackPressed() {  
		MyLog.d(Tag, "onBackPressed");
		if (!isBackAvailable) {
			MyLog.addLog("MoveFileActivityExtendsActicity", "isBackAvailable == false!", false);
			Log.d("MoveFileActivityExtendsActicity", "isBackAvailable == false!");
			return;
		}
		setBackAvailable(false);
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			finish();
			return;
		}
		File file = null;
		if (null != m_pathTextView.getText()){
			String path = m_pathTextView.getText().toString();
			file = new File(path);
		}
		
		if (null != file &&null!=file.getParentFile().getAbsolutePath())
		{
			if (file.getParentFile().getAbsolutePath().toString().equals(m_rootPath))
			{
			m_homeIma.setHomeButtonEnable(false,getResources().getString(R.string.move_file_home),m_homeIma);
			m_backIma.setBackButtonEnable(false,getResources().getString(R.string.move_file_back),m_backIma);
			}
		}
        
        if ((null != m_pathTextView.getText()) && (null != file) && (null != m_pathTextView.getText().toString() ) && !(m_pathTextView.getText().toString().equals(m_rootPath))){
        	m_progDailog = ProgressDialog.show(MoveFileActivityExtendsActicity.this, "", getResources().getString(R.string.loading), true);
        	m_loadFileListTask = new LoadFileListTask();
        	m_loadFileListTask.execute(file.getParentFile().getAbsolutePath());
        	m_pathTextView.setText(file.getParentFile().getAbsolutePath());
        	setBackAvailable(true);
        	return;
        }
        else{
		super.onBackPressed();
        }

	}
	
	/**
	 * Locks the orientation the screen has now, while a move runs. Width no greater than height
	 * selects a portrait constant, otherwise a landscape one, and the rotation picks normal or
	 * reverse; e.g. a wider-than-tall display at ROTATION_270 gets reverse landscape.
	 */
	protected void forbitScreenRotate(){
		int rotation = 0;
		int screenOrientation = 0;
		Display display = getWindowManager().getDefaultDisplay();
		rotation = display.getRotation();
		int weight = display.getWidth();
		int height = display.getHeight();
		if (weight <= height){
			switch(rotation){
			case Surface.ROTATION_0:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				screenOrientation = OSUtils.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				screenOrientation = OSUtils.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}else{
			switch(rotation){
			case Surface.ROTATION_0:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				screenOrientation = OSUtils.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				screenOrientation = OSUtils.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				screenOrientation = OSUtils.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}
		
		try
		{
			setRequestedOrientation(screenOrientation);
		}catch(IllegalStateException e){
			MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
		}
	}
	
	/**
	 * Restores the orientation rule from onCreate once the batch ends.
	 */
	protected void allowScreenRotate(){
		
		if((!OSUtils.IsChromeOS()) && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE))
		{
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}catch(IllegalStateException e){
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
        } else {
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}catch(IllegalStateException e){
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
		}
	}
	/**
	 * Moves the selected files one by one on a background thread
	 */
	private void startMultipleMove(){
		// The whole loop runs while holding multipleMoveLockObject. wait() releases the lock, so
		// dialog clicks and copy threads can take it and notify.
		multipleMoveThread = new Thread(new Runnable() {
			public void run() {
				try{
					if (OSUtils.getAPILevel() >= 13)
						forbitScreenRotate();
					synchronized(multipleMoveLockObject)
					{
						for (BaseFileInfo file : MainActivity.m_edit_list.values()) {
							// With cloud sync on, items with sync action 2, type 4 items and items
							// CloudAPIManager reports as syncing are skipped. Other items have
							// their sync status saved and set to 7 during the move, then restored
							// afterwards if it is still 7.
							if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
							{
								if (file.getSyncAction() == 2){
									MyLog.addLog(Tag,"startMultipleMove -> getSyncAction() == CloudAPIManager.DownLoad_to_Local " + file.getName(),false);
									continue;
								}
								if ((file.getFileType() == 4) || (CloudAPIManager.getInstance(MoveFileActivityExtendsActicity.this).isSyncFile(file)))
								{
									continue;
								}
								file.setPreSyncStatus(file.getSyncStatus());
								//For the destination syncstatus, setted to UPLOAD_SYNC
								file.setSyncStatus(7);
							}
							
							if (!m_bIsAllCancel){
								// A missing or empty source counts as an error and is skipped.
								if (judgeSrcFile(file))
								{
									// A name clash asks the user unless overwrite-for-all is set.
									// The worker then waits until a dialog button or a cancel
									// notifies it.
									if (judgeDesFile(file) && !isEverCovered)
									{
										showMultipleDialog(file);
										try {
											multipleMoveLockObject.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}else{
										// When overwriting without asking, an existing file of
										// type 1 or 2 at the destination is deleted first, and for
										// type 1 its gallery entry is removed too.
										if (judgeDesFile(file) && ((file.getFileType() == 1)||(file.getFileType() == 2))){
											File desFile = getDesFile(file);
											try
											{
												if (null != desFile)
													if ( desFile.exists() )	
														desFile.delete();
											}catch(Exception e){
												Log.i("debug", "Failed to deleted the file existed");
											}	
											
											if (file.getFileType() != 2){
												if (null != desFile)
													if(!m_fileManager.deleteFromGallery(MoveFileActivityExtendsActicity.this,desFile.getAbsolutePath(),file))
													{
														Log.e("debug","Failed to register to gallery");
														MyLog.e("debug","Failed to register to gallery");
													}
											}										
										}
										
										// Type 3 needs a directory of the same name at the
										// destination before move() runs.
										if(file.getFileType()==3){
											String dirPath=m_pathTextView.getText().toString()+File.separator+file.getName();
											File FilePath = new File(dirPath);
											if(!FilePath.exists())
												FilePath.mkdir();
										}
	
										move(file);
										try {
											// Waits only if move() started a copy thread; that
											// thread notifies when it is done.
											if (m_isMoving){
												multipleMoveLockObject.wait();
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										} 
									}
								}else{
									m_bShowErrorInfo = true;
								}	
							}else{
								// After all-cancel, the remaining items are only unchecked.
								file.setCheck(false);
							}							
							
							if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
							{
								if (file.getSyncStatus()== 7)
								{
									//For the destination syncstatus, reset to the original syncstatus
									file.setSyncStatus(file.getPreSyncStatus());
								}
							}
						}//end for entryset one file
						
						// After the loop, the copy dialogs are dismissed on the main thread. Then
						// either the error dialog appears or the activity returns straight to
						// EditActivity.
						m_isMultiMoved = true;
						Message msg = Message.obtain();
						msg.what = DISMISS_CANCEL_PROGRESS_DLG;
						progressHandler.sendMessage(msg);
						if (m_bShowErrorInfo)
						{
							showDialogBackToEdit();
						}
						else
						{
							backToEdit();
						}
					}
					// Skipped when the loop throws, since the catch below only logs.
					if (OSUtils.getAPILevel() >= 13)
						allowScreenRotate();
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog("MoveFileActivityExtendsActicity", "An error occurred during the execution of the thread ："+e,false);
				}	
			}		
		},"mutliMove");
		multipleMoveThread.start();
	}
	
	/**
	 * 
	 * @param srcBfi
	 * @return true if the source file is available or false if the source file is not available
	 */
	private boolean judgeSrcFile(BaseFileInfo srcBfi)
	{
		// A null path fails. A type 3 source fails if it no longer exists. Any other source fails
		// if it is missing or 0 bytes long, and is then removed through deleteFile.
		if (null == srcBfi.getFullPathName() )
			return false;
		if (srcBfi.getFileType() == 3){
			File srcFolderFile = new File(srcBfi.getFullPathName());
			if (!srcFolderFile.exists())
			{
				srcFolderFile.delete();
				return false;
			}						
		}
		else{
			File srcFile = new File(srcBfi.getFullPathName());
			if (!srcFile.exists() || (0 >= srcFile.length())){
					m_fileManager.deleteFile(MoveFileActivityExtendsActicity.this,srcBfi);
				return false;
			}
		}
		return true;
	}
	/**
	 * 
	 * @param srcBfi
	 * @return true if name of the source file has existed in the destination or false if not
	 */
	private boolean judgeDesFile(BaseFileInfo srcBfi)
	{
		// getDesFile always returns a File, so the result depends only on whether that path
		// exists.
		if ((null != getDesFile(srcBfi))  && (getDesFile(srcBfi).exists()))
			return true;
		else
			return false;
	}
	
	private File getDesFile(BaseFileInfo bfi)
	{
		// The destination is the shown folder plus the item's name, e.g. folder /a/b and name
		// c.pdf give /a/b/c.pdf.
		File danDesFile = new File(m_pathTextView.getText().toString()+File.separator+bfi.getName());
		return danDesFile;
	}
	
	
	/**
	 * Show multiple dialog
	 */
	private void showMultipleDialog(final BaseFileInfo bif)
	{
		// Called on the worker thread. It builds the clash dialog here and posts to
		// mulitpeCoveHandler, so the dialog is created and shown on the main thread while the
		// worker waits.
		final File desFile = getDesFile(bif);
		LayoutInflater factory = LayoutInflater.from(this);  
		view = factory.inflate(R.layout.checkbox_choose, null);  
		checkBox = (CheckBox) view.findViewById(R.id.cb); 
		String strDialogMsg = "";
		if (desFile != null)
			strDialogMsg = String.format(getResources().getString(R.string.move_file_move_exit_dialog_message), desFile.getName());
		m_fileExitDlg = new AlertDialog.Builder(this);
		m_fileExitDlg.setTitle(getResources().getString(R.string.move_file_move_exit_dialog_title)).setMessage(strDialogMsg)
	        .setView(view)
	        .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Ticking the box with OK turns on overwrite-for-all for the rest of the
	            	// batch.
	            	isEverCovered = checkBox.isChecked();
	            	try{
	            		if (bif.getFileType()!=3){
							File srcFile = new File(bif.getFullPathName());
							// The existing file is deleted only while the source still exists;
							// type 3 entries are not deleted here.
							if ((null != desFile) && desFile.exists() && srcFile.exists() )	
								desFile.delete();
	            		}
	        		}catch(Exception e){
	        			Log.i("debug", "Failed to deleted the file existed");
	        		}	
	            	if ((bif.getFileType()==1) && (null != desFile))
	            	{
	            		if(!m_fileManager.deleteFromGallery(MoveFileActivityExtendsActicity.this,desFile.getAbsolutePath(),bif))
	            		{
	            			Log.e("debug","Failed to register to gallery");
	            			MyLog.e("debug","Failed to register to gallery");
	            		}
	            	}

	            	// The move runs on a new thread to keep file work off the main thread. That
	            	// thread notifies the worker only if no copy started; otherwise the copy
	            	// thread notifies once it is done.
	            	new Thread() {
	            		public void run() {
	            			move(bif);
	            			synchronized(multipleMoveLockObject)
	            			{
	            				if (!m_isMoving){
	            					multipleMoveLockObject.notify();
	            				}
	            			}
	            		}
	            	}.start();
	            }
	        })
	        .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					// Cancel skips this item, and with the box ticked it skips all remaining ones.
					// The worker is woken either way.
					bif.setCheck(false);
					if (checkBox.isChecked()){
	            		m_bIsAllCancel = true;
	            	}
	            	synchronized(multipleMoveLockObject)
	            	{
	            		multipleMoveLockObject.notify();
	            	}
				}         	
			});   
		
		// Search is consumed while the dialog is up.
		m_fileExitDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
           }
        });
		
		
		// Dismissing the dialog with back acts like Cancel, so the waiting worker is still woken.
		m_fileExitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
									bif.setCheck(false);
									if (checkBox.isChecked()){
				            		m_bIsAllCancel = true;
				            	}
				            	synchronized(multipleMoveLockObject)
				            	{
				            		multipleMoveLockObject.notify();
				            	}
								}        	
							});
				mulitpeCoveHandler.obtainMessage().sendToTarget();
	}
	/**
	 * Created on the main thread with the activity, so the dialog is created and shown there.
	 */
	private Handler mulitpeCoveHandler = new Handler() {
		  public void handleMessage(Message msg) {
			  super.handleMessage(msg);
			  m_fileDlg = m_fileExitDlg.create();
			  m_fileDlg.show();
		  }
	};
	@Override 
	public void onDestroy(){
		 // Dismisses any open progress dialogs as the activity goes away.
		 MyLog.d(Tag, "onDestroy -> deleteActivity");
		 super.onDestroy();
		 if (null != m_progDailog){
			 m_progDailog.dismiss();
		 }
		 if (null != m_moveFileprogDailog)
		 {
			 m_moveFileprogDailog.dismiss();
			 m_moveFileprogDailog = null;
		 }
	}
	
	/**
	 * Called from the worker after a batch that had an error. It posts to showErrorInfoHandler so
	 * the dialog is shown on the main thread, and OK leads to backToEdit.
	 */
	private void showDialogBackToEdit(){
		showErrorInfoBuilder = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.error_during_moving))
	    .setPositiveButton(getResources().getString(R.string.input_button_ok),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,
	                		int which) {
	                	backToEdit();
	                }
	            });	
		showErrorInfoHandler.obtainMessage().sendToTarget();
	}
	private Handler showErrorInfoHandler = new Handler() {
		  public void handleMessage(Message msg) {
			  super.handleMessage(msg);
			  showErrorInfoBuilder.create();
			  showErrorInfoBuilder.show();
		  }
	};
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Packs browsing state for the recreated activity, including the dialog state kept by the
		// base activity.
		MyStoreData data = new MyStoreData();
		data.managerDlg = this.m_managerDlg;
		
		// A listing still running is cancelled and flagged, so onResume lists the folder again
		// instead of reusing partial lists.
		if ((null != m_loadFileListTask) && ( m_loadFileListTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			m_loadFileListTask.cancel(true);
			data.m_bLoadInProgress = true;
		}
		else
			data.m_bLoadInProgress = false;
		
		data.m_nameList = m_nameList;
		data.m_pathListh = m_pathList;
		
		if (m_pathTextView != null)
			data.m_strCurrentPath = m_pathTextView.getText().toString();
		
		// An open no-save-directory dialog is closed now and recorded by name, so recoverData can
		// show it again.
		if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing())
		{
			data.m_strDlgName = MOUNTED_ERR_DLG;
			MyDialog.getInstance().cancelNoSaveDirectoryDlg();
		}

		return data;
	}

}
