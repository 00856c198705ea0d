package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

public class MainActivity extends ServiceBindActivity {
	
	public static FileInfoListAdapter m_adapter = null;
	public static Map<String, BaseFileInfo> m_edit_list;
	private static ProgressDialog m_pDialog;
	public static EditText m_txtSearch;
	public static CloudAPIManager m_camManager = null;
	private static CloudPreferenceInfo m_cloudPreferenceInfo=null;
	private FileManager m_fileManager;
	private String progressMsg = null;
	private boolean m_isNeedReplaces = false;
	private final Handler updataDataChangeHandler;

	
	public class FileInfoListAdapter extends BaseAdapter{
		public Context m_context = null;
		
		private ArrayList<BaseFileInfo> list = null;	
	
		private String getTime(Date date){
			
			String datePattern = "";
			String timePattern = "";
			String fullPattern = "";
			
			// The localized date text becomes the start of the pattern. The time part follows the
			// device setting, e.g. " 14:05:09" in 24-hour mode, otherwise " 02:05:09 PM".
			java.text.DateFormat df = DateFormat.getDateFormat(MainActivity.this);
			datePattern = df.format(date);
			
            if(DateFormat.is24HourFormat(MainActivity.this)){
            	timePattern=" HH:mm:ss";
            }
            else{
            	timePattern=" hh:mm:ss a";
            }
        	fullPattern = datePattern+timePattern;
            SimpleDateFormat mDateFormat = new SimpleDateFormat(fullPattern);
            
            return mDateFormat.format(date);	
	    }
		
		private int getSyncListSize(BaseFileInfo fileinfo){
			int syncListSize = 0;
			
			if(fileinfo == null){
				return syncListSize;
			}
			
			if(CloudAPIManager.m_synclist.size()<=0)
				return syncListSize;
			
			// A type 3 entry with sync action 1 or 6 counts its own m_syncList; every other entry
			// scans the global sync list for action 1 or 6 entries. Null input or an empty global
			// list gives 0.
			if(fileinfo.getFileType()==3 && (fileinfo.getSyncAction()==1 || fileinfo.getSyncAction()==6)){
				if(fileinfo.m_syncList!=null && fileinfo.m_syncList.size()>0)
					syncListSize+=fileinfo.m_syncList.size();
			}
			else{
				for (int i=0; i<CloudAPIManager.m_synclist.size(); ++i){
					if(CloudAPIManager.m_synclist.get(i).getSyncAction()==1 ||
							CloudAPIManager.m_synclist.get(i).getSyncAction()==6){
						
						if (CloudAPIManager.m_synclist.get(i)==null || CloudAPIManager.m_synclist.get(i).getFullPathName()==null) {
							MyLog.addLog("MainActivity","@getSyncListSize getFullPathName or m_synclist.get(i) is null ", false);
							continue;
						}
						
						if (fileinfo.getFileType()==4) {
							// The trailing separator limits matches to entries under this path:
							// "/a/b" matches "/a/b/c.jpg" but not "/a/bc.jpg".
							if (CloudAPIManager.m_synclist.get(i).getFullPathName().contains(fileinfo.getFullPathName() + File.separator))
								syncListSize++;
						} else {
							if (CloudAPIManager.m_synclist.get(i).getFullPathName().equals(fileinfo.getFullPathName()))
								syncListSize++;
						}
					}
				}
			}
			
			return syncListSize;
			
		}
			
		
		private void setEditButton(){
			if (EditActivity.button_delete == null || EditActivity.button_move == null)
				return;
			
			// An empty edit selection shows both buttons disabled and gray; any selection enables
			// them. Nothing is done until both buttons exist.
			if(MainActivity.m_edit_list.size()<=0){
				if(EditActivity.button_delete != null && EditActivity.button_move != null){
					EditActivity.button_delete.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multidelete_disabled), null, null);
					EditActivity.button_move.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multimove_disabled), null, null);
					EditActivity.button_delete.setTextColor(Color.GRAY);
					EditActivity.button_move.setTextColor(Color.GRAY);
					EditActivity.button_delete.setBackgroundResource(R.color.bottom_bar_gray);
					EditActivity.button_move.setBackgroundResource(R.color.bottom_bar_gray);
				}
			}
			else{
				EditActivity.button_delete.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multidelete_up), null, null);
				EditActivity.button_delete.setBackgroundResource(R.drawable.selector);
				EditActivity.button_delete.setTextColor(MainActivity.this.getResources().getColor(R.color.title_text_black));
				EditActivity.button_move.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multimove_up), null, null);
				EditActivity.button_move.setBackgroundResource(R.drawable.selector);
				EditActivity.button_move.setTextColor(MainActivity.this.getResources().getColor(R.color.title_text_black));
			}
		}
		
		
		private void replaceFileList(ArrayList<BaseFileInfo> localFileInfoList, ArrayList<BaseFileInfo> cloudFileInfoList){
			if(cloudFileInfoList==null || localFileInfoList==null)
				return;
			
			BaseFileInfo cloudfile = null;
			BaseFileInfo localfile = null;
		
			for(int i=0; i<cloudFileInfoList.size(); i++){
				for(int j=0; j<localFileInfoList.size(); j++){
					
					cloudfile = cloudFileInfoList.get(i);
					localfile = localFileInfoList.get(j);
					
					if (cloudfile.getFullPathName() == null || localfile.getFullPathName() == null)
						continue;
					
					// The first local entry with the same local type and path is removed and the
					// cloud object is appended at the end, so replaced entries move to the tail.
					// The break keeps j from running on after the list has shifted.
					if((cloudfile.getFileLocalType() == localfile.getFileLocalType()) && cloudfile.getFullPathName().equals(localfile.getFullPathName())){
						localFileInfoList.remove(j);
						localFileInfoList.add(cloudfile);
						break;
					}
				}
			}
		}
		
		private void replaceFileList(ArrayList<BaseFileInfo> localFileInfoList, LinkedList<BaseFileInfo> cloudFileInfoList){
			if(cloudFileInfoList==null || localFileInfoList==null)
				return;
			
			BaseFileInfo cloudfile = null;
			BaseFileInfo localfile = null;
			for(int i=0; i<cloudFileInfoList.size(); i++){
				for(int j=0; j<localFileInfoList.size(); j++){
					
					cloudfile = cloudFileInfoList.get(i);
					localfile = localFileInfoList.get(j);
					
					if (cloudfile.getFullPathName() == null || localfile.getFullPathName() == null)
						continue;
					
					if((cloudfile.getFileLocalType() == localfile.getFileLocalType()) && cloudfile.getFullPathName().equals(localfile.getFullPathName())){
						
						localFileInfoList.remove(j);
						localFileInfoList.add(cloudfile);
						
						break;
					}
				}
			}
		}
		
		public void updateAdaptor()
		{
			ArrayList<BaseFileInfo> cloudOnlyFileInfoList = new ArrayList<BaseFileInfo>();
			ArrayList<BaseFileInfo> cloudFileInfoList = new ArrayList<BaseFileInfo>();
			FileManager fileManager = FileManager.getInstance(m_context);
			
			
				if(m_cloudPreferenceInfo.getCloudType().equals("Do not sync")){//do not sync
					fileManager.initWithFilter(m_context.getApplicationContext(),m_txtSearch.getText().toString(), false, null);
				}else{
					// The last entry of mTraceList is the folder being shown, so the trace list
					// must not be empty here.
					fileManager.initWithFilter(m_context.getApplicationContext(),m_txtSearch.getText().toString(), false, FileManager.mTraceList.get(FileManager.mTraceList.size()-1));
					FileManager.mCloudFileList.clear();
					fileManager.getCloudFilesFromDB(FileManager.mCloudFileList, FileManager.mTraceList.get(FileManager.mTraceList.size()-1));
					
					BaseFileInfo fileinfo = null;
					
					for(int i=0; i<FileManager.mCloudFileList.size(); i++){
						fileinfo = FileManager.mCloudFileList.get(i);
			
						if(fileinfo==null)
							continue;
					
						if(fileinfo.getFileType()!=3){
							if(fileinfo.getName().toUpperCase().contains(m_txtSearch.getText().toString().toUpperCase()) )
								cloudFileInfoList.add(fileinfo);
						}else{
							// Type 3 names are matched without the text after the last dot, so
							// "SCAN.SSJPGS" does not match a search for "SSJ".
							String tmpName=fileinfo.getName().toUpperCase().substring(0, fileinfo.getName().lastIndexOf("."));
							if(tmpName.contains(m_txtSearch.getText().toString().toUpperCase())){
								cloudFileInfoList.add(fileinfo);
							}
						}
					}
					
					// These lists are emptied before classifyFileInfo so entries from an earlier
					// refresh do not remain.
					if(!FileManager.mCloudFileOnlyList.isEmpty())
						FileManager.mCloudFileOnlyList.clear();
					
					if(!FileManager.mLocalFileOnlyList.isEmpty())
						FileManager.mLocalFileOnlyList.clear();
					
					if(!FileManager.mBothFileList.isEmpty())
						FileManager.mBothFileList.clear();

					
					//classify file into: onlycloud list prestoredlist both list
					m_camManager.classifyFileInfo(cloudFileInfoList, fileManager.getList(), FileManager.mCloudFileOnlyList, FileManager.mLocalFileOnlyList, FileManager.mBothFileList);
					
					// One-shot step: objects queued in m_synclist take the place of their fresh
					// copies, so the list shows their sync state. The flag is cleared so later
					// refreshes skip this.
					if(m_isNeedReplaces){
						replaceFileList(FileManager.mCloudFileOnlyList, CloudAPIManager.m_synclist);
						replaceFileList(FileManager.mLocalFileOnlyList, CloudAPIManager.m_synclist);
						replaceFileList(FileManager.mBothFileList, CloudAPIManager.m_synclist);
						m_isNeedReplaces = false;
					}
				
					// Only entries not queued for sync get the default state for their list:
					// cloud-only 2, local-only 1, both 0, all with status 0. Queued entries keep
					// their action and status.
					for(int i=0; i<FileManager.mCloudFileOnlyList.size(); i++){
						fileinfo = FileManager.mCloudFileOnlyList.get(i);
						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(2);
							fileinfo.setSyncStatus(0);
						}
						fileinfo.setThumbnailAvail(false);
						cloudOnlyFileInfoList.add(fileinfo);
					}
					
					for(int i=0; i<FileManager.mLocalFileOnlyList.size(); i++){
						fileinfo = FileManager.mLocalFileOnlyList.get(i);
						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(1);
							fileinfo.setSyncStatus(0);
						}
						cloudOnlyFileInfoList.add(fileinfo);
					}
					
					for(int i=0; i<FileManager.mBothFileList.size(); i++){
						fileinfo = FileManager.mBothFileList.get(i);
						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(0);
							fileinfo.setSyncStatus(0);
						}
						cloudOnlyFileInfoList.add(fileinfo);
					}
					
					// getList() is emptied before sortFileList; list then refers to whatever
					// getList() holds after sorting.
					fileManager.getList().clear();
					FileManager.mTempFileList = cloudOnlyFileInfoList;
					FileManager.sortFileList();
					list = fileManager.getList();
			  }
				
			  // Runs in both branches, so search results also point to the objects now held in
			  // mTempFileList.
			  replaceFileList(FileManager.mSearchFileList,FileManager.mTempFileList);
		}
		
		public long getItemId(int position) { 
	        return position; 
	    } 
		
		private class CloudButtonListener implements View.OnClickListener {
			private int position;
			
			/**
			 * The position is fixed when the listener is made, so it must still point to the same
			 * item when clicked.
			 */
			public CloudButtonListener(int pos) {
				position = pos;
			}
			public void onClick(View v) {
				if(CloudAPIManager.isNetworkAvailable(m_context)){
					// The item is queued with action 2 only when the network is available;
					// otherwise a message is shown for 5000 ms.
					m_camManager.addFileInfo(list.get(position), 2, 1);
					notifyDataSetChanged();
				}
				else{
					String notifyStr = m_context.getResources().getString(R.string.msg_sync_network_connect_failed);
					MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, notifyStr, 5000);
				}
			}
			
		}
	
		private class UpdateButtonClickListener implements View.OnClickListener {
			private int position = 0;
			private ArrayList<BaseFileInfo> localList = null;
			private ArrayList<BaseFileInfo> cloudList = null;
			private PopupWindow popupWindow = null;
			
			public UpdateButtonClickListener(int pos) {
				position = pos;
			}
			
			private void showPupWindow(final int[] windowPos){
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				final View contentView = inflater.inflate(R.layout.pupwindowcontentview, null);
				TextView uploadTV  = (TextView)contentView.findViewById(R.id.pupwindow_upload_text);
				TextView downloadTV = (TextView)contentView.findViewById(R.id.pupwindow_download_text);
				contentView.setFocusable(true);
				
				final BaseFileInfo baseFile = list.get(position);
				uploadTV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							// Upload queues action 6 and download action 7; each closes the popup
							// and refreshes the rows.
							list.get(position).setSyncAction(6);
							m_camManager.addFileInfo(list.get(position), 6, 1);
							popupWindow.dismiss();
							notifyDataSetChanged();
					}
				});
				downloadTV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							BaseFileInfo baseFileInfo = list.get(position);
							baseFileInfo.setSyncAction(7);
							m_camManager.addFileInfo(baseFileInfo, 7, 1);
							popupWindow.dismiss();
							notifyDataSetChanged();
					}
				});
				
				View parentView = null;
				parentView=inflater.inflate(R.layout.main, null);
				 
				popupWindow = new PopupWindow( contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popupWindow.setFocusable(true);
				// A background drawable is set so that touching outside the popup or pressing back
				// dismisses it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						if (localList!=null) {
							localList.clear();
						}
						if (cloudList!=null) {
							cloudList.clear();
						}
					}
				});
				// getHeight() returns the WRAP_CONTENT value (-2) given to the constructor, so y
				// ends 2 px below the button's bottom edge; a button at (100,500) sized 80x40 puts
				// the popup at x=140, y=542.
				popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, windowPos[0]+windowPos[2]/2,windowPos[1]-popupWindow.getHeight()+windowPos[3]);
			}
			
			public void onClick(View v) {
				
				// Slots 0 and 1 get the screen position; slots 2 and 3 carry the width and height
				// to showPupWindow.
				int[] location = new int[4];
				v.getLocationOnScreen(location);
				location[3] = v.getHeight();
				location[2] = v.getWidth();
				showPupWindow(location);
			}
			
		}
		
	}

	
	public EditText m_renameCloudFileET;

	private class DeleteTask extends AsyncTask<Object, Object, Boolean>{
		
		private BaseFileInfo baseFile;
		private DeleteTask(BaseFileInfo bf){
			baseFile = bf;
		}
		@Override
		protected void onPreExecute() {
			// The current status is kept so onPostExecute can restore it after the temporary
			// status 7.
			this.baseFile.setPreSyncStatus(baseFile.getSyncStatus());
			this.baseFile.setSyncStatus(7);
			progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
			m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
			super.onPreExecute();
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			baseFile.setSyncStatus(baseFile.getPreSyncStatus());
			baseFile.setPreSyncStatus(0);
			if (result) {
				// The item is dropped from every list holding it only when the cloud delete
				// succeeded; message 5 is sent either way.
				if (FileManager.mSearchFileList != null)
					FileManager.mSearchFileList.remove(baseFile);
				
				FileManager.mTempFileList.remove(baseFile);
				
				CloudAPIManager.m_synclist.remove(baseFile);
			}
			
			// m_pDialog is shared by both tasks; clearing it after dismissing keeps a later check
			// from dismissing it again.
			if(m_pDialog!=null){
				m_pDialog.dismiss();
				m_pDialog = null;
			}
			
			updataDataChangeHandler.sendEmptyMessage(5);
			
			super.onPostExecute(result);
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = m_camManager.deleteCloudFile(baseFile);
			// For type 3, the local copy is deleted only after the cloud delete succeeds.
			if(result && baseFile.getFileType() == 3){
				FileManager fm = FileManager.getInstance(curContext);
				fm.deleteFile(curContext, baseFile);
			}
			return result;
		}
		
		
	}
	private class RenameTask extends AsyncTask<Object, Object, Integer>{
		private BaseFileInfo baseFile=null;
		private String newName=null;
		
		public RenameTask(BaseFileInfo bf, String newNameStr){
			baseFile = bf;
			newName = newNameStr;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Codes not listed leave the status at 7, the value set in onPreExecute.
			switch(result){
				case 1:
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					baseFile.setPreSyncStatus(0);
					m_adapter.notifyDataSetChanged();
				break;
				case 2: 
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					m_adapter.notifyDataSetChanged();
				break;
				case 4:
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					updataDataChangeHandler.sendEmptyMessage(8);
				break;
				// Code 6 means the new name already exists in the cloud; the name has already been
				// restored in doInBackground.
				case 6:
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					updataDataChangeHandler.sendEmptyMessage(9);
				break;
			}
			
			if(m_pDialog!=null){
				m_pDialog.dismiss();
				m_pDialog = null;
			}
			
			allowScreenRotate();
		}
	
		@Override
		protected void onPreExecute() {
			//for hide virtual Keyboard
			super.onPreExecute();
			this.baseFile.setPreSyncStatus(baseFile.getSyncStatus());
			this.baseFile.setSyncStatus(7);
			if(m_renameCloudFileET != null){
				InputMethodManager imm = (InputMethodManager) m_renameCloudFileET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_renameCloudFileET.getApplicationWindowToken(), 0);
			}
			if(baseFile.getFileType()==4){
				progressMsg = getResources().getString(R.string.msg_folder_renaming);
			}
			else{
				progressMsg = getResources().getString(R.string.msg_file_renaming);
			}
			// Rotation stays locked while the dialog is shown and is allowed again in
			// onPostExecute.
			forbitScreenRotate();
			m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
		}
	
		@Override
		protected Integer doInBackground(Object... params) {
			
			
			int nCode = 1;
			
			String oriName = baseFile.getName();
			
			// The extension follows the file type, so "receipt" on a type 2 file becomes
			// "receipt.pdf"; type 4 gets none. FileManager.renameFile still receives the bare
			// newName.
			String saveName = newName;
			if (baseFile.getFileType() == 1)
				saveName += ".jpg";
			else if (baseFile.getFileType() == 2)
				saveName += ".pdf";
			else if (baseFile.getFileType() == 3)
				saveName += ".ssjpgs";
			
			// The new name is set before the cloud call and the old one kept in strOriName. Every
			// collision path restores the old name.
			baseFile.setStrName(saveName);
			baseFile.setStrOriName(oriName);
			
			int syncAction = baseFile.getSyncAction();
			boolean hasNestedFiles = false;
			if (baseFile.getFolderLevel() > 1)
				hasNestedFiles = true;
			
			if (baseFile.getFileType() == 4 ) {
				boolean isFolderExist = CloudAPIManager.isNewNameExistInCloud(baseFile, saveName);
				if(!isFolderExist){
					// The current remote path is passed through this field for the duration of
					// renameCloudFile only and is reset to "" afterwards, whatever the result.
					baseFile.setOriDropboxRemotePath(baseFile.getRemotePath());
					nCode =  m_camManager.renameCloudFile(baseFile, hasNestedFiles);
	
					if (nCode == 1) {
						FileManager.renameFile(curContext, baseFile, newName);
					}
					baseFile.setOriDropboxRemotePath("");
					
				}
				else{
					baseFile.setStrName(baseFile.getStrOriName());
					baseFile.setStrOriName("");
					nCode = 6;
				}
			}else{
				// Sync actions not listed leave the new name set and return 1.
				switch(syncAction){
					case 0:
					case 5:
					case 6:
					case 7:
						boolean isFileExist = CloudAPIManager.isNewNameExistInCloud(baseFile, saveName);
						if(!isFileExist){
							baseFile.setOriDropboxRemotePath(baseFile.getRemotePath());
							nCode =  m_camManager.renameCloudFile(baseFile, hasNestedFiles);
			
							if (nCode == 1) {
								FileManager.renameFile(curContext, baseFile, newName);
							}
							baseFile.setOriDropboxRemotePath("");
							
						}
						else{
							baseFile.setStrName(baseFile.getStrOriName());
							baseFile.setStrOriName("");
							nCode = 6;
						}
						break;
					case 1:
						//rename to local
						if(!FileManager.renameFile(curContext, baseFile, newName)){
							baseFile.setStrName(oriName);			
						}
						baseFile.setStrOriName("");
						break;
					case 2:
					{
						boolean isOldFileExist = CloudAPIManager.isNewNameExistInCloud(baseFile, saveName);
						if (!isOldFileExist) {
							nCode = m_camManager.renameCloudFile(baseFile, hasNestedFiles);
							if (nCode == 1) {
								if (baseFile.getFullPathName() != null && !baseFile.getFullPathName().equals("")) {
									// After a cloud-only rename the stored path gets the new name
									// in the same folder: "/x/a.pdf" becomes "/x/b.pdf".
									int iSeparator = baseFile.getFullPathName().lastIndexOf(File.separator);
									if (iSeparator!=-1) {
										String strPath = baseFile.getFullPathName().substring(0, iSeparator);
										strPath += File.separator + baseFile.getName();
										baseFile.setStrFullPathName(strPath);
									}
								}
								baseFile.setStrOriName("");
								baseFile.generateNameWithoutExt();
							}
						}
						else{
							baseFile.setStrName(baseFile.getStrOriName());
							baseFile.setStrOriName("");
							nCode = 6;
						}
						
						
					}
					break;
				}
			}
			

			return nCode;
		}
	}
}
