package com.belnonex.pfu.cloudapi;
import com.belnonex.pfu.cloudapi.bits.BitsUploadOperation;
import com.belnonex.pfu.cloudapi.bits.OneDriveBitsUploadClient;
import com.belnonex.pfu.cloudapi.bits.OneDriveBitsUploadListener;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IGraphServiceClient;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.ParseException;

/**
 * OneDrive implementation of CloudAPI that also acts as the Graph client's authentication
 * provider. Every upload blocks the calling thread on a monitor until a callback on another thread
 * signals completion or failure.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider
{
	Future<DriveItem> uploadFuture;
	
	private OneDriveBitsUploadClient m_ConnectClientForBigFile = null;
	
	private BitsUploadOperation m_BitsUploadOperation = null;
	
	/**
	 * The per-file multi-file uploads leave this flag set so that uploadMultiFile can see the
	 * cancel and clear it. uploadSingleFileByBits clears it itself.
	 */
	private boolean m_bCancleFlag = false;
	
	private IGraphServiceClient mGraphServiceClient = null;
	
	/**
	 * A cached pool starts a new thread for each upload task when no idle thread is free.
	 */
	final ExecutorService executor =  Executors.newCachedThreadPool(Executors.defaultThreadFactory());

	
	/**
     * Upload file by bits API.
     * @param fileInfo
     * @throws CloudException
     *          if Error
     */
    private void uploadSingleFileByBits(final BaseFileInfo fileInfo) throws CloudException
    {
    	MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFileByBits[S]", false);
		// One-element arrays let the anonymous listener write results back, because captured
		// locals must be final.
		final String[] fileName = {""};
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		final java.io.File file = new java.io.File(fileInfo.getFullPathName());
		fileName[0] = fileInfo.getName();
		// The local path must contain "ScanSnap", because the remote path is the tail from there
		// (e.g. /sdcard/ScanSnap/a.pdf gives ScanSnap/a.pdf). Without it, substring(-1) throws
		// StringIndexOutOfBoundsException, which is not caught here.
		try 
		{
			// Upload file by bits API.
			String subStr = fileInfo.getFullPathName().
					substring(fileInfo.getFullPathName().indexOf("ScanSnap"));
			// The user id is set once, on the first bits upload, and reused afterwards.
			if (m_ConnectClientForBigFile.getUserId() == null)
			{
				m_ConnectClientForBigFile.setUserId(getUser().getmUserId());
			}
			m_BitsUploadOperation = m_ConnectClientForBigFile.uploadAsync(subStr, file, new OneDriveBitsUploadListener()
			{
				@Override
				public void onUploadProgress(long totalSize, long uploadedSize)
				{
					// This needs totalSize > 0. With total 200 and uploaded 50, it gives
					// (200-50)*100/200 = 75.
					int nPos = (int)((totalSize-uploadedSize)*100 / totalSize);
					fileInfo.setProgress(nPos);
					notifyProgress(fileInfo, nPos, false);
				}
				@Override
				public void onUploadFailed(Exception ex)
				{
					// Every failure maps to NETWORK_ERROR, and ex is not kept.
					err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
					synchronized (WaitObj) 
					{
						WaitObj.notify();
					}
					// wake up other thread.
					bNeedWait[0] = false;
				}
				// on Upload Completed.
				@Override
				public void onUploadCompleted()
				{
					synchronized (WaitObj) 
					{
						WaitObj.notify();
					}
					// wake up other thread.
					bNeedWait[0] = false;
					return;
				}
	    	});
			// The wait is skipped when a callback has already run and cleared the flag.
			if (bNeedWait[0])
			{
				// sleep thread.
				synchronized (WaitObj) 
				{
					WaitObj.wait();
				}
			}
						
			// A cancel overrides any error the listener reported. The flag is reset so the next
			// upload starts clean.
			if (m_bCancleFlag)
			{
				m_bCancleFlag = false;
				err[0] = new CloudException(CloudException.CloudError.USER_STOP);
			}
			else
			{
				// request fileName.
				setFileInfoByName(fileInfo, fileInfo.getFolderGuid());
			}
		} 
		catch (InterruptedException ex) 
		{
			// An interrupt while waiting is reported as NETWORK_ERROR.
			err[0] = new CloudException(ex,CloudException.CloudError.NETWORK_ERROR);
		} 
		finally
		{
			MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFileByBits[E]", false);
			m_BitsUploadOperation = null;
			if (err[0] != null)
			{
				// Throwing from finally means a listener error, a cancel or an interrupt all
				// surface after logging and cleanup.
				throw err[0];
			}
		}
    }
    
    
    /**
     * Upload multi file API.
     * @param fileInfo
     *          BaseFileInfo
     * @throws CloudException
     *          if Error
     */
    private void uploadMultiFile(BaseFileInfo fileInfo) throws CloudException
    {
    	MyLog.addLog("OneDriveAPI", "OneDrive uploadMultiFile[S]", false);
    	final CloudException[] errors = {null};
		BaseFileInfo file = null;
		try
		{
			// A remote folder is created only when none is recorded. Its id is stored as the
			// remote path so later calls reuse it.
			if ((fileInfo.getRemotePath() == null)
					|| (fileInfo.getRemotePath().equals("")))
			{
				// Create folder.
				String sFolderId = CreateSyncFolder(fileInfo.getFolderGuid(), fileInfo.getName());
				fileInfo.setRemotePath(sFolderId);
			}
			// save the folder
			setFolderInfo(fileInfo);
			CloudPreferenceInfo.getInstance().setJpgFolderCreated(true);
			
			// This is the running byte total of the files finished in this batch, passed to each
			// upload for progress.
			long[] lUploadedSize = {0};
			String strFolderId = fileInfo.getRemotePath();
			// for each file.
			for (Iterator<BaseFileInfo> iterator =  fileInfo.m_syncList.iterator(); iterator.hasNext();)
			{
				// Files move from m_syncList to m_syncSuccList as they succeed. After a failure or
				// cancel, m_syncList holds only what is still to upload.
				file = iterator.next();
				try
				{
					// SDK sync upload.
					uploadSingleFileOfMultiFileByGraphSDK(file, strFolderId, lUploadedSize);
					// request fileName.
					setFileInfoByName(file, fileInfo.getRemotePath());
					if (null == fileInfo.m_syncSuccList)
					{
						fileInfo.m_syncSuccList = new ArrayList<BaseFileInfo>();
					}
					fileInfo.m_syncSuccList.add(file);
					// delete from list when success.
					iterator.remove();
					
					// A cancel that arrives after this file finished still stops the loop before
					// the next file.
					if (m_bCancleFlag)
					{
						break;
					}
				}
				catch (CloudException cloudException)
				{
					// stop uploading the remaining files on the first failure
					errors[0] = cloudException;
					// The failed file stays in m_syncList.
					break;
				}
			}	
			// if cancel, clear the canceled flag.
			if (m_bCancleFlag)
			{
				m_bCancleFlag = false;
			}
			else
			{
				// Folder info is saved again after completion or failure, but not after a cancel.
				setFolderInfo(fileInfo);
			}
		}
		catch (CloudException cloudException)
		{
			errors[0] = cloudException;
		}
		finally
		{
			MyLog.addLog("OneDriveAPI", "OneDrive uploadMultiFile[E]", false);
			// The cloud name is reset so it does not carry over to the next run.
			fileInfo.setCloudFileName("");
			if (errors[0] != null)
			{
				throw errors[0];
			}
		}
    }
    
    /**
     * Upload Single file Of MultiFile By GraphSDK.
     * @param fileInfo
     *          info about current upload file
     * @param strFolderId
     *          the folder id of the files to upload
     * @param lUploadedSize
     *          used to calculate progress
     * @throws CloudException
     */
    private void uploadSingleFileOfMultiFileByGraphSDK(final BaseFileInfo fileInfo, final String strFolderId, final long[] lUploadedSize) throws CloudException
    {
    	MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK[S]", false);
		final CloudException[] err = {null};
		final boolean[] bNeedWait = {true};
		final Object WaitObj = new Object();
		String[] fileName = {""};
		if (fileInfo.getCloudFileName() != null && !fileInfo.getCloudFileName().equals(""))
		{
			fileName[0] = fileInfo.getCloudFileName();
		}
		else
		{
			fileName[0] = fileInfo.getName();
		}
		final java.io.File file = new java.io.File(fileInfo.getFullPathName());
		try
		{
			// The upload runs on an executor thread. Its result comes through the callback, not
			// the Future, so call() always returns null.
			uploadFuture = executor.submit(new Callable<DriveItem>()
            {
                public DriveItem call()
                {
                	IProgressCallback<DriveItem> callback = new IProgressCallback<DriveItem>()
                    {
                        @Override
                        public void progress(final long current, final long max)
                        {
                        	// With lUploadedSize 0, max 1000 and current 250, this gives
                        	// (0+1000-250)*100/1000 = 75.
                        	int nPos = (int)((lUploadedSize[0] + max-current)*100 / max);
    						fileInfo.setProgress(nPos);
    						notifyProgress(fileInfo, nPos, false);
                        }

                        @Override
                        public void success(final DriveItem returnedItem)
                        {
                        	MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK success", false);
                        	// add upload size
                        	lUploadedSize[0] += fileInfo.getSize();
							// keep the id of the uploaded item
							JsonObject object = returnedItem.getRawObject();
							// The id of the created item becomes the file's remote path.
							if (object.has("id") && object.get("id").getAsString() != null)
							{
								fileInfo.setRemotePath(object.get("id").getAsString());
							}
                        	synchronized (WaitObj)
                        	{
                        		WaitObj.notify();
                        	}
                        	bNeedWait[0] = false;
                        }

                        @Override
                        public void failure(final ClientException error)
                        {
                        	MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK failure" + error, false);
    						// A failure caused by a cancel is reported as USER_STOP, not as a
    						// network error.
    						if (m_bCancleFlag)
    						{
    							err[0] = new CloudException(CloudException.CloudError.USER_STOP);
    						}
    						else
    						{
    							err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
    						}
    						synchronized (WaitObj)
                        	{
                        		WaitObj.notify();
                        	}
                        	bNeedWait[0] = false;
                        }
                    };
                	
                	// Every catch below records an error, notifies and clears bNeedWait, so the
                	// waiting thread is always released.
                	try 
        			{
						uploadingFileToOneDrive(strFolderId, file, callback);
					} catch (MalformedURLException e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK MalformedURLException" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) 
	                	{
	                		WaitObj.notify();
	                	}
	                	bNeedWait[0] = false;
					}
					catch (FileNotFoundException e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK FileNotFoundException" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.FILE_NOT_FOUND);
						synchronized (WaitObj) 
	                	{
	                		WaitObj.notify();
	                	}
	                	bNeedWait[0] = false;
					}
					catch (IOException e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK IOException" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.FILE_WRITE_ERROR);
	            		// Only this exact message maps to FILE_NAME_OR_PATH_TOO_LONG. Any other
	            		// IOException stays FILE_WRITE_ERROR.
	            		if (e.getMessage() != null && 
	            				e.getMessage().equals("open failed: ENAMETOOLONG (File name too long)"))
	            		{
	            			err[0] = new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
	            		}
						synchronized (WaitObj) 
	                	{
	                		WaitObj.notify();
	                	}
	                	bNeedWait[0] = false;
					}
					catch (Exception e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK Exception" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) 
	                	{
	                		WaitObj.notify();
	                	}
	                	bNeedWait[0] = false;
					}
                	return null;
                }
            });
			if (bNeedWait[0])
			{
				// sleep thread.
				synchronized (WaitObj) 
				{
					WaitObj.wait();
				}
			}
			// The flag is not cleared here, so uploadMultiFile can detect the cancel and reset it.
			if (m_bCancleFlag)
			{
				err[0] = new CloudException(CloudException.CloudError.USER_STOP);
			}
		}
		catch (InterruptedException ex)
		{
			MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK InterruptedException" + ex, false);
			err[0] = new CloudException(ex,CloudException.CloudError.NETWORK_ERROR);
		}
		finally
		{
			uploadFuture = null;
			fileInfo.setCloudFileName("");
			MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK[E]", false);
			if (err[0] != null)
			{
				throw err[0];
			}
		}
    }
    
    /**
     * Upload Single file Of MultiFile By bits.
     * @param fileInfo
     *          info about current upload file
     * @param strFolderId
     *          the folder id of the files to upload
     * @param lUploadedSize
     *          used to calculate progress
     * @throws CloudException
     */
    private void uploadSingleFileOfMultiFileByBits(final BaseFileInfo fileInfo,  String strFolderId, final long[] lUploadedSize) throws CloudException
    {
		final CloudException[] err = {null};
		final boolean[] bNeedWait = {true};
		final Object WaitObj = new Object();
		final java.io.File file = new java.io.File(fileInfo.getFullPathName());
		try 
		{
			String subStr = fileInfo.getFullPathName().
					substring(fileInfo.getFullPathName().indexOf("ScanSnap"));
			if (m_ConnectClientForBigFile.getUserId() == null)
			{
				m_ConnectClientForBigFile.setUserId(getUser().getmUserId());
			}
			m_BitsUploadOperation = m_ConnectClientForBigFile.uploadAsync(subStr, file, new OneDriveBitsUploadListener()
			{
				@Override
				public void onUploadProgress(long totalSize, long uploadedSize)
				{
					// With lUploadedSize 0, total 400 and uploaded 100, this gives
					// (0+400-100)*100/400 = 75. totalSize must be nonzero.
					int nPos = (int)((lUploadedSize[0] + totalSize - uploadedSize) * 100 / totalSize);
					fileInfo.setProgress(nPos);
					notifyProgress(fileInfo, nPos, false);
				}
				
				@Override
				public void onUploadFailed(Exception ex)
				{
					err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
					// wake up other thread.
					synchronized (WaitObj) 
                	{
                		WaitObj.notify();
                	}
					bNeedWait[0] = false;
				}
				// on Upload Completed.
				@Override
				public void onUploadCompleted()
				{
					// add upload size
                	lUploadedSize[0] += fileInfo.getSize();
	                // wake up other thread.
					synchronized (WaitObj) 
                	{
                		WaitObj.notify();
                	}
					bNeedWait[0] = false;
				}
	    	});
			if (bNeedWait[0])
			{
				// sleep thread.
				synchronized (WaitObj)
				{
					WaitObj.wait();
				}
			}
			// The flag is left set for the caller to clear.
			if (m_bCancleFlag)
			{
				err[0] = new CloudException(CloudException.CloudError.USER_STOP);
			}
		} 
		catch (IllegalArgumentException ex) 
		{
			// Argument and parse errors raised while starting the bits upload are reported as
			// NETWORK_ERROR.
			err[0] = new CloudException(ex,CloudException.CloudError.NETWORK_ERROR);
		} 
		catch (ParseException e) 
		{
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		} 
		catch (InterruptedException ex) 
		{
			err[0] = new CloudException(ex,CloudException.CloudError.NETWORK_ERROR);
		} 
		finally
		{
			m_BitsUploadOperation = null;
			MyLog.addLog("OneDriveAPI", "OneDrive uploadMultiFile[E]", false);
			if (err[0] != null)
			{
				throw err[0];
			}
		}
    }
    
    /**
     * Download File
     * @param id
     *          The id of the file to download
     * @param localPath
     *          destination path
     * @param callback
     *          callback to process progress
     * @throws Exception
     *          the exception out of the methods of the SDK
     */
    private void downloadFileFromOneDrive(final String id, final String localPath, final IProgressCallback<InputStream> callback) throws Exception
    {
        // The item is fetched only to read its "@microsoft.graph.downloadUrl", which is then
        // opened with a plain HTTPS GET.
        final DriveItem item = mGraphServiceClient.getMe().getDrive().getItems(id).buildRequest().get();
        final String downloadUrl = item.getAdditionalDataManager().get("@microsoft.graph.downloadUrl").getAsString();
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(downloadUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        // Any status other than 200 is reported through callback.failure, not thrown.
        if (connection.getResponseCode() == 200)
        {
            // getContentLength returns -1 when the length is unknown or exceeds int range. In that
            // case the size check below fails.
            final int totalSize = connection.getContentLength();
            final InputStream inputStream = connection.getInputStream();
            final java.io.File outFile = new java.io.File(localPath);
            final FileOutputStream outputStream = new FileOutputStream(outFile);
            int bytesRead = -1;
            // Progress is reported after every 1 KB chunk or shorter read.
            byte[] buffer = new byte[1024];
            int downloadSize = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                downloadSize+=bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                callback.progress(downloadSize, totalSize);
            }
            // The download counts as complete only when the bytes read equal Content-Length.
            // Otherwise it is reported as AsyncTaskNotCompleted.
            if (downloadSize == totalSize)
            {
                // The stream passed to success has already been fully read.
                callback.success(inputStream);
            }
            else
            {
                callback.failure(new ClientException("", new Exception(), GraphErrorCodes.AsyncTaskNotCompleted));
            }
            inputStream.close();
            outputStream.close();
        }
        else
        {
            callback.failure(new ClientException("", new Exception(), GraphErrorCodes.AsyncTaskFailed));
        }
    }
}
