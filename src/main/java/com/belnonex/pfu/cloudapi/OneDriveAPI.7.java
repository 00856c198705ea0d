package com.belnonex.pfu.cloudapi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ChunkedUploadProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.extensions.FileSystemInfo;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.extensions.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveAuthException;
import com.microsoft.services.msa.LiveAuthListener;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveStatus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * OneDrive back end of CloudAPI. It signs in through LiveAuthClient and also acts as the Graph
 * SDK's IAuthenticationProvider, then uploads through the Graph client in chunks.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider  {
	private Context m_Context = null;
	private LiveConnectSession m_ConnectSession = null;
	private LiveAuthClient m_AuthClient = null;

	/**
	 * Holds the running upload task and is reset to null when uploadingSingleFileByGraphSDK exits,
	 * on success or failure.
	 */
	Future<DriveItem> uploadFuture;
	/**
	 * When set, a failed upload is reported as USER_STOP instead of NETWORK_ERROR. The upload
	 * method clears it after reading it, so the next upload does not start out cancelled.
	 */
	private boolean m_bCancleFlag = false;

    private IGraphServiceClient mGraphServiceClient = null;

    /**
     * A cached pool reuses idle threads and creates new ones as needed, so each upload gets its
     * own worker and never queues behind another.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());



    /**
     * Shows the interactive login on the UI thread and blocks the calling thread until a listener
     * result arrives, so it must be called from a worker thread. When callback is not null it also
     * gets the outcome as a ClientException or success(null).
     */
    private void loginFirst(final ICallback<Void> callback) throws CloudException {
        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst[S]", false);
		// One-element arrays let the anonymous listeners write results that this method reads
		// after waiting, because captured locals must be effectively final.
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		// m_Context must be an Activity; anything else throws ClassCastException here.
		final Activity activity = (Activity) m_Context;
        final boolean[] bFirst = {true};
		// Fails fast with NETWORK_ERROR before any UI is shown.
		if (!isNetworkConnected(m_Context)) {
            MyLog.addLog("OneDriveAPI", "OneDrive loginFirst isNetworkConnected == false", false);
            MyLog.addLog("OneDriveAPI", "OneDrive loginFirst[E]", false);
		    throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
        }
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    try {
                    m_AuthClient.login(activity, new LiveAuthListener() {
                        @Override
                        public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
							// The first onAuthComplete call is ignored. Only later calls store the
							// session, wake the waiter and notify the callback. If login only ever
							// completes once, the waiter is released only by onAuthError or an
							// exception.
							if(!bFirst[0]){
								if(status == LiveStatus.CONNECTED) {
									if (session == null) {
                                        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst session == null", false);
										err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									} else {
										m_ConnectSession = session;
                                        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst onAuthComplete success!", false);
									}
								} else {
                                    MyLog.addLog("OneDriveAPI", "OneDrive loginFirst status != LiveStatus.CONNECTED", false);
									err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
								}
								synchronized (WaitObj) {
									WaitObj.notify();
								}
								bNeedWait[0] = false;

								//use by graph SDK
								if(callback!=null) {
                                    if(err[0]!=null) {
                                        ClientException e = new ClientException("Unable to login successfully", err[0], GraphErrorCodes.AuthenticationFailure);
                                        callback.failure(e);
                                    } else {
                                        callback.success(null);
                                    }
                                }
							}
                            bFirst[0] = false;
                        }

                        @Override
                        public void onAuthError(LiveAuthException exception, Object userState) {
                            if(exception != null) {
                                if(exception.getMessage() != null) {
                                    // Errors are told apart by exact message text. Any other
                                    // wording, including reworded messages, falls through to
                                    // NETWORK_ERROR.
                                    if (exception.getMessage().equals("The user cancelled the login operation.")) {
                                        //SIGNIN_CANCEL:用户取消“登录”操作
                                        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.USER_CANCEL) SIGNIN_CANCEL", false);
                                        err[0] = new CloudException(CloudException.CloudError.USER_CANCEL);
                                    } else if (exception.getMessage().equals("An error occured while communicating with the server during the operation. Please try again later.")) {
                                        //SERVER_ERROR:与服务器通信时发生错误
                                        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) SERVER_ERROR", false);
                                        err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                                    } else if (exception.getMessage().equals("The user has denied access to the scope requested by the client application.")) {
                                        //LOGIN_CANCEL:用户取消登录操作。
                                        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.USER_CANCEL) LOGIN_CANCEL", false);
                                        err[0] = new CloudException(CloudException.CloudError.USER_CANCEL);
                                    } else {
                                        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) else", false);
                                        err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                                    }
                                } else {
                                    MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) else2", false);
                                    // A LiveAuthException without a message is treated as
                                    // USER_CANCEL, while a null exception maps to NETWORK_ERROR.
                                    err[0] = new CloudException(CloudException.CloudError.USER_CANCEL);
                                }
                            }else {
                                MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) else3", false);
                                err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                            }
							synchronized (WaitObj) {
								WaitObj.notify();
							}
							bNeedWait[0] = false;

							//use by graph SDK
							if(callback!=null) {
								// On this path err[0] has always been set above, so the Graph
								// callback always gets a failure with a cause.
								ClientException e = new ClientException("Unable to login successfully", err[0], GraphErrorCodes.AuthenticationFailure);
								callback.failure(e);
							}
                        }
                    });
                    } catch (IllegalStateException e) {
						MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) IllegalStateException", false);
						err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) {
							WaitObj.notify();
						}
						bNeedWait[0] = false;
					}
				}
            });
			// Skips the wait when the listener already finished before this thread got here.
			if (bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}
        } catch (InterruptedException e) {
            MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) InterruptedException", false);
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
        } finally {
            MyLog.addLog("OneDriveAPI", "OneDrive loginFirst[E]", false);
			// Throwing from finally reports the stored result on every exit path, including
			// interruption.
			if (err[0] != null) {
				throw err[0];
			}
        }
    }

	/**
	 * Silent re-login from the stored grant, with the same hand-off and blocking as loginFirst. An
	 * expired or missing grant gives CLOUD_AUTHENTICATION_ERROR, and every other failure gives
	 * NETWORK_ERROR.
	 */
	private void LoginAgain() throws CloudException {
        MyLog.addLog("OneDriveAPI", "OneDrive LoginAgain[S]", false);
        final CloudException[] err = {null};
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = {true};
		Activity activity = (Activity) m_Context;
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						m_AuthClient.loginSilent(
								new LiveAuthListener() {
									@Override
									public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
										// Any status other than CONNECTED is a failure, even
										// without an error callback.
										if (status == LiveStatus.CONNECTED) {
											m_ConnectSession = session;
										} else {
											err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
										}
										synchronized (WaitObj) {
											WaitObj.notify();
										}
										bNeedWait[0] = false;
									}

                                    @Override
                                    public void onAuthError(LiveAuthException exception, Object userState) {
                                            if (exception == null) {
                                                MyLog.addLog("OneDriveAPI", "LoginAgain initialize onAuthError exception == null", false);
                                            } else if (exception.getMessage() == null) {
                                                MyLog.addLog("OneDriveAPI", "LoginAgain initialize onAuthError exception.getMessage() == null", false);
                                            }
											if(exception != null){
												MyLog.addLog("OneDriveAPI", "LoginAgain initialize onAuthError exception " + exception, false);
												MyLog.addLog("OneDriveAPI", "LoginAgain initialize onAuthError getError " + exception.getError(), false);
												MyLog.addLog("OneDriveAPI", "LoginAgain initialize onAuthError getErrorUri " + exception.getErrorUri(), false);
											}
                                            if (userState != null) {
                                                MyLog.addLog("OneDriveAPI", "LoginAgain initialize onAuthError userState " + userState.toString(), false);
                                            } else {
                                                MyLog.addLog("OneDriveAPI", "LoginAgain initialize onAuthError userState == null", false);
                                            }
                                            if (exception != null && exception.getMessage() != null) {
                                                // Exact-text match again: only the expired-grant
                                                // message maps to CLOUD_AUTHENTICATION_ERROR.
                                                if (exception.getMessage().equals("An error occured while communicating with the server during the operation. Please try again later.")) {
                                                    //SERVER_ERROR:与服务器交互时操作失败。
                                                    err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                                                } else if (exception.getMessage().equals("The user could not be authenticated or " +
                                                        "the grant is expired. The user must first sign in and if needed grant the client application access to the requested scope.")) {
                                                    //CLOUD_AUTHENTICATION_ERROR:用户无法被验证或授权过期
                                                    err[0] = new CloudException(CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR);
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
									}
								});
					} catch (Exception ex) {
                        MyLog.addLog("OneDriveAPI", "LoginAgain initialize ex" + ex, false);
						err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) {
							WaitObj.notify();
						}
						bNeedWait[0] = false;
					}
				}
			});
			if(bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI", "LoginAgain InterruptedException" + e, false);
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive LoginAgain[E]", false);
			if (err[0] != null) {
				throw err[0];
			}
		}
	}

	private void uploadSingleFile(BaseFileInfo fileInfo) throws CloudException {
        MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFile[S]", false);

		//By graph SDK
        uploadingSingleFileByGraphSDK(fileInfo);
    }

    /**
     * Opens a Graph upload session for file inside the folder whose item id is cloudRemotePath,
     * then streams the file in chunks. Results arrive through callbackUpload, while setup errors
     * are thrown to the caller.
     */
    private void uploadingFileToOneDrive(String cloudRemotePath, java.io.File file,IProgressCallback<DriveItem> callbackUpload) throws Exception{

        DriveItemUploadableProperties properties = new DriveItemUploadableProperties();
        // An item with the same name in the target folder is replaced instead of causing a
        // conflict.
        properties.getAdditionalDataManager().put("@microsoft.graph.conflictBehavior", new JsonPrimitive("replace"));
        // URLEncoder encodes a space as '+', which a path segment would keep literally, so it is
        // turned into %20. For example, "my scan.pdf" becomes "my%20scan.pdf".
        String fileName = URLEncoder.encode(file.getName(), "utf-8").replaceAll("\\+", "%20");

        // The display name stays unencoded; only the path segment needs encoding.
        properties.name = file.getName();

        FileSystemInfo fileSystemInfo = new FileSystemInfo();
        fileSystemInfo.oDataType = "microsoft.graph.fileSystemInfo";
        properties.fileSystemInfo = fileSystemInfo;


        UploadSession uploadSession = mGraphServiceClient
                .getMe()
                .getDrive()
                .getItems(cloudRemotePath)
                .getItemWithPath(fileName)
                .getCreateUploadSession(properties)
                .buildRequest()
                .post();

        final InputStream inputStream = new FileInputStream(file);
        QueryOption option = new QueryOption("@name.conflictBehavior", "replace");
        List<Option> list = new ArrayList<>();
        list.add(option);

        // The size is passed as an int, so lengths of 2^31 bytes or more do not fit.
        ChunkedUploadProvider<DriveItem> provider = new ChunkedUploadProvider<>(uploadSession, mGraphServiceClient, inputStream, (int)file.length(), DriveItem.class);
        // 320 * 1024 = 327,680 bytes per chunk. Graph upload sessions expect chunk sizes that are
        // multiples of 320 KiB.
        provider.upload(list, callbackUpload, 320 * 1024);
    }

    /**
     * 使用Graph SDK上传文件的函数
     * @param fileInfo
     * @throws CloudException
     */
    private void uploadingSingleFileByGraphSDK(final BaseFileInfo fileInfo) throws CloudException{

        // Runs the upload on the executor and blocks until a callback or catch block signals. It
        // then retries the metadata lookup up to twice and throws the first recorded error, if
        // any.
        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK[S]", false);
		final String[] cloudName = { "" };
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait={true};

        // The local file is read from getFullPathName(); the cloud name comes from the file's own
        // name.
        final java.io.File file = new java.io.File(fileInfo.getFullPathName());
        if (fileInfo.getCloudFileName() == null || fileInfo.getCloudFileName().equals("")) {
            // 使用原文件名
            cloudName[0] = fileInfo.getName();
        } else {
            // 使用新文件名
            cloudName[0] = fileInfo.getCloudFileName();
        }
		try{

            // The folder GUID is used as the parent item id for the upload path.
            final String strCloudRemotePath = fileInfo.getFolderGuid();
            uploadFuture = executor.submit(new Callable<DriveItem>() {
                @Override
                public DriveItem call() {
                    try {
                        uploadingFileToOneDrive(strCloudRemotePath, file, new IProgressCallback<DriveItem>() {
                            @Override
                            public void progress(long uploadedBytes, long size) {
                                // Example: 163,840 of 655,360 bytes gives 25. When size is 0, the
                                // result is NaN or infinity, and the cast turns NaN into 0.
                                int progress = (int) (long) (uploadedBytes * 100.0 / size);
                                fileInfo.setProgress(progress);
                                notifyProgress(fileInfo, progress, false);
                            }

                            @Override
                            public void success(DriveItem driveItem) {
                                MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK success", false);
                                JsonObject rawObject = driveItem.getRawObject();
                                // The uploaded item's id becomes the remote path only when the
                                // response contains one.
                                if (rawObject.has("id")) {
                                    if (rawObject.get("id").getAsString()!=null) {
                                        fileInfo.setRemotePath(rawObject.get("id").getAsString());
                                    }
                                }

                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                            }

                            @Override
                            public void failure(ClientException ex) {
                                MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK failure" + ex, false);
                                // 用户中断的场合、抛出USER_STOP错误。
                                // 其他情况，抛出NETWORK_ERROR
                                if (m_bCancleFlag) {
                                    err[0] = new CloudException(CloudException.CloudError.USER_STOP);
                                } else {
                                    err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                                }
                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                            }
                        });
                    } catch (MalformedURLException ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK MalformedURLException" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } catch (FileNotFoundException ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK FileNotFoundException" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.FILE_NOT_FOUND);
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } catch (IOException ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK IOException" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.FILE_WRITE_ERROR);
                        // Default is FILE_WRITE_ERROR. Only this exact platform message becomes
                        // FILE_NAME_OR_PATH_TOO_LONG.
                        if (ex.getMessage() != null && ex.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
                            err[0] = new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
                        }
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } catch (Exception ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK Exception" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);

                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    }

                    return null;
                }
            });
            // Skips the wait when the worker already signalled before this point.
            if (bNeedWait[0]) {
                synchronized (WaitObj) {
                    WaitObj.wait();
                }
            }

			// 用户进行了cancel操作
			if (m_bCancleFlag) {
				// Cleared here so a later upload is not reported as stopped.
				m_bCancleFlag = false;
				// 用户cancel操作， 抛出USER_STOP错误
				err[0] = new CloudException(CloudException.CloudError.USER_STOP);
			} else {
				// Up to two lookups. A thrown CloudException is swallowed and counts as a failed
				// attempt. Stops early once a positive cloud modify time is present.
				for (int i = 0; i< 2; i++) {
                    try {
                        setFileInfoByName(fileInfo, fileInfo.getFolderGuid());
                    } catch (CloudException e) {
                        MyLog.addLog("OneDriveAPI", "setFileInfoByName CloudException" + e, false);
                        Log.d("OneDriveAPI", "setFileInfoByName CloudException" + e);
                        continue;
                    }

                    if (fileInfo.getCloudLastModifyDate() != null && fileInfo.getCloudLastModifyDate().getTime() > 0) {
                        MyLog.addLog("OneDriveAPI", "getCloudLastModifyDate Success!!", false);
                        Log.d("OneDriveAPI", "getCloudLastModifyDate Success!!");
                        break;
                    }
                    MyLog.addLog("OneDriveAPI", "getCloudLastModifyDate Failed!!", false);
					Log.d("OneDriveAPI", "getCloudLastModifyDate Failed!!");
				}
				// This runs even when the upload callback already set err[0], so a missing modify
				// date replaces that error with NETWORK_ERROR.
				if (fileInfo.getCloudLastModifyDate() == null || fileInfo.getCloudLastModifyDate().getTime() <= 0) {
					err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
				}
			}
        } catch (InterruptedException e) {
            MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK InterruptedException" + e, false);
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
        } finally {
            MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFileByLiveSDK[E]", false);
            // The per-upload cloud name is cleared on every exit so the next upload of this
            // fileInfo falls back to its original name.
            fileInfo.setCloudFileName("");
            uploadFuture=null;
            if (err[0] != null) {
                throw err[0];
			}
        }
    }


}
