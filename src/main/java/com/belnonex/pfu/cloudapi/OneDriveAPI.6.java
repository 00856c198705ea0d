package com.belnonex.pfu.cloudapi;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.Drive;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IGraphServiceClient;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Wraps Graph calls, which answer through callbacks, so that each method blocks the caller until
 * the result is in and reports failures as CloudException.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider {
	private IGraphServiceClient mGraphServiceClient = null;

	/**
	 * Returns the item's fileSystemInfo lastModifiedDateTime as local wall-clock text. Returns ""
	 * with no error when the item has no fileSystemInfo.
	 */
	private String getLastModifiedTime(final String strFolderRef ) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive getLastModifiedTime[S]", false);
		// One-element arrays let the anonymous callbacks, which may only capture final locals,
		// pass results and errors back to this thread.
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		final String[] strLastModifiedTime = {""};

		try {
			// The request runs on its own thread and this thread waits below for the callback to
			// wake it.
			new Thread() {
				public void run() {
					mGraphServiceClient
							.getMe()
							.getDrive()
							.getItems(strFolderRef)
							.buildRequest()
							.get(new ICallback<DriveItem>() {
								@Override
								public void success(DriveItem driveItem) {
									JsonObject jo = driveItem.getRawObject();
									if(jo != null) {
										try {
											// Without fileSystemInfo nothing is set, so the caller
											// gets "" rather than an exception.
											if (jo.has("fileSystemInfo")) {
												JsonObject jotime = jo.get("fileSystemInfo").getAsJsonObject();
												String dt1 = jotime.get("lastModifiedDateTime").getAsString();

												// Parse the GMT timestamp and format it in local time
												SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
												// The pattern has no zone or fraction, and parse
												// reads only the leading part, so a trailing
												// fraction or "Z" is ignored and the text is taken
												// as GMT.
												fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
												Date DriveDt = fmt.parse(dt1);
												// This formatter keeps the default time zone, so
												// 12:00:00 GMT comes out as 21:00:00 on a device set
												// to GMT+9.
												SimpleDateFormat localfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
												strLastModifiedTime[0] = localfmt.format(DriveDt);
											}
										} catch (ParseException e) {
											err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
										}
										} else {
										// A success with no raw JSON is reported as a network
										// error.
										err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
									// Wakes the caller blocked in wait below; every callback path
									// must reach this or the caller stays blocked.
									synchronized (WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "getLastModifiedTime success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									// Only a message containing "Not Found" maps to
									// CLOUD_DATA_NOT_EXIST; any other message, or none, maps to
									// NETWORK_ERROR.
									if(ex.getMessage() != null) {
										if (ex.getMessage().contains("Not Found")) {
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
									MyLog.addLog("OneDriveAPI", "getLastModifiedTime failure call end."+ex, false);
								}
							});
				}
			}.start();

			// Skips waiting when a callback has already cleared the flag.
			if (bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}
		} catch (IllegalArgumentException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive getLastModifiedTime[E]", false);
			// An error recorded by a callback or a catch is thrown from here instead of returning
			// the value.
			if(err[0]!=null) {
				throw err[0];
			}
		}
		return strLastModifiedTime[0];
	}

	/**
	 * Reads the same lastModifiedDateTime field, with the same conversion, empty-result and error
	 * rules as getLastModifiedTime.
	 */
	private String getLastClientModifiedTime(final String strFolderRef ) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive getLastClientModifiedTime[S]", false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		final String[] strLastModifiedTime = {""};

		try {
			new Thread() {
				public void run() {
					mGraphServiceClient
							.getMe()
							.getDrive()
							.getItems(strFolderRef)
							.buildRequest()
							.get(new ICallback<DriveItem>() {
								@Override
								public void success(DriveItem driveItem) {
									JsonObject jo = driveItem.getRawObject();
									if (jo != null) {
										try {
											if (jo.has("fileSystemInfo")) {
												JsonObject jotime = jo.get("fileSystemInfo").getAsJsonObject();
												String dt1 = jotime.get("lastModifiedDateTime").getAsString();
												SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
												fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
												Date DriveDt = fmt.parse(dt1);
												SimpleDateFormat localfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
												strLastModifiedTime[0] = localfmt.format(DriveDt);
											}
										} catch (ParseException e) {
											err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
										}
									} else {
										err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
									synchronized (WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "getLastClientModifiedTime success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									if(ex.getMessage() != null) {
										if (ex.getMessage().contains("Not Found")) {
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
									MyLog.addLog("OneDriveAPI", "getLastClientModifiedTime failure call end."+ex, false);
								}
							});
				}
			}.start();

			if (bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}
		} catch (IllegalArgumentException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive getLastClientModifiedTime[E]", false);
			if (err[0]!= null) {
				throw err[0];
			}
		}
		return strLastModifiedTime[0];
	}



	/**
	 * Returns the drive's free space as quota total minus quota used; any request failure becomes
	 * NETWORK_ERROR.
	 */
	private long getCloudFreeSize() throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive getCloudFreeSize[S]", false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait = {true};
		final long[] lRetAvailable = {0};

		try {
			new Thread() {
				public void run() {
					mGraphServiceClient
							.getMe()
							.getDrive()
							.buildRequest()
							.get(new ICallback<Drive>() {
								@Override
								public void success(Drive drive) {
									// Example: a total of 5000 and a used value of 1200 give 3800.
									lRetAvailable[0] = drive.quota.total - drive.quota.used;
									synchronized (WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "getCloudFreeSize success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									synchronized (WaitObj) {
										WaitObj.notify();
									}
									bNeedWait[0] = false;
									MyLog.addLog("OneDriveAPI", "getCloudFreeSize failure call end."+ex, false);
								}
							});
				}
			}.start();

			if (bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}
		} catch (IllegalArgumentException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive getCloudFreeSize[E]", false);
			if(err[0]!=null) {
				throw err[0];
			}
		}
		return lRetAvailable[0];
	}

	/**
	 * Creates a folder called name under the given parent and returns the new item's id, or ""
	 * when the reply carries no raw JSON.
	 */
	private String CreateSyncFolder(final String strParentRefPath, final String name) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive CreateSyncFolder[S]", false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait = {true};
		final String[] strRetRefPath = {""};

		try {
			final DriveItem folder = new DriveItem();
			// The folder facet makes the POST to children create a folder rather than a file.
			folder.folder = new com.microsoft.graph.extensions.Folder();
			folder.name = name;

			// One callback serves both request paths below.
			ICallback<DriveItem> createFolderCallback = new ICallback<DriveItem>() {
				@Override
				public void success(DriveItem driveItem) {
					JsonObject jo = driveItem.getRawObject();
					if(jo != null) {
						strRetRefPath[0] = jo.get("id").getAsString();
					}
					synchronized (WaitObj) {
						WaitObj.notify();
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI", "CreateSyncFolder success call end", false);
				}

				@Override
				public void failure(ClientException ex) {
					err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
					synchronized (WaitObj) {
						WaitObj.notify();
					}
					bNeedWait[0] = false;
					MyLog.addLog("OneDriveAPI", "CreateSyncFolder failure call end."+ex, false);
				}
			};
			// The literal "root" addresses the drive root; any other value is used as an item id.
			// A null parent throws NullPointerException here, which is reported as NETWORK_ERROR.
			if(strParentRefPath.equals("root")) {
				new Thread() {
					public void run() {
						mGraphServiceClient
								.getMe()
								.getDrive()
								.getRoot()
								.getChildren()
								.buildRequest()
								.post(folder, createFolderCallback);
					}
				}.start();
			} else {
				new Thread() {
					public void run() {
						mGraphServiceClient
								.getMe()
								.getDrive()
								.getItems(strParentRefPath)
								.getChildren()
								.buildRequest()
								.post(folder, createFolderCallback);
					}
				}.start();
			}

			if (bNeedWait[0]) {
				synchronized (WaitObj) {
					WaitObj.wait();
				}
			}
		} catch (IllegalArgumentException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive CreateSyncFolder[E]", false);
			if(err[0]!=null) {
				throw err[0];
			}
		}
		return strRetRefPath[0];
	}


}
