package com.belnonex.pfu.ScanSnapConnectApplication;

import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ServiceBindActivity
{
	public static boolean m_bItemClicking = false;
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;

	/**********use to save sel file pos***********/
	private int m_nFileSelPos;
	private BaseFileInfo m_fileInfoSel;

	private FileManager m_fileManager = null;

	public static EditText m_txtSearch = null;
	public static boolean m_bSearchMode = false;
	public static boolean m_bFolderClick = false;
	public static CloudAPIManager m_camManager = null;
	private ListView m_listView;
	private List folderListPosition = new ArrayList();
	private List folderListY = new ArrayList();
	private int index,  y;
	private boolean isResponseTextChanged = true;
	public boolean m_bLastStringSpanned = true;
	private boolean mSearchViewVisible = false;
	// Handles a tap on a list entry: opens folders, refreshes or updates cloud entries, or previews files
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// The scroll offset is captured before anything else, because the refresh below
			// replaces the list contents; it is pushed onto folderListPosition/folderListY so the
			// earlier position can be restored.
			index = m_listView.getFirstVisiblePosition();
			View v = m_listView.getChildAt(0);
			y = (v == null) ? 0 : v.getTop();

			//to check SDcard
			String strSDState = Environment.getExternalStorageState();
			// The storage check runs before the re-entry guard and sets no flag, so repeated taps
			// while storage is missing keep showing the dialog.
			if (!ConnectionManager.m_bSDCardExists || (strSDState != null && !strSDState.equals(Environment.MEDIA_MOUNTED)))
			{
				MyLog.d("MainActivity","OnItemClickListener===>return");
				if(m_serviceBinder!=null)
				{
					m_serviceBinder.doShowNoSaveDirectoryDlg();
				}
				else
				{
					doShowNoSaveDirectoryDlg();
				}
				return;
			}

			//if a click is already being handled, ignore the following operations
			if(m_bItemClicking || m_bFolderClick)
				return;

			m_nFileSelPos = position;
			m_fileInfoSel = m_fileManager.getItem(m_nFileSelPos);
			if(null!=m_fileInfoSel)
			{
				// Type 4 is handled as a folder (its directory is created below); every other type
				// counts as an item click.
				if(m_fileInfoSel.getFileType()!=4)
				{
					m_bItemClicking = true;
				}
				else
				{
					m_bFolderClick = true;
				}
			}

			if (m_fileInfoSel == null)
			{
				MyLog.addLog("MainActivity", "m_fileInfoSel == null",false);
				m_bItemClicking = false;
				m_bFolderClick = false;
				return;
			}
            if(curContext==null)
            {
				MyLog.addLog("MainActivity", "curContext == null",false);
				m_bItemClicking = false;
				m_bFolderClick = false;
				return;
            }
			// mkdir creates only the last path element, so the parent directory must already
			// exist.
			if (m_fileInfoSel.getFileType() == 4)
			{
				String strForderName = m_fileInfoSel.getFullPathName();
				File file = new File(strForderName);
				if (!file.exists())
					file.mkdir(); // 创建文件夹
			}

			// On a network that is not Wi-Fi-only, a non-folder entry with sync action 2 is
			// refused while sync is on, and the click flags are cleared.
			if(!CloudAPIManager.isWIFIOnlyNetwork(curContext) && m_fileInfoSel.getSyncAction() == 2 &&
					m_fileInfoSel.getFileType() != 4 &&CloudPreferenceInfo.getInstance()!=null && CloudPreferenceInfo.getInstance().getCloudType()!=null && !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
			{
				int nNetworkType = CloudAPIManager.getNetworkType(curContext);
				if(nNetworkType == 2)
				{
					String string = getResources().getString(R.string.msg_3g4g_available);
					// Above API 27 the message goes through the service dialog instead of a toast;
					// both close after 8000 ms.
					if(OSUtils.getAPILevel() > 27)
					{
						m_serviceBinder.doShowScanOverDlg(string);
						m_serviceBinder.cancelScanDlg(8000);
					}
					else
					{
						MyToast.showMyToast(curContext,string,8000);
					}
					m_bItemClicking = false;
					m_bFolderClick = false;
					return;
				}
				else
				{
					MyToast.showMyToastOrDialog(curContext,getResources().getString(R.string.msg_sync_network_connect_failed),8000);
					m_bItemClicking = false;
					m_bFolderClick = false;
					return;
				}
			}

			// Cloud files (type 3) and folders (type 4) are re-fetched whenever sync is on,
			// whatever their sync action.
			if(m_cloudPreferenceInfo!=null && m_cloudPreferenceInfo.getCloudType() != null && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync") && (m_fileInfoSel.getFileType() == 3 ||
					m_fileInfoSel.getFileType() == 4))
			{
				//click cloud file or folder
				if(mSearchViewVisible && m_fileInfoSel.getFileType() == 4 && m_txtSearch != null && m_txtSearch.getText() != null && m_txtSearch.getText().toString() != null && !m_txtSearch.getText().toString().equals(""))
				{
					// Stays false until OnRefreshCompleted sets it back, so clearing the search
					// text here happens while the flag is off.
					isResponseTextChanged = false;
					if (OSUtils.IsChromeOS()) {
						m_txtSearch.getEditableText().clear();
						m_bLastStringSpanned = false;
					} else {
						m_txtSearch.setText("");
					}
				}
				RefreshFile file = new RefreshFile(MainActivity.this,new Handler(),true,"",
						new RefreshFileListener()
						{
						@Override
						public void OnRefreshCompleted(ArrayList<BaseFileInfo> files, boolean bNeedSort)
						{
							isResponseTextChanged = true;
							allowScreenRotate();
							if(m_fileInfoSel.getFileType() == 4)
							{
								FileManager.sortFileList();
								updateUI(files);
								m_bFolderClick = false;
							}
							else if(m_fileInfoSel.getFileType() == 3)
							{
								if(m_fileInfoSel.getSubFileList() == null || m_fileInfoSel.getSubFileList().size() <= 0)
								{
									// The flag is consumed here: when the refresh already reported
									// its error, it is reset and no second message is shown.
									if(!RefreshFile.isExceptionHandled) {
										MyToast.showMyToastOrDialog(curContext, getResources().getString(R.string.err_msg_cloud_file_not_exist), 5000);
									}else{
										RefreshFile.isExceptionHandled = false;
									}
									m_bItemClicking = false;
									return;
								}

								// One page per sub-file, e.g. three sub-files give a total page
								// count of 3.
								m_fileInfoSel.setTotalPage(m_fileInfoSel.getSubFileList().size());
								doShowPreview(false);
							}
							if(m_camManager!=null)
							{
								m_camManager.setNeedChkFolderChange(false);
							}
						}

						@Override
						public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> files) {

						}

						@Override
						public void OnUpdateFileInfoFailed(CloudException e) {

						}
					},m_fileInfoSel);
					// Rotation stays locked while the refresh runs and is allowed again in
					// OnRefreshCompleted.
					forbitScreenRotate();
					if(m_camManager!=null)
					{
						m_camManager.setNeedChkFolderChange(true);
					}
					// The search results are dropped before the refresh, so the refreshed list
					// replaces them.
					m_bSearchMode = false;//when click ,need clear search flag
					if(FileManager.mSearchFileList!=null)
					{
						FileManager.mSearchFileList.clear();
						FileManager.mSearchFileList = null;
					}
					file.StartRefreshAsync();//Click to refresh

					if(m_fileInfoSel.getFileType() == 4)
					{
						if(FileManager.mTraceList!=null)
						{
							FileManager.mTraceList.add(m_fileInfoSel);
						}
					}
					// The scroll position is pushed for every click in this branch, file or
					// folder, while mTraceList grows only for folders.
					folderListPosition.add(index);
					folderListY.add(y);
			}
			else if(m_fileInfoSel.getFileLocalType() != 1 && (m_fileInfoSel.getSyncAction() == 0 || m_fileInfoSel.getSyncAction() == 5) && m_cloudPreferenceInfo!=null && m_cloudPreferenceInfo.getCloudType() != null && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync") &&
					CloudAPIManager.isWIFIOnlyNetwork(curContext))
			{
				RefreshFile file = new RefreshFile(MainActivity.this,new Handler(),new RefreshFileListener()
				{
					@Override
					public void OnRefreshCompleted(ArrayList<BaseFileInfo> files, boolean bNeedSort)
					{
					}

					@Override
					public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> files)
					{
						allowScreenRotate();
						if(files.size()!=0)
						{
							// The dates are compared as millisecond values; any difference marks
							// the entry with sync action 5 and status 0 before previewing.
							if(files.get(0)!=null && files.get(0).getCloudModifyDateThisTime()!=null && m_fileInfoSel.getCloudLastModifyDate()!=null && files.get(0).getCloudModifyDateThisTime().getTime()!= m_fileInfoSel.getCloudLastModifyDate().getTime())
							{
								//cloud file is modified , need do preview
								m_fileInfoSel.setCloudFileSize(files.get(0).getSize());
								m_fileInfoSel.setSyncAction(5);
								m_fileInfoSel.setSyncStatus(0);

								if(files.get(0).getName()!=null)
								{
									if(!files.get(0).getName().equals(m_fileInfoSel.getName()))
									{
										String name = files.get(0).getName();
										// The extension is cut at the last dot, e.g. "a.b.pdf"
										// becomes "a.b"; a name with no dot is passed whole.
										// renameFile gets the bare name, while the stored path and
										// name keep the extension.
										int position = name.lastIndexOf(".");
										String new_name = name;
										if(position >= 0)
										{
											new_name = name.substring(0, position);
										}

										// The path and name are updated only if the rename
										// succeeded and preferences exist; otherwise the entry
										// keeps its old local name.
										if(FileManager.renameFile(curContext,m_fileInfoSel,new_name) && PreferenceInfo.getInstance()!=null)
										{
											m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + files.get(0).getName());
											m_fileInfoSel.setStrName(files.get(0).getName());
										}
									}
									else
									{
										if(PreferenceInfo.getInstance()!=null)
										{
											m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + files.get(0).getName());
											m_fileInfoSel.setStrName(files.get(0).getName());
										}
									}
								}
								doShowPreview(false);
							}
							else if(files.get(0).getName()!=null && !files.get(0).getName().equals(m_fileInfoSel.getName()))
							{
								//only the file name is changed
								m_fileInfoSel.setCloudFileSize(files.get(0).getSize());
								m_fileInfoSel.setSyncAction(0);
								m_fileInfoSel.setSyncStatus(0);
								String name = files.get(0).getName();
								int position = name.lastIndexOf(".");
								String new_name = name;
								if(position >= 0)
								{
									new_name = name.substring(0, position);
								}
								if(FileManager.renameFile(curContext,m_fileInfoSel,new_name) && PreferenceInfo.getInstance()!=null)
								{
									m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + files.get(0).getName());
									m_fileInfoSel.setStrName(files.get(0).getName());
								}
								doShowPreview(false);
							}
							else
							{
								doShowPreview(false);
							}

						}
						else
						{
							String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
							MyToast.showMyToastOrDialog(curContext, str, 5000);
							m_bItemClicking = false;
						}
					}

					@Override
					public void OnUpdateFileInfoFailed(CloudException e)
					{
						if(e!=null)
						{
							if(e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST)
							{
								String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
								MyToast.showMyToastOrDialog(curContext, str, 5000);
								m_bItemClicking = false;
							}
							else
							{
								if(m_camManager!=null)
								{
									m_camManager.handleErrorForSingelFile(e.getErrorCode());
									doShowPreview(false);
								}
							}
						}
					}
				},m_fileInfoSel);
				forbitScreenRotate();
				file.startUpdateSingelFile();
			}
			else if(m_fileInfoSel.getFileLocalType() != 1 && (m_fileInfoSel.getSyncAction() == 2) && m_cloudPreferenceInfo!=null && m_cloudPreferenceInfo.getCloudType() != null && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync") &&
					CloudAPIManager.isWIFIOnlyNetwork(curContext))
			{
				RefreshFile file = new RefreshFile(MainActivity.this,new Handler(),new RefreshFileListener()
				{
					@Override
					public void OnRefreshCompleted(ArrayList<BaseFileInfo> files, boolean bNeedSort)
					{
					}

					@Override
					public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> files)
					{
						allowScreenRotate();
						if(files.size()!=0)
						{
							if(files.get(0).getName()!=null && !files.get(0).getName().equals(m_fileInfoSel.getName()))
							{
								m_fileInfoSel.setStrName(files.get(0).getName());
							}
						}
					    else
					    {
					    	String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
							m_bItemClicking = false;
							// Below API 31 the toast path returns, but the dialog path falls
							// through, so doShowPreview still runs after the dialog is shown.
							if (Build.VERSION.SDK_INT < 31)
							{
						    	MyToast.showMyToast(curContext, str, 5000);
						    	return;
							}
							else
							{
								MyAlertDialogFragment dlg = MyAlertDialogFragment.getInstance(str, getResources().getString(R.string.input_button_ok));
								dlg.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener()
								{
									@Override
									public void onOkClicked()
									{
									}
								});
								dlg.show(getFragmentManager(), "alert_dialog");
							}
					    }
						doShowPreview(false);
					}

					@Override
					public void OnUpdateFileInfoFailed(CloudException e)
					{
						if(e!=null)
						{
							if(e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST)
							{
								String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
								MyToast.showMyToastOrDialog(curContext, str, 5000);
							}
							else
							{
								if(m_camManager!=null)
								{
									m_camManager.handleErrorForSingelFile(e.getErrorCode());
								}
							}
						}
						// Every failure, whatever its error code, clears the click flag.
						m_bItemClicking = false;
					}
				},m_fileInfoSel);
				forbitScreenRotate();
				file.startUpdateSingelFile();
			}
			else
			{
				// Local entries, and entries outside the sync cases above, open the preview
				// directly.
				doShowPreview(false);
			}


		} // end. onItemClick
	};

}
