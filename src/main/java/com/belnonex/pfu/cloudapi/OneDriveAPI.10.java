package com.belnonex.pfu.cloudapi;
import android.os.StatFs;

import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.IGraphServiceClient;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class OneDriveAPI extends CloudAPI	implements IAuthenticationProvider
{
	private boolean m_bCancleFlag = false;

    private IGraphServiceClient mGraphServiceClient = null;

	final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

	Future<InputStream> downloadFuture;

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so that a sibling such as "/data/ab" is not counted as inside "/data/a".
	 */
	private static boolean isInsideFolder(java.io.File base, java.io.File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(java.io.File.separator)) {
			basePath += java.io.File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

     private void downloadMultiFile(BaseFileInfo fileInfo, String storePath) throws CloudException {

 		MyLog.addLog("OneDriveAPI","OneDrive downloadMultiFile[S]", false);

 		// These are single-element arrays so that the anonymous callbacks can write results back
 		// to this method.
 		final CloudException[] err = { null };

 		final Object WaitObj = new Object();
 		final boolean[] bNeedWait = {true};

 		// フォルダパスを作成
 		java.io.File dir = new java.io.File(fileInfo.getCloudFolderPath() + "/" + fileInfo.getName());

 		// フォルダを作成する。
 		if (!dir.exists()) {
 			if (!dir.mkdirs()) {
 				MyLog.addLog("OneDriveAPI","downloadMultiFile[E]", false);
 				throw new CloudException(CloudError.FILE_WRITE_ERROR);
 			}
 		}

 	    // 空き容量チェック
 		StatFs statFs = new StatFs(storePath);
 		// The cast to long comes before the multiply, because the int product overflows. For
 		// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which is above
 		// Integer.MAX_VALUE.
 		if (((long)statFs.getAvailableBlocks() * statFs.getBlockSize()) < fileInfo.getSize()) {
 			MyLog.addLog("OneDriveAPI","OneDrive downloadMultiFile[E]", false);
 			throw new CloudException(CloudError.EXCEEDED_MAX_SIZE);
 		}

 		// An empty or null sync list is reported as a network error rather than as an empty
 		// success.
 		if (fileInfo.m_syncList == null || fileInfo.m_syncList.size() == 0) {
 			MyLog.addLog("OneDriveAPI","OneDrive downloadMultiFile[E]", false);
 			throw new CloudException(CloudError.NETWORK_ERROR);
 		}

		java.io.File tmpFile = null;
		try {
			// 各ファイルのサイズを参照（結果は使用しない）
			for (Iterator<BaseFileInfo> iter = fileInfo.m_syncList.iterator(); iter.hasNext(); )
			{
				iter.next().getSize();
			}

			for (Iterator<BaseFileInfo> iter = fileInfo.m_syncList.iterator(); iter.hasNext(); )
			{
					tmpFile = null;

					final BaseFileInfo subInfo = iter.next();
					final String remoteId = subInfo.getRemotePath();

					final String tmpPath = storePath + java.io.File.separator + subInfo.getName() + ".tmp";
					tmpFile = new java.io.File(tmpPath);

					// ファイル名の文字数チェック
					if ((subInfo.getName() + ".tmp").getBytes().length > 255) {
						throw new CloudException(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
					}
					else if (!isInsideFolder(new java.io.File(storePath), tmpFile)) {
						throw new CloudException(CloudError.FILE_WRITE_ERROR);
					}
					else {
						bNeedWait[0] = true;
					}
					try {
						downloadFuture = executor.submit(new Callable<InputStream>() {

							@Override
							public InputStream call() {

								try {
									downloadFileFromOneDrive(remoteId, tmpPath, new IProgressCallback<InputStream>() {
										@Override
										public void progress(final long current, final long max) {

											// The percentage is computed in double before
											// truncating. For example, 512 of 2048 bytes gives 25.
											final int percentage = (int) (long) (current * 100.0 / max);
											fileInfo.setProgress(percentage);
											notifyProgress(fileInfo, percentage, true);

											// A cancel seen during progress records USER_STOP and
											// resets the progress bar to 0.
											if (CloudAPIManager.cancelFlag) {
												err[0] = new CloudException(CloudError.USER_STOP);
												fileInfo.setProgress(0);
												synchronized(WaitObj) {
													WaitObj.notify();
												}
												bNeedWait[0] = false;
												return;
											}
										}

										@Override
										public void success(InputStream inputStream) {

											MyLog.addLog("OneDriveAPI","downloadPreviewFile downloadAsync success ", false);
											CloudAPIManager.bDownloadSuccess = true;
											synchronized(WaitObj) {
												WaitObj.notify();
											}
											bNeedWait[0] = false;
										}

										@Override
										public void failure(ClientException ex) {

											MyLog.addLog("OneDriveAPI","downloadPreviewFile downloadAsync failure" + ex, false);
											err[0] = new CloudException(CloudError.NETWORK_ERROR);
											synchronized(WaitObj) {
												WaitObj.notify();
											}
											bNeedWait[0] = false;
										}
									});
								}catch (MalformedURLException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile MalformedURLException" + e, false);

									err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;

								} catch (final ProtocolException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile ProtocolException" + e, false);
									err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;

								} catch (ClientException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile ClientException" + e, false);
									err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;

								} catch (final FileNotFoundException e) { // ファイル作成に失敗
									MyLog.addLog("OneDriveAPI","downloadPreviewFile FileNotFoundException" + e, false);
									err[0] = new CloudException(e, CloudError.FILE_WRITE_ERROR);
									// Only this exact platform message is mapped to the
									// name-too-long error. Any other FileNotFoundException stays a
									// write error.
									if (e.getMessage() != null
										&& e.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
										err[0] = new CloudException(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
									}
									synchronized(WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;

								} catch (IOException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile IOException" + e, false);
									// An IOException raised while the preview download is being
									// cancelled is reported as a user stop, not as a read error.
									if (PreviewActivity.m_bCancelDownload) {
										err[0] = new CloudException(CloudError.USER_STOP);
									}
									else {
										err[0] = new CloudException(e, CloudError.CLOUD_DATA_READ_ERROR);
									}
									synchronized(WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;

								} catch (Exception e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile Exception" + e, false);

									err[0] = new CloudException(e,CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;

								}
								return null;
							}
						});

						// Every outcome of the callable, whether success, failure or any caught
						// exception, notifies WaitObj and clears bNeedWait. That releases this
						// thread to go on to the next entry.
						if (bNeedWait[0]) {
							synchronized(WaitObj) {
								WaitObj.wait();
							}
						}

					} catch (InterruptedException e) {
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);

					} catch (Exception e) {
						MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile Exception", false);
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
					}

					// The first error ends the loop. Entries not yet processed stay in m_syncList.
					if (err[0] != null) {
						break;
					}

					if (m_bCancleFlag) {
						// ユーザによる中止の場合
						break;
					}

					// フルパスでファイルを作成する。
					if (subInfo.getFullPathName() != null) {
						java.io.File file = new java.io.File(subInfo.getFullPathName());
						// A new file is created first and then replaced by the temp file. If the
						// rename fails, the empty placeholder is removed.
						if (!file.exists()) {
							file.createNewFile();
							try {
								if(!tmpFile.renameTo(file)) {
									// コピーして失敗したらファイル削除
									file.delete();
								}

							} catch (Exception e) {
								throw e;
							}

						} else {
							try {
								// An existing file is moved aside to ".bak" before the temp file
								// takes its name. The backup is deleted on success and restored if
								// the rename fails.
								java.io.File beforeBakFile = new java.io.File(subInfo.getFullPathName()+ ".bak");
								beforeBakFile.createNewFile();

								file.renameTo(beforeBakFile);
								if(tmpFile.renameTo(file)) {
									// 成功した場合はbakファイルを削除
									beforeBakFile.delete();

								} else {
									beforeBakFile.renameTo(file);

								}

							} catch (Exception e) {
								throw e;
							}
						}

						if (tmpFile.exists()) {
							tmpFile.delete();
							tmpFile = null;
						}
					}

					// 最終更新日時の書き込み
					try {
						JsonObject rawObject = mGraphServiceClient.getMe().getDrive().getItems(remoteId).buildRequest().get().getRawObject();
						if (rawObject.has("fileSystemInfo")){
							JsonObject fileSystemObject = rawObject.get("fileSystemInfo").getAsJsonObject();
							if(fileSystemObject.has("lastModifiedDateTime") && fileSystemObject.get("lastModifiedDateTime").getAsString() != null){
								String mLastModifyDate = fileSystemObject.get("lastModifiedDateTime").getAsString();
								// The pattern has no fraction or zone, and the text is read as
								// GMT. parse(String) stops at the end of the pattern, so any
								// trailing fractional seconds or "Z" are ignored.
								SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
								fileInfo.setCloudLastModifyDate(mSimpleDateFormat.parse(mLastModifyDate));
								fileInfo.setDate(mSimpleDateFormat.parse(mLastModifyDate));
								fileInfo.setCloudModifyDateThisTime(mSimpleDateFormat.parse(mLastModifyDate));
							}
						}
						else {
							MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile getLastModifiedDateTime failed", false);
						}
					} catch (ClientException e) {
						MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile Exception", false);
						// A metadata error is only recorded here, and the entry is still moved to
						// the success list below. The recorded error is thrown from the finally
						// block.
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
					} catch (ParseException e) {
						MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile Exception", false);
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
					}
					if (fileInfo.m_syncSuccList == null) {
						fileInfo.m_syncSuccList = new ArrayList<BaseFileInfo>();
					}
					// Moving each processed entry out of m_syncList through the iterator leaves
					// m_syncList holding only what still needs syncing.
					fileInfo.m_syncSuccList.add(subInfo);
					iter.remove();
			}

			// フォルダ情報を更新
			setFolderInfo(fileInfo);

			// After a user cancel, the flag is reset for the next call and any partial temp file
			// is deleted.
			if (m_bCancleFlag) {
				// ユーザによる中止で終了
				m_bCancleFlag = false;

				// 作成途中ファイルを削除する
				if (tmpFile != null) {
	                if (tmpFile.exists()) {
	                	tmpFile.delete();
	                }
				}
			}
		} catch (IOException ex) {
			MyLog.addLog("OneDriveAPI","downloadMultiFile IOException" + ex, false);
			err[0] = new CloudException(CloudError.FILE_WRITE_ERROR);
			if (ex.getMessage() != null
				&& ex.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
				err[0] = new CloudException(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
			}
			if (tmpFile != null) {
				if (tmpFile.exists()) {
                	tmpFile.delete();
                }
			}
		} finally {
			// Any error recorded during the loop is thrown only here, after the future is cleared
			// and the end is logged.
			downloadFuture = null;
			MyLog.addLog("OneDriveAPI","OneDrive downloadMultiFile[E]", false);

			if (err[0] != null)
				throw err[0];
		}
	}

}
