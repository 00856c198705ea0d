package com.belnonex.pfu.cloudapi;
import android.util.Log;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.extensions.IDriveItemSearchCollectionPage;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.services.msa.LiveConnectSession;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * OneDrive implementation of CloudAPI that is also the Graph client's authentication provider.
 * Each public check blocks its caller until a Graph callback, run on a worker thread, reports
 * back.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider {
	private LiveConnectSession m_ConnectSession = null;
	private String m_scansnapRefPath = "";
	private IGraphServiceClient mGraphServiceClient = null;


	/*
	 *
	 * Desc: check file existence on OneDrive
	 *
	 * Parameters:
	 *   BaseFileInfo:file info
	 *
	 * Returns:
	 *   * true：file exist
	 *   * false：file not exist
	 *
	 * Exceptions:
	 * - CloudException:file existence check failed or the parameter is null
	 *
	 * @see com.belnonex.pfu.cloudapi.CloudAPI#isExistInCloud(com.belnonex.pfu.file.BaseFileInfo)
	 */
	@Override
	public boolean isExistInCloud(BaseFileInfo baseFile) throws CloudException{

		MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[S]", false);

		// One-element arrays let the anonymous callbacks hand results back to this thread, since
		// captured locals must be final. bNeedWait records whether a callback has already run.
		final boolean[] bRetFind= new boolean[]{ false };
		final CloudException [] err = new CloudException[]{null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait = new boolean[]{true};

		if (baseFile == null){
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[E]", false);
			// A null file is reported as NETWORK_ERROR, not as an argument error.
			throw new CloudException(CloudError.NETWORK_ERROR);
		}
		// Log in again only when there is no session or it has expired. On an authentication
		// failure the stored login is dropped by Logout before the error is rethrown.
		if(null == m_ConnectSession || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if(e.getErrorCode() == CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isExistInCloud CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[E]", false);
				throw e;
			}
		}

		try {
			// A null or empty remote path skips the lookup by id and goes straight to the name
			// search below.
			if (baseFile.getRemotePath() != null && !baseFile.getRemotePath().equals("")){
				try {
					// The request runs on its own thread while this thread blocks on WaitObj until
					// success or failure notifies it.
					Thread myThread = new Thread() {
						@Override
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(baseFile.getRemotePath()).buildRequest().get(new ICallback<DriveItem>() {
								@Override
								public void success(DriveItem driveItem) {
									JsonObject root = driveItem.getRawObject();
									if(root != null){
										String id = root.get("id").getAsString();
										if(id == null || id == ""){
											bRetFind[0] = false;
										}else{
											if (!root.get("name").getAsString().equals(baseFile.getName())){
												// file name is new name
												baseFile.setCloudFileName(root.get("name").getAsString());
												Log.i("OneDriveAPI", "Sync File New Name is : "+ baseFile.getCloudFileName());
											}
											bRetFind[0] = true;
										}
									}else{
										err[0] = new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
									}
									synchronized ( WaitObj ) {
										WaitObj.notify();		// the waiting thread can run now.
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "isExistInCloud success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									// Only a failure whose message contains "Not Found" maps to
									// CLOUD_DATA_NOT_EXIST, which still lets the name search below
									// run. Anything else becomes NETWORK_ERROR.
									if(ex.getMessage() != null){
										if(ex.getMessage().contains("Not Found")){
											err[0] = new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
										}else{
											err[0] = new CloudException(CloudError.NETWORK_ERROR);
										}
									}else{
										err[0] = new CloudException(CloudError.NETWORK_ERROR);
									}
									synchronized ( WaitObj ) {
										WaitObj.notify();		// the waiting thread can run now.
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "isExistInCloud failure call end." + ex, false);
								}
							});
						}
					};
					myThread.start();
					// Wait only while the callback has not yet cleared the flag.
					if(bNeedWait[0]){
						synchronized (WaitObj){
						WaitObj.wait();
						}
					}

				} catch (InterruptedException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}
			}

			// Search by name when the id lookup found nothing and either did not run or reported
			// only "not found". A network error from the lookup skips the search and is thrown.
			if((!bRetFind[0])&&((err[0] == null) || (err[0].getErrorCode()==CloudError.CLOUD_DATA_NOT_EXIST))){
				try {
						// strFileName[0]:original name, strFileName[1]:URL-encoded name
						final String[] strFileName = new String[]{"", ""};
						if(baseFile.getStrOriName() != null && !baseFile.getStrOriName().equals("")){
							strFileName[0] = baseFile.getStrOriName();
							try {
								// URLEncoder turns "scan 1.pdf" into "scan+1.pdf". The encoded
								// form goes into the search query, and both forms are passed to
								// searchCloudFileCallback.
								strFileName[1] = URLEncoder.encode(baseFile.getStrOriName(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}else{
							strFileName[0] = baseFile.getName();
							try {
								strFileName[1] = URLEncoder.encode(baseFile.getName(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						final String[] strFolderGuId = new String[]{""};
						if(baseFile.getFolderGuid() != null && !baseFile.getFolderGuid().equals("")){
							strFolderGuId[0] = baseFile.getFolderGuid();
						}else{
							// fall back to the share folder
							strFolderGuId[0] = m_scansnapRefPath;
						}

						final IDriveItemSearchCollectionPage[] nextCollectionPage = new IDriveItemSearchCollectionPage[]{null};
						ICallback<IDriveItemSearchCollectionPage> CallbackSearch = new ICallback<IDriveItemSearchCollectionPage>() {
							@Override
							public void success(IDriveItemSearchCollectionPage iDriveItemSearchCollectionPage) {
								nextCollectionPage[0] = iDriveItemSearchCollectionPage;
								err[0] = searchCloudFileCallback(iDriveItemSearchCollectionPage, strFolderGuId, strFileName, bRetFind);
								synchronized ( WaitObj ) {
									WaitObj.notify();		// the waiting thread can run now.
								}
								bNeedWait[0] = false;
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) success call end", false);
							}

							@Override
							public void failure(ClientException ex) {
								err[0] = new CloudException(CloudError.NETWORK_ERROR);
								synchronized ( WaitObj ) {
									WaitObj.notify();		// the waiting thread can run now.
								}
								bNeedWait[0] = false;
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) failure call end" + ex, false);
							}
						};
						// Page through the results. The first pass sends the search and later
						// passes follow the previous page's next link. The loop stops when the
						// file is found, on an error, or when no next page remains. bNeedWait is
						// re-armed before each request.
						do{
							bNeedWait[0] = true;
							if(nextCollectionPage[0] == null){
								Thread myThread = new Thread() {
									public void run() {
										// The search always covers m_scansnapRefPath;
										// strFolderGuId only reaches searchCloudFileCallback.
										mGraphServiceClient.getMe().getDrive().getItems(m_scansnapRefPath).getSearch(strFileName[1]).buildRequest().get(CallbackSearch);
									}
								};
								myThread.start();
							}else{
								Thread myThread = new Thread() {
									public void run() {
										nextCollectionPage[0].getNextPage().buildRequest().get(CallbackSearch);
									}
								};
								myThread.start();
							}
							if(bNeedWait[0]){
								synchronized (WaitObj){
									WaitObj.wait();
								}
							}
							if(bRetFind[0]){
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) file is found.", false);
								break;
							}else if(err[0] != null){
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) CloudException." + err[0], false);
								break;
							}
						}while((nextCollectionPage[0] != null) && (nextCollectionPage[0].getNextPage() != null));
				} catch (InterruptedException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}catch (IllegalArgumentException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}catch (NullPointerException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}
			}

		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[E]", false);
		}

		if(err[0] != null){
			throw err[0];
		}
		return bRetFind[0];
	}

	/*
	 *
	 * Desc: check new file name exist or not on OneDrive
	 *
	 * Parameters:
	 *   BaseFileInfo:file info(file name:original file name, folder id)
	 *  strNewFileName：new file name
	 * Returns:
	 *   * true：new file name exist
	 *   * false：new file name not exist
	 *
	 * @see com.belnonex.pfu.cloudapi.CloudAPI#isNewNameExistInCloud(com.belnonex.pfu.file.BaseFileInfo, java.lang.String)
	 */
	@Override
	public boolean isNewNameExistInCloud(final BaseFileInfo baseFile, final String strNewFileName) throws CloudException{
		MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[S]", false);

		final boolean[] bRetFind= new boolean[]{ false };
		final CloudException [] err = new CloudException[]{null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait = new boolean[]{true};

		// A null folder id is rejected here, but an empty one passes and falls back to the share
		// folder below.
		if ((baseFile == null)||(baseFile.getName()==null)||(baseFile.getFolderGuid() == null)||(strNewFileName==null)||(strNewFileName.equals(""))){
			MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[E]", false);
			throw new CloudException(CloudError.NETWORK_ERROR);
		}
		if(null == m_ConnectSession || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if(e.getErrorCode() == CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[E]", false);
				throw e;
			}
		}
		try {
			final String[] folderGuId = new String[]{""};
			if(baseFile.getFolderGuid() != null && !baseFile.getFolderGuid().equals("")){
				folderGuId[0] = baseFile.getFolderGuid();
			}else{
				// fall back to the share folder
				folderGuId[0] = m_scansnapRefPath;
			}

			final IDriveItemCollectionPage[] nextPage = new IDriveItemCollectionPage[]{null};
			final ICallback<IDriveItemCollectionPage> Callback = new ICallback<IDriveItemCollectionPage>() {
				@Override
				public void success(IDriveItemCollectionPage iDriveItemCollectionPage) {
					nextPage[0] = iDriveItemCollectionPage;
					// Sets bRetFind and returns an error only when the page cannot be read.
					err[0] = getNewNameCallback(baseFile, iDriveItemCollectionPage, strNewFileName, bRetFind);
					synchronized ( WaitObj ) {
						WaitObj.notify();		// the waiting thread can run now.
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) success call end", false);
				}

				@Override
				public void failure(ClientException ex) {
					err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
					synchronized ( WaitObj ) {
						WaitObj.notify();		// the waiting thread can run now.
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) failure call end." + ex, false);
				}
			};
			do {
				bNeedWait[0] = true;
				if(nextPage[0] == null){
					Thread myThread = new Thread() {
						public void run() {
							// Lists only the direct children of the folder; subfolders are not
							// searched.
							mGraphServiceClient.getMe().getDrive().getItems(folderGuId[0]).getChildren().buildRequest().get(Callback);
						}
					};
					myThread.start();
				}else{
					Thread myThread = new Thread() {
						public void run() {
							nextPage[0].getNextPage().buildRequest().get(Callback);
						}
					};
					myThread.start();
				}
				if(bNeedWait[0]){
					synchronized (WaitObj){
						WaitObj.wait();
					}
				}
				if(bRetFind[0]){
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) new name is found.", false);
					break;
				}else if(err[0] != null){
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) CloudException" + err[0], false);
					break;
				}
			}while((nextPage[0] != null) && (nextPage[0].getNextPage() != null));
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
		} catch(IllegalArgumentException e){
			err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
		} catch(NullPointerException e){
			err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
		}finally{
			MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[E]", false);
		}
		if(err[0] != null){
			throw err[0];
		}
		return bRetFind[0];
	}


	/**
	 * Scans one page of children for an item named exactly strNewName whose kind matches the file
	 * type: 1 needs "photo", 2 needs "file", 3 or 4 need "folder". Other items are skipped.
	 * Returns null when the page was read, whether or not a match was found. A missing raw object
	 * or "value" array yields NETWORK_ERROR for the caller to throw.
	 */
	private CloudException getNewNameCallback(BaseFileInfo baseFile, IDriveItemCollectionPage iDriveItemCollectionPage, String strNewName, boolean[] bRetFind) {
		JsonObject root = iDriveItemCollectionPage.getRawObject();
		if(root != null){
			JsonArray value = root.get("value").getAsJsonArray();
			if(value != null){
				for (int i= 0; i < value.size() ; i++){
					JsonObject elements = value.get(i).getAsJsonObject();
					// An item with both photo and file entries still reaches the file branch when
					// the type is 2, because the photo branch requires type 1.
					if(elements.has("photo") && baseFile.getFileType() == 1){
						if(elements.get("name").getAsString().equals(strNewName) ){
							bRetFind[0] = true;
							break;
						}
					}else if(elements.has("file") && baseFile.getFileType() == 2){
						if(elements.get("name").getAsString().equals(strNewName) ){
							bRetFind[0] = true;
							break;
						}
					}else if(elements.has("folder") && (baseFile.getFileType() == 3 || baseFile.getFileType() == 4)){
						if(elements.get("name").getAsString().equals(strNewName) ){
							bRetFind[0] = true;
							break;
						}
					}else{
						continue;
					}
				}
			}else{
				CloudException cEx = new CloudException(CloudError.NETWORK_ERROR);
				MyLog.addLog("OneDriveAPI", "getNewNameCallback CloudException" + cEx, false);
				return cEx;
			}
		}else{
			CloudException cEx = new CloudException(CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI", "getNewNameCallback CloudException" + cEx, false);
			return cEx;
		}
		return null;
	}

	/*
	 *
	 * Desc: to determine the path of the folder that will start to scan is changed or not
	 *
	 * Parameters:
	 *       BaseFileInfo:file info
	 * Returns:
	 *      * true:changed
	 *      * false:not changed
	 *
	 * Exceptions:
	 * - CloudException: failed to check the latest update date and time of the folder
	 *
	 * @see com.belnonex.pfu.cloudapi.CloudAPI#isFolderChanged(com.belnonex.pfu.file.BaseFileInfo)
	 */
	@Override
	public boolean isFolderChanged(BaseFileInfo baseFile) throws CloudException {

		MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[S]", false);

		boolean bReturn = true;
		final CloudException[] err = new CloudException[]{null};
		String strFolderGuid = CloudPreferenceInfo.getInstance().getStrFolderGuId();
		String strUrl ;
		// With a name, the target is the stored folder id plus separator plus name, e.g. "ABC" and
		// "x" give "ABC/x" on Android. Without a name it is the share path.
		if((baseFile != null) && (baseFile.getName() != null) && (!baseFile.getName().equals(""))){
			strUrl = strFolderGuid + java.io.File.separator +baseFile.getName();
		}else{
			strUrl = GetSharePath();
		}

		// Only a target equal to the stored folder id goes on to the timestamp comparison; any
		// other target counts as changed. A null stored id skips this check.
		if((strFolderGuid != null) && (!strFolderGuid.equals(strUrl))){
			MyLog.addLog("OneDriveAPI", "isFolderChanged end", false);
			return true;
		}

		String strDebugString = CloudPreferenceInfo.getInstance().getStrChangedKey();
		// No stored timestamp means there is no baseline, so the folder counts as changed.
		if((strDebugString == null)||(strDebugString.equals(""))){
			MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[E]", false);
			return true;
		}

		// Login happens only after the local checks, so the early answers need no network.
		if(null == m_ConnectSession || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if(e.getErrorCode() == CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isFolderChanged CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[E]", false);
				throw e;
			}
		}

		try	{
			String strLastModifiedTime = getLastModifiedTime(strUrl);
			// Exact string match against the stored value; any difference counts as changed.
			if(strDebugString.equals(strLastModifiedTime)) {
				bReturn = false;
			}else{
				bReturn = true;
			}
		} catch (CloudException e) {
			err[0] = e;
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[E]", false);
		}

		if(err[0] != null){
			throw err[0];
		}

		return bReturn;
	}
}
