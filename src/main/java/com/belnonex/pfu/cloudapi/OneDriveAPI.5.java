package com.belnonex.pfu.cloudapi;

import android.content.Context;
import android.util.Log;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.services.msa.LiveConnectSession;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * OneDrive implementation of CloudAPI built on a Graph service client and a LiveConnectSession;
 * every public operation logs in again first if the session is missing or expired.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider {

	private JsonObject result = null;
	private Context m_Context = null;
	private LiveConnectSession m_ConnectSession = null;
	private IGraphServiceClient mGraphServiceClient = null;
	private boolean m_bKeepChangedKey = true;

	@Override
	public void upload(BaseFileInfo uploadFile) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive upload[S]", false);

		if (uploadFile == null) {
			MyLog.addLog("OneDriveAPI", "OneDrive upload[E]", false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}
		// An authentication failure during re-login logs out before the error is rethrown.
		if (m_ConnectSession == null || m_ConnectSession.isExpired()) {
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "upload CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive upload[E]", false);
				throw e;
			}
		}

		long upload_size = 0;

		try {
			// file type 3 is a folder
			if (uploadFile.getFileType() == 3) {
				// For a folder upload, the size is the sum of the files in its sync list.
				for (BaseFileInfo uploadInfo : uploadFile.m_syncList) {
					upload_size += uploadInfo.getSize();
				}
			} else {
				upload_size = uploadFile.getSize();
			}

			// Free space is checked only when no remote path is set.
			if ((uploadFile.getRemotePath() == null) || uploadFile.getRemotePath().equals("")) {
				Log.i("OneDriveAPI", "Auto Upload File (" + uploadFile.getName() + ")" + " : " +
						"Check Cloud Size！");
				if (upload_size > getCloudFreeSize()) {
					MyLog.addLog("OneDriveAPI", "OneDrive upload[E]", false);
					throw new CloudException(CloudException.CloudError.EXCEEDED_MAX_SIZE);
				}
			}

			if (uploadFile.getFileType() == 3)
				uploadMultiFile(uploadFile);
			else
				uploadSingleFile(uploadFile);
		} catch (CloudException e) {
			MyLog.addLog("OneDriveAPI", "upload CloudException" + e, false);
			throw e;
		}

		MyLog.addLog("OneDriveAPI", "OneDrive upload[E]", false);
	}

	@Override
	public void download(BaseFileInfo downloadFile) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive download[S]", false);

		if (downloadFile == null) {
			MyLog.addLog("OneDriveAPI", "OneDrive download[E]", false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}
		if (m_ConnectSession == null || m_ConnectSession.isExpired()) {
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "download CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive download[E]", false);
				throw e;
			}
		}

		try {
			// Called for its side effect; the returned share path is not used here.
			GetSharePath();
		} catch (CloudException e) {
			MyLog.addLog("OneDriveAPI", "download CloudException" + e, false);
			throw e;
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive download[E]", false);
		}

		// check if the file exists
		if (!isExistInCloud(downloadFile)) {
			MyLog.addLog("OneDriveAPI", "OneDrive download[E]", false);
			throw new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
		}

		// Downloads go to a ".temp" directory under the data path, which is created if it is
		// absent. If creating it fails, FILE_WRITE_ERROR is thrown.
		String filePath = PreferenceInfo.getInstance().getDataPath() + "/.temp";
		File file = new File(filePath);
		if (!file.exists() && !file.mkdirs()) {
			MyLog.addLog("OneDriveAPI", "OneDrive download[E]", false);
			throw new CloudException(CloudException.CloudError.FILE_WRITE_ERROR);
		}

		try {
			if (downloadFile.getFileType() == 3)
				downloadMultiFile(downloadFile, filePath);
			else
				downloadSingleFile(downloadFile, filePath);
		} catch (CloudException e) {
			MyLog.addLog("OneDriveAPI", "download CloudException" + e, false);
			throw e;
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive download[E]", false);
		}
	}

	@Override
	public void setKeepChangedKey(boolean bFlag) {
		// Controls whether getCloudFileInfo stores the folder id and change key after a successful
		// listing.
		m_bKeepChangedKey = bFlag;
	}

	@Override
	public void getCloudFileInfo(final ArrayList<BaseFileInfo> fileList, String strFolderRefPath, final int nMode) throws
			CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfo[S]", false);

		// nMode must be 0 (all), 1 (jpg), 2 (pdf) or 3; any other value, or a null list or path,
		// is reported as NETWORK_ERROR.
		if (null == fileList || null == strFolderRefPath || (nMode != 0 && nMode != 2 && nMode !=
				1 && nMode != 3)) {
			MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfo[E]", false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		/** Callback Response **/
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};

		final String[] strFolderRefPathTemp = {""};
		final long[] lFileCount = {0};

		if (m_ConnectSession == null || m_ConnectSession.isExpired()) {
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "getCloudFileInfo CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfo[E]", false);
				throw e;
			}
		}

		strFolderRefPathTemp[0] = strFolderRefPath;
		// An empty folder reference means the share folder returned by GetSharePath.
		if (strFolderRefPathTemp[0] == null || strFolderRefPathTemp[0].equals("")) {
			strFolderRefPathTemp[0] = GetSharePath();
		}

		try {
			result = null;
			final IDriveItemCollectionPage[] nextCollectionPage = {null};

			// CallBack setting
			ICallback<IDriveItemCollectionPage> CallbackGetCloudFile =
					new ICallback<IDriveItemCollectionPage>() {
						@Override
						public void success(IDriveItemCollectionPage nextPage) {
							nextCollectionPage[0] = nextPage;
							err[0] = getCloudFileCallback(fileList, nextPage, lFileCount, nMode);

							synchronized (WaitObj) {
								WaitObj.notify();
							}

							bNeedWait[0] = false;

							MyLog.addLog("OneDriveAPI", "getCloudFileInfo(CallbackGetFile) success call end", false);
						}

						@Override
						public void failure(ClientException ce) {
							err[0] = new CloudException(ce, CloudException.CloudError.NETWORK_ERROR);

							synchronized (WaitObj) {
								WaitObj.notify();
							}

							bNeedWait[0] = false;

							MyLog.addLog("OneDriveAPI", "getCloudFileInfo(CallbackGetFile) failure call end" + ce, false);
						}
					};

			// Fetches one page per pass on a new thread and blocks on WaitObj until the callback's
			// success or failure notifies. The loop ends on the first error or when a page has no
			// next page.
			while (true) {
				bNeedWait[0] = true;

				// The first pass lists the folder's children; later passes follow the previous
				// page's next-page link.
				if (nextCollectionPage[0] == null) {
					new Thread() {
						@Override
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(strFolderRefPathTemp[0]).getChildren().buildRequest()
									.get
											(CallbackGetCloudFile);
						}
					}.start();
				} else {
					new Thread() {
						@Override
						public void run() {
							nextCollectionPage[0].getNextPage().buildRequest().get(CallbackGetCloudFile);
						}
					}.start();
				}

				if (bNeedWait[0]) {
					synchronized (WaitObj) {
						WaitObj.wait();
					}
				}

				if (err[0] != null) {
					MyLog.addLog("OneDriveAPI", "getCloudFileInfo(CallbackGetFile) CloudException" + err[0], false);
					break;
				} else if (nextCollectionPage[0] == null || nextCollectionPage[0].getNextPage() == null) {
					break;
				}
			}

			// Take down temporary variables
			result = null;

			// The folder id and its last-modified time are stored as the change key only after
			// every page was read without error, and only while setKeepChangedKey has not turned
			// this off.
			if (m_bKeepChangedKey && err[0] == null) {
				CloudPreferenceInfo.getInstance().setStrFolderGuId(strFolderRefPathTemp[0]);
				CloudPreferenceInfo.getInstance().setStrChangedKey(getLastModifiedTime(strFolderRefPathTemp[0]));
				CloudPreferenceManager.saveCloudSetting(m_Context, CloudPreferenceInfo.getInstance());
			}
		} catch (IllegalArgumentException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfo[E]", false);

			// CallBack ERR process Error flag set
			if (err[0] != null) {
				// Errors from the callback and from the exceptions caught above are all thrown
				// here, after the end log line.
				throw err[0];
			}
		}
	}

	/**
	 * Converts one page of children into file entries and appends them to fileList. It returns the
	 * error instead of throwing because it runs on the callback thread; null means the page was
	 * fully processed.
	 */
	private CloudException getCloudFileCallback(ArrayList<BaseFileInfo> fileList, IDriveItemCollectionPage nextPage,
												long[] filecount, int nMode) {
		// Take down temporary variables
		result = null;
		BaseFileInfo file = null;

		// Get one hierarchy under the specified folder ID & trace by "getNextPage"
		result = nextPage.getRawObject();
		if (null == result) {
			CloudException e = new CloudException(CloudException.CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI", "getCloudFileCallback CloudException" + e, false);
			return e;
		}

		// Acquire each object info directly under by analyzing the acquired JSON
		JsonArray data = result.get("value").getAsJsonArray();
		if (null == data) {
			CloudException e = new CloudException(CloudException.CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI", "getCloudFileCallback CloudException" + e, false);
			return e;
		}

		// The count adds up across all pages. With 200-item pages, the 51st page takes the total
		// to 10200 and the listing stops before that page's items are added.
		filecount[0] += data.size();
		if (filecount[0] > 10000) {
			return new CloudException(CloudException.CloudError.CLOUD_FILE_OVER_10000);
		}

		// nMode: 0 = all, 1 = jpg, 2 = pdf, 3 = folder
		for (int id = 0; id < data.size(); id++) {
			JsonObject object = data.get(id).getAsJsonObject();
			// Items with a photo facet are kept in modes 0, 1 and 3, and only if their extension
			// is .jpg or .jpeg in any case. For example, "IMG.JPEG" gives ".jpeg".
			if (object.has("photo") && (nMode == 0 || nMode == 1 || nMode ==
					3)) {
				int nEndIndex = object.get("name").getAsString().lastIndexOf((int) '.');
				if (nEndIndex == -1) {
					continue;
				} else {
					String strSubName = object.get("name").getAsString().substring(nEndIndex, object.get("name").getAsString
							().length()).toLowerCase();
					if (!strSubName.equals(".jpg") && !strSubName.equals(".jpeg")) {
						continue;
					}
				}
				// checkFileName sees the name without its extension: "scan.jpg" gives "scan".
				nEndIndex = object.get("name").getAsString().lastIndexOf(".");
				String strName = null;
				if (nEndIndex == -1) {
					strName = object.get("name").getAsString();
				} else {
					strName = object.get("name").getAsString().substring(0, nEndIndex);
				}

				if (checkFileName(strName) == false) {
					continue;
				}

				file = new JpgFileInfo();
				file.setRemotePath(object.get("id").getAsString());
				file.setStrName(object.get("name").getAsString());
				file.setFileType(1);
				file.setSize(object.get("size").getAsLong());
				try {
					if (object.has("fileSystemInfo")) {
						String nownt_Date = object.get("fileSystemInfo").getAsJsonObject().get
								("lastModifiedDateTime").getAsString();
						// The timestamp is read as GMT. Text after the seconds, such as fractions
						// or a zone suffix, is ignored because parse does not have to consume the
						// whole string.
						SimpleDateFormat oneDriveDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						oneDriveDate.setTimeZone(TimeZone.getTimeZone("GMT"));
						Date dateModify = oneDriveDate.parse(nownt_Date);
						file.setCloudModifyDateThisTime(dateModify);
						((JpgFileInfo) file).setCloudLastModifyDate(dateModify);
						file.setDate(dateModify);
					}
				} catch (ParseException e) {
					// One unparsable date abandons the rest of the page and is reported as
					// NETWORK_ERROR.
					return new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}

				fileList.add(file);
			} else if (object.has("file") && (nMode == 0 || nMode == 2 || nMode ==
					3)) {
				// names shorter than the ".pdf" suffix cannot be PDF files
				if (object.get("name").getAsString().length() < 4) {
					continue;
				}
				// The last four characters are compared in lower case, so "Doc.PDF" matches
				// ".pdf".
				String strTypeName = object.get("name").getAsString().substring(object.get("name").getAsString()
						.length()
						- 4, object.get("name").getAsString().length()).toLowerCase();
				if (!strTypeName.equals(".pdf")) {
					continue;
				}
				int nEndIndex = object.get("name").getAsString().lastIndexOf(".");
				String strName = null;
				if (nEndIndex == -1) {
					strName = object.get("name").getAsString();
				} else {
					strName = object.get("name").getAsString().substring(0, nEndIndex);
				}

				if (checkFileName(strName) == false) {
					continue;
				}

				file = new PdfFileInfo();
				file.setRemotePath(object.get("id").getAsString());
				file.setStrName(object.get("name").getAsString());
				file.setFileType(2);
				file.setSize(object.get("size").getAsLong());
				try {
					if (object.has("fileSystemInfo")) {
						String nownt_Date = object.get("fileSystemInfo").getAsJsonObject().get
								("lastModifiedDateTime").getAsString();
						SimpleDateFormat oneDriveDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						oneDriveDate.setTimeZone(TimeZone.getTimeZone("GMT"));
						Date dateModify = oneDriveDate.parse(nownt_Date);
						file.setCloudModifyDateThisTime(dateModify);
						((PdfFileInfo) file).setCloudLastModifyDate(dateModify);
						file.setDate(dateModify);
					}
				} catch (ParseException e) {
					return new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}

				fileList.add(file);
			}
			else if (object.has("folder") && (nMode == 0)) {
				if (checkFileName(object.get("name").getAsString()) == false) {
					continue;
				}

				file = new FolderFileInfo();
				file.setRemotePath(object.get("id").getAsString());
				file.setStrName(object.get("name").getAsString());
				file.setFileType(3);
				try {
					if (object.has("fileSystemInfo")) {
						String nownt_Date = object.get("fileSystemInfo").getAsJsonObject().get
								("lastModifiedDateTime").getAsString();
						SimpleDateFormat oneDriveDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						oneDriveDate.setTimeZone(TimeZone.getTimeZone("GMT"));
						Date dateModify = oneDriveDate.parse(nownt_Date);
						file.setCloudModifyDateThisTime(dateModify);
						((FolderFileInfo) file).setCloudLastModifyDate(dateModify);
						file.setDate(dateModify);
					}
				} catch (ParseException e) {
					return new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}
				fileList.add(file);
			}
		}

		return null;
	}

}
