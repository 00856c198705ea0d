/*
 * Lets the user browse the directories under a root folder and pick one as the save path, which is
 * returned to the caller as the "SAVE_PATH" extra with RESULT_OK. The root is the parent of the
 * configured data path. The path text view holds the directory currently shown, and the home,
 * back, list-click and system back handlers all read and rewrite it. Each move shows a progress
 * dialog and starts a LoadFileListTask; its background step fills the name and path lists, and its
 * completion hands the names to the adapter and dismisses the dialog. Across configuration
 * changes, MyStoreData carries the shown path, the lists, the load state and any open storage
 * error dialog, so that onCreate and onResume can rebuild the screen.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class SelectSavePathActivityExtendsActicity extends ServiceBindActivity 
{
/**
 * Log tag passed to every MyLog.d and MyLog.addLog call in this activity.
 */
private final static String Tag = "SelectSavePathActivityExtendsActicity";
	
	/**
	 * Shows each directory name with a folder icon. Names arrive through setList. When built with
	 * bDefaultPath true, the constructor starts its own load and stores the task in
	 * m_loadFileListTask, so onRetainCustomNonConfigurationInstance can cancel it.
	 */
	public class FileListAdapter extends BaseAdapter
	{
		public Context m_context;
		private LayoutInflater m_inflater;
		private ArrayList<String> list = null;
				
		public FileListAdapter(Context context, String path, boolean bDefaultPath) 
	    {
			m_context = context;
	        m_inflater = LayoutInflater.from(context);
	        
	        // Only the true case loads. The false case is used after recreation, when m_nameList
	        // already holds the names to show.
	        if(bDefaultPath)
	        	(m_loadFileListTask = new LoadFileListTask()).execute(path);
	    }
		
		/**
		 * Stores the given reference as is; the caller must call notifyDataSetChanged. A null list
		 * shows nothing, because getCount then returns 0.
		 */
		public void setList(final ArrayList<String> temlists)
		{
			list = temlists;
		}
		
		@Override
		public int getCount() 
	    {
			if(list != null)
				return list.size();
			
	        return 0;
	    }

		@Override
		public Object getItem(int position)
	    {
			// Returns the position itself, not the name; the item click handler maps the position
			// into m_pathList instead.
			return position;
	    }

	    @Override
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	         
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	ViewHolder holder;

	        // Inflates only when no recycled row is given; the ViewHolder in the tag saves
	        // repeated findViewById lookups on reuse.
	        if (convertView == null) 
	        {
	            convertView = m_inflater.inflate(R.layout.folders_listitems, null);
	            holder = new ViewHolder();
	            holder.text01 = (TextView) convertView.findViewById(R.id.folder_text);
	            holder.icon = (ImageView) convertView.findViewById(R.id.folder_icon);
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	             holder = (ViewHolder) convertView.getTag();
	        }

	        if( (list != null) && (list.size() >= position) )
	        {
	        	String text = list.get(position);
		        holder.text01.setText(text);
		        holder.text01.setTextColor(getResources().getColor(R.color.title_text_black));
		        
		        // The folder bitmap is decoded again on every bind; each row gets the same icon.
		        Bitmap bm = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder);
		        holder.icon.setImageBitmap(bm);
	        }

	        return convertView;
	    }
	    
	    class ViewHolder 
	    {
	        TextView text01;
	        ImageView icon;
	    }
	}
	
	/**
	 * Marker stored in MyStoreData.m_strDlgName so that recoverData can reopen the
	 * no-save-directory dialog after the activity is recreated.
	 */
	public static final String MOUNTED_ERR_DLG = "dlg_mount_err";

	/**
	 * Filled only from retained data; onCreate uses it to restore the path text after a
	 * recreation.
	 */
	private String m_strCurrentPath; 
	/**
	 * True when a load was cancelled during a configuration change. onResume then reloads instead
	 * of reusing m_nameList, which may be incomplete.
	 */
	private boolean m_bLoadInProgress;
    private ProgressDialog m_progDailog;
    /**
     * Read from settings in onCreate. When true, the load task hides the data path directory
     * itself from listings.
     */
    boolean bSavePathIsDefault;
    /**
     * Absolute paths, index-aligned with m_nameList and the adapter rows; the item click handler
     * reads entries by row position.
     */
    private ArrayList<String> m_pathList = null;
	private FileListAdapter m_adapter = null;
	private Button m_OKButton = null;
	private Button m_cancelButton = null;
	private ListView m_fileListView = null;
	private TextView m_pathTextView = null; 
	private Imagebt m_homeIma;
	private Imagebt m_backIma;
	private LoadFileListTask m_loadFileListTask;
	private String m_rootPath = null;
	private String m_strToastMessage = null;
	private ArrayList<String> m_nameList = null;
	/**
	 * Set by recoverData when retained data exists, and cleared at the end of onResume. Later
	 * resumes therefore always take the reload path.
	 */
	private boolean  m_bActivityReCreate = false;
	
    /**
     * Snapshot handed across a configuration change. managerDlg comes from StoreData, and
     * m_strDlgName stays null unless the storage dialog was showing.
     */
    private class MyStoreData extends StoreData
	{
    	public String                m_strCurrentPath;
    	public boolean               m_bLoadInProgress;
    	public ArrayList<String>     m_nameList;
		public ArrayList<String>     m_pathListh; 
		public String 				 m_strDlgName = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Registers with ActivityTask; onDestroy removes the entry again.
		ActivityTask.getInstance().addActivity(SelectSavePathActivityExtendsActicity.this);
		
		MyLog.d(Tag, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		// If the splash initialization has not run, the activity finishes before any view is set
		// up.
		if(SplashActivity.m_isInitial == false)
		{
			MyLog.d(Tag, "SplashActivity.m_isInitial");
			this.finish();
			return;
		}
		
		// ChromeOS and xlarge screens may rotate freely, and all other screens are locked to
		// portrait. An IllegalStateException from either call is only logged.
		if (OSUtils.IsChromeOS() || ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
        { 
		   try
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            catch (IllegalStateException isE)
            {
                MyLog.d(Tag,"setRequestedOrientation() IllegalStateException");
            } 
        }
		else
		{
		  try
            {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            catch (IllegalStateException isE)
            {
                MyLog.d(Tag,"setRequestedOrientation() IllegalStateException");
            } 
		}
		
		setContentView(R.layout.savefolder_list);
		customizedActionBar(R.string.scanner_pdf_save_path_cusotm, R.drawable.icon1, R.drawable.return_unpressed, true, new BackBtnListener()); 

		m_pathTextView = (TextView)findViewById(R.id.pathView);
		// Reads the default-path flag through ServiceBindActivity.curContext rather than this
		// activity.
		bSavePathIsDefault = ScanSnapSettingManager.getInstance(ServiceBindActivity.curContext).getScanSnapSettings().isFileSavePathIsDefault();
		
		m_homeIma = (Imagebt)findViewById(R.id.home);
		m_backIma = (Imagebt)findViewById(R.id.back);
		m_OKButton = (Button)findViewById(R.id.move);
		m_cancelButton = (Button)findViewById(R.id.cancel);
        
        
		// Runs before the initial path is chosen. Its m_bActivityReCreate and m_strCurrentPath
		// later override that choice, and it may reopen the storage dialog.
		recoverData();
        
		
		// The root is the data path without its last segment, e.g. "/sdcard/App/Data" gives
		// "/sdcard/App". With no "/", lastIndexOf returns -1, substring throws, a toast is shown
		// and m_rootPath stays null.
		String path = PreferenceInfo.getInstance().getDataPath();
		int index = path.lastIndexOf("/");
		try
		{
			m_rootPath = path.substring(0, index);
		}catch(Exception e)
		{
			MyToast.showMyToast(SelectSavePathActivityExtendsActicity.this, "Failed to get root path", 5000);
		}
		
		// With the default save path, browsing starts at the root, where home and back have
		// nothing to do.
		if(bSavePathIsDefault == true)
		{
			m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma );
			m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
			m_pathTextView.setText(m_rootPath);
		}else
		{
			String str = ScanSnapSettingManager.getInstance(SelectSavePathActivityExtendsActicity.this).getScanSnapSettings().getFileSavePath();
			// An empty or missing custom path falls back to the root and posts toastMsg. That
			// shows either a "path does not exist" toast or the no-save-directory dialog,
			// depending on storage state.
			if ((str == null) || str.equals("") || new File(str).exists() == false) 
			{
				str = m_rootPath;
				progressHandler.post(toastMsg);
			}
			m_pathTextView.setText(str);
			
			// Home and back are enabled only when the starting path lies below the root.
			if( (str != null) && ( str.equals(m_rootPath) ) )
			{
				m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma );
				m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
			}
			else
			{
				m_homeIma.setHomeButtonEnable(true, getResources().getString(R.string.move_file_home), m_homeIma );
				m_backIma.setBackButtonEnable(true, getResources().getString(R.string.move_file_back), m_backIma );
			}
		}
		
		// After a recreation, the path retained from before the change replaces the path chosen
		// above.
		if(m_bActivityReCreate)
		{
			if(m_strCurrentPath != null)
				m_pathTextView.setText(m_strCurrentPath);
		}
		
		// Home jumps straight back to the root listing and then disables both navigation buttons.
		m_homeIma.setOnClickListener(new OnClickListener() 
		{ 	
			@Override 
			public void onClick(View v) 
			{
				if(checkUsbMounted() == true)
				{
					return;
				}
				
		    	String str = m_pathTextView.getText().toString();
		    	// Already at the root: nothing is reloaded and no dialog is shown.
		    	if((str != null) && str.equals(m_rootPath))
		    		return;
		    	
		    	m_progDailog = ProgressDialog.show(SelectSavePathActivityExtendsActicity.this,  "", 
			            		getResources().getString(R.string.loading), true);
		    	m_loadFileListTask = new LoadFileListTask();
		    	m_loadFileListTask.execute(m_rootPath);
		    	m_pathTextView.setText(m_rootPath);
		    	
			  	m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma );
			  	m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma );
			}
		});
		
		// Back moves the listing up one level, e.g. from root/A/B to root/A.
		m_backIma.setOnClickListener(new OnClickListener() 
		{ 
			@Override 
			public void onClick(View v) 
			{
				if(checkUsbMounted() == true)
				{
					return;
				}
				File curPath = null;
				String str = null;
				if(m_pathTextView.getText() != null)
				{
			    	str = m_pathTextView.getText().toString();
			    	curPath = new File(str);
				}
				
		        // At the root, nothing is loaded, but the button check below still runs.
		        if( (curPath == null) || (str == null) || (str.equals(m_rootPath)) )
		        {
		        }
		        else
		        {
		        	m_progDailog =ProgressDialog.show( SelectSavePathActivityExtendsActicity.this,  "", 
		            		getResources().getString(R.string.loading), true);
		        	m_loadFileListTask = new LoadFileListTask();
		        	m_loadFileListTask.execute(curPath.getParentFile().getAbsolutePath());
		        	m_pathTextView.setText(curPath.getParentFile().getAbsolutePath());
		        }
		        
		        // Disables both buttons when the new parent is the root, e.g. after moving from
		        // root/A up to root.
		        if(curPath != null)
		        {
		        	if( (curPath.getParentFile().getAbsolutePath().toString() != null) && 
		        			curPath.getParentFile().getAbsolutePath().toString().equals(m_rootPath))
		        	{
		    			m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma );
		    			m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
		        	}
		        }
		        	
			}
		});
		
		// Looks up the same two buttons as before; the list view is found here for the first time.
		m_OKButton = (Button)findViewById(R.id.move);
		m_cancelButton = (Button)findViewById(R.id.cancel);
		m_fileListView = (ListView)findViewById(R.id.FileListView01);
		
		m_OKButton.setClickable(true);
		m_OKButton.setOnClickListener(new OnClickListener()
		{
			@Override 
			public void onClick(View v) 
			{
				if(checkUsbMounted())
				{
					MyLog.d(Tag, "Ok Button==>return");
					return;
				}
				
				// If the service is bound, the host to connect has type 48 and the status is
				// CON_STATUS_CONNECTING, the user is sent to SettingActivity with CLEAR_TOP and no
				// result is set.
				if( m_serviceBinder != null )
				{
					HostInfo curHost = m_serviceBinder.getHostInfoToConnect();
					if( ( curHost != null ) && ( curHost.getHostType() == 48) 
							&& ( m_serviceBinder.getConStatus().compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING) == 0 ) )
					{
						MyLog.addLog(Tag, "Check connecting scanner when press OK button",false);
						
						Intent intentSetting = new Intent(SelectSavePathActivityExtendsActicity.this, SettingActivity.class);
						intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentSetting);
						return;
					}
				}	
				
				// The chosen path is whatever the text view shows at this moment.
				Intent intent = new Intent(); 
		    	Bundle bundle = new Bundle();
		    	bundle.putString("SAVE_PATH", m_pathTextView.getText().toString());
		    	intent.putExtras(bundle);		    	
		    	setResult(Activity.RESULT_OK, intent);
		    	finish();
			}
		});
		
		m_cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		    	// Finishes without setResult, so the caller receives RESULT_CANCELED.
		    	finish();
			}
		});

		m_fileListView.setItemsCanFocus(true);
		m_fileListView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * Restores the fields from the retained MyStoreData. On a fresh start the call returns null
	 * and every field keeps its default.
	 */
	private void recoverData()
	{
		MyStoreData tempStoreData = (MyStoreData)getLastCustomNonConfigurationInstance();

	    if(tempStoreData != null)
	    {
	    	m_strCurrentPath = tempStoreData.m_strCurrentPath;
	    	m_bLoadInProgress = tempStoreData.m_bLoadInProgress;
	    	m_nameList = tempStoreData.m_nameList;
	    	m_pathList = tempStoreData.m_pathListh;
	    	m_bActivityReCreate = true;
	    	String strDlgName = tempStoreData.m_strDlgName;
	    	// Reopens the dialog that onRetainCustomNonConfigurationInstance cancelled before the
	    	// change.
	    	if(strDlgName != null)
	    	{
	    		if(strDlgName.equals(MOUNTED_ERR_DLG))
		    	{
					MyDialog.getInstance().showNoSaveDirectoryDialog(SelectSavePathActivityExtendsActicity.this);
		    	}
	    	}
	    }
	}

	/**
	 * Called before the activity is destroyed for a configuration change. It packs the state into
	 * a MyStoreData, cancels a running load and closes the storage dialog so neither outlives this
	 * instance.
	 */
	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() 
	{
		MyStoreData tempStoreData = new MyStoreData();
		tempStoreData.managerDlg = m_managerDlg;

		// Any status other than FINISHED means the task is pending or running. Its lists may be
		// partial, so the flag tells onResume to load again.
		if (m_loadFileListTask != null
				&& m_loadFileListTask.getStatus() != AsyncTask.Status.FINISHED) 
		{
			m_loadFileListTask.cancel(true);
			tempStoreData.m_bLoadInProgress = true;
		} 
		else 
		{
			tempStoreData.m_bLoadInProgress = false;
		}
		tempStoreData.m_nameList = m_nameList;
		tempStoreData.m_pathListh = m_pathList;
		if(m_pathTextView != null)
		{
			// Saves the text view's path, which is the directory currently browsed.
			tempStoreData.m_strCurrentPath = m_pathTextView.getText().toString();
		}
		
		MyDialog mDialog = MyDialog.getInstance();
		if(mDialog.isNoSaveDirectoryDlgShowing() == true)
		{
			tempStoreData.m_strDlgName = MOUNTED_ERR_DLG;
			// The dialog is dismissed here and shown again by recoverData in the new instance.
			mDialog.cancelNoSaveDirectoryDlg();
		}
		return tempStoreData;

	}
	
	/**
	 * Returns false when ConnectionManager reports an SD card and external storage is
	 * MEDIA_MOUNTED. Otherwise it disables navigation, stops the service connection if bound,
	 * shows the no-save-directory dialog and returns true, so callers abort the action.
	 */
	private boolean checkUsbMounted()
	{
		boolean     bUsbMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		if( ConnectionManager.m_bSDCardExists && bUsbMounted )
		{
			return false;
		}
		else
		{
			m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma );
			m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma );
			
			
			if( m_serviceBinder != null )
				m_serviceBinder.StopConnection();
			
			MyLog.d(Tag, "No sdcard"); 						
			MyDialog.getInstance().showNoSaveDirectoryDialog(SelectSavePathActivityExtendsActicity.this);

			return true;
		}
	}
    
	/**
	 * Refreshes curContext and checks storage again, then fills the list one of three ways. If the
	 * shown path no longer exists, it reloads the root. If the activity was recreated without an
	 * interrupted load, it reuses m_nameList. Otherwise it builds an adapter that starts its own
	 * load.
	 */
	@Override
    protected void onResume() 
    {
		MyLog.d(Tag, "onResume");
		
		super.onResume();
		curContext = this;
		
		if(checkUsbMounted() == true)
		{
			MyLog.d(Tag, "checkUsbMounted");
			return;
		}
		
		// Any path other than the root re-enables navigation, e.g. after checkUsbMounted disabled
		// it on an earlier resume.
		if( (m_pathTextView.getText() != null) && (m_pathTextView.getText().toString() != null) 
				&& (! m_pathTextView.getText().toString().equals(m_rootPath)))
		{
			m_homeIma.setHomeButtonEnable(true, getResources().getString(R.string.move_file_home), m_homeIma );
			m_backIma.setBackButtonEnable(true, getResources().getString(R.string.move_file_back), m_backIma);
		}
		
		try
		{
			if(!(new File(m_pathTextView.getText().toString()).exists()))
			{
				m_progDailog = ProgressDialog.show(SelectSavePathActivityExtendsActicity.this,  "", 
	            		getResources().getString(R.string.loading), true);
				m_loadFileListTask = new LoadFileListTask();
				m_loadFileListTask.execute(m_rootPath);
				m_pathTextView.setText(m_rootPath);
				
			  	m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma );
			  	m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma );
			}
			else
			{
				// Reuses the retained names with no background task, so no progress dialog is
				// shown.
				if((m_bActivityReCreate == true) && (m_bLoadInProgress != true))
				{
					m_adapter = new FileListAdapter(SelectSavePathActivityExtendsActicity.this, m_pathTextView.getText().toString(), false);
					m_fileListView.setAdapter(m_adapter);
			    	m_adapter.setList(m_nameList);
			    	m_adapter.notifyDataSetChanged();
				}
				else
				{
			        // The adapter constructor starts the task. onPostExecute runs later on the
			        // main thread, after m_adapter is assigned and the dialog is shown, so it can
			        // fill the list and dismiss the dialog.
			        m_adapter = new FileListAdapter(SelectSavePathActivityExtendsActicity.this, m_pathTextView.getText().toString(), true);
			        m_progDailog =ProgressDialog.show(SelectSavePathActivityExtendsActicity.this,  "", 
			        		getResources().getString(R.string.loading), true);
			        m_fileListView.setAdapter(m_adapter);
				}
			}
		}
		catch(Exception e)
		{
			Log.i("debug", "fail to decide whether the folder exist");
		}
		
		// Both flags apply only to the first resume after a recreation.
		m_bActivityReCreate = false;
		m_bLoadInProgress = false;
    }
    
    /**
     * When external storage is not mounted, it just finishes. Otherwise it behaves like the back
     * button, and the default back behavior runs only at the root.
     */
    @Override
    public void onBackPressed()
    {
    	MyLog.d(Tag, "onBackPressed");
    	boolean bUsbMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	
    	
		if(!bUsbMounted)
		{
			finish();
			return;
		}
		
    	File curPath = null;
    	if(m_pathTextView.getText() != null)
    	{
    		String str = m_pathTextView.getText().toString();
    		curPath = new File(str);
    	}
    	
    	if(curPath != null)
        {
        	// Disables both buttons when the move ends at the root, matching the back button.
        	if( (curPath.getParentFile().getAbsolutePath().toString() != null) && 
        			curPath.getParentFile().getAbsolutePath().toString().equals(m_rootPath))
        	{
    			m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma );
    			m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
        	}
        }
    	
    	// With no text or at the root, the default back behavior closes the activity.
    	if ( ( curPath == null )  || ( m_pathTextView.getText().toString().equals(m_rootPath)) )
        {
    	    super.onBackPressed();
        }
        else
        {
        	m_progDailog = ProgressDialog.show(SelectSavePathActivityExtendsActicity.this,  "", 
            		getResources().getString(R.string.loading), true);
        	m_loadFileListTask = new LoadFileListTask();
        	m_loadFileListTask.execute(curPath.getParentFile().getAbsolutePath());
        	m_pathTextView.setText(curPath.getParentFile().getAbsolutePath());
        }
    }

	/**
	 * Lists the visible subdirectories of the given path on a background thread. list feeds the
	 * adapter, while m_nameList and m_pathList are activity fields replaced here in the same
	 * order, so row positions match paths.
	 */
	class LoadFileListTask extends AsyncTask<String, Void, Void>
	{
		ArrayList<String> list = null;
		
		@Override
		protected void onPostExecute(Void param)
		{
        	// Runs on the main thread. list is empty, not null, when listFiles returned null or
        	// threw, so the list view is cleared.
        	if(m_adapter != null)
			{
			m_adapter.setList(list);
			m_adapter.notifyDataSetChanged();
			}
		    if(m_progDailog != null)
			    m_progDailog.dismiss();
		}

		@Override
		protected Void doInBackground(String... filePath)
		{
			// New lists are made before listing, so a failed listing leaves all three empty
			// instead of holding the previous directory.
			m_pathList = new ArrayList<String>();
			list = new ArrayList<String>();
			m_nameList = new ArrayList<String>();
			
			PreferenceInfo currentPInfo = PreferenceManager.getInstance(SelectSavePathActivityExtendsActicity.this).getInfo();
			String dataPath = new String(currentPInfo.getDataPath());
			
			try 
			{
				// Keeps only directories that are not hidden and are not named after this app's
				// package.
				File[] filelist = (new File(filePath[0])).listFiles(new FileFilter() 
				{
					@Override
					public boolean accept(File file) 
					{
						if (file.isDirectory() == false || file.isHidden()) 
						{
							return false;
						}
						if ((file.getName() == null)
								|| file.getName().equals(
										SelectSavePathActivityExtendsActicity.this.getPackageName())) 
						{
							return false;
						}
						return true;
					}
				});
				// listFiles returns null when the path is not a directory or cannot be read.
				if (filelist == null) 
				{
					MyLog.d(Tag, "SelectSavePathActivityExtendsActicity,filelist = " + filelist);
					return null;
				}
				// Sorted before the loop so names and paths are added in one shared order.
				Arrays.sort(filelist, new FileManager.FileComparator(5));

				for (int index = 0; index < filelist.length; index++) 
				{
					File file = filelist[index];
					if(bSavePathIsDefault == false)
					{
						list.add(file.getName());
						m_nameList.add(file.getName());
						m_pathList.add(file.getAbsolutePath());
					}else
					{
						// With the default save path, the data path directory itself is left out,
						// e.g. listing the root skips the data folder.
						if( (file.getAbsolutePath() != null) && !(file.getAbsolutePath().equals(dataPath)))
						{
							list.add(file.getName());
							m_nameList.add(file.getName());
							m_pathList.add(file.getAbsolutePath());
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure posts toastMsg through progressHandler, so the toast or dialog is
				// shown on the main thread.
				progressHandler.post(toastMsg);
			}
			
			return null;
		}
	}
	
	/**
	 * Opens the tapped directory: enables navigation, shows its path and loads its children. The
	 * position indexes m_pathList, which the last load filled in row order.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) 
		{
			if(checkUsbMounted() == true)
				return;
			
			m_homeIma.setHomeButtonEnable(true, getResources().getString(R.string.move_file_home), m_homeIma );
			m_backIma.setBackButtonEnable(true, getResources().getString(R.string.move_file_back), m_backIma);
			
			m_pathTextView.setText(m_pathList.get(position));
			m_progDailog =ProgressDialog.show(SelectSavePathActivityExtendsActicity.this,  "", 
            		getResources().getString(R.string.loading), true);
			m_loadFileListTask = new LoadFileListTask();	
			m_loadFileListTask.execute(m_pathList.get(position));
		}
    };
    
	/**
	 * For message 201, if the service is bound and the host to connect has type 48, it opens
	 * SettingActivity with CLEAR_TOP. It returns true for 201 and false for every other message.
	 */
	@Override
	protected boolean onMessageHandle(Message msg)
	{
		
		HostInfo curHost = null;
		switch(msg.what)
		{
			case 201:
				if( m_serviceBinder != null )
				{
					curHost = m_serviceBinder.getHostInfoToConnect();
					if( ( curHost != null ) && ( curHost.getHostType() == 48) )
					{
						MyLog.addLog(Tag, " Path : Receive  MSG_CONNECTING!!!",false);
						
						Intent intentSetting = new Intent(SelectSavePathActivityExtendsActicity.this, SettingActivity.class);
						intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentSetting);
					}
				}
				return true;
			default:
			break;
		}	

		return false;
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * load task run there.
	 */
	final Handler progressHandler = new Handler();
	final Runnable toastMsg = new Runnable()
	{  
      public void run()      
      {
    	  try
    	  {
    		  final boolean     bUsbMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    		  // If either storage check succeeds, only the saved path is missing, so a toast is
    		  // shown. Otherwise the no-save-directory dialog is shown through the service binder
    		  // when bound, or directly.
    		  if ( (ConnectionManager.m_bSDCardExists) || (bUsbMounted) )
    		  {
    			  MyToast.showMyToast(SelectSavePathActivityExtendsActicity.this, getResources().getString(R.string.err_msg_save_path_not_exist) , 5000);
    		  }
    		  else
    		  {
				if ( m_serviceBinder != null )
				{
					m_serviceBinder.doShowNoSaveDirectoryDlg();
				}
				else
				{
					MyDialog.getInstance().showNoSaveDirectoryDialog(SelectSavePathActivityExtendsActicity.this);
				}
			  }
    	  }
    	  catch (Throwable t)
    	  {
    		  t.printStackTrace();
   		      MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + t, false);
    	  }
      }  
    };

	@Override
	public void onDestroy()
	{
		MyLog.d(Tag, "onDestroy->deleteActivity");
		ActivityTask.getInstance().deleteActivity(SelectSavePathActivityExtendsActicity.this);
		// Dismisses a progress dialog still open from a load, since this activity's window is
		// going away.
		if ( m_progDailog != null )
		    m_progDailog.dismiss();
		
		super.onDestroy();
	}
    
}
