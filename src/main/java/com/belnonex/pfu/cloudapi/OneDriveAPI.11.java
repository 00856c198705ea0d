package com.belnonex.pfu.cloudapi;
import android.content.Context;
import android.content.Intent;

import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IDriveItemSearchCollectionPage;
import com.microsoft.graph.extensions.IGraphServiceClient;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * OneDrive client backed by the Graph SDK. Each lookup below starts an asynchronous Graph request
 * on a new thread, then blocks the caller on a private monitor until the success or failure
 * callback signals it.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider {
	private Context m_Context = null;
	private String m_scansnapRefPath = "";
	private long freeSize = 0L;
	private String email = "";
	private String userId = "";

	private IGraphServiceClient mGraphServiceClient = null;

	@Override
	public void setFolderInfo(final BaseFileInfo fileInfo) {
		MyLog.addLog("OneDriveAPI", "OneDrive setFolderInfo[S]", false);

		// One-element arrays let the anonymous callbacks hand results back, since they can only
		// capture effectively final locals.
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};

		// With no remote item id there is nothing to look up, so the method returns without
		// touching fileInfo.
		if((fileInfo.getRemotePath() != null) && (!fileInfo.getRemotePath().equals(""))) {

			try {
				new Thread() {
					@Override
					public void run() {
						mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).buildRequest().get(new ICallback<DriveItem>() {
							@Override
							public void success(DriveItem result) {
								JsonObject rowObject = result.getRawObject();
								if (rowObject != null) {
									if (rowObject.get("id").getAsString() != null) {
										if (rowObject.has("fileSystemInfo")) {
											// Only the first 19 characters are matched, read as
											// GMT. "2020-01-02T03:04:05.123Z" parses as 03:04:05
											// GMT, and the fraction and "Z" are ignored.
											String strLastModifyDate = rowObject.get("fileSystemInfo").getAsJsonObject().get("lastModifiedDateTime").getAsString();
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
											try {
												fileInfo.setCloudLastModifyDate(sdf.parse(strLastModifyDate));
												fileInfo.setCloudModifyDateThisTime(sdf.parse(strLastModifyDate));
											} catch (ParseException e) {
												err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
											}
										}
									}
								}
								synchronized (WaitObj) {
									WaitObj.notify();
								}
								bNeedWait[0] = false;
								MyLog.addLog("OneDriveAPI", "setFolderInfo success call end", false);
							}

							@Override
							public void failure(ClientException ex) {
								if (ex.getMessage() != null) {
									// Only a "Not Found" message is reported as missing data;
									// every other failure, including one with no message, counts
									// as a network error.
									if(ex.getMessage().contains("Not Found")) {
										err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
									} else {
										err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
								} else {
									err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
								}
								synchronized (WaitObj) {
									WaitObj.notify();
								}
								bNeedWait[0] = false;
								MyLog.addLog("OneDriveAPI", "setFolderInfo failure call end." + ex, false);
							}
						});
					}
				}.start();
				// The caller waits only while neither callback has cleared the flag.
				if (bNeedWait[0]) {
					synchronized (WaitObj) {
						WaitObj.wait();
					}
				}
			} catch (IllegalArgumentException ex) {
				err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
			} catch (NullPointerException ex) {
				err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
			} catch (InterruptedException ex) {
				err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
			} catch (Exception ex) {
				err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
			} finally {
				MyLog.addLog("OneDriveAPI", "OneDrive setFolderInfo[E]", false);
				if (err[0] != null) {
					MyLog.addLog("OneDriveAPI", "OneDrive setFolderInfo Exception:" + CloudException.CloudError.NETWORK_ERROR, false);
				}
			}
		}
	}

	/**
	 * Finds the remote item for fileInfo, first by its stored id, then by a name search in
	 * folderId. The first error left after both steps is thrown.
	 */
	private void setFileInfoByName(final BaseFileInfo fileInfo, final String folderId) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive setFileInfoByName[S]", false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};

		try {
			// Index 0 holds the raw name for exact comparison with search results; index 1 holds
			// the URL-encoded form used as the search query.
			final String[] strFileName = {"", ""};
			strFileName[0] = fileInfo.getName();
			try {
				strFileName[1] = URLEncoder.encode(fileInfo.getName(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			final String[] strFolderGuid = {""};
			// A null or empty folderId falls back to the share path.
			if((folderId == null) || (folderId.equals(""))) {
				strFolderGuid[0] = GetSharePath();
			} else {
				strFolderGuid[0] = folderId;
			}

			final boolean[] bFindFile = {false};
			if((fileInfo.getRemotePath() != null) && (!fileInfo.getRemotePath().equals(""))){
				new Thread() {
					@Override
					public void run() {
						mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).buildRequest().get(new ICallback<DriveItem>() {
							@Override
							public void success(DriveItem result) {
								JsonObject rowObject = result.getRawObject();
								if(rowObject != null) {
									if (rowObject.get("id").getAsString() != null && rowObject.get("id").getAsString() != "") {
										try {
											if (rowObject.has("fileSystemInfo")) {
												String strLastModifyDate = rowObject.get("fileSystemInfo").getAsJsonObject().get("lastModifiedDateTime").getAsString();
												SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
												sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
												fileInfo.setCloudLastModifyDate(sdf.parse(strLastModifyDate));
												fileInfo.setCloudModifyDateThisTime(sdf.parse(strLastModifyDate));
											}
											bFindFile[0] = true;
										} catch (ParseException e) {
											err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
										}
									}
								} else {
									err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
								}
								synchronized (WaitObj) {
									WaitObj.notify();
								}
								bNeedWait[0] = false;
								MyLog.addLog("OneDriveAPI", "setFileInfoByName success call end", false);
							}

							@Override
							public void failure(ClientException ex) {
								if (ex.getMessage() != null) {
									if(ex.getMessage().contains("Not Found")) {
										err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
									} else {
										err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
								} else {
									err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
								}
								synchronized (WaitObj) {
									WaitObj.notify();
								}
								bNeedWait[0] = false;
								MyLog.addLog("OneDriveAPI", "setFileInfoByName failure call end." + ex, false);
							}
						});
					}
				}.start();
				if (bNeedWait[0]) {
					synchronized (WaitObj) {
						WaitObj.wait();
					}
				}
			}
			// The id lookup found nothing or failed, so its error is discarded and the name search
			// alone decides the outcome.
			if(bFindFile[0] == false) {
				err[0] = null;
				final IDriveItemSearchCollectionPage[] nextCollectionPage = {null};
				final ICallback<IDriveItemSearchCollectionPage> callback = new ICallback<IDriveItemSearchCollectionPage>() {
					@Override
					public void success(IDriveItemSearchCollectionPage result) {
						nextCollectionPage[0] = result;
						err[0] = searchFileCallback(result, strFolderGuid, strFileName, fileInfo);
						synchronized (WaitObj) {
							WaitObj.notify();
						}
						bNeedWait[0] = false;
						MyLog.addLog("OneDriveAPI", "setFileInfoByName(CallbackSearch) success call end", false);
					}

					@Override
					public void failure(ClientException ex) {
						err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) {
							WaitObj.notify();
						}
						bNeedWait[0] = false;
						MyLog.addLog("OneDriveAPI", "setFileInfoByName(CallbackSearch) failure call end" + ex, false);
					}
				};
				// The first pass sends the search; later passes follow the previous page's
				// next-page link through the same callback. The loop ends when there is no next
				// page or a page reports an error.
				do {
					bNeedWait[0] = true;
					if(nextCollectionPage[0] == null) {
						new Thread() {
							@Override
							public void run() {
								mGraphServiceClient.getMe().getDrive().getItems(m_scansnapRefPath).getSearch(strFileName[1]).buildRequest().get(callback);
							}
						}.start();
					} else{
						new Thread() {
							@Override
							public void run() {
								nextCollectionPage[0].getNextPage().buildRequest().get(callback);
							}
						}.start();
					}
					if(bNeedWait[0]) {
						synchronized (WaitObj) {
							WaitObj.wait();
						}
					}
					if(err[0] != null) {
						MyLog.addLog("OneDriveAPI", "setFileInfoByName(CallbackSearch) CloudException" + err[0], false);
						break;
					}
				}while((nextCollectionPage[0] != null) && (nextCollectionPage[0].getNextPage() != null));
			}
		} catch (IllegalArgumentException ex) {
			err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException ex) {
			err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException ex) {

			err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive setFileInfoByName[E]", false);
			if (err[0] != null) {
				throw err[0];
			}
		}
	}

	/**
	 * Scans one page of search results for an item whose parent id equals strFolderGuid[0] and
	 * whose name equals the raw file name, case-sensitively. The first match in the page sets
	 * fileInfo's remote path and dates. A page with no match returns null, so it is not an error.
	 */
	private CloudException searchFileCallback(IDriveItemSearchCollectionPage result,
								String[] strFolderGuid, String[] strFileName, BaseFileInfo fileInfo) {
		JsonObject rowObject = result.getRawObject();
		CloudException err = null;
		if(rowObject != null) {
			JsonArray valueArray = rowObject.get("value").getAsJsonArray();
			if (valueArray != null) {
				for (int i = 0; i < valueArray.size(); i++) {
					JsonObject spcifyValue = valueArray.get(i).getAsJsonObject();
					String strLocalParentId = spcifyValue.get("parentReference").getAsJsonObject().get("id").getAsString();
					String strFilename = spcifyValue.get("name").getAsString();
					if ((strFolderGuid[0] != null) && (strFolderGuid[0].equals(strLocalParentId))) {
						if (strFileName[0].equals(strFilename)) {
							fileInfo.setRemotePath(spcifyValue.get("id").getAsString());
							try {
								if (spcifyValue.has("fileSystemInfo")) {
									String strLastModifyDate = spcifyValue.get("fileSystemInfo").getAsJsonObject().get("lastModifiedDateTime").getAsString();
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
									sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
									fileInfo.setCloudLastModifyDate(sdf.parse(strLastModifyDate));
									fileInfo.setCloudModifyDateThisTime(sdf.parse(strLastModifyDate));
								}
							} catch (ParseException e) {
								err = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
								return err;
							}
							break;
						}
					}
				}
			} else {
				err = new CloudException(CloudException.CloudError.NETWORK_ERROR);
				MyLog.addLog("OneDriveAPI", "searchFileCallback CloudException" + err, false);
			}
		} else {
			err = new CloudException(CloudException.CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI", "searchFileCallback CloudException" + err, false);
		}
		return err;
	}


	/**
	 * The broadcast carries no extras. Receivers are expected to read the percentage back from
	 * fileInfo, so setProgress must run before the send.
	 */
	private void notifyProgress(BaseFileInfo fileInfo, int nPercent, boolean bPreview) {
		MyLog.addLog("OneDriveAPI", "OneDrive notifyProgress[S]", false);
		fileInfo.setProgress(nPercent);
		Intent intent = new Intent();
		if(bPreview) {
			intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.preview.download.update.ui");
		} else {
			intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
		}
		m_Context.sendBroadcast(intent);
		MyLog.addLog("OneDriveAPI", "OneDrive notifyProgress[E]", false);
	}

	/**
	 * Maps a service error object to a CloudError. The code field is checked before the message,
	 * and messages must match exactly. A null object or an unrecognised message yields
	 * defaultError.
	 */
	private CloudException.CloudError getCloudError(JSONObject error, CloudException.CloudError defaultError) {
		MyLog.addLog("OneDriveAPI", "OneDrive getCloudError[S]", false);
		CloudException.CloudError err = CloudException.CloudError.NETWORK_ERROR;
		if (error != null) {
			// optString returns "" for an absent key, so the equals checks below never see null.
			String strCode = error.optString("code");
			String strMessage = error.optString("message");
			if (strCode.equals("resource_not_found")) {
				err = CloudException.CloudError.CLOUD_DATA_NOT_EXIST;
			} else if(strCode.equals("request_body_invalid")) {
				err = CloudException.CloudError.CLOUD_FILE_RENAME_ILLEGAL_LETTER;
			} else if (strMessage.equals("An error occured on the client during the operation.")
						|| strMessage.equals("The user has is logged out.")
						|| strMessage.equals("Another login operation is already in progress.")

						|| strMessage.equals("The provided path does not contain an upload_location.")
						|| strMessage.equals("Non-instantiable class")

						|| strMessage.equals("An error occured while communicating with the server during the operation. Please try again later.")) {
				err = defaultError;
			} else if (strMessage.equals("The user cancelled the login operation.")) {
				err = CloudException.CloudError.USER_CANCEL;
			} else if (strMessage.equals("The user could not be authenticated or the grant is expired. The user must first sign in and if needed grant the client application access to the requested scope.")) {
				err = CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR;
			} else if (strMessage.equals("The user has denied access to the scope requested by the client application.")) {
				err = CloudException.CloudError.USER_CANCEL;
			} else {
				err = defaultError;
			}
		} else {
			err = defaultError;
		}
		MyLog.addLog("OneDriveAPI", "OneDrive getCloudError[E]", false);
		return err;
	}

	/**
	 * Determines whether or not connected to the network.
	 */
	private static boolean isNetworkConnected(Context _context) {
		MyLog.addLog("OneDriveAPI", "OneDrive isNetworkConnected(S)", false);
		// Any status other than fully connected, including connecting, counts as offline.
		if(OSUtils.getLocalNetWorkInfo(_context).getConnectStatus() == OSUtils.LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED) {
			MyLog.addLog("OneDriveAPI", "isNetworkConnected -> over -> Network connected ", false);
			MyLog.addLog("OneDriveAPI", "OneDrive isNetworkConnected(E)", false);
			return true;
		} else {
			MyLog.addLog("OneDriveAPI", "isNetworkConnected -> over -> Not Network connected ", false);
			MyLog.addLog("OneDriveAPI", "OneDrive isNetworkConnected(E)", false);
			return false;
		}
	}

	Future<InputStream> previewFuture;
	@Override
	public void stopDownload() {
		// cancel(true) may interrupt a running preview download. The static flag is set even when
		// no download is in progress.
		if (previewFuture != null) {
			previewFuture.cancel(true);
		}
		PreviewActivity.m_bCancelDownload = true;
	}

	@Override
	public CloudUser getUser() throws CloudException {
		// Both calls must finish before the fields read below are used.
		getCloudUserInfo("me/");
		getCloudUserInfo("me/skydrive/quota");

		CloudUser clouduser = new CloudUser();
		clouduser.setCloudType("OneDrive");
		// A free size of 0 leaves the quota unset on the returned user.
		if(freeSize != 0){
			clouduser.setQuato(freeSize);
		}
		// The user id is set only together with a non-empty email.
		if (email != null && !email.equals("")) {
			clouduser.setUserName(email);
			clouduser.setmUserId(userId);
		}
		return clouduser;
	}
}
