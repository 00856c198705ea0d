/*
 * Implements the CloudAPI operations for Google Drive through the Drive client library: OAuth
 * login and logout, finding or creating the share folder, listing folders, checking whether a file
 * exists (first by its Drive id, then by title inside its parent), and upload, download, rename
 * and delete through executor classes. Login must succeed first, because it builds mDrive and
 * mCredential, which getAuthToken and the Drive calls rely on. While a transfer runs, its handler
 * sits in a shared list so stopSync can stop it, and transfers also skip work when
 * CloudAPIManager's stop flags are set. Sync checkpoints live in the CloudPreferenceInfo
 * singleton: getCloudFileInfo saves the listed folder and the latest change id, and
 * isFolderChanged reads them back. Files are classed by numeric type: 1 JPEG, 2 PDF, 3 .ssjpgs
 * folder, 4 any other folder.
 */
package com.belnonex.pfu.cloudapi;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.cloudapi.googledrive.ExceptionConverter;
import com.belnonex.pfu.cloudapi.googledrive.FilesDeleteEntity;
import com.belnonex.pfu.cloudapi.googledrive.FilesDeleteExecutor;
import com.belnonex.pfu.cloudapi.googledrive.FilesDownloadEntity;
import com.belnonex.pfu.cloudapi.googledrive.FilesDownloadExecutor;
import com.belnonex.pfu.cloudapi.googledrive.FilesGetExecutor;
import com.belnonex.pfu.cloudapi.googledrive.FilesListEntity;
import com.belnonex.pfu.cloudapi.googledrive.FilesListExecutor;
import com.belnonex.pfu.cloudapi.googledrive.FilesRenameEntity;
import com.belnonex.pfu.cloudapi.googledrive.FilesRenameExecutor;
import com.belnonex.pfu.cloudapi.googledrive.FilesUploadEntity;
import com.belnonex.pfu.cloudapi.googledrive.FilesUploadExecutor;
import com.belnonex.pfu.cloudapi.googledrive.FolderCreateEntity;
import com.belnonex.pfu.cloudapi.googledrive.FolderCreateExecutor;
import com.belnonex.pfu.cloudapi.googledrive.GoogleDriveHandler;
import com.belnonex.pfu.cloudapi.googledrive.GoogleLoginActivity;
import com.belnonex.pfu.cloudapi.googledrive.GoogleOAuth;
import com.belnonex.pfu.cloudapi.googledrive.GoogleOAuth.ClientIdException;
import com.belnonex.pfu.cloudapi.googledrive.GoogleOAuth.GetCredentialsException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GoogleDriveAPI extends CloudAPI {
	private final static String Tag = "GoogleDriveAPI";	
	/**
	 * Fixed key under which Login stores the OAuth credentials and which it saves as the cloud
	 * token; a later Login passes the saved token back to getStoredCredentials.
	 */
	private static final String DEF_USERRID = "userid";
	
	/**
	 * Set together by Login and cleared together by Logout; getAuthToken treats the API as usable
	 * only while both this and mCredential are non-null.
	 */
	private Drive mDrive;
	private Credential mCredential;
	protected GoogleOAuth mGoogleOAuth;
	/**
	 * Pending result of the authentication activity, set by onAuthenticationActivityResult and
	 * consumed once by the next Login, which clears the field before judging the result.
	 */
	private Intent mAuthRetIntent;
	
	/**
	 * Id used to load stored credentials; isLogin copies its argument here, and Login falls back
	 * to the saved cloud token while it is null.
	 */
	private String mUserId;
	
	/**********Synchronize Variables*******************/
	private List<GoogleDriveHandler> executingHandlerList;
	
	/**
	 * When true, getCloudFileInfo records the listed folder and the current largest change id,
	 * which isFolderChanged later uses as its starting point.
	 */
	private boolean m_bKeepChangedKey = true;

	protected AccountManager accountManager;
    protected static final String ACCOUNT_TYPE = "com.google";
    protected static final String RESULTCODE = "resultCode";
	
	/**
	 * Used for the account manager, for starting the login activity and for saving preferences;
	 * when null, AuthenticationActivity starts no activity.
	 */
	private Context context;
	
	/**********Synchronize Variables*******************/
	
	public GoogleDriveAPI(Context context) {
		super();
		this.context = context;
		accountManager = AccountManager.get(context);
		// Registry of running transfers; every access in start, finish and stopSync holds this
		// list's own monitor.
		executingHandlerList = new  ArrayList<GoogleDriveHandler>();		
	}
	
	
	/***********************************************************************
	 *                    Cloud Support APIs
	 *********************************************************************/
	/**
	 * 
	 * <p>
	 * Get the remote share path of cloud storage, creating the ScanSnap folder if it is missing.
	 * </p>
	 * @return the id of the share folder
	 */
	@Override
	public String GetSharePath() throws CloudException {
		MyLog.addLog(Tag, "GetSharePath[S]", false);
		
		String strFolderId = "";
		
		try {
			
			// Throws CLOUD_UNAVAILABLE_ERROR unless Login has already built the Drive service and
			// credential.
			getAuthToken();
			
			FilesGetExecutor executor = null;
			
			try {
							
				// A null result from the executor is taken as no share folder, which leads to
				// creating a folder titled ScanSnap; otherwise the returned id is used as is.
				executor = new FilesGetExecutor(mDrive, mCredential);
				executor.handle();
				
				strFolderId = executor.getResult();
							
			} catch (CloudException e) {				
				throw e;
			}
			
			if(strFolderId == null){
				// 不存在共享目录 
				
				FolderCreateEntity entity2  = new FolderCreateEntity(mDrive, mCredential, "ScanSnap");
				FolderCreateExecutor executor2 = new FolderCreateExecutor(entity2);
				executor2.handle();
			
				// The Drive id of the newly created folder becomes the share folder id.
				strFolderId = executor2.getResult().getGoogleDriveID();				
			}
			
			// The id is kept in the preference singleton and written to storage, so later calls
			// and sessions start from the same folder.
			CloudPreferenceInfo.getInstance().setStrRemoteRootPath(strFolderId);
			CloudPreferenceManager.saveCloudSetting( context, CloudPreferenceInfo.getInstance() );			
		} finally {
			MyLog.addLog(Tag, "GetSharePath[E]", false);
		}
		
		return strFolderId;
	}
	
	/**
	 * <p>
	 * Create the folders of the given path one below the other.
	 * </p>
	 * @param strParentId the folder the path starts in
	 * @param strSubPath folder names separated by "/"
	 * @return the id of the last folder created
	 */
	@Override
	public String getSharePath(String strParentId, String strSubPath) throws CloudException {
		// Each segment is created inside the folder made for the previous one. An insert that
		// fails ends the call with a network error. Empty segments from "//" are created with an
		// empty title.
		for (String strFolderName : strSubPath.split("/")) {
			// Example: parent P and path "a/b" create a inside P, then b inside a, and return the
			// id of b. A null insert result leaves the parent unchanged, so the next segment goes
			// into the same folder.
			File folder = new File();
			folder.setTitle(strFolderName);
			folder.setParents(Arrays.asList(new ParentReference().setId(strParentId)));
			folder.setMimeType("application/vnd.google-apps.folder");
			File created = null;
			try {
				created = mDrive.files().insert(folder).execute();
			} catch (IOException e) {
				e.printStackTrace();
				throw new CloudException(e, CloudError.NETWORK_ERROR);
			}
			if (created != null) {
				strParentId = created.getId();
			}
		}
		return strParentId;
	}
	
	@Override
	public void setKeepChangedKey(boolean flag) {
		this.m_bKeepChangedKey = flag;
	}
		
	/**
	 * 
	 * <p>
	 * Get all the image pdf and directory under given folder path.
	 * </p>
	 * @param cloudFileList The listing result saved here.
	 * @param strFolerGuId the Directory the files are listed.
	 * @param nSortOrder the sort order of the listing.
	 */
	@Override
	public void getCloudFileInfo(ArrayList<BaseFileInfo> cloudFileList, String strFolerGuId, int nSortOrder) throws CloudException{
		MyLog.addLog(Tag, "getCloudFileInfo[S]", false);

		try {
			
			getAuthToken();
			// Make sure the folder still exists
			if(strFolerGuId != null && strFolerGuId.equals("")==false){
				try {
					File file = mDrive.files().get(strFolerGuId).execute();	    	    
			        if (file == null || file.getExplicitlyTrashed()) {
			        	throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
			        }
			       		
				} catch (IOException e) {				
					e.printStackTrace();
					throw new CloudException(e, CloudError.NETWORK_ERROR);
				}		
			}
			
			getAuthToken();
			// The listing fills cloudFileList in place, so the caller's list holds the results on
			// return; the folder id and sort order go both to the entity and through setQueryInfo.
			FilesListEntity entity = new FilesListEntity(mDrive, mCredential, strFolerGuId, nSortOrder, cloudFileList);
			FilesListExecutor executor = new FilesListExecutor(entity);
			executor.setQueryInfo(strFolerGuId, nSortOrder);
			executor.handle();			

			// Saving changed ID as checking-key
			if(m_bKeepChangedKey){
				try {
					// The largest change id at this moment becomes the checkpoint, and
					// isFolderChanged later asks for changes starting one past it. A failed
					// request is only printed and leaves the previous checkpoint in place.
					About about = mDrive.about().get().execute();
					if(about != null){
						
						CloudPreferenceInfo.getInstance().setStrFolderGuId(strFolerGuId);
						
						CloudPreferenceInfo.getInstance().setStrChangedKey(about.getLargestChangeId().toString());
						CloudPreferenceManager.saveCloudSetting( context, CloudPreferenceInfo.getInstance() );
						
					}
				} catch (IOException e) {					
					e.printStackTrace();		
						
				}				
			}
		} catch(CloudException e) {			
			throw e;
		} finally {
			MyLog.addLog(Tag, "getCloudFileInfo[E]", false);
		}
	}
		
	@Override
	public void getCloudFileInfoByGuid(ArrayList<BaseFileInfo> cloudFileList, BaseFileInfo cloudFileInfo) throws CloudException{
		// Adds at most one entry for the given Drive id: a JPEG becomes type 1, a PDF type 2, and
		// a folder type 3 with only its title set, whatever its suffix. Other MIME types, trashed
		// files and a missing or empty id add nothing; a failed request throws NETWORK_ERROR.
		if(cloudFileInfo != null && cloudFileInfo.getGoogleDriveID() != null && cloudFileInfo.getGoogleDriveID().equals("") == false){
			try {
								
				File file = mDrive.files().get(cloudFileInfo.getGoogleDriveID()).execute();
		        
		    	if (file != null && !file.getExplicitlyTrashed()) {
		    		BaseFileInfo fileInfo =null;
		    		if (file.getMimeType().equals("image/jpeg")){
		    			fileInfo = new JpgFileInfo();
						fileInfo.setFileType(1);
					}else if (file.getMimeType().equals("application/pdf")){				
						fileInfo = new PdfFileInfo();
						fileInfo.setFileType(2);
					}else if (file.getMimeType().equals("application/vnd.google-apps.folder")){
						fileInfo = new FolderFileInfo();
						fileInfo.setFileType(3);
						fileInfo.setStrName(file.getTitle());
						cloudFileList.add(fileInfo);
						return;
					}else{
						MyLog.addLog(Tag, "cloudFileInfo == null", false);
						return;
					}
					
					fileInfo.setGoogleDriveID(file.getId());
					// The download URL serves as the remote path, and the cloud modification date
					// fills both the last-known and this-time dates.
					fileInfo.setRemotePath(file.getDownloadUrl());
					fileInfo.setStrName(file.getTitle());
					fileInfo.setSize(file.getFileSize());
					Date lastModified = new Date(file.getModifiedDate().getValue() );
					fileInfo.setCloudModifyDateThisTime(lastModified);
					fileInfo.setCloudLastModifyDate(lastModified);
					cloudFileList.add(fileInfo);
		        }       		       		       
			} catch (IOException e) {
				e.printStackTrace();
				MyLog.addLog(Tag, "isExistInCloud :intilize request failed", false);
				throw new CloudException(e, CloudError.NETWORK_ERROR);
			}
		}		
	}
	
	/**
	 * 
	 * <p>
	 * Download given CloudFileInfo to local Scansnap directory 
	 * </p>
	 * 
	 * @param cloudFileInfo the file need to download.
	 */
	@Override
	public void download(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "download[S]", false);				
		try {
			
		    getAuthToken();
		    
		    FilesDownloadEntity entity = null;
		    FilesDownloadExecutor downloadExcutor = null;
		    
		    try {
		    	
				entity = new FilesDownloadEntity(mDrive, mCredential, cloudFileInfo, context);
			    downloadExcutor = new FilesDownloadExecutor(entity);
			    
			    // The executor is registered before the existence check, so stopSync can reach it
			    // while the check or the transfer runs; the finally block always unregisters it.
			    start(downloadExcutor);
			    
				// The existence check refreshes the Drive id, URL, size and dates on the same
				// object handed to the entity, and a miss ends the download with
				// CLOUD_DATA_NOT_EXIST.
				if(!isExistInCloud(cloudFileInfo)){
		    		MyLog.addLog(Tag, "download " + cloudFileInfo.getName() +" ,data not exist in cloud ", false);
		    		throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
		    	}
				
				// A stop requested through CloudAPIManager skips the transfer, but unregistering
				// and date recording below still run.
				if(!CloudAPIManager.m_bStopSync){
					downloadExcutor.handle();
				}
				
			} finally {
				
				finish(downloadExcutor);
				
				// record the last modify date for comparing with cloud.
				if ( cloudFileInfo.getFileType() == 3){	
					setFolderInfo(cloudFileInfo);					
				}else {
					setSingFileDate(cloudFileInfo);
				}
			}
		} finally {
			MyLog.addLog(Tag, "download[E]", false);
		}
	}
	
	@Override
	public void setFolderInfo(BaseFileInfo folderInfo){
		// Updates only the cloud last-modified date of a folder, found by title in its parent
		// through judgeFromResult. Missing input, no match or a failed request leave the date
		// unchanged.
		if (folderInfo == null || folderInfo.getName() == null || folderInfo.getFolderGuid() == null){
			return;
		}
		
		File file = null;		
		
		String queryString = String.format("title = '%s' and trashed= false and '%s' in parents",
				escapeQuery(folderInfo.getName()), escapeQuery(folderInfo.getFolderGuid()));			
		
		try {
			
			FileList list = mDrive.files().list().setQ(queryString).execute();
					
			file = this.judgeFromResult(list, folderInfo.getFileType(), folderInfo.getGoogleDriveID()) ;			
			if (file != null){
				Date lastModified = new Date(file.getModifiedDate().getValue());
				folderInfo.setCloudLastModifyDate(lastModified);
			}
		} catch (IOException e) {
			MyLog.addLog(Tag, "setFolderInfo request failed", false);		
		}
		
	}
	
	/**
	 * <p>
	 * Escape a value placed inside single quotes of a Drive query.
	 * </p>
	 */
	private static String escapeQuery(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again. Example: O'Neil\x becomes O\'Neil\\x inside the
		// single-quoted query value.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * 
	 * <p>
	 * Check whether cloud storage can use Authentication way to login.
	 * </p>
	 * 
	 * @return if true, Use CloudAPIManager.CreateCloudAuthenticateActivity to create Cloud Authenticate Activity.Otherwise, user input
	 */
	@Override
	public Boolean UseAuthentication() {
		MyLog.addLog(Tag, "UseAuthentication[S]", false);
		try {
			
			// Drive always logs in through the authentication activity, never through typed
			// credentials.
			return true;
			
		} finally {
			MyLog.addLog(Tag, "UseAuthentication[E]", false);
		}
	}

	/**
	 * <p>
	 * Start the Cloud Authenticate Activity
	 * </p>
	 *
	 * @return always null, the activity is started directly.
	 */	
	@Override
	public Intent AuthenticationActivity() {
		MyLog.addLog(Tag, "AuthenticationActivity[S]", false);
		
		try {		
			// The client id and the authorization URI come from the client secrets loaded by
			// GoogleOAuth; the scopes are joined with single spaces into one parameter.
			GoogleClientSecrets.Details appdetails = getGoogleOAuth().getGoogleClientSecrets().getDetails();
			String clientID = appdetails.getClientId();
			String authUrl = appdetails.getAuthUri();
			String scopes = join(GoogleOAuth.SCOPES, " ");

			if (context != null) {
				// The activity is started here rather than returned, which is why the method
				// returns null; its outcome comes back through onAuthenticationActivityResult.
				context.startActivity(GoogleLoginActivity.getOpenIntent(context, clientID, authUrl,
						"com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect", scopes));			}			

		} catch (ClientIdException e) {
            Log.e("AuthenticationActivity", e.getMessage());
			e.printStackTrace();
			if (context != null) {
				// A client id failure still opens the login activity, in its error form, carrying
				// the exception message.
				context.startActivity(GoogleLoginActivity.getErrOpenIntent(context, e.getMessage()));			}
		} finally {
			MyLog.addLog(Tag, "AuthenticationActivity[E]", false);
		}
		
		return null;
	}
	
	@Override
	public void onAuthenticationActivityResult(int resultCode, Intent data) {
		// A null result is replaced by an empty intent, so the result code can still be attached
		// and Login always finds a pending intent to judge.
		if (data == null) {
			data = new Intent();
		}
		mAuthRetIntent = data;
        data.putExtra(RESULTCODE, resultCode);
	}

	
	/**
	 * <p>
	 * Log in with the result of the authentication activity, or with the stored credentials.
	 * </p>
	 * 
	 */
	@Override
	public void Login() throws CloudException {
		MyLog.addLog(Tag, "Login[S]", false);
		
		try {
			// Check if Login process need to do actually
			// 1. In case of cloud login process is finished, response
            // fragment's onResume() was called and this method is called
            // next, the method returns with doing nothing.
			if (null != mAuthRetIntent) {
				Intent intent = mAuthRetIntent;
				mAuthRetIntent = null;	
				// The default 0 equals Activity.RESULT_CANCELED, so an intent without a result
				// code is treated as a user cancel.
				int tmpResultCode = intent.getIntExtra(RESULTCODE, 0);
                switch (tmpResultCode) {
                case Activity.RESULT_CANCELED:
                	throw new CloudException(CloudError.USER_CANCEL);
                // Codes 2 and 3 are reported as internal errors and 4 as a network error; every
                // code other than these and RESULT_OK is an internal error too.
                case 2:
                	throw new CloudException(CloudError.INTERNAL_ERROR);
                	
                case 3:                
                	throw new CloudException(CloudError.INTERNAL_ERROR);
                case 4:                
                	throw new CloudException(CloudError.NETWORK_ERROR);
                case Activity.RESULT_OK:
                	break;
                default:
                	throw new CloudException(CloudError.INTERNAL_ERROR);
                	
                }						
				String authCode = intent.getStringExtra("authorizationCode"); 
				try {
					GoogleOAuth oauth = getGoogleOAuth();
					// The authorization code is exchanged for credentials stored under the fixed
					// user id, and that id is then saved as the cloud token for later sessions.
					Credential credential = oauth.getCredentials(authCode, DEF_USERRID);
					mDrive = new Drive.Builder(oauth.getHttpTransport(), oauth.getJsonFactory(), credential)
		            .setRootUrl(GoogleOAuth.googleUrl(Drive.DEFAULT_ROOT_URL, ""))
		            .build();		
					mCredential = credential;
					CloudPreferenceInfo.getInstance().setCloudToken(DEF_USERRID);
					// Must run after mDrive and mCredential are set, since GetSharePath checks
					// them first; it also saves the share folder id itself.
					String strRemoteSharePath = GetSharePath();
					CloudPreferenceInfo.getInstance().setStrRemoteRootPath(strRemoteSharePath);
					return;
				} catch (GetCredentialsException e) {
					e.printStackTrace();
					throw new CloudException(e, CloudError.CLOUD_AUTHENTICATION_ERROR);
				}
			}else if (null == mCredential || null == mCredential.getAccessToken() || 0 == mCredential.getAccessToken().length()) {
				if (null == mUserId) {
		            mUserId = CloudPreferenceInfo.getInstance().getCloudToken();
		        }
				if ( null != mUserId ) {
		            // set access token
		            try{
						GoogleOAuth oauth = getGoogleOAuth();
		                Credential credential = oauth.getStoredCredentials(mUserId);
		                if ( null != credential && null != credential.getAccessToken() && 0 < credential.getAccessToken().length() ) {
		                	mDrive = new Drive.Builder(oauth.getHttpTransport(), oauth.getJsonFactory(), credential)
		                    .setRootUrl(GoogleOAuth.googleUrl(Drive.DEFAULT_ROOT_URL, ""))
		                    .build();
		                    mCredential = credential;
		                }
		            } catch (GetCredentialsException e) {	
		            	e.printStackTrace();
		            }
		        }            		
			}
			
			// Every path counts as logged in only when it holds a non-empty access token;
			// otherwise the call throws CLOUD_UNAVAILABLE_ERROR.
			if(mCredential != null && mCredential.getAccessToken() != null && mCredential.getAccessToken().length() > 0){
				return;	
			}			
			throw new CloudException(CloudError.CLOUD_UNAVAILABLE_ERROR);		
		} finally {
			MyLog.addLog(Tag, "Login[E]", false);
		}
	}
	 
	/**
	 * <p>
	 * Logout the cloud account.
	 * </p>
	 * 
	 * @return true if successful. 
	 */
	@Override
	public boolean Logout() {
		MyLog.addLog(Tag, "Logout[S]", false);
		try {
			
			if (null == mCredential) {
				return true;
			}
			
			// Only a non-empty token gets invalidated through the account manager, together with
			// clearing the service, the credential and the saved token, folder id and change key.
			// A credential without a token is kept, and the result is true in every case.
			String token = mCredential.getAccessToken();
			if ( null != token && 0 < token.length() ) {
				AccountManager accountManager = AccountManager.get(context);
				accountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
				mCredential = null;
				mDrive = null;
				CloudPreferenceInfo.getInstance().setCloudToken("");
				CloudPreferenceInfo.getInstance().setStrFolderGuId("");
				CloudPreferenceInfo.getInstance().setStrChangedKey("");		
				CloudPreferenceManager.saveCloudSetting( context, CloudPreferenceInfo.getInstance());
				return true;
			}
		} finally {
			MyLog.addLog(Tag, "Logout[E]", false);
		}
		return true;
	}

	/** 
	 * <p>
	 * Check whether login to cloud account
	 * </p>
	 * 
	 * @return true if login to cloud, otherwise, false
	 */
	@Override
	public boolean isLogin(String strRemoteRootPath) {
		MyLog.addLog(Tag, "isLogin[S]", false);
		try {
			if ( null != mCredential && null != mCredential.getAccessToken() && 0 < mCredential.getAccessToken().length() ) {
	            return true;
	        }
	        // The argument is kept as the user id for the next Login to load stored credentials
	        // with; it is stored only when not already logged in.
	        mUserId = strRemoteRootPath;
	        return false;
		}finally {
			MyLog.addLog(Tag, "isLogin[E]", false);
		}
	}
	
	/**
	 * <p> Get the instance of class GoogleOAuth 
	 * 
   	 * @return The instance of class GoogleOAuth 
	 */
	GoogleOAuth getGoogleOAuth() {
		// Created on first use and reused afterwards, so all callers share one OAuth helper.
		if (mGoogleOAuth == null) {
			mGoogleOAuth = new GoogleOAuth(context);
			return mGoogleOAuth;		
		} else {
			return mGoogleOAuth;
		}			
	}
	
	private String join(List<String> list, String delim) {
		StringBuilder buf = new StringBuilder();
		for (String s : list) {
			buf.append(s).append(delim);
		}
		// Each element is followed by the delimiter, and the trailing one is then cut off.
		// Example: [a, b] with " " builds "a b " of length 4, end is 3, result "a b". An empty
		// list gives end -1 and so an empty string.
		int end = buf.length() - delim.length();
		return end<=0 ? "" : buf.substring(0, end);
	}
	
	private void getAuthToken() throws CloudException {	
		// Checks only that Login has set both fields; it requests no token and does not test
		// whether the token is still valid.
		if(mCredential != null && mDrive != null ){
			return; 
		}
		throw new CloudException(CloudError.CLOUD_UNAVAILABLE_ERROR);				
	}

	
	/**
	 * <p>
	 * Delete given file from cloud storage.
	 * </p>
	 * 
	 * @param cloudFileInfo the file need to delete
	 */
	@Override
	public void delete(BaseFileInfo cloudFileInfo) throws CloudException{
		MyLog.addLog(Tag, "delete[S]", false);
		try {
			getAuthToken();
			
			// The executor gets the current service and credential; any CloudException it raises
			// passes to the caller after the end log.
			FilesDeleteEntity entity = new FilesDeleteEntity(mDrive, mCredential, cloudFileInfo);
			FilesDeleteExecutor executor = new FilesDeleteExecutor(entity);
			
			executor.handle();	
			
		} finally {
			MyLog.addLog(Tag, "delete[E]", false);
		}
	}

	
	/**
	 * <p>
	 * Upload given file to the cloud folder it belongs to.
	 * </p>
	 * 
	 * @param cloudFileInfo the file need to upload
	 */
	@Override
	public void upload(BaseFileInfo cloudFileInfo) throws CloudException{
		MyLog.addLog(Tag, "upload[S]", false);
		if (cloudFileInfo == null) {
			MyLog.addLog(Tag, "fileInfo == null", false);
			return;	
		}
		try {
			getAuthToken();
			
			String folderId = cloudFileInfo.getFolderGuid();
			// An upload into a folder that the API reports as not editable is refused with
			// CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY before any size check; a null or empty folder id
			// skips this check.
			if(cloudFileInfo != null && folderId != null && folderId.equals("") == false && this.isFolderEditable(folderId) == false){
				 Log.i(Tag, "Upload File (" + cloudFileInfo.getName() +") : Check Editable！");	
				throw new CloudException(CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY);
			}
			
			FilesUploadEntity entity = null;
			FilesUploadExecutor executor = null;
			
			try {
				long nFileSize = 0;
				
				// For a type 3 folder the space needed is the sum of its m_syncList entries.
				// Example: entries of 300 and 700 bytes ask for 1000 bytes of free quota.
				if(cloudFileInfo.getFileType() == 3){
					for (BaseFileInfo fileInfo: cloudFileInfo.m_syncList){
						nFileSize += fileInfo.getSize();
					}
				} else {
					nFileSize = cloudFileInfo.getSize();
				}
				
				// Only a file with a null or empty remote path is checked against the free quota;
				// one that already has a remote path skips the quota request.
				if( cloudFileInfo.getRemotePath() == null || cloudFileInfo.getRemotePath().equals("") ){
	    			Log.i(Tag, "Auto Upload File (" + cloudFileInfo.getName() +") : Check Cloud Size！");	
	    			
	    			if(isCloudfreeSizeAvailable(nFileSize) == false){
	    				throw new CloudException(CloudError.EXCEEDED_MAX_SIZE);
	    			}	
				}										
				
				entity = new FilesUploadEntity(mDrive, mCredential, cloudFileInfo, context, folderId);																
				executor = new FilesUploadExecutor(entity);
				
				start(executor);
				
				// refresh the cloud id and path of the file before uploading
				this.isExistInCloud(cloudFileInfo);
				
				// A stop requested before this point skips the transfer, and the finally block
				// still unregisters the executor.
				if(!CloudAPIManager.m_bStopSync){
					executor.handle();
				}
				
			} finally {
				
				finish(executor);
				
			}	
		} finally {
			// Cloud names recorded by isExistInCloudIgnoreSublist are cleared on every exit, for
			// the file and for the sub files of a type 3 folder.
			cloudFileInfo.setCloudFileName("");
			
			if ( cloudFileInfo.getFileType() == 3 && (cloudFileInfo.getSubFileList() != null && cloudFileInfo.getSubFileList().size() > 0 )){	
				for (BaseFileInfo subFileInfo: cloudFileInfo.getSubFileList())
					subFileInfo.setCloudFileName("");
			} 
			
			MyLog.addLog(Tag, "upload[E]", false);
		}
	}
	
	@Override
	public void stopSync(){
		MyLog.addLog(Tag, "stopSync[S]", false);
		try {
			// Closes the static streams held by the download and upload executors before stopping
			// handlers; close failures are only printed.
			if( FilesDownloadExecutor.fos  != null){
				try {
					FilesDownloadExecutor.fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(FilesUploadExecutor.fileStream != null){
				try {
					FilesUploadExecutor.fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			synchronized(executingHandlerList) {    		
	    		if (!executingHandlerList.isEmpty()){
	    			// Handlers are removed from the end of the list and stopped one by one while
	    			// the lock is held, so start and finish wait until the list is empty.
	    			int nIndex = executingHandlerList.size();
	    			while(nIndex>0){
	    				GoogleDriveHandler drive = executingHandlerList.remove(nIndex-1);
	    				drive.stop();
	    				nIndex--;
	    			}
	    		}
	    	}			
		} finally {
			MyLog.addLog(Tag, "stopSync[E]", false);
		}
	}
	
	private void start(GoogleDriveHandler driveHandler) {    	
    	synchronized(executingHandlerList) {       		
    		// Added under the list's lock, so stopSync can find this handler.
    		executingHandlerList.add(driveHandler);    		
    	}
    }
    
    private void finish(GoogleDriveHandler driveHandler){
    	// A null handler, left when building the entity or executor threw, is ignored; removing
    	// one that stopSync already took does nothing.
    	if (driveHandler == null){
    		return;
    	}    	
    	synchronized(executingHandlerList) {    		
    		executingHandlerList.remove(driveHandler);
    	}
    }
	
	/**
	 * <p>
	 * check is same file exist in cloud storage.(GoogleDrive)
	 * </p>
	 * 
	 * @param cloudFileInfo the file NEED to check.
	 * @return true if the file has existed in the cloud
	 */
	@Override
	public boolean isExistInCloud(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "isExistInCloud[S]", false);
		try {
			
			    // A missing name or parent id is an internal error, since both are needed for the
			    // title search below.
			    if (cloudFileInfo == null || cloudFileInfo.getName() == null || cloudFileInfo.getFolderGuid() == null){
			    	MyLog.addLog(Tag, "isExistInCloud :fileInfo is null", false);
			    	throw new CloudException(CloudError.INTERNAL_ERROR);
			    }				
			    			    
			    // With a known Drive id, an untrashed file confirms existence at once without
			    // changing any field of cloudFileInfo; a trashed file falls through to the title
			    // search.
			    if ( cloudFileInfo.getGoogleDriveID() != null && cloudFileInfo.getGoogleDriveID().equals("") == false){
			    	try {
			    		
			    		File file = mDrive.files().get(cloudFileInfo.getGoogleDriveID()).execute();
			    		
			    		if (file != null && !file.getExplicitlyTrashed()) {
			    			MyLog.addLog(Tag, "isExistInCloud :fileInfo exist ", false);
			    			return true;
			    		}		    		
			    								    		
					} catch (GoogleJsonResponseException e) {
						e.printStackTrace();
						MyLog.addLog(Tag, "isExistInCloud :file not found", false);
						GoogleJsonError error = e.getDetails();
						// A response without details is a network error; 404 and 410 mean the id
						// is gone and give false without a title search; other codes go to
						// ExceptionConverter.
						if (error == null){
							throw new CloudException(e, CloudError.NETWORK_ERROR);
						}else if (error.getCode() == 404 || error.getCode() == 410) {
							// 文件不存在
							MyLog.addLog(Tag, "isExistInCloud:fileInfo not exist", false);
							return false;							
						}else{
							ExceptionConverter.convert(error.getCode(), e);
						}
					} catch (IOException e) {
						e.printStackTrace();
						MyLog.addLog(Tag, "isExistInCloud :intilize request failed", false);
						throw new CloudException(e, CloudError.NETWORK_ERROR);					
					}			    	
			    }
			    			    							
				String queryString = String.format("title = '%s' and trashed= false and '%s' in parents",
						escapeQuery(cloudFileInfo.getName()), escapeQuery(cloudFileInfo.getFolderGuid()));
				
				FileList list = null;
				Drive.Files.List request = null;
				
				try {
					// Building the request and running it fail with different errors:
					// INTERNAL_ERROR for the first, NETWORK_ERROR for the second.
					request = mDrive.files().list().setQ(queryString);
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "isExistInCloud :intilize request failed", false);
					throw new CloudException(e, CloudError.INTERNAL_ERROR);
				}
				
				try {										
					list = request.execute();					
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "isExistInCloud:execute request failed", false);
					throw new CloudException(e, CloudError.NETWORK_ERROR);
				}		
				
				// Several files may share a title in one folder; judgeFromResult keeps only those
				// of the same type and prefers the known Drive id.
				File file = judgeFromResult(list, cloudFileInfo.getFileType(), cloudFileInfo.getGoogleDriveID()) ;
				
				if(file != null){
					cloudFileInfo.setGoogleDriveID( file.getId());
					// Folders of types 3 and 4 only get their id; files also get their download
					// URL and size, and their dates as the sync status allows.
					if(cloudFileInfo.getFileType() != 3 && cloudFileInfo.getFileType() != 4){
						String downloadUrl = file.getDownloadUrl();
						cloudFileInfo.setRemotePath(downloadUrl);
						
						// sync status 7 keeps the stored cloud dates unchanged
						if(cloudFileInfo.getSyncStatus() != 7){
							cloudFileInfo.setCloudLastModifyDate(new Date(file.getModifiedDate().getValue() ));
							cloudFileInfo.setCloudModifyDateThisTime(new Date(file.getModifiedDate().getValue() ));
						}
						
						cloudFileInfo.setSize(file.getFileSize());
					}
					MyLog.addLog(Tag, "isExistInCloud :fileInfo exist ", false);
					return true;
				} else{
					// A miss clears the id and remote path, and for types 3 and 4 also those of
					// every entry in m_syncList, so later calls see them all without a cloud
					// location.
					cloudFileInfo.setRemotePath("");
					cloudFileInfo.setGoogleDriveID("");
					
					if ( (cloudFileInfo.getFileType() == 3) || cloudFileInfo.getFileType() ==4){			
						if (cloudFileInfo.m_syncList != null && cloudFileInfo.m_syncList.size()>0){
							for (BaseFileInfo info : cloudFileInfo.m_syncList){
								info.setRemotePath("");
								info.setGoogleDriveID("");
							}
						}
					}
		    		MyLog.addLog(Tag, "isExistInCloud:fileInfo not exist", false);
		    		return false;						
				}
			
		} finally {
			MyLog.addLog(Tag, "isExistInCloud[E]", false);
		}
		
	}	

	
	/**
	 * <p>
	 * Rename the cloud file from its original name to its current name.
	 * </p>
	 * 
	 * @param cloudFileInfo the file need to rename.
	 */
	@Override
	public void renameCloudFile(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "renameCloudFile[S]", false);		
		try {
			getAuthToken();
			
		    // Both the name and the parent id are needed, because the existence check below
		    // searches by title inside the parent.
		    if (cloudFileInfo == null || cloudFileInfo.getName() == null || cloudFileInfo.getFolderGuid() == null){
		    	MyLog.addLog(Tag, "renameCloudFile :fileInfo is null", false);
		    	throw new CloudException(CloudError.INTERNAL_ERROR);
		    }	
		    
		    // The name is switched to the original name for the existence check, so the search by
		    // title finds the file as it is still named in the cloud. The new name is put back
		    // right after the check.
		    String newName = cloudFileInfo.getName();
		    cloudFileInfo.setStrName(cloudFileInfo.getStrOriName());			
					 
		    boolean bExist;
		    try {
		    	bExist = this.isExistInCloud(cloudFileInfo);
		    } finally {
		    	cloudFileInfo.setStrName(newName);
		    }
		    if (!bExist){
		    	MyLog.addLog(Tag, "rename cloud file " + cloudFileInfo.getName() + " , not exist in cloud", false);
	    		throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
		    }
		    
		    boolean bModify = false;
		    Date oriDate = null;
		    
		    if ((cloudFileInfo.getSyncAction() == 2) || 
		    		(cloudFileInfo.getFileType() == 3) || (cloudFileInfo.getFileType() == 4)) {
                // sync action 2 and folders skip the date check
            } else {
				// A null date from either side, such as the getLastModifiedTime result for a
				// trashed file, leaves bModify false. Example: stored date 10:00 and cloud date
				// 10:05 differ, so 10:00 is kept for writing back after the rename.
				Date remoteDate = getLastModifiedTime(cloudFileInfo.getGoogleDriveID());
				Date localDate = cloudFileInfo.getCloudLastModifyDate();                
				
				if ((remoteDate != null) && (localDate != null) &&
                            (remoteDate.getTime() != localDate.getTime())) {
                    // dates differ: keep the original date to restore it after the rename
					oriDate = cloudFileInfo.getCloudLastModifyDate();                    
                    bModify = true;
				}
            }
			
		    cloudFileInfo.setStrName(newName);
		    
		    // The entity gets the new name and the object whose Drive id the existence check just
		    // refreshed.
		    FilesRenameEntity entity = new FilesRenameEntity(mDrive, mCredential, cloudFileInfo.getName(), cloudFileInfo);
			FilesRenameExecutor executor = new FilesRenameExecutor(entity);
			
			executor.handle();
			
            // Overwrites whatever dates the rename left in the object with the stored date held
            // before it.
            if (bModify) {
            	cloudFileInfo.setCloudLastModifyDate(oriDate);
                cloudFileInfo.setCloudModifyDateThisTime(oriDate);
            }
		} finally {
			MyLog.addLog(Tag, "renameCloudFile[E]", false);
		}			
	}
		
	@Override
	public boolean isFolderChanged(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "isFolderChanged[S]", false);
		// Starts from true. The result is true when the folder differs from the saved one, when no
		// checkpoint exists or it cannot be parsed, when the change list fails, or when a change
		// touches the folder. It is false when there are no changes or all of them lie elsewhere.
		boolean bRet = true;
		
		String strFolderGuId = CloudPreferenceInfo.getInstance().getStrFolderGuId();
		String strRemotePath;
		
		// The file's remote path, when set, names the folder to check; otherwise the share folder
		// is used, which GetSharePath may create and save.
		if(cloudFileInfo != null && cloudFileInfo.getRemotePath() != null && !cloudFileInfo.getRemotePath().equals(""))
			strRemotePath = cloudFileInfo.getRemotePath();
		else
			strRemotePath = GetSharePath();
				
		// A null saved folder id skips this comparison.
		if(strFolderGuId != null && !strFolderGuId.equals(strRemotePath)){
			MyLog.addLog(Tag, "isFolderChanged end", false);
			return true;
		}
		
		String strChangedKey = CloudPreferenceInfo.getInstance().getStrChangedKey();
		boolean bFolderModify = true;

		long strPageToken = 0;
		
		try {
			if (strChangedKey == null || strChangedKey.equals("")){
				MyLog.addLog(Tag, "isFolderChanged[E]", false);
				return true;
			}else{
				  // A non-numeric key is only printed; the token stays 0, which returns true after
				  // the existence check.
				  strPageToken = Long.parseLong(strChangedKey);
			}
		} catch (Exception e) {
						
		  e.printStackTrace();
		}
				
		// Make sure the folder still exists
		if(strRemotePath != null && strRemotePath.equals("")== false){
			try {
				File file = mDrive.files().get(strRemotePath).execute();	    	    
		        if (file == null || file.getExplicitlyTrashed()) {
		        	throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
		        }
		       		
			} catch (IOException e) {				
				e.printStackTrace();
				throw new CloudException(CloudError.NETWORK_ERROR);
			}		
		}			
		
		try {
			Drive.Changes.List request = mDrive.changes().list();
						
			if (strPageToken == 0){
				return bRet;
			}else{
				// Changes are requested from one past the checkpoint. Example: saved key 120
				// starts the list at 121, so the change recorded as 120 is not seen again.
				request.setStartChangeId(strPageToken+1);
				ChangeList changes = request.execute();				
				
				if (changes.getItems().size() > 0){
					// need to check change item is the folder or file is in folder
					Iterator<Change> t1 = changes.getItems().iterator();
					boolean bFirstTime = true;
					 if (strRemotePath != null){
							while(t1.hasNext()){
								Change change = t1.next();
														
								File changedFile = change.getFile();
								// A removed file carries no parents, so it may have been in the folder.
								if (changedFile == null){
									return true;
								}
								// Only the first parent is compared, and a change whose first
								// parent is the folder returns true at once. When every change
								// lies elsewhere the loop ends with bFirstTime false, so the
								// result is false.
								if (changedFile.getParents() == null || changedFile.getParents().isEmpty()
										|| !strRemotePath.equals(changedFile.getParents().get(0).getId())){
									bFirstTime = false;					
								}else{
									return true;
								}
							}				
					   }else{				
							bFirstTime = false;					
					   }				 					
					 bFolderModify = bFirstTime;
					 return bFolderModify;
				}
					
				return false;
			}
			
		} catch (IOException e) {
			
			// A failed change request falls through to return true, so the folder counts as
			// changed.
			e.printStackTrace();
		} finally {
			MyLog.addLog(Tag, "isFolderChanged[E]", false);
		}
		return bRet;
	}
	
	@Override
	public boolean isMultiSyncFolderInCloud() throws CloudException {
		MyLog.addLog(Tag, "isMultiSyncFolderInCloud[S]", false);
		
		FileList list = null;
		Drive.Files.List request = null;
		
		try {
			getAuthToken();
			// Searches the whole Drive for untrashed folders titled ScanSnap, the title
			// GetSharePath gives a share folder it creates.
			request = mDrive.files().list().setQ("trashed=false and mimeType='application/vnd.google-apps.folder' and title='ScanSnap'");
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.addLog(Tag, "isMultiSyncFolderInCloud :intilize request failed", false);
			throw new CloudException(e, CloudError.INTERNAL_ERROR);
		}
	
		try {
			list = request.execute();
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.addLog(Tag, "isMultiSyncFolderInCloud request failed", false);
			throw new CloudException(e, CloudError.NETWORK_ERROR);
		}
		
		boolean bMultiSync = false;
		// Counting starts only with at least two matches, and only folders whose first parent is
		// the root are counted. Example: two root-level ScanSnap folders and one nested one give a
		// count of 2 and true. An exception while counting is printed and gives false.
		if (list != null && !list.isEmpty() && list.size() >0 && list.getItems().size() > 1){
			try {
				
				int nCountRoot = 0;
				Iterator<File> tmp = list.getItems().iterator();
				while (tmp.hasNext()){
					File file = tmp.next();
					if (file == null || file.getParents() == null || file.getParents().size() <= 0 || file.getParents().get(0) == null){
						continue;
					}
					
					if (file.getParents().get(0).getIsRoot())
						nCountRoot++;
					
					if (nCountRoot>1){
						bMultiSync = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		MyLog.addLog(Tag, "isMultiSyncFolderInCloud[E]", false);
		return bMultiSync;
	}

	/**
	 * <p>
	 * Check whether the file exist in cloud, recording new cloud names of the file and its sub files.
	 * </p>
	 * 
	 * @param cloudFileInfo the file NEED to check.
	 * @return true if the file has existed in the cloud
	 */
	@Override
	public boolean isExistInCloudIgnoreSublist(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "isExistInCloudIgnoreSublist[S]", false);
		try {
			
			    if (cloudFileInfo == null || cloudFileInfo.getName() == null || cloudFileInfo.getFolderGuid() == null){
			    	MyLog.addLog(Tag, "isExistInCloudIgnoreSublist :fileInfo is null", false);
			    	throw new CloudException(CloudError.INTERNAL_ERROR);
			    }
			    
			    if ( cloudFileInfo.getGoogleDriveID() != null && cloudFileInfo.getGoogleDriveID().equals("") == false){
			    	try {
			    		
			    		File file = mDrive.files().get(cloudFileInfo.getGoogleDriveID()).execute();
			    		
			    		if (file != null && !file.getExplicitlyTrashed()) {
			    			MyLog.addLog(Tag, "isExistInCloudIgnoreSublist :fileInfo exist ", false);
			    			
			    			// A cloud title that differs from the local name is recorded as the
			    			// cloud file name; upload clears it again on exit.
			    			if(!cloudFileInfo.getName().equals(file.getTitle())){
								cloudFileInfo.setCloudFileName(file.getTitle());
								Log.i(Tag,"Sync File New Name is : " + cloudFileInfo.getCloudFileName());
							}
			    			
			    			if (cloudFileInfo.getFileType() == 3 ){
								if (cloudFileInfo.getSubFileList() != null && cloudFileInfo.getSubFileList().size()>0){
									ArrayList<BaseFileInfo> cloudSyncFileList = new ArrayList<BaseFileInfo>();
									
									getAuthToken();
									// Lists this folder on Drive with sort order 3 into a fresh
									// list, which serves only to match the sub files below.
									FilesListEntity entity = new FilesListEntity(mDrive, mCredential, cloudFileInfo.getGoogleDriveID(), 3, cloudSyncFileList);
									FilesListExecutor executor = new FilesListExecutor(entity);
									executor.setQueryInfo(cloudFileInfo.getGoogleDriveID(), 3);
									executor.handle();			
											
									if(cloudSyncFileList.size()>0){
										Iterator<BaseFileInfo> tmpFile = cloudFileInfo.getSubFileList().iterator();
										while (tmpFile.hasNext()){
											BaseFileInfo info = tmpFile.next();
											// Sub files without a Drive id or a local full path
											// are skipped. The rest are matched to listed entries
											// by equal remote path, and a differing listed name
											// becomes the sub file's cloud name; the first match
											// ends the inner search.
											if(info.getGoogleDriveID() == null || info.getGoogleDriveID().equals("")
													|| info.getFullPathName() == null || info.getFullPathName().equals(""))
												continue;
											Iterator<BaseFileInfo> tmpList = cloudSyncFileList.iterator();
											while(tmpList.hasNext()){
												BaseFileInfo curInfo = tmpList.next();
												if (info.getRemotePath() == null || !info.getRemotePath().equals(curInfo.getRemotePath()))
													continue;
												else{
													if(!info.getName().equals(curInfo.getName())){
														info.setCloudFileName(curInfo.getName());
														Log.i(Tag,"Sub File New Name is : " + info.getCloudFileName());
													}
													break;
												}
														
												
											}
										}																	
									}
								}
							}
									
			    			return true;
			    		}		    		
			    								    		
					} catch (GoogleJsonResponseException e) {
						e.printStackTrace();
						MyLog.addLog(Tag, "isExistInCloudIgnoreSublist :file not found", false);
						GoogleJsonError error = e.getDetails();
						// Same handling as in isExistInCloud: no details is a network error, while
						// 404 and 410 give false.
						if (error == null){
							throw new CloudException(e, CloudError.NETWORK_ERROR);
						}else if (error.getCode() == 404 || error.getCode() == 410) {
							// 文件不存在
							MyLog.addLog(Tag, "isExistInCloudIgnoreSublist :fileInfo not exist", false);
							return false;							
						}else{
							ExceptionConverter.convert(error.getCode(), e);
						}
					} catch (IOException e) {
						e.printStackTrace();
						MyLog.addLog(Tag, "isExistInCloudIgnoreSublist :intilize request failed", false);
						throw new CloudException(e, CloudError.NETWORK_ERROR);					
					}			    	
			    }
				
				String queryString = String.format("title = '%s' and trashed= false and '%s' in parents",
						escapeQuery(cloudFileInfo.getName()), escapeQuery(cloudFileInfo.getFolderGuid()));
				
				FileList list = null;				
				Drive.Files.List request = null;
				try {
					request = mDrive.files().list().setQ(queryString);
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "isExistInCloudIgnoreSublist :intilize request failed", false);
					throw new CloudException(e, CloudError.INTERNAL_ERROR);
				}
				
				try {										
					list = request.execute();					
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "isExistInCloudIgnoreSublist:execute request failed", false);
					throw new CloudException(e, CloudError.NETWORK_ERROR);
				}		
					
				// The title search only reports whether a match exists; unlike isExistInCloud, it
				// changes no field of cloudFileInfo.
				boolean bFound = (this.judgeFromResult(list, cloudFileInfo.getFileType(), cloudFileInfo.getGoogleDriveID()) != null);	
				
				if (bFound) {
					MyLog.addLog(Tag, "isExistInCloudIgnoreSublist :fileInfo exist ", false);					
				} else {
					MyLog.addLog(Tag, "isExistInCloudIgnoreSublist:fileInfo not exist", false);
				}
				
				return bFound;
		} finally {
			MyLog.addLog(Tag, "isExistInCloudIgnoreSublist[E]", false);
		}
		    
	}

	@Override
	public boolean isNewNameExistInCloud(BaseFileInfo fileInfo, String newName) throws CloudException {
		MyLog.addLog(Tag, "isNewNameExistInCloud[S]", false);
		try {
			 if (fileInfo == null || fileInfo.getName() == null || fileInfo.getFolderGuid() == null || newName == null || newName.equals("") ){
				    	MyLog.addLog(Tag, "isNewNameExistInCloud :fileInfo is null", false);
				    	throw new CloudException(CloudError.INTERNAL_ERROR);
				    }		
			
			 // Looks for the new name in the same parent folder. A match counts only when its
			 // fileTypeTranlator type equals the file's own type, so a folder and a file of the
			 // same name do not clash.
			 String queryString = String.format("title = '%s' and trashed= false and '%s' in parents",
					 escapeQuery(newName), escapeQuery(fileInfo.getFolderGuid()));		
				
			 FileList list = null;		
			 Drive.Files.List request = null;
			 
			 try {
					request = mDrive.files().list().setQ(queryString);
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "isNewNameExistInCloud :intilize request failed", false);
					throw new CloudException(e, CloudError.INTERNAL_ERROR);
				}
				
				try {										
					list = request.execute();					
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "isNewNameExistInCloud:execute request failed", false);
					throw new CloudException(e, CloudError.NETWORK_ERROR);
				}			
				
				if (list == null || list.isEmpty() || list.size() == 0 || list.getItems().size() == 0){				
					return false;
				}
				
				boolean bFound = false;
				Iterator<File> tmp = list.getItems().iterator();
				while (tmp.hasNext()){
					File file = tmp.next();
					if (fileInfo.getFileType() == this.fileTypeTranlator(file)){
						bFound = true;
						break;
					}
				}
				
				return bFound;
		} finally {
			MyLog.addLog(Tag, "isNewNameExistInCloud[E]", false);
		}
	}
			
	private File judgeFromResult(FileList list, int nFileType, String strGuid) {
		MyLog.addLog(Tag, "judgeFromResult[S] ", false);
		try {
			   File retFile = null;
				// An empty result gives null, and a single match is returned only when its type
				// equals nFileType.
				if (list.isEmpty() || list.size() ==0 || list.getItems().size() == 0){
					MyLog.addLog(Tag, "judgeFromResult:return null  ", false);	
					return null;
				}else if(list.getItems().size() == 1) {
					int fileType = fileTypeTranlator(list.getItems().get(0));
					if (nFileType == fileType)
						retFile = list.getItems().get(0);
				} else {		
					// With several matches of the right type, the one with strGuid wins at once.
					// Otherwise each match dated at or before the best date so far replaces it, so
					// the earliest modified file is kept, and among equal dates the later one in
					// the list. Example: dates 9:00, 8:00 and 8:00 keep the third.
					long latestDate = (new Date()).getTime();
					
					Iterator<File> tmp = list.getItems().iterator();
					while (tmp.hasNext()){
						File file = tmp.next();
						int fileType = fileTypeTranlator(file);
						if (nFileType != fileType){
							continue;
						}
																		
						if (strGuid != null && file.getId().equals(strGuid)) {
							// the requested id
							retFile = file;
							break;
						}
						
						if (file.getModifiedDate().getValue() <= latestDate){
							retFile = file;
							latestDate = file.getModifiedDate().getValue() ;					
						}				
					}				
								
				}
				MyLog.addLog(Tag, "judgeFromResult:return target file", false);
				return retFile;
		} finally {
			MyLog.addLog(Tag, "judgeFromResult[E]", false);
		}	
	}
	
	/**
	 * Maps a Drive file to the numeric types used in sync: 1 JPEG, 2 PDF, 3 a folder titled with
	 * .ssjpgs at the end in any case, 4 any other folder, 0 anything else. Example: "Scan.SSJPGS"
	 * has length 11 and its last seven characters lower to .ssjpgs, so 3; a folder titled just
	 * ".ssjpgs" is not longer than 7 and gives 4.
	 */
	private int fileTypeTranlator(File file) {
		if (file.getMimeType().equals("application/vnd.google-apps.folder")){
			// ScanSnap folders end with ".ssjpgs"
			String strTitle = file.getTitle();			
			int nLen = strTitle.length();
			
			if (nLen>7 && strTitle.substring(nLen-7, nLen).toLowerCase().equals(".ssjpgs") ){
				return 3;
			}else{
				return 4;
			}			
						
		}else if (file.getMimeType().equals("application/pdf")){	
			
				return 2;
			
		}else if (file.getMimeType().equals("image/jpeg")){
			return 1;
		}
		return 0;
	}
	
	private boolean isCloudfreeSizeAvailable(long nSize) throws CloudException {
		MyLog.addLog(Tag, "isCloudfreeSizeAvailable[S]", false);
		try {
			
			About about = mDrive.about().get().execute();
			 if (about == null) {
			        MyLog.addLog(Tag, "isCloudfreeSizeAvailable[E] about is null", false);
					return false;
			     }
			 // Free space is total quota minus aggregate usage. Example: total 15000 and used
			 // 14200 leave 800, so a request for 1000 bytes gives false. A missing About gives
			 // false; failed requests throw NETWORK_ERROR and other exceptions INTERNAL_ERROR.
			 long total = about.getQuotaBytesTotal();
			 long used = about.getQuotaBytesUsedAggregate();
			 long left = total - used;
			  
			 MyLog.addLog(Tag, "isCloudfreeSizeAvailable : totalSize is " + total, false);
			 MyLog.addLog(Tag, "isCloudfreeSizeAvailable : usedSize is " + used, false);
			 MyLog.addLog(Tag, "isCloudfreeSizeAvailable : leftSize is " + left, false);
			 
			 if (left < nSize) {
				 MyLog.addLog(Tag, "isCloudfreeSizeAvailable[E]", false);
				 return false;
			 }
			
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.addLog(Tag, "isCloudfreeSizeAvailable Err Occurred " + e, false);
			throw new CloudException(e, CloudError.NETWORK_ERROR);
		} catch (Exception e) {
			MyLog.addLog(Tag, "isCloudfreeSizeAvailable Defalut Err Occurred! " + e, false);
			throw new CloudException(e, CloudError.INTERNAL_ERROR);
		} finally {
			MyLog.addLog(Tag, "isCloudfreeSizeAvailable[E]", false);
		}
		return true;
	}

	@Override
	public void stopDownload() {
		// Only the preview stream is closed here; full transfers are stopped through stopSync.
		if( FilesDownloadExecutor.fosPreview  != null){
			try {
				FilesDownloadExecutor.fosPreview.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSharePathEmpty() {
		
	}

	@Override
	public CloudUser getUser() throws CloudException {
		MyLog.addLog(Tag, "isCloudfreeSizeAvailable[S]", false);
		
		String userName ="";
		long leftSize = 0;
		
		try {
			
			// A failed request is only printed, so the user comes back with an empty name and zero
			// remaining quota instead of an error. The name is the email address from the About
			// user, and the quota is total minus aggregate usage.
			About about = mDrive.about().get().execute();
			 if (about != null) {			        
			     userName = (String)about.getUser().get("emailAddress");
			     
				 long total = about.getQuotaBytesTotal();
				 long used = about.getQuotaBytesUsedAggregate();
				 leftSize = total - used;
			 }			 
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		CloudUser user = new CloudUser();
		user.setCloudType("GoogleDrive");
		user.setUserName(userName);
		user.setQuato(leftSize);		 
		
		return user;
	}
	
	public Date getLastModifiedTime(String strGuid ) throws CloudException {
		Date oriDate = null;
		// Returns null for a null id or a trashed file, and a failed request throws NETWORK_ERROR;
		// renameCloudFile compares the result with the stored date.
		if (strGuid == null){
			return oriDate;
		}
		
		try {
			File file = mDrive.files().get(strGuid).execute();
			if (file != null && !file.getExplicitlyTrashed()) {
				oriDate = new Date(file.getModifiedDate().getValue());
				return oriDate;
			}
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.addLog(Tag, "isExistInCloud :intilize request failed", false);
			throw new CloudException(e, CloudError.NETWORK_ERROR);
		}
		
		return oriDate;
	}
	
	private boolean isFolderEditable(String strGuid ) throws CloudException{
 		boolean bFolerEditable = false;
 		// Gives false for a null or empty id and for a folder that the API marks as not editable;
 		// every other answer gives true. A failed request throws NETWORK_ERROR.
 		if (strGuid == null || strGuid.equals("")){
 			return bFolerEditable;
 		}
 		
	    try {
			File file = mDrive.files().get(strGuid).execute();
			if (file != null && !file.getEditable()) {
				return bFolerEditable;
			}
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.addLog(Tag, "isFolderEditable :intilize request failed", false);
			 throw new CloudException(e, CloudError.NETWORK_ERROR);
		}
	    
	    return true;
	}
	
	private void setSingFileDate(BaseFileInfo fileInfo){
		// Re-reads the file by Drive id and copies its modification date into both date fields. A
		// missing id, a trashed file or a failed request leaves the dates unchanged, so callers
		// can run it from a finally block without raising.
		if(fileInfo == null || fileInfo.getGoogleDriveID() == null ||  fileInfo.getGoogleDriveID().equals("")){
			return;
		}
		
		try {
			File file = mDrive.files().get(fileInfo.getGoogleDriveID()).execute();
			if (file != null && !file.getExplicitlyTrashed()) {
			    Date lastModified = new Date( file.getModifiedDate().getValue() );												
				fileInfo.setCloudModifyDateThisTime(lastModified);
				fileInfo.setCloudLastModifyDate(lastModified);
			}
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.addLog(Tag, "setSingFileDate :request failed", false);
			
		}
	}

	@Override
	public void downloadPreviewFile(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "downloadPreviewFile[S]", false);				
		try {
			
		    getAuthToken();
		    
		    FilesDownloadEntity entity = null;
		    FilesDownloadExecutor downloadExcutor = null;
		    
		    try {
		    	
				entity = new FilesDownloadEntity(mDrive, mCredential, cloudFileInfo, context);
			    downloadExcutor = new FilesDownloadExecutor(entity);
			    
			    // Same order as download: register, refresh through the existence check, then
			    // transfer, with unregistering and date recording always run.
			    start(downloadExcutor);
			    
				if(!isExistInCloud(cloudFileInfo)){
		    		MyLog.addLog(Tag, "downloadPreviewFile " + cloudFileInfo.getName() +" ,data not exist in cloud ", false);
		    		throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
		    	}
				
				// Besides the sync stop flag, the general cancel flag also skips the preview
				// transfer. Unlike download, the finally block always uses setSingFileDate,
				// whatever the file type.
				if(!CloudAPIManager.cancelFlag && !CloudAPIManager.m_bStopSync){
					downloadExcutor.downloadPreviewFileResumable();
				}
				
			} finally {
				
				finish(downloadExcutor);
				
				// record the last modify date for comparing with cloud.
				setSingFileDate(cloudFileInfo);					
				
			}
		} finally {
			MyLog.addLog(Tag, "downloadPreviewFile[E]", false);
		}
	}

}
