package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイル一覧を表示するメインアクティビティ
 */
public class MainActivity extends ServiceBindActivity {

	/**
	 * Shared by every task. RefreshTask replaces it with a new adapter before each load.
	 */
	public static FileInfoListAdapter m_adapter;


	private ListView m_listView;

	/**
	 * Static and shared, so a later task dismisses or reshows whichever dialog RefreshTask created
	 * last.
	 */
	private static ProgressDialog m_pDialog ;
	
	private FileManager m_fileManager;
	/**
	* CloudStorage対応
	*/
	public static CloudAPIManager m_camManager = null;
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
	private static boolean m_bIsCloudChanged = false;
	// 「Google Driveを選択しているユーザーへ」ダイアログ
	private Dialog m_GoogleDriveCutDownDlg;
	/**
	 * Cleared by SearchFileTask when its results have been posted.
	 */
	public static boolean m_bSearching = false;
	
	/**
	 * Shows the Google Drive notice, or calls onBindComplete directly when the current cloud is
	 * not Google Drive. Returns true only when the dialog is shown, in which case onBindComplete
	 * runs later from one of its two buttons. m_camManager must be set before this is called.
	 */
	private boolean showGoogleDriveCutDownDlg() {
		// 既に「Google Drive情報ダイアログ」が表示されている場合は一度消す。
        if (m_GoogleDriveCutDownDlg != null) { 
        	m_GoogleDriveCutDownDlg.dismiss();
        	m_GoogleDriveCutDownDlg = null;
        }

        // Always true here, because the block above has just cleared the field.
        if (m_GoogleDriveCutDownDlg == null) {
        	if (!m_camManager.currentAPIEquals("GoogleDrive")) {
        		onBindComplete();
        		return false;
        	}

        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.google_drive_cut_down_dialog, 
                                           (ViewGroup)findViewById(R.id.dialog));
            Button btn_after = (Button) layout.findViewById(R.id.btn_after);
            Button btn_cut_down = (Button) layout.findViewById(R.id.btn_cut_down);

            btn_after.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	m_GoogleDriveCutDownDlg.dismiss();
                	m_GoogleDriveCutDownDlg = null;
                	onBindComplete();
                }
            });
            
            // Order matters: the session is logged out and the capture folder removed before the
            // cloud type becomes "Do not sync" and is saved. The refresh then runs with that
            // setting, so it takes the local-only branch.
            btn_cut_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	m_GoogleDriveCutDownDlg.dismiss();
                	m_GoogleDriveCutDownDlg = null;

                	// 接続先クラウドとのセッションを削除
                	m_camManager.Logout();
                	
                	// 接続していたクラウドのCapture Folderの削除
                	FileManager fileManager = FileManager.getInstance(curContext);
                	fileManager.deleteEmptyDir();

                	// Cloud Syncを実行しないように変更
                	CloudPreferenceInfo.getInstance().setCloudType("Do not sync");
                	CloudPreferenceInfo.getInstance().setUserEmail("");
                	CloudSettingActivity.m_bCloudTypeChange = true;
                	CloudPreferenceInfo.getInstance().saveCloudSetting(curContext);
                	
                	// 更新
                	doRefreshFiles(true, "");
                	
                	onBindComplete();
                }
            });
            

            builder.setView(layout);
            // Not cancelable, so the user must press one of the buttons, and onBindComplete runs
            // exactly once on either path.
            builder.setCancelable(false);
            m_GoogleDriveCutDownDlg = builder.create();
            m_GoogleDriveCutDownDlg.show();
        }
		return true;
	}
	
	/**
	 * Rebuilds the list on a worker thread, merging local files with the cloud listing when sync
	 * is active. The progress dialog shown in onPreExecute is dismissed in onPostExecute.
	 */
	class RefreshTask extends AsyncTask<Integer, Integer, String> {

		public FileInfoListAdapter wrk_adapter;
		private ArrayList<BaseFileInfo>  list = null;

		@Override
		protected void onPreExecute() {

			m_pDialog = ProgressDialog.show(MainActivity.this, "",
					getResources().getString(R.string.loading), true);

			// An empty adapter goes in first, so the list shows blank while loading instead of
			// showing stale rows.
			m_adapter = new FileInfoListAdapter(MainActivity.this, null);
			m_adapter.notifyDataSetChanged();
			m_listView.setAdapter(m_adapter);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				FileManager fileManager = FileManager.getInstance(getBaseContext());
				// FileManager.mTraceList must not be empty, because its last entry is the folder
				// being listed. If filtering fails, the "no save directory" dialog is shown only
				// when storage is mounted, through the service binder if it is bound.
				if(!fileManager.initWithFilter(getBaseContext().getApplicationContext(), null, false,
						FileManager.mTraceList.get(FileManager.mTraceList.size() - 1))) {
					if (m_fileManager.checkMount()) {
						if (m_serviceBinder != null)
							m_serviceBinder.doShowNoSaveDirectoryDlg();
						else
							doShowNoSaveDirectoryDlg();
					}
				}
				CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
				String strCloudType = null;
				if(cloudPreferenceInfo != null){
					strCloudType = cloudPreferenceInfo.getCloudType();
				}
				// Local-only listing is used when sync is off or the token is not logged in. A
				// null cloud type, including a null preference instance, goes to the cloud branch.
				if(strCloudType != null && (strCloudType.equals("Do not sync") == true || m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()) == false)){
					this.list = fileManager.getList();
					fileManager.clearTempFile(MainActivity.this);
				}else{
					//クラウドファイルリストをクリア
					if(FileManager.mCloudFileList.isEmpty() == false){
						FileManager.mCloudFileList.clear();
					}
					
					//クラウドフォルダファイルリストをクリア
					if(FileManager.mCloudFolderFileList.isEmpty() == false){
						FileManager.mCloudFolderFileList.clear();
					}
					
					/*
					 * クラウドのファイルリストを取得
					 */
					try{
						// A failed fetch is ignored. The cloud lists stay empty and the comparison
						// below still runs.
						m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, null);
					}catch(CloudException cloudException){
						//取得失敗
					}
					
					/**
					 * Cloudのファイルリストからローカルのファイルリストに対して
					 * 同期に必要な情報を生成する。
					 */
					
					//クラウドファイルリストクリア
					if(FileManager.mCloudFileOnlyList.isEmpty() == false){
						FileManager.mCloudFileOnlyList.clear();
					}
					//ローカルファイルリストクリア
					if(FileManager.mLocalFileOnlyList.isEmpty() == false){
						FileManager.mLocalFileOnlyList.clear();
					}
					//両方のリストクリア
					if(FileManager.mBothFileList.isEmpty() == false){
						FileManager.mBothFileList.clear();
					}
					
					// フォルダ要素の子要素を取得
					for(BaseFileInfo fileInfo : fileManager.getList())
					{
						// Folders of kind 3 or 4 load their children from the database before the
						// comparison, so their contents take part in it.
						int kind = fileInfo.getFileType();
						if(kind == 3 || kind == 4){
							m_fileManager.setFolderSubListFromDB(fileInfo);
						}
					}
					
					// 大元の比較
					m_camManager.classifyFileInfo(FileManager.mCloudFileList, fileManager.getList(), 
							FileManager.mCloudFileOnlyList, 
							FileManager.mLocalFileOnlyList, 
							FileManager.mBothFileList);
					
					//クラウドとローカルを両方含んだ構造を生成
				
					ArrayList<BaseFileInfo> tempFileList = new ArrayList<BaseFileInfo>();
					//クラウドだけ
					for(int i = 0; i < FileManager.mCloudFileOnlyList.size(); i++){
						FileManager.mCloudFileOnlyList.get(i).setSyncAction(2);
						FileManager.mCloudFileOnlyList.get(i).setSyncStatus(0);
						FileManager.mCloudFileOnlyList.get(i).setThumbnailAvail(false);
						tempFileList.add(FileManager.mCloudFileOnlyList.get(i));
					}
					//ローカルだけ
					for(int i = 0; i < FileManager.mLocalFileOnlyList.size(); i++){
						m_camManager.addFileInfo(FileManager.mLocalFileOnlyList.get(i), 1, 1);
						tempFileList.add(FileManager.mLocalFileOnlyList.get(i));
					}
					//両方
					for(int i = 0; i < FileManager.mBothFileList.size(); i++){
						//ローカルにのみ編集がある場合は、ローカルの情報でアップロードする
						if(FileManager.mBothFileList.get(i).isLocalEdit()){
							FileManager.mBothFileList.get(i).setSyncAction(1);
							FileManager.mBothFileList.get(i).setSyncStatus(0);
							m_camManager.m_synclist.add(FileManager.mBothFileList.get(i));
							tempFileList.add(FileManager.mBothFileList.get(i));
						}else{
							boolean ret = false;
							//フォルダの場合の編集判定はフォルダ内のソートまたはファイルの追加削除
							if(FileManager.mBothFileList.get(i).getFileType() == 3){
								// 前回取得時から更新されているかどうかの判定
								ret = false;
								if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
									// Any nonzero difference, of either sign, counts as changed.
									// For example, 1000 - 1000 = 0 means unchanged, while 1000 -
									// 900 = 100 means changed. If either date is null, the entry
									// counts as unchanged.
									long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
									if(0 != modified_date)
										ret = true;
								}
								// For type 3, a page count differing from the last fetch (for
								// example 3 against 4) marks the entry as changed even when the
								// dates match.
								if(FileManager.mBothFileList.get(i).getCloudFolderPageNum() != 
								    FileManager.mBothFileList.get(i).getCloudFolderPageNumThisTime())
									ret = true;
							}else{
								// 前回取得時から更新されているかどうかの判定
								ret = false;
								if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
									long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
									if(0 != modified_date)
										ret = true;
								}
							}
							if(ret){
								FileManager.mBothFileList.get(i).setSyncAction(5);
								FileManager.mBothFileList.get(i).setSyncStatus(0);
								tempFileList.add(FileManager.mBothFileList.get(i));
							}else{
								tempFileList.add(FileManager.mBothFileList.get(i));
							}
						}
					}
					fileManager.getList().clear();
					FileManager.mTempFileList = tempFileList;
					this.list = fileManager.getList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			m_adapter.setList(this.list);
			m_adapter.notifyDataSetChanged();
			m_pDialog.dismiss();
		}
	}
	
	/**
	 * Same merge as RefreshTask, but without the folder sublist load and without a catch. It
	 * reuses the existing progress dialog rather than creating one.
	 */
	class LoadFileTask extends AsyncTask<String, Void, Void>{

		private ArrayList<BaseFileInfo> list = null;
		
		@Override
		protected void onPostExecute(Void result){
			m_adapter.setList(list);
			MainActivity.notifiyData();
			updateTitle();
			
			// The dialog may never have been created, if no refresh has run yet.
			if(m_pDialog != null){
				m_pDialog.dismiss();
			}
		}
		
		@Override
	    protected void onPreExecute() {
			// Cloud Sync情報が変更された場合のみ、プログレスバーを表示する！
			if(!m_cloudPreferenceInfo.equals("Do not sync") && m_bIsCloudChanged && m_pDialog != null){
				// Dismissing and then showing again brings back the existing dialog. This happens
				// only when the cloud setting changed and a dialog exists.
				m_pDialog.dismiss();
				m_pDialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			FileManager fileManager = FileManager.getInstance(getBaseContext());
			if(!fileManager.initWithFilter(getBaseContext().getApplicationContext(), null, false,
					FileManager.mTraceList.get(FileManager.mTraceList.size() - 1))){
				if (m_fileManager.checkMount()) {
					if (m_serviceBinder != null)
						m_serviceBinder.doShowNoSaveDirectoryDlg();
					else
						doShowNoSaveDirectoryDlg();
				}
			}
			CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
			String strCloudType = null;
			if(cloudPreferenceInfo != null){
				strCloudType = cloudPreferenceInfo.getCloudType();
			}
			if(strCloudType != null && (strCloudType.equals("Do not sync") == true || m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()) == false)){
				this.list = fileManager.getList();
				fileManager.clearTempFile(MainActivity.this);
			}else{
				//クラウドファイルリストをクリア
				if(FileManager.mCloudFileList.isEmpty() == false){
					FileManager.mCloudFileList.clear();
				}
				
				//クラウドフォルダファイルリストをクリア
				if(FileManager.mCloudFolderFileList.isEmpty() == false){
					FileManager.mCloudFolderFileList.clear();
				}
				
				/*
				 * クラウドのファイルリストを取得
				 */
				try{
					m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, null);
				}catch(CloudException cloudException){
					//取得失敗
				}
				
				/**
				 * Cloudのファイルリストからローカルのファイルリストに対して
				 * 同期に必要な情報を生成する。
				 */
				
				//クラウドファイルリストクリア
				if(FileManager.mCloudFileOnlyList.isEmpty() == false){
					FileManager.mCloudFileOnlyList.clear();
				}
				//ローカルファイルリストクリア
				if(FileManager.mLocalFileOnlyList.isEmpty() == false){
					FileManager.mLocalFileOnlyList.clear();
				}
				//両方のリストクリア
				if(FileManager.mBothFileList.isEmpty() == false){
					FileManager.mBothFileList.clear();
				}

				// 大元の比較
				m_camManager.classifyFileInfo(FileManager.mCloudFileList, fileManager.getList(), 
						FileManager.mCloudFileOnlyList, 
						FileManager.mLocalFileOnlyList, 
						FileManager.mBothFileList);
				//クラウドとローカルを両方含んだ構造を生成
				ArrayList<BaseFileInfo> tempFileList = new ArrayList<BaseFileInfo>();
				//クラウドだけ
				for(int i = 0; i < FileManager.mCloudFileOnlyList.size(); i++){
					FileManager.mCloudFileOnlyList.get(i).setSyncAction(2);
					FileManager.mCloudFileOnlyList.get(i).setSyncStatus(0);
					FileManager.mCloudFileOnlyList.get(i).setThumbnailAvail(false);
					tempFileList.add(FileManager.mCloudFileOnlyList.get(i));
				}
				//ローカルだけ
				for(int i = 0; i < FileManager.mLocalFileOnlyList.size(); i++){
					m_camManager.addFileInfo(FileManager.mLocalFileOnlyList.get(i), 1, 1);
					tempFileList.add(FileManager.mLocalFileOnlyList.get(i));
				}
				//両方
				for(int i = 0; i < FileManager.mBothFileList.size(); i++){
					//ローカルにのみ編集がある場合は、ローカルの情報でアップロードする
					if(FileManager.mBothFileList.get(i).isLocalEdit()){
						FileManager.mBothFileList.get(i).setSyncAction(1);
						FileManager.mBothFileList.get(i).setSyncStatus(0);
						m_camManager.m_synclist.add(FileManager.mBothFileList.get(i));
						tempFileList.add(FileManager.mBothFileList.get(i));
					}else{
						boolean ret = false;
						//フォルダの場合の編集判定はフォルダ内のソートまたはファイルの追加削除
						if(FileManager.mBothFileList.get(i).getFileType() == 3){
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
							if(FileManager.mBothFileList.get(i).getCloudFolderPageNum() != 
							    FileManager.mBothFileList.get(i).getCloudFolderPageNumThisTime())
								ret = true;
						}else{
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
						}
						if(ret){
							FileManager.mBothFileList.get(i).setSyncAction(5);
							FileManager.mBothFileList.get(i).setSyncStatus(0);
							tempFileList.add(FileManager.mBothFileList.get(i));
						}else{
							tempFileList.add(FileManager.mBothFileList.get(i));
						}
					}
				}
				fileManager.getList().clear();
				FileManager.mTempFileList = tempFileList;
				this.list = fileManager.getList();
			}
			return null;
		}
	}
	
	/**
	 * Filters by the keyword in params[0], which must not be null because String.contains throws
	 * on null. An empty keyword matches every cloud file name.
	 */
	class SearchFileTask extends AsyncTask<String, Void, Void>{

		private ArrayList<BaseFileInfo>  list = null;
		@Override
		protected void onPostExecute(Void result) {
			m_adapter.setList(this.list);
			MainActivity.notifiyData();
			updateTitle();

			// The progress indicators stay visible while FileManager.m_bAdding is set, so that
			// another operation's progress is not hidden.
			if(!FileManager.m_bAdding){
				MainActivity.this.setProgressBarIndeterminateVisibility(false);
				if(EditActivity.m_editContext != null) {
					((EditActivity)EditActivity.m_editContext).showProgressBar(false);
				}

			}
			// Cleared last, after the adapter and title are updated.
			m_bSearching = false;
		}

		@Override
		protected Void doInBackground(String... params) {
			String  keyword = params[0];

			FileManager fileManager = FileManager.getInstance(getBaseContext());
			fileManager.initWithFilter(getBaseContext().getApplicationContext(), params[0], false,
					FileManager.mTraceList.get(FileManager.mTraceList.size() - 1));
			if(!fileManager.initWithFilter(getBaseContext().getApplicationContext(), params[0], false,
					FileManager.mTraceList.get(FileManager.mTraceList.size() - 1))){
				if (m_fileManager.checkMount()) {
					if (m_serviceBinder != null)
						m_serviceBinder.doShowNoSaveDirectoryDlg();
					else
						doShowNoSaveDirectoryDlg();
				}
			}
			CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
			String strCloudType = null;
			if(cloudPreferenceInfo != null){
				strCloudType = cloudPreferenceInfo.getCloudType();
			}
			if(strCloudType != null && (strCloudType.equals("Do not sync") == true || m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()) == false)){
				this.list = fileManager.getList();
				fileManager.clearTempFile(MainActivity.this);
			}else{
				ArrayList<BaseFileInfo> tempList = new ArrayList<BaseFileInfo>();
				/*
				 * クラウドファイルリストの取得
				 */
				try{
					m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, null);
				}catch(CloudException cloudException){
					//取得失敗
				}
				//クラウドファイルリストからキーワードに一致するファイル名を抽出
				for(int i = 0 ; i < FileManager.mCloudFileList.size(); i++){
					// Only cloud entries whose names contain the keyword go into the comparison.
					if(FileManager.mCloudFileList.get(i).getName().contains(keyword)){
						//一致したファイル情報を設定
						tempList.add(FileManager.mCloudFileList.get(i));
					}
				}
				/**
				 * Cloudのファイルリストからローカルのファイルリストに対して
				 * 同期に必要な情報を生成する。
				 */
				m_camManager.classifyFileInfo(tempList, fileManager.getList(), 
						FileManager.mCloudFileOnlyList, 
						FileManager.mLocalFileOnlyList, 
						FileManager.mBothFileList);
				//クラウドとローカルを両方含んだ構造を生成
				ArrayList<BaseFileInfo> tempFileList = new ArrayList<BaseFileInfo>();
				//クラウドだけ
				for(int i = 0; i < FileManager.mCloudFileOnlyList.size(); i++){
					FileManager.mCloudFileOnlyList.get(i).setSyncAction(2);
					FileManager.mCloudFileOnlyList.get(i).setSyncStatus(0);
					m_camManager.m_synclist.add(FileManager.mCloudFileOnlyList.get(i));
					tempFileList.add(FileManager.mCloudFileOnlyList.get(i));
				}
				//ローカルだけ
				for(int i = 0; i < FileManager.mLocalFileOnlyList.size(); i++){
					FileManager.mLocalFileOnlyList.get(i).setSyncAction(1);
					FileManager.mLocalFileOnlyList.get(i).setSyncStatus(0);
					m_camManager.m_synclist.add(FileManager.mLocalFileOnlyList.get(i));
					tempFileList.add(FileManager.mLocalFileOnlyList.get(i));
				}
				//両方
				for(int i = 0; i < FileManager.mBothFileList.size(); i++){
					//ローカルにのみ編集がある場合は、ローカルの情報でアップロードする
					if(FileManager.mBothFileList.get(i).isLocalEdit()){
						FileManager.mBothFileList.get(i).setSyncAction(1);
						FileManager.mBothFileList.get(i).setSyncStatus(0);
						m_camManager.m_synclist.add(FileManager.mBothFileList.get(i));
						tempFileList.add(FileManager.mBothFileList.get(i));
					}else{
						boolean ret = false;
						//フォルダの場合の編集判定はフォルダ内のソートまたはファイルの追加削除
						if(FileManager.mBothFileList.get(i).getFileType() == 3){
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
							if(FileManager.mBothFileList.get(i).getCloudFolderPageNum() != 
								FileManager.mBothFileList.get(i).getCloudFolderPageNumThisTime())
								ret = true;
						}else{
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
						}
						if(ret){
							FileManager.mBothFileList.get(i).setSyncAction(5);
							FileManager.mBothFileList.get(i).setSyncStatus(0);
							tempFileList.add(FileManager.mBothFileList.get(i));
						}else{
							tempFileList.add(FileManager.mBothFileList.get(i));
						}
					}
				}
				// The search result is the merged list itself, in cloud-only, local-only, both
				// order.
				this.list = tempFileList;
			}
			return null;
		}
	}
	
	/**
	 * Caches the row views of one list item so they are not looked up again on every bind.
	 */
	public class ViewHolder{
		ImageView icon;
		TextView text01;
		TextView text01_folder;
		TextView text02;
		ProgressBar progressBar;
		ProgressBar downBar;
		TextView text_Upload;
		ImageView icon_type;
		CheckBox cBox;
        ImageButton cloudDownLoadIcon;
	}
	
	private class MyStoreData extends StoreData {
		/**
		 * Dialog IDs run from 1 to 13 and must stay distinct.
		 */
		private static final int FOLDER_MENU_DLG = 1;
		private static final int SINGLE_FILE_MENU_DLG = 2;
		private static final int PDF_PSW_DLG = 3;
		private static final int FILE_DEL_DLG = 4;
		private static final int FILE_RENAME_DLG = 5;
		private static final int MOUNTED_ERR_DLG = 6;
		private static final int SINGLE_CLOUD_FILE_MENU_DLG = 7;
		/*CloudFile操作関連*/
		private static final int CLOUD_FILE_RENAME_DLG = 8;
		private static final int CLOUD_FILE_DELETE_DLG = 9;
		private static final int DLG_ID_STOP_SYNC = 10;
		private static final int DLG_ID_NEW_VERSION_INFO = 11;
		// Google Drive情報ダイアログ
		private static final int DLG_ID_GOOGLE_DRIVE_INFO = 12;
		// 「 Google Drive情報ダイアログ2」（カットダウン）
		private static final int DLG_ID_GOOGLE_DRIVE_CUT_DOWN_INFO = 13;
		
		private Bitmap bmPDF;// PDFアイコン
		private Bitmap bmJpg;// JPEG/PNGアイコン
		private Bitmap bmJpgStack;// JPEG/PNGアイコン(stackview用)
		private BaseFileInfo m_fileInfoSel;// 選択しているファイル情報
		private int m_nFileSelPos;// 選択しているファイルリストのindexPosition

		
		private String progressMsg = null;

		private String m_strCloudFileNewName;

		private boolean m_bLoadInProgress = false;
		private boolean m_bsearchTask = false;
		/**
		 * Starts at 0, which no dialog ID uses.
		 */
		private int m_showedDlgID = 0;
		private String searchString = null;
		private String m_strTitle = null;
		private boolean m_bShowBatteryIcon = true;
		/**
		 * Starts as "Do not sync", the same value the sync checks compare against.
		 */
		private String m_strCloudType = "Do not sync";
		
		/**
		 * Kept with folderListY so a stacked folder view can be restored to its previous scroll
		 * state.
		 */
		private List folderListPosition = null;// StackFolder表示位置保持用
		private List folderListY = null;// StackFolder Y座標保持用
		private boolean isRestartedApp = false;
	}
}
