package com.belnonex.pfu.cloudapi;

import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.services.msa.LiveConnectSession;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * OneDrive implementation of CloudAPI; it also serves as the Graph client's authentication
 * provider.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider {

	private LiveConnectSession m_ConnectSession = null;
	private boolean m_bCancleFlag = false;
	private IGraphServiceClient mGraphServiceClient = null;
	/**
	 * The download runs on a pooled thread while the calling thread blocks on a monitor until a
	 * callback or catch block wakes it.
	 */
	final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
	Future<InputStream> previewFuture;


	@Override
	public boolean isMultiSyncFolderInCloud() throws CloudException {
		// OneDrive always reports a single sync folder.
		return false;
	}


	@Override
	public void downloadPreviewFile(final BaseFileInfo fileInfo) throws CloudException {

		MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[S]", false);
		if (fileInfo == null) {
			MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[E]", false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		// 期限チェック
		if (m_ConnectSession == null || m_ConnectSession.isExpired()) {
			try {
				LoginAgain();
			} catch (CloudException cloudEx) {
				// An authentication failure also logs out before rethrowing, so the stale session
				// is not reused.
				if (cloudEx.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
					Logout();
				}

				MyLog.addLog("OneDriveAPI", "downloadPreviewFile CloudException" + cloudEx, false);
				MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[E]", false);
				throw cloudEx;
			}
		}

		try {
			GetSharePath();
		} catch (CloudException e) {
			MyLog.addLog("OneDriveAPI", "downloadPreviewFile CloudException" + e, false);
			throw e;
		}

		if (isExistInCloud(fileInfo) == false) {
			MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[E]", false);
			throw new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
		}

		String strTempDir = PreferenceInfo.getInstance().getDataPath() + "/.temp";

		java.io.File fTempDir = new java.io.File(strTempDir);
		if (fTempDir.exists() == false) {
			if (fTempDir.mkdirs() == false) {
				MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[E]", false);
				throw new CloudException(CloudException.CloudError.FILE_WRITE_ERROR);
			}
		}

		try {
			final CloudException err[] = new CloudException[]{null};
			final Object WaitObj = new Object();
			final boolean[] bNeedWait = new boolean[]{true};
			final String strFileId = fileInfo.getRemotePath();
			final String tmpFilePath = strTempDir + java.io.File.separator + fileInfo.getName() + ".tmp";

			// The limit counts bytes in the platform charset, including the ".tmp" suffix: a
			// 251-byte name gives 255 and passes, while 252 bytes fails.
			if ((fileInfo.getName() + ".tmp").getBytes().length > 255) {
				throw new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
			}

			java.io.File tmpFile = null;

			try {
				tmpFile = new java.io.File(tmpFilePath);
				if (CloudAPIManager.cancelFlag) {
					err[0] = new CloudException(CloudException.CloudError.USER_STOP);
					// Returning here still runs the finally block below, which throws the
					// USER_STOP error just stored.
					return;
				}

				previewFuture = executor.submit(new Callable<InputStream>() {
					public InputStream call() throws Exception {
						try {
							downloadFileFromOneDrive(strFileId, tmpFilePath, new IProgressCallback<InputStream>() {
								@Override
								public void progress(long current, long max) {
									// Percent of bytes received, for example 512 of 2048 gives 25.
									int i = (int) (long) ((current * 100.0) / max);
									fileInfo.setProgress(i);
									notifyProgress(fileInfo, i, true);
									if (CloudAPIManager.cancelFlag) {
										err[0] = new CloudException(CloudException.CloudError.USER_STOP);
										fileInfo.setProgress(0);
										// Every exit path stores any error, notifies WaitObj and
										// clears bNeedWait, so the waiting thread resumes exactly
										// once per download.
										synchronized (WaitObj) {
											WaitObj.notify();
										}
										bNeedWait[0] = false;
										return;
									}

								}

								@Override
								public void success(InputStream i) {
									MyLog.addLog("OneDriveAPI", "downloadPreviewFile downloadAsync success ", false);
									CloudAPIManager.bDownloadSuccess = true;
									synchronized (WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;
								}

								@Override
								public void failure(ClientException ex) {
									MyLog.addLog("OneDriveAPI", "downloadPreviewFile downloadAsync failure" + ex, false);


									err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									synchronized (WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;

								}
							});
						} catch (MalformedURLException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile MalformedURLException" + e, false);
							err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
							synchronized (WaitObj) {
								WaitObj.notify();
							}
							bNeedWait[0] = false;
						} catch (ProtocolException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile ProtocolException" + e, false);

							err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
							synchronized (WaitObj) {
								WaitObj.notify();
							}
							bNeedWait[0] = false;
						} catch (ClientException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile ClientException" + e, false);

							err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);

							synchronized (WaitObj) {
								WaitObj.notify();
							}
							bNeedWait[0] = false;


						} catch (FileNotFoundException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile FileNotFoundException" + e, false);

							err[0] = new CloudException(e, CloudException.CloudError.FILE_WRITE_ERROR);
							if (e.getMessage() != null) {
								// Android reports an over-long path only through this message
								// text, so it is mapped to the path-length error instead of a
								// generic write error.
								if (e.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
									err[0] = new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
								}
							}
							synchronized (WaitObj) {
								WaitObj.notify();
							}
							bNeedWait[0] = false;

						} catch (IOException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile IOException" + e, false);

							// Cancelling the preview closes the stream, which surfaces here as an
							// IOException, so it is reported as a user stop.
							if (PreviewActivity.m_bCancelDownload) {
								err[0] = new CloudException(CloudException.CloudError.USER_STOP);
							} else {
								err[0] = new CloudException(e, CloudException.CloudError.CLOUD_DATA_READ_ERROR);
							}

							synchronized (WaitObj) {
								WaitObj.notify();
							}
							bNeedWait[0] = false;
						} catch (Exception ex) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile Exception" + ex, false);
							err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
							synchronized (WaitObj) {
								WaitObj.notify();
							}
							bNeedWait[0] = false;
						}


						return null;
					}

				});

				// The wait is skipped when a callback has already cleared the flag before this
				// point.
				if (bNeedWait[0]) {
					synchronized (WaitObj) {
						WaitObj.wait();
					}
				}

				if (err[0] == null) {
					// Both cancel flags are reset here so the next download does not start out
					// cancelled.
					if (m_bCancleFlag || PreviewActivity.m_bCancelDownload) {
						PreviewActivity.m_bCancelDownload = false;
						m_bCancleFlag = false;
						err[0] = new CloudException(CloudException.CloudError.USER_STOP);
					} else {
						try {
							JsonObject raw = mGraphServiceClient.getMe()
											.getDrive()
											.getItems(strFileId)
											.buildRequest()
											.get()
											.getRawObject();
						if (raw.has("fileSystemInfo")) {
							JsonObject data = raw.get("fileSystemInfo").getAsJsonObject();
							if (data.has("lastModifiedDateTime")) {
								if (data.get("lastModifiedDateTime").getAsString() != null) {

									String cloudLastModifyDate = data.get("lastModifiedDateTime").getAsString();
									// The pattern stops at seconds, so any trailing fraction or
									// zone suffix in the text is ignored, and the value is read as
									// GMT.
									SimpleDateFormat CloudLastModifyDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
									CloudLastModifyDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
									fileInfo.setCloudLastModifyDate(CloudLastModifyDateFormat.parse(cloudLastModifyDate));
									fileInfo.setDate(CloudLastModifyDateFormat.parse(cloudLastModifyDate));
									fileInfo.setCloudModifyDateThisTime(CloudLastModifyDateFormat.parse(cloudLastModifyDate));
								}

							}
						} else {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile getLastModifiedDateTime failed", false);
						}
					} catch (ClientException e) {
						err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
						MyLog.addLog("OneDriveAPI", "downloadPreviewFile getLastModifiedDateTime ClientException" + e, false);
					}


						// Rename
						if (fileInfo.getFullPathName() != null) {
							java.io.File realfile = new java.io.File(fileInfo.getFullPathName());

							if (realfile.exists()) {
								java.io.File bakFile = new java.io.File(fileInfo.getFullPathName() + ".bak");
								bakFile.createNewFile();
								realfile.renameTo(bakFile);

								if (tmpFile.renameTo(realfile)) {
									bakFile.delete();
								} else {
									bakFile.renameTo(realfile);
								}
							} else {
								// If the move fails, the empty placeholder is removed so no
								// zero-length file is left behind.
								realfile.createNewFile();
								if (tmpFile.renameTo(realfile) == false) {
									realfile.delete();
								}
							}
						}

					}
				}

			} catch (Exception ex) {
				MyLog.addLog("OneDriveAPI", "downloadPreviewFile Exception" + ex, false);
				err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
			} finally {

				// After a successful rename the temp file no longer exists, so this delete only
				// clears leftovers from failed or cancelled downloads.
				previewFuture = null;
				if (tmpFile != null && tmpFile.exists()) {
					tmpFile.delete();
				}
				if (err[0] != null) {
					throw err[0];
				}
			}
		} catch (CloudException e) {
			MyLog.addLog("OneDriveAPI", "downloadPreviewFile CloudException" + e, false);
			throw e;
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[E]", false);
		}
	}
}
