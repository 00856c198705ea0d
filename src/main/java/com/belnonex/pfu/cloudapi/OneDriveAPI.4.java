package com.belnonex.pfu.cloudapi;

import android.app.Activity;
import android.content.Context;
import com.belnonex.pfu.cloudapi.bits.BitsUploadOperation;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.services.msa.LiveConnectSession;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Future;

public class OneDriveAPI extends CloudAPI implements
		IAuthenticationProvider {
	private Context m_Context = null;
	private LiveConnectSession m_ConnectSession = null;
	private BitsUploadOperation m_BitsUploadOperation = null;
	private String m_scansnapRefPath = "";

	Future<InputStream> downloadFuture;
	Future<DriveItem> uploadFuture;
	private boolean m_bCancleFlag = false;

	private IGraphServiceClient mGraphServiceClient = null;
    /**
     * getFileIdFromCloud looks up the cloud id of a file
     * @param baseFile info of target file
     * @return id of the file in the cloud
     */	
	private String getFileIdFromCloud(final BaseFileInfo baseFile) throws CloudException{
		// TRACE START
		MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[S]",false);
		// One-element arrays let the anonymous callbacks, which may only capture final locals,
		// hand results back to this thread.
		final String[] strRetFileId = {""};
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};

		// A null file info is reported as NETWORK_ERROR before any session check.
		if(baseFile == null){
			MyLog.addLog("OneDriveAPI", "OneDrive GetIdFromCloud[E]",false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		//if the session is null or expired, log in again.
		if(m_ConnectSession == null || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI","getFileIdFromCloud CloudException"+e,false);
				MyLog.addLog("OneDriveAPI", "OneDrive GetIdFromCloud[E]",false);
				throw e;
			}
		}
		try{

			//first : try to get remotePath id
			if(baseFile.getRemotePath() != null && !baseFile.getRemotePath().equals("") ){
				try{
					new Thread() {
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(baseFile.getRemotePath())
								.buildRequest().get(new ICallback<DriveItem>() {
								@Override
								public void failure(ClientException ex) {
									// Only a message containing "Not Found" maps to
									// CLOUD_DATA_NOT_EXIST; a null or other message maps to
									// NETWORK_ERROR.
									if(ex.getMessage() != null){
										if(ex.getMessage().contains("Not Found")){
											err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
										}
										else{
											err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
										}
									}else{
										err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
									synchronized (WaitObj){
										WaitObj.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI","getFileIdFromCloud failure call end."+ex,false);
								}

								@Override
								public void success(DriveItem result) {
									// A null result is a read error; a result with an empty id
									// leaves strRetFileId empty, which triggers the search by
									// name.
									if(result == null){
										err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_READ_ERROR);
									}
									else if(result.id != null && result.id!=""){
										strRetFileId[0] = result.id;
									}
									synchronized (WaitObj){
										WaitObj.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "getFileIdFromCloud success call end",false);
								}
							});
						}
					}.start();
					// The request runs on its own thread, so this thread blocks on WaitObj until
					// success or failure notifies it; the wait is skipped when a callback has
					// already cleared bNeedWait.
					if(bNeedWait[0]) {
						synchronized (WaitObj) {
							WaitObj.wait();
						}
					}

				} catch (InterruptedException e){
					// Interruption and these runtime errors are all reported as NETWORK_ERROR.
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (IllegalArgumentException e) {
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (NullPointerException e) {
					err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}
			}

			// Falls back to a search by name whenever the remote path gave no id, including after
			// a failed lookup; err is reset so that earlier error is not thrown if the name search
			// succeeds.
			if(strRetFileId[0].equals("")){
				//second : try to get file Id by name.
				err[0] = null;
				bNeedWait[0] = true;
				final String[] strFileName = {""};
				// getStrOriName is used when it is non-empty; otherwise getName is used.
				if(baseFile.getStrOriName() != null && !baseFile.getStrOriName().equals("")){
					strFileName[0] = baseFile.getStrOriName();
				}else{
					strFileName[0] = baseFile.getName();
				}
				try {

					final String [] strFolderGuId = {""};
					if(baseFile.getFolderGuid() != null && !baseFile.getFolderGuid().equals("")){
						strFolderGuId[0] = baseFile.getFolderGuid();
					}else{
						// With no folder guid, the search runs in m_scansnapRefPath.
						strFolderGuId[0] = m_scansnapRefPath;
					}

					final IDriveItemCollectionPage[] nextCollectionPage = { null };
					ICallback CallbackGetFile = new ICallback<IDriveItemCollectionPage>() {

						public void success(final IDriveItemCollectionPage collectionPage) {


							 // Kept so the loop can ask for the following page.
							 nextCollectionPage[0] = collectionPage;

							 err[0] = getFileIdCallback(baseFile,collectionPage,strFileName,strRetFileId);
							 synchronized (WaitObj){
								 WaitObj.notify();
							 }
							 bNeedWait[0] = false;
							 MyLog.addLog("OneDriveAPI", "getFileIdFromCloud(CallbackGetFile) success call end",false);

						}

						public void failure(ClientException clientException) {
							err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_READ_ERROR);
							synchronized (WaitObj){
								WaitObj.notify();
							}
							bNeedWait[0] = false;
							MyLog.addLog("OneDriveAPI","getFileIdFromCloud(CallbackGetFile) failure call end"+ clientException,false);
						}
					};

					IDriveItemCollectionPage[] currentPageRef = {nextCollectionPage[0]};
					while(true) {

						bNeedWait[0] = true;
						// On the first pass nextCollectionPage is null, so the folder's children
						// are requested; later passes request the next page of the page just
						// received.
						currentPageRef[0] = nextCollectionPage[0];

						if (currentPageRef[0] == null) {
							final ICallback finalCallbackGetFile = CallbackGetFile;
							new Thread() {
								public void run() {

									mGraphServiceClient.getMe().getDrive().getItems(strFolderGuId[0]).getChildren()
											.buildRequest().get(finalCallbackGetFile);
								}
							}.start();
						} else {
							final ICallback finalCallbackGetFile = CallbackGetFile;
							new Thread() {
								public void run() {
									((IDriveItemCollectionRequestBuilder) currentPageRef[0].getNextPage()).buildRequest().get(finalCallbackGetFile);
								}
							}.start();
						}
						if (bNeedWait[0]) {
							synchronized (WaitObj) {
								WaitObj.wait();
							}
						}
						// The loop ends on the first of three outcomes: an id was found, a
						// callback set err, or the received page has no next page, in which case
						// the empty id is returned.
						if (strRetFileId[0].equals("")) {
							if (err[0] != null) {
								MyLog.addLog("OneDriveAPI", "getFileIdFromCloud(CallbackGetFile) CloudException" + err[0], false);
								break;
							} else {
								// continue with the page just received, if it has a next page
								if (!(nextCollectionPage[0] == null) && !(nextCollectionPage[0].getNextPage() == null)) {
									continue;
								} else {
									break;
								}
							}
						} else {
							MyLog.addLog("OneDriveAPI", "getFileIdFromCloud(CallbackGetFile) id is found." + strRetFileId[0], false);
							break;
						}
					}

				} catch (InterruptedException e) {
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (IllegalArgumentException e) {
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (NullPointerException e) {
					err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}
			}
		}finally{
			MyLog.addLog("OneDriveAPI", "OneDrive GetIdFromCloud[E]",false);
		}
		// The error is thrown only after the end log in finally has been written.
		if(err[0]!=null){
			throw err[0];
		}
		return strRetFileId[0];
	}

	/**
	 * Scans one page for an item whose name equals strFileName[0] and whose kind fits the file
	 * type: 1 needs "photo", 2 needs "file", 3 or 4 need "folder". The first match wins. A missing
	 * raw object or value array returns NETWORK_ERROR and leaves strRetFileId unchanged.
	 */
	private CloudException getFileIdCallback(BaseFileInfo baseFile,IDriveItemCollectionPage collectionPage,String[] strFileName, String[] strRetFileId) {
		CloudException err = null;
		JsonObject jobj = collectionPage.getRawObject();
		if(jobj != null) {
			JsonArray jArr = jobj.get("value").getAsJsonArray();
			if (jArr != null) {
				for (int loop = 0; loop < jArr.size(); loop++) {
					JsonObject jobject = jArr.get(loop).getAsJsonObject();

					//whether this remote item is a photo
					if (jobject.has("photo") && baseFile.getFileType() == 1) {
						if (jobject.get("name").getAsString().equals(strFileName[0])) {
							strRetFileId[0] = jobject.get("id").getAsString();
							break;
						}
					}
					//whether this remote item is a file
					else if( jobject.has("file") && baseFile.getFileType() == 2){
						if (jobject.get("name").getAsString().equals(strFileName[0])) {
							strRetFileId[0] = jobject.get("id").getAsString();
							break;
						}
					}
					//whether this remote item is a folder
					else if(jobject.has("folder") && (baseFile.getFileType() == 3 ||
							baseFile.getFileType() == 4)){
						if (jobject.get("name").getAsString().equals(strFileName[0])) {
							strRetFileId[0] = jobject.get("id").getAsString();
							break;
						}
					}
				}
			}else{
				err =  new CloudException(CloudException.CloudError.NETWORK_ERROR);
				MyLog.addLog("OneDriveAPI","getFileIdCallback CloudException"+err,false);
			}
		}else{
			err =  new CloudException(CloudException.CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI","getFileIdCallback CloudException"+err,false);
		}

		return err;
	}

	/**
	 *
	 * delete delete cloud file
	 * @param info info of file need delete
	 * @throws CloudException
	 */
	@Override
	public void delete(BaseFileInfo info) throws CloudException {
		// Deletes the item whose id is the file's remote path; the call waits for the callback,
		// and any failure becomes NETWORK_ERROR.
		MyLog.addLog("OneDriveAPI","OneDrive delete[S]",false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		//check param
		if(info == null){
			MyLog.addLog("OneDriveAPI","OneDrive delete[E]",false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}
		//if the session is null or expired, log in again.
		if(m_ConnectSession == null || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI","delete CloudException"+e,false);
				MyLog.addLog("OneDriveAPI","OneDrive delete[E]",false);
				throw e;
			}
		}
		try {
			String fileId = info.getRemotePath();
			mGraphServiceClient.getMe().getDrive().
					getItems(fileId).buildRequest().delete(new ICallback<Void>(){

				@Override
				public void success(Void result) {
					synchronized (WaitObj) {
						WaitObj.notify();
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI", "delete success call end.",false);
				}

				@Override
				public void failure(ClientException ex) {
					err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
					synchronized (WaitObj) {
						WaitObj.notify();
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI", "delete failure call end."+ex, false);
				}
			});
			if(bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}
		} catch (InterruptedException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		}
		finally {
			MyLog.addLog("OneDriveAPI","OneDrive delete[E]",false);
			// Throwing from finally writes the end log first and also reports an interrupted wait.
			if(err[0]!=null) {
				throw err[0];
			}
		}
	}
	/**
	 * renameCloudFile
	 * @param fileInfo file info of target file
	 * @throws CloudException
	 */
	@Override
	public void renameCloudFile(final BaseFileInfo fileInfo) throws CloudException {
		// Renames the cloud item to fileInfo.getName() and updates its cloud modify dates from the
		// response. A null file info or an empty remote path is reported as NETWORK_ERROR, and an
		// item that cannot be found is reported as CLOUD_DATA_NOT_EXIST.
		MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[S]",false);
		if(fileInfo == null){
			MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[E]",false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		int isSettedTime = 0;
		final Date bkCloudLastModifyDate = fileInfo.getCloudLastModifyDate();
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		final Activity m_Context = (Activity)this.m_Context;

		if(m_ConnectSession == null || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI","renameCloudFile CloudException"+e,false);
				MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[E]", false);
				throw e;
			}
		}
		try{
			if(fileInfo.getRemotePath() != null && !fileInfo.getRemotePath().equals("")){
				// The cloud modify time is compared only when the sync action is not 2 and the
				// item is not type 3 or 4; otherwise isSettedTime stays 0.
				if(fileInfo.getSyncAction() != 2
						&& fileInfo.getFileType() != 3
						&& fileInfo.getFileType() != 4) {
					// Parses in GMT to second precision; DateFormat.parse(String) ignores any text
					// after the matched pattern.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date remoteLastMdDate = null;
					try {
						String modifyTime = getLastClientModifiedTime(fileInfo.getRemotePath());

						remoteLastMdDate = dateFormat.parse(modifyTime);
						// keep the local modify date after renaming only when it differs from the cloud one
						if (remoteLastMdDate != null && fileInfo.getCloudLastModifyDate() != null
								&& remoteLastMdDate.getTime() != fileInfo.getCloudLastModifyDate().getTime()) {
							isSettedTime = 1;
						}
					}catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}else{
				// An empty remote path fails before any request is sent.
				throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
			}


			//GetSharePath
			GetSharePath();
			// The id is looked up again before patching; when it differs from the stored remote
			// path, the path is replaced so the patch targets the found item.
			String RemoteFileID = getFileIdFromCloud(fileInfo);
			if(RemoteFileID == null || RemoteFileID.equals("")){
				throw new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
			}
			if(!RemoteFileID.equals(fileInfo.getRemotePath())){
				fileInfo.setRemotePath(RemoteFileID);
			}

		}catch (CloudException e) {
			MyLog.addLog("OneDriveAPI","renameCloudFile CloudException"+e,false);
			throw e;
		}

		try {
			final int finalIsSettedTime = isSettedTime;
			final Date finalBkCloudLastModifyDate = bkCloudLastModifyDate;
			ICallback renameCallback = new ICallback<DriveItem>() {
				@Override
				public void success(DriveItem driveItem) {
					JsonObject jobj = driveItem.getRawObject();
					if(jobj != null) {
						try {
							if(jobj.has("fileSystemInfo")) {
								JsonObject jobjSysInfo = jobj.get("fileSystemInfo").getAsJsonObject();
								String modifyTime = jobjSysInfo.get("lastModifiedDateTime").getAsString();
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
								fileInfo.setCloudLastModifyDate(dateFormat.parse(modifyTime));
								fileInfo.setCloudModifyDateThisTime(dateFormat.parse(modifyTime));
							}
						} catch (ParseException e) {
							err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
						}
					}else{
						err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
					}
					synchronized (WaitObj){
						WaitObj.notify();
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI", "renameCloudFile success call end",false);
				}

				@Override
				public void failure(ClientException clientException) {
					// "Conflict" means the new name is already taken and "Bad Request" is reported
					// as a missing item; every other failure maps to NETWORK_ERROR.
					if(clientException.getMessage().contains("Conflict")){
						err[0]  = new CloudException(clientException,CloudException.CloudError.FILE_NAME_CLOUD_EXIST);
					}else if(clientException.getMessage().contains("Bad Request")){
						err[0] = new CloudException(clientException,CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
					}
					else{
						err[0] = new CloudException(clientException,CloudException.CloudError.NETWORK_ERROR);
					}
					synchronized (WaitObj){
						WaitObj.notify();
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI","renameCloudFile failure call end."+clientException,false);
				}
			};

			// Only name is set, so the patch changes the name and nothing else.
			final DriveItem driveItem = new DriveItem();
			driveItem.name = fileInfo.getName();

			new Thread() {
				public void run() {
					mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).buildRequest().patch(driveItem,renameCallback);

				}
			}.start();

			if(bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}

			// After a successful rename, when the cloud time differed from the stored one, the
			// dates set by the success callback are replaced with the value saved before the
			// rename.
			if(err[0] == null && finalIsSettedTime != 0){
				fileInfo.setCloudLastModifyDate(finalBkCloudLastModifyDate);
				fileInfo.setCloudModifyDateThisTime(finalBkCloudLastModifyDate);
			}

		} catch (IllegalArgumentException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		}
		finally {
			MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[E]",false);
			if(err[0]!=null) {
				throw err[0];
			}
		}
	}

	@Override
	public void stopSync(){
		MyLog.addLog("OneDriveAPI","OneDrive stopSync[S]",false);
		if (m_BitsUploadOperation != null) {
			m_bCancleFlag = true;
			m_BitsUploadOperation.cancel();
		}
		if(uploadFuture != null){
			m_bCancleFlag = true;
			uploadFuture.cancel(true);
		}
		if(downloadFuture != null){
			m_bCancleFlag = true;
			downloadFuture.cancel(true);
		}
		MyLog.addLog("OneDriveAPI","OneDrive stopSync[E]",false);
	}

}
