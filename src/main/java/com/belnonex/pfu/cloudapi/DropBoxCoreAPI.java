package com.belnonex.pfu.cloudapi;

import android.content.Context;
import android.content.Intent;

import com.belnonex.pfu.ScanSnapConnectApplication.BuildConfig;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.FileMoveFailedException;
import com.belnonex.pfu.util.FileUtils;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.NotAllowOverwriteException;
import com.dropbox.core.BadRequestException;
import com.dropbox.core.BadResponseException;
import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dropbox back end, on Dropbox's Java SDK (API v2). Paths are the ids here: the remote path of an
 * item is its Dropbox path, and the folder guid of an item is the remote path of its folder. A
 * Dropbox folder has no date of its own, so a folder takes the newest date of the files directly
 * in it.
 * <p>
 * Setting: the Java system property cloud.dropbox.host, a base URL such as
 * http://127.0.0.1:8790, sends every API and content request there instead of to Dropbox's own
 * hosts. Unset, the SDK's hosts (DbxHost.DEFAULT) are used.
 */
public class DropBoxCoreAPI extends CloudAPI {
	private final static String Tag = "DropBoxCoreAPI";
	public static final String HOST_PROPERTY = "cloud.dropbox.host";
	private static final String FILENAME_TOOLONG = "open failed: ENAMETOOLONG (File name too long)";
	private static final String ACTION_UPDATE_UI = "com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui";
	private static final String ACTION_PREVIEW_UPDATE_UI = "com.belnonex.pfu.ScanSnapConnectApplication.cloud.preview.download.update.ui";
	/** Larger files go up in an upload session, in pieces of this size. */
	private static final long CHUNK_SIZE = 8 * 1024 * 1024;

	private Context context;
	private DbxClientV2 mClient;
	private String mAccessToken;
	private String mHost;
	/** Set while a sign-in that AuthenticationActivity started is open; its token is taken once. */
	private boolean m_bSignIn = false;

	/**
	 * Decides whether getCloudFileInfo saves the listing cursor as the change key; on by default.
	 */
	private boolean m_bKeepChangedKey = true;

	/**
	 * Set by stopSync, cleared when a transfer starts and ends. The streams of the running
	 * transfers are closed to stop them.
	 */
	private volatile boolean m_bStop = false;
	private volatile InputStream fileStream = null;
	private volatile OutputStream fos = null, fosPreview = null;

	public DropBoxCoreAPI(Context context) {
		super();
		this.context = context;
	}

	/***********************************************************************
	 *                    Cloud Support APIs
	 *********************************************************************/
	@Override
	public Boolean UseAuthentication() {
		return true;
	}

	@Override
	public Intent AuthenticationActivity() {
		MyLog.addLog(Tag, "AuthenticationActivity", false);
		// The SDK starts its own sign-in screen, so there is no intent to hand back.
		m_bSignIn = true;
		Auth.startOAuth2Authentication(context, BuildConfig.DROPBOX_APP_KEY);
		return null;
	}

	/**
	 * <p>
	 * Take the token the SDK's sign-in returned, and keep it as the cloud token. The SDK keeps
	 * handing out the token of its last sign-in, so it is taken only after a sign-in started here.
	 * </p>
	 */
	@Override
	public void onLoginResume() {
		String token = m_bSignIn ? Auth.getOAuth2Token() : null;
		if (token != null && token.length() > 0) {
			m_bSignIn = false;
			setAccessToken(token);
			CloudPreferenceInfo.getInstance().setCloudToken(token);
			CloudPreferenceManager.saveCloudSetting(context, CloudPreferenceInfo.getInstance());
		}
	}

	/**
	 * <p>
	 * Check whether login to cloud account. Login() is never called for Dropbox, so a stored
	 * token is taken up here.
	 * </p>
	 *
	 * @return true if the token is not empty
	 */
	@Override
	public boolean isLogin(String strToken) {
		if (strToken == null || strToken.length() == 0) {
			return false;
		}
		setAccessToken(strToken);
		return true;
	}

	@Override
	public boolean Logout() {
		MyLog.addLog(Tag, "Logout[S]", false);
		// The token, folder id and change key are cleared only when a token exists. Logout
		// reports true in every case.
		if (mAccessToken != null && mAccessToken.length() > 0) {
			CloudPreferenceInfo.getInstance().setCloudToken("");
			CloudPreferenceInfo.getInstance().setStrFolderGuId("");
			CloudPreferenceInfo.getInstance().setStrChangedKey("");
			CloudPreferenceManager.saveCloudSetting(context, CloudPreferenceInfo.getInstance());
		}
		mAccessToken = null;
		mClient = null;
		MyLog.addLog(Tag, "Logout[E]", false);
		return true;
	}

	private void setAccessToken(String token) {
		String host = System.getProperty(HOST_PROPERTY);
		if (mClient != null && token.equals(mAccessToken) && String.valueOf(host).equals(mHost)) {
			return;
		}
		DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(BuildConfig.APPLICATION_ID);
		if (host != null && host.length() > 0) {
			// The SDK builds every URL as https://<DbxHost name>/<path> and leaves no room for a
			// port, so the requestor puts the base URL of the setting in place of
			// scheme and host when it sends.
			final String base = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
			config.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
				@Override
				protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
					return super.prepRequest(base + url.substring(url.indexOf('/', "https://".length())), headers, streaming);
				}
			});
		}
		mClient = new DbxClientV2(config.build(), token, DbxHost.DEFAULT);
		mAccessToken = token;
		mHost = String.valueOf(host);
	}

	private void getAuthToken() throws CloudException {
		if (mClient != null) {
			return;
		}
		throw new CloudException(CloudError.CLOUD_UNAVAILABLE_ERROR);
	}

	/**
	 * <p>
	 * Map a failure of the Dropbox SDK to a cloud error, as ExceptionConverter does for Google
	 * Drive's status codes.
	 * </p>
	 */
	private CloudException convert(Exception e) {
		e.printStackTrace();
		MyLog.addLog(Tag, "Dropbox request failed " + e, false);
		CloudError code = CloudError.INTERNAL_ERROR;
		if (m_bStop && (e instanceof IOException || e instanceof NetworkIOException)) {
			// a transfer whose stream stopSync closed
			code = CloudError.USER_STOP;
		} else if (e instanceof InvalidAccessTokenException) {
			code = CloudError.CLOUD_AUTHENTICATION_ERROR;
		} else if (e instanceof RetryException || e instanceof ServerException) {
			code = CloudError.SERVER_BUSY;
		} else if (e instanceof NetworkIOException || e instanceof IOException) {
			code = CloudError.NETWORK_ERROR;
		} else if (e instanceof BadRequestException || e instanceof BadResponseException) {
			code = CloudError.CLOUD_DATA_READ_ERROR;
		} else if (e instanceof DbxApiException) {
			// The message holds the route's error in Dropbox's JSON form, for example
			// {".tag":"path","path":{".tag":"not_found"}}.
			String msg = String.valueOf(e.getMessage());
			if (msg.contains("not_found")) {
				code = CloudError.CLOUD_DATA_NOT_EXIST;
			} else if (msg.contains("insufficient_space")) {
				code = CloudError.EXCEEDED_MAX_SIZE;
			} else if (msg.contains("no_write_permission")) {
				code = CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY;
			}
		}
		return new CloudException(e, code);
	}

	/**
	 * <p>
	 * Get the remote share path of cloud storage, creating the ScanSnap folder if it is missing.
	 * </p>
	 * @return the path of the share folder
	 */
	@Override
	public String GetSharePath() throws CloudException {
		MyLog.addLog(Tag, "GetSharePath[S]", false);
		String strFolderPath = null;
		try {
			getAuthToken();
			Metadata metadata = getMetadata(CloudAPIManager.CLOUD_ROOT_FOLDER);
			if (metadata instanceof FolderMetadata) {
				strFolderPath = metadata.getPathDisplay();
			} else {
				strFolderPath = mClient.files().createFolderV2(CloudAPIManager.CLOUD_ROOT_FOLDER).getMetadata().getPathDisplay();
			}
			CloudPreferenceInfo.getInstance().setStrRemoteRootPath(strFolderPath);
			CloudPreferenceManager.saveCloudSetting(context, CloudPreferenceInfo.getInstance());
		} catch (DbxException e) {
			throw convert(e);
		} finally {
			MyLog.addLog(Tag, "GetSharePath[E]", false);
		}
		return strFolderPath;
	}

	@Override
	public String getSharePath(String strParentPath, String strSubPath) throws CloudException {
		return null;
	}

	/**
	 * Null when nothing is at the path.
	 */
	private Metadata getMetadata(String strPath) throws DbxException {
		try {
			return mClient.files().getMetadata(strPath);
		} catch (GetMetadataErrorException e) {
			if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
				return null;
			}
			throw e;
		}
	}

	@Override
	public void setKeepChangedKey(boolean flag) {
		this.m_bKeepChangedKey = flag;
	}

	/**
	 * <p>
	 * Get all the image pdf and directory under given folder path.
	 * </p>
	 * @param cloudFileList The listing result saved here.
	 * @param strFolderPath the folder the files are listed.
	 * @param nMode 0 folders, jpg and pdf; 1 jpg and pdf; 2 pdf; 3 jpg.
	 */
	@Override
	public void getCloudFileInfo(ArrayList<BaseFileInfo> cloudFileList, String strFolderPath, int nMode) throws CloudException {
		MyLog.addLog(Tag, "getCloudFileInfo[S]", false);
		try {
			getAuthToken();
			// With folders asked for, the listing goes one level deeper to find the folders'
			// dates, and its cursor then also sees changes inside them.
			ListFolderResult result = mClient.files().listFolderBuilder(strFolderPath).withRecursive(nMode == 0).start();
			List<Metadata> entries = new ArrayList<Metadata>(result.getEntries());
			while (result.getHasMore()) {
				result = mClient.files().listFolderContinue(result.getCursor());
				entries.addAll(result.getEntries());
			}
			int nDepth = depth(strFolderPath);
			Map<String, Date> folderDates = new HashMap<String, Date>();
			int nCount = 0;
			for (Metadata metadata : entries) {
				int nEntryDepth = depth(metadata.getPathLower());
				if (nEntryDepth == nDepth + 1) {
					nCount++;
				} else if (nEntryDepth == nDepth + 2 && metadata instanceof FileMetadata) {
					String strParent = metadata.getPathLower().substring(0, metadata.getPathLower().lastIndexOf('/'));
					Date date = ((FileMetadata) metadata).getServerModified();
					if (folderDates.get(strParent) == null || folderDates.get(strParent).before(date)) {
						folderDates.put(strParent, date);
					}
				}
			}
			if (nCount > 10000) {
				throw new CloudException(CloudError.CLOUD_FILE_OVER_10000);
			}
			for (Metadata metadata : entries) {
				if (depth(metadata.getPathLower()) != nDepth + 1) {
					continue;
				}
				if (metadata instanceof FolderMetadata) {
					if (nMode == 0) {
						BaseFileInfo folderInfo = new FolderFileInfo();
						folderInfo.setFileType(3);
						folderInfo.setStrName(metadata.getName());
						folderInfo.setRemotePath(metadata.getPathDisplay());
						Date date = folderDates.get(metadata.getPathLower());
						if (date != null) {
							folderInfo.setCloudModifyDateThisTime(date);
							folderInfo.setCloudLastModifyDate(date);
							folderInfo.setDate(date);
						}
						cloudFileList.add(folderInfo);
					}
				} else if (metadata instanceof FileMetadata) {
					int nType = fileType(metadata);
					// Empty files and files of other types are left out.
					if (((FileMetadata) metadata).getSize() <= 0 || nType == 0
							|| (nMode == 2 && nType != 2) || (nMode == 3 && nType != 1)) {
						continue;
					}
					BaseFileInfo fileInfo = (nType == 1) ? new JpgFileInfo() : new PdfFileInfo();
					fileInfo.setFileType(nType);
					fileInfo.setStrName(metadata.getName());
					setFileProperty(fileInfo, (FileMetadata) metadata);
					fileInfo.setDate(fileInfo.getCloudLastModifyDate());
					cloudFileList.add(fileInfo);
				}
			}
			// Saving the cursor as checking-key
			if (m_bKeepChangedKey) {
				CloudPreferenceInfo.getInstance().setStrFolderGuId(strFolderPath);
				CloudPreferenceInfo.getInstance().setStrChangedKey(result.getCursor());
				CloudPreferenceManager.saveCloudSetting(context, CloudPreferenceInfo.getInstance());
			}
		} catch (DbxException e) {
			throw convert(e);
		} finally {
			MyLog.addLog(Tag, "getCloudFileInfo[E]", false);
		}
	}

	private static int depth(String strPath) {
		int n = 0;
		for (int i = 0; i < strPath.length(); i++) {
			if (strPath.charAt(i) == '/') {
				n++;
			}
		}
		return n;
	}

	/**
	 * The remote path, the size and the cloud dates of an uploaded or listed file.
	 */
	private static void setFileProperty(BaseFileInfo fileInfo, FileMetadata metadata) {
		fileInfo.setRemotePath(metadata.getPathDisplay());
		fileInfo.setSize(metadata.getSize());
		fileInfo.setCloudLastModifyDate(metadata.getServerModified());
		fileInfo.setCloudModifyDateThisTime(metadata.getServerModified());
	}

	/**
	 * The app's type of a Dropbox item: 1 jpg, 2 pdf, 3 ".ssjpgs" folder, 4 other folder, 0 other
	 * file.
	 */
	private static int fileType(Metadata metadata) {
		String strName = metadata.getName().toLowerCase();
		if (metadata instanceof FolderMetadata) {
			return (strName.length() > 7 && strName.endsWith(".ssjpgs")) ? 3 : 4;
		} else if (strName.endsWith(".pdf")) {
			return 2;
		} else if (strName.endsWith(".jpg") || strName.endsWith(".jpeg")) {
			return 1;
		}
		return 0;
	}

	@Override
	public void getCloudFileInfoByGuid(ArrayList<BaseFileInfo> cloudFileList, BaseFileInfo cloudFileInfo) throws CloudException {
		if (cloudFileInfo == null || cloudFileInfo.getRemotePath() == null || cloudFileInfo.getRemotePath().equals("")) {
			return;
		}
		try {
			getAuthToken();
			Metadata metadata = mClient.files().getMetadata(cloudFileInfo.getRemotePath());
			int nType = fileType(metadata);
			if (nType == 3 || nType == 4) {
				BaseFileInfo fileInfo = new FolderFileInfo();
				fileInfo.setFileType(3);
				fileInfo.setStrName(metadata.getName());
				cloudFileList.add(fileInfo);
			} else if (nType != 0) {
				BaseFileInfo fileInfo = (nType == 1) ? new JpgFileInfo() : new PdfFileInfo();
				fileInfo.setFileType(nType);
				fileInfo.setStrName(metadata.getName());
				setFileProperty(fileInfo, (FileMetadata) metadata);
				cloudFileList.add(fileInfo);
			}
		} catch (DbxException e) {
			throw convert(e);
		}
	}

	/**
	 * <p>
	 * Find the item of the given name and type in its folder.
	 * </p>
	 * @return its metadata, null when there is none
	 */
	private Metadata findInCloud(BaseFileInfo fileInfo, String strName) throws CloudException {
		if (fileInfo == null || strName == null || fileInfo.getFolderGuid() == null) {
			MyLog.addLog(Tag, "findInCloud :fileInfo is null", false);
			throw new CloudException(CloudError.INTERNAL_ERROR);
		}
		getAuthToken();
		try {
			Metadata metadata = getMetadata(fileInfo.getFolderGuid() + "/" + strName);
			if (metadata != null && (fileType(metadata) == fileInfo.getFileType()
					|| (metadata instanceof FolderMetadata && (fileInfo.getFileType() == 3 || fileInfo.getFileType() == 4)))) {
				return metadata;
			}
			return null;
		} catch (DbxException e) {
			throw convert(e);
		}
	}

	/**
	 * <p>
	 * check is same file exist in cloud storage, and take over its path, size and dates.
	 * </p>
	 *
	 * @param cloudFileInfo the file NEED to check.
	 * @return true if the file has existed in the cloud
	 */
	@Override
	public boolean isExistInCloud(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "isExistInCloud[S]", false);
		try {
			Metadata metadata = findInCloud(cloudFileInfo, cloudFileInfo == null ? null : cloudFileInfo.getName());
			if (metadata != null) {
				cloudFileInfo.setRemotePath(metadata.getPathDisplay());
				if (metadata instanceof FileMetadata) {
					// sync status 7 keeps the stored cloud dates unchanged
					if (cloudFileInfo.getSyncStatus() != 7) {
						setFileProperty(cloudFileInfo, (FileMetadata) metadata);
					}
					cloudFileInfo.setSize(((FileMetadata) metadata).getSize());
				}
				return true;
			}
			// When nothing matches, the stale path is cleared, for folders also those of every
			// m_syncList entry.
			cloudFileInfo.setRemotePath("");
			if ((cloudFileInfo.getFileType() == 3 || cloudFileInfo.getFileType() == 4) && cloudFileInfo.m_syncList != null) {
				for (BaseFileInfo info : cloudFileInfo.m_syncList) {
					info.setRemotePath("");
				}
			}
			return false;
		} finally {
			MyLog.addLog(Tag, "isExistInCloud[E]", false);
		}
	}

	@Override
	public boolean isExistInCloudIgnoreSublist(BaseFileInfo cloudFileInfo) throws CloudException {
		return findInCloud(cloudFileInfo, cloudFileInfo == null ? null : cloudFileInfo.getName()) != null;
	}

	@Override
	public boolean isNewNameExistInCloud(BaseFileInfo fileInfo, String newName) throws CloudException {
		if (newName == null || newName.equals("")) {
			throw new CloudException(CloudError.INTERNAL_ERROR);
		}
		return findInCloud(fileInfo, newName) != null;
	}

	/**
	 * <p>
	 * Check with the cursor saved by the last listing whether anything changed in the folder.
	 * </p>
	 */
	@Override
	public boolean isFolderChanged(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "isFolderChanged[S]", false);
		try {
			String strFolderPath;
			if (cloudFileInfo != null && cloudFileInfo.getRemotePath() != null && !cloudFileInfo.getRemotePath().equals("")) {
				strFolderPath = cloudFileInfo.getRemotePath();
			} else {
				strFolderPath = GetSharePath();
			}
			// The saved cursor belongs to the folder listed last; for any other folder, or with
			// no cursor, the folder is reported as changed.
			String strFolderGuId = CloudPreferenceInfo.getInstance().getStrFolderGuId();
			String strCursor = CloudPreferenceInfo.getInstance().getStrChangedKey();
			if (strFolderGuId == null || !strFolderGuId.equals(strFolderPath) || strCursor == null || strCursor.equals("")) {
				return true;
			}
			getAuthToken();
			return !mClient.files().listFolderContinue(strCursor).getEntries().isEmpty();
		} catch (ListFolderContinueErrorException e) {
			// a cursor that is no longer valid
			return true;
		} catch (DbxException e) {
			throw convert(e);
		} finally {
			MyLog.addLog(Tag, "isFolderChanged[E]", false);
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
			if (cloudFileInfo == null || cloudFileInfo.getName() == null || cloudFileInfo.getFolderGuid() == null) {
				MyLog.addLog(Tag, "renameCloudFile :fileInfo is null", false);
				throw new CloudException(CloudError.INTERNAL_ERROR);
			}
			// The item is looked up under its original name, the name it still has in the cloud.
			Metadata metadata = findInCloud(cloudFileInfo, cloudFileInfo.getStrOriName());
			if (metadata == null) {
				MyLog.addLog(Tag, "rename cloud file " + cloudFileInfo.getStrOriName() + " , not exist in cloud", false);
				throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
			}
			Metadata renamed = mClient.files().moveV2(metadata.getPathDisplay(),
					cloudFileInfo.getFolderGuid() + "/" + cloudFileInfo.getName()).getMetadata();
			cloudFileInfo.setRemotePath(renamed.getPathDisplay());
			// With sync actions 5, 6 or 7, the cloud dates keep their earlier values.
			int syncAction = cloudFileInfo.getSyncAction();
			if (renamed instanceof FileMetadata && syncAction != 5 && syncAction != 6 && syncAction != 7) {
				cloudFileInfo.setCloudLastModifyDate(((FileMetadata) renamed).getServerModified());
				cloudFileInfo.setCloudModifyDateThisTime(((FileMetadata) renamed).getServerModified());
			}
		} catch (DbxException e) {
			throw convert(e);
		} finally {
			MyLog.addLog(Tag, "renameCloudFile[E]", false);
		}
	}

	/**
	 * <p>
	 * Delete given file from cloud storage; a folder goes with what it holds.
	 * </p>
	 */
	@Override
	public void delete(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "delete[S]", false);
		try {
			getAuthToken();
			// An item that was never uploaded has no remote path and nothing to delete.
			if (cloudFileInfo == null || cloudFileInfo.getRemotePath() == null || cloudFileInfo.getRemotePath().equals("")) {
				return;
			}
			mClient.files().deleteV2(cloudFileInfo.getRemotePath());
		} catch (DbxException e) {
			throw convert(e);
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
	public void upload(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "upload[S]", false);
		if (cloudFileInfo == null) {
			MyLog.addLog(Tag, "fileInfo == null", false);
			return;
		}
		try {
			getAuthToken();
			m_bStop = false;
			long nFileSize = 0;
			if (cloudFileInfo.getFileType() == 3) {
				for (BaseFileInfo fileInfo : cloudFileInfo.m_syncList) {
					nFileSize += fileInfo.getSize();
				}
			} else {
				nFileSize = cloudFileInfo.getSize();
			}
			// The quota check runs only when the file has no remote path yet.
			if (cloudFileInfo.getRemotePath() == null || cloudFileInfo.getRemotePath().equals("")) {
				if (getFreeSize() < nFileSize) {
					throw new CloudException(CloudError.EXCEEDED_MAX_SIZE);
				}
			}
			// refresh the cloud path of the file before uploading
			this.isExistInCloud(cloudFileInfo);
			if (!CloudAPIManager.m_bStopSync) {
				if (cloudFileInfo.getFileType() == 3) {
					uploadMultiFile(cloudFileInfo);
				} else {
					uploadSingleFile(cloudFileInfo, cloudFileInfo, cloudFileInfo.getFolderGuid() + "/" + cloudFileInfo.getName(),
							cloudFileInfo.getSize(), 0);
				}
			}
		} finally {
			m_bStop = false;
			MyLog.addLog(Tag, "upload[E]", false);
		}
	}

	/**
	 * Creates the folder when it is not in the cloud yet, then uploads each file in m_syncList
	 * into it. Uploaded files move to m_syncSuccList; a stop ends the loop.
	 */
	private void uploadMultiFile(BaseFileInfo folderInfo) throws CloudException {
		if (folderInfo.getRemotePath() == null || folderInfo.getRemotePath().equals("")) {
			try {
				folderInfo.setRemotePath(mClient.files().createFolderV2(folderInfo.getFolderGuid() + "/" + folderInfo.getName())
						.getMetadata().getPathDisplay());
			} catch (DbxException e) {
				throw convert(e);
			}
		}
		CloudPreferenceInfo.getInstance().setJpgFolderCreated(true);
		long currentSize = 0;
		Iterator<BaseFileInfo> iter = folderInfo.m_syncList.iterator();
		while (iter.hasNext() && !m_bStop) {
			BaseFileInfo fileInfo = iter.next();
			uploadSingleFile(fileInfo, folderInfo, folderInfo.getRemotePath() + "/" + fileInfo.getName(), folderInfo.getSize(), currentSize);
			if (folderInfo.m_syncSuccList == null) {
				folderInfo.m_syncSuccList = new ArrayList<BaseFileInfo>();
			}
			folderInfo.m_syncSuccList.add(fileInfo);
			currentSize += fileInfo.getSize();
			iter.remove();
		}
		setFolderInfo(folderInfo);
	}

	/**
	 * <p>
	 * Upload one local file to the given path, replacing what is there. Files up to CHUNK_SIZE go
	 * in one request, larger ones in an upload session.
	 * </p>
	 * @param progressInfo the entry whose progress is shown
	 * @param sentSize bytes of progressInfo already sent before this file
	 */
	private void uploadSingleFile(BaseFileInfo fileInfo, BaseFileInfo progressInfo, String strPath, long totalSize, long sentSize)
			throws CloudException {
		FileMetadata metadata = null;
		try {
			java.io.File file = new java.io.File(fileInfo.getFullPathName());
			long size = file.length();
			fileStream = new FileInputStream(file);
			if (size <= CHUNK_SIZE) {
				metadata = mClient.files().uploadBuilder(strPath).withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(fileStream, progress(progressInfo, totalSize, sentSize, ACTION_UPDATE_UI));
			} else {
				String sessionId = mClient.files().uploadSessionStart()
						.uploadAndFinish(fileStream, CHUNK_SIZE, progress(progressInfo, totalSize, sentSize, ACTION_UPDATE_UI)).getSessionId();
				long offset = CHUNK_SIZE;
				for (; size - offset > CHUNK_SIZE; offset += CHUNK_SIZE) {
					mClient.files().uploadSessionAppendV2(new UploadSessionCursor(sessionId, offset))
							.uploadAndFinish(fileStream, CHUNK_SIZE, progress(progressInfo, totalSize, sentSize + offset, ACTION_UPDATE_UI));
				}
				metadata = mClient.files().uploadSessionFinish(new UploadSessionCursor(sessionId, offset),
						CommitInfo.newBuilder(strPath).withMode(WriteMode.OVERWRITE).build())
						.uploadAndFinish(fileStream, size - offset, progress(progressInfo, totalSize, sentSize + offset, ACTION_UPDATE_UI));
			}
		} catch (FileNotFoundException e) {
			// A missing local file is reported as FILE_WRITE_ERROR.
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} catch (DbxException e) {
			throw convert(e);
		} catch (IOException e) {
			throw convert(e);
		} finally {
			close(fileStream);
			fileStream = null;
		}
		setFileProperty(fileInfo, metadata);
	}

	/**
	 * Turns the bytes sent or received into a percentage on the entry, broadcasting each change.
	 */
	private IOUtil.ProgressListener progress(final BaseFileInfo fileInfo, final long totalSize, final long sentSize, final String action) {
		return new IOUtil.ProgressListener() {
			@Override
			public void onProgress(long bytesWritten) {
				// Example: 1000 bytes done before, 500 now, 3000 in all gives 50.
				int nProgress = totalSize > 0 ? (int) ((sentSize + bytesWritten) * 100 / totalSize) : 100;
				if (nProgress != fileInfo.getProgress()) {
					fileInfo.setProgress(nProgress);
					Intent intent = new Intent();
					intent.setAction(action);
					context.sendBroadcast(intent);
				}
			}
		};
	}

	private static void close(java.io.Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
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
			m_bStop = false;
			if (!isExistInCloud(cloudFileInfo)) {
				MyLog.addLog(Tag, "download " + cloudFileInfo.getName() + " ,data not exist in cloud ", false);
				throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
			}
			if (CloudAPIManager.m_bStopSync) {
				return;
			}
			if (cloudFileInfo.getFileType() == 3) {
				// A null or empty sync list creates no folder and downloads nothing.
				if (cloudFileInfo.m_syncList != null && cloudFileInfo.m_syncList.size() > 0) {
					java.io.File folder = new java.io.File(cloudFileInfo.getFullPathName());
					if (!folder.exists() && !folder.mkdirs()) {
						throw new CloudException(CloudError.FILE_WRITE_ERROR);
					}
					long currentSize = 0;
					Iterator<BaseFileInfo> iter = cloudFileInfo.m_syncList.iterator();
					while (iter.hasNext() && !m_bStop) {
						BaseFileInfo fileInfo = iter.next();
						downloadSingleFile(fileInfo, cloudFileInfo, cloudFileInfo.getSize(), currentSize, false);
						if (cloudFileInfo.m_syncSuccList == null) {
							cloudFileInfo.m_syncSuccList = new ArrayList<BaseFileInfo>();
						}
						cloudFileInfo.m_syncSuccList.add(fileInfo);
						currentSize += fileInfo.getSize();
						iter.remove();
					}
				}
				// record the last modify date for comparing with cloud.
				setFolderInfo(cloudFileInfo);
			} else {
				downloadSingleFile(cloudFileInfo, cloudFileInfo, cloudFileInfo.getSize(), 0, false);
			}
		} finally {
			m_bStop = false;
			MyLog.addLog(Tag, "download[E]", false);
		}
	}

	@Override
	public void downloadPreviewFile(BaseFileInfo cloudFileInfo) throws CloudException {
		MyLog.addLog(Tag, "downloadPreviewFile[S]", false);
		try {
			getAuthToken();
			if (!isExistInCloud(cloudFileInfo)) {
				MyLog.addLog(Tag, "downloadPreviewFile " + cloudFileInfo.getName() + " ,data not exist in cloud ", false);
				throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
			}
			// A preview is also skipped when the cancel flag is set, not only on a sync stop.
			if (!CloudAPIManager.cancelFlag && !CloudAPIManager.m_bStopSync) {
				downloadSingleFile(cloudFileInfo, cloudFileInfo, cloudFileInfo.getSize(), 0, true);
			}
		} finally {
			MyLog.addLog(Tag, "downloadPreviewFile[E]", false);
		}
	}

	/**
	 * <p>
	 * Download one file by its remote path into the temp folder, then move it to its full path
	 * and take over the cloud size and dates.
	 * </p>
	 */
	private void downloadSingleFile(BaseFileInfo fileInfo, BaseFileInfo progressInfo, long totalSize, long sentSize, boolean bPreview)
			throws CloudException {
		java.io.File tempFile = null;
		FileOutputStream out = null;
		FileMetadata metadata;
		try {
			java.io.File folder = FileUtils.getFolder(PreferenceManager.getInstance(context).getInfo().getDataPath(), ".temp");
			tempFile = new java.io.File(folder, new java.io.File(fileInfo.getFullPathName()).getName());
			out = new FileOutputStream(tempFile);
			if (bPreview) {
				fosPreview = out;
			} else {
				fos = out;
			}
			metadata = mClient.files().download(fileInfo.getRemotePath()).download(out,
					progress(progressInfo, totalSize, sentSize, bPreview ? ACTION_PREVIEW_UPDATE_UI : ACTION_UPDATE_UI));
			out.close();
			FileUtils.moveFile(tempFile.getAbsolutePath(), fileInfo.getFullPathName());
		} catch (FileNotFoundException e) {
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} catch (NotAllowOverwriteException e) {
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} catch (FileMoveFailedException e) {
			throw new CloudException(e, CloudError.FILE_WRITE_ERROR);
		} catch (IOException e) {
			if (FILENAME_TOOLONG.equals(e.getMessage())) {
				throw new CloudException(e, CloudError.FILE_NAME_OR_PATH_TOO_LONG);
			}
			throw convert(e);
		} catch (DbxException e) {
			throw convert(e);
		} finally {
			close(out);
			if (bPreview) {
				fosPreview = null;
			} else {
				fos = null;
			}
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
		CloudAPIManager.bDownloadSuccess = true;
		setFileProperty(fileInfo, metadata);
	}

	/**
	 * <p>
	 * Give a folder the newest date of the files directly in it. Request failures are only
	 * logged.
	 * </p>
	 */
	@Override
	public void setFolderInfo(BaseFileInfo folderInfo) {
		if (mClient == null || folderInfo == null || folderInfo.getName() == null || folderInfo.getFolderGuid() == null) {
			return;
		}
		try {
			ListFolderResult result = mClient.files().listFolder(folderInfo.getFolderGuid() + "/" + folderInfo.getName());
			Date lastModified = null;
			while (true) {
				for (Metadata metadata : result.getEntries()) {
					if (metadata instanceof FileMetadata && (lastModified == null
							|| lastModified.before(((FileMetadata) metadata).getServerModified()))) {
						lastModified = ((FileMetadata) metadata).getServerModified();
					}
				}
				if (!result.getHasMore()) {
					break;
				}
				result = mClient.files().listFolderContinue(result.getCursor());
			}
			if (lastModified != null) {
				folderInfo.setCloudLastModifyDate(lastModified);
			}
		} catch (DbxException e) {
			MyLog.addLog(Tag, "setFolderInfo request failed " + e, false);
		}
	}

	/**
	 * Allocated minus used space; 0 when the request fails.
	 */
	private long getFreeSize() throws CloudException {
		try {
			SpaceUsage usage = mClient.users().getSpaceUsage();
			SpaceAllocation allocation = usage.getAllocation();
			long allocated = allocation.isIndividual() ? allocation.getIndividualValue().getAllocated()
					: allocation.isTeam() ? allocation.getTeamValue().getAllocated() : 0;
			return allocated - usage.getUsed();
		} catch (DbxException e) {
			throw convert(e);
		}
	}

	@Override
	public CloudUser getUser() throws CloudException {
		CloudUser user = new CloudUser();
		user.setCloudType("Dropbox");
		try {
			getAuthToken();
			FullAccount account = mClient.users().getCurrentAccount();
			user.setUserName(account.getEmail());
			user.setmUserId(account.getAccountId());
			user.setQuato(getFreeSize());
		} catch (DbxException e) {
			throw convert(e);
		}
		return user;
	}

	@Override
	public void stopSync() {
		MyLog.addLog(Tag, "stopSync[S]", false);
		// The streams are closed so that a blocked read or write fails.
		m_bStop = true;
		close(fileStream);
		close(fos);
		MyLog.addLog(Tag, "stopSync[E]", false);
	}

	@Override
	public void stopDownload() {
		close(fosPreview);
	}
}
