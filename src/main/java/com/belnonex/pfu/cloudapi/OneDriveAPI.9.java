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
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Cloud access to OneDrive through the Microsoft Graph client. This class also serves as its own
 * authentication provider.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider {
    
    private boolean m_bCancleFlag = false;
    
    private IGraphServiceClient mGraphServiceClient = null;
    Future<InputStream> downloadFuture;

    /**
     * Each download runs on a pooled thread while the calling thread blocks on WaitObj.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

    /**
     * OneDriveのファイルをダウンロードする。
     *
     * @param fileInfo
     *            : ファイル情報
     * @param downloadDir
     *            : ダウンロード先フォルダパス
     * @throws CloudException
     */
    private void downloadSingleFile(final BaseFileInfo fileInfo, final String downloadDir) throws CloudException {
        MyLog.addLog("OneDriveAPI", "OneDrive downloadSingleFile[S]", false);
        
        // One-element arrays let the anonymous callbacks store a result that this method reads
        // after the wait.
        final CloudException[] err = { null };
        final java.io.File[] tmpFile = { null };
        final String strFileId = fileInfo.getRemotePath();
        
        // ダウンロード完了通知の待ち合わせ用
        final Object WaitObj = new Object();
        // Cleared by every completion path. The caller waits only while it is still true.
        final boolean[] bNeedWait = {true};
        
        //Storageサイズ取得
        StatFs stat = new StatFs(downloadDir);
        long availableBlocks = (long)stat.getAvailableBlocks();
        long blockSize =(long)stat.getBlockSize();
        fileInfo.getSize();

        //パスネーム長さをチェック。
        if((fileInfo.getName()+".tmp").getBytes().length > 255)
        {
            throw new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
        }
        
        final String tmpFilePath = downloadDir + java.io.File.separator + fileInfo.getName() + ".tmp";
        // The remote name becomes part of a local path, so the temporary file is refused with a
        // write error if it would resolve outside the download folder.
        if (!isInsideDir(downloadDir, tmpFilePath)) {
            throw new CloudException(CloudError.FILE_WRITE_ERROR);
        }
        try {
            tmpFile[0] = new java.io.File(tmpFilePath);
            downloadFuture = executor.submit(new Callable<InputStream>() {

                @Override
                public InputStream call() {
                    try {
                        downloadFileFromOneDrive(strFileId, tmpFilePath, new IProgressCallback<InputStream>() {

                            @Override
                            public void progress(long current, long max) {
                                // Percent of bytes received, computed in double. For example, 512
                                // of 2048 bytes gives 25.
                                int persent = (int) (long) (current * 100.0 / max);
                                fileInfo.setProgress(persent);
                                
                                // 調整進度的進度
                                notifyProgress(fileInfo, persent, true);

                                // Cancellation is polled on each progress report. It records a
                                // user stop and wakes the waiting caller.
                                if(CloudAPIManager.cancelFlag)
                                {
                                    err[0] = new CloudException(CloudError.USER_STOP);
                                    fileInfo.setProgress(0);
                                    synchronized (WaitObj) {
                                        WaitObj.notify();
                                    }
                                    bNeedWait[0] = false;
                                    return;
                                }
                            }

                            @Override
                            public void success(InputStream resultStream) {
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
                                err[0] = new CloudException(CloudError.NETWORK_ERROR);
                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                            }
                        });
                    } 
                    catch (MalformedURLException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile MalformedURLException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } catch (ProtocolException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile ProtocolException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } 
                    catch (ClientException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile ClientException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } catch (FileNotFoundException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile FileNotFoundException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.FILE_WRITE_ERROR);
                        // The exact platform message for an over-long path is mapped to the
                        // specific name-too-long error. Any other message stays a write error.
                        if (ex.getMessage() != null && ex.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
                            err[0] = new CloudException(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
                        }
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } catch (IOException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile IOException" + ex, false);
                        // An IO failure caused by cancelling from the preview is reported as a
                        // user stop, not a network error.
                        if (PreviewActivity.m_bCancelDownload)
                            err[0] = new CloudException(CloudError.USER_STOP);
                        else
                            err[0] = new CloudException(CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    } catch (Exception ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile Exception" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    }
                    // The content is written to the temporary file, so the future's value is never
                    // used.
                    return null;
                };
            });
            
            if(bNeedWait[0])
            {
                synchronized (WaitObj) {
                    WaitObj.wait();
                }
            }
            if(err[0] == null)
            {
                if (m_bCancleFlag == false) {
                    // Item metadata is fetched only after a completed download, to copy the cloud
                    // modification time onto the file info.
                    JsonObject objResult = mGraphServiceClient.getMe().getDrive().getItems(strFileId).buildRequest().get()
                            .getRawObject();
                    
                    if(objResult.has("fileSystemInfo"))
                    {
                        JsonObject fsi = objResult.get("fileSystemInfo").getAsJsonObject();
                        if (fsi.has("lastModifiedDateTime") && fsi.get("lastModifiedDateTime").getAsString() != null) {
                            String lastModifyDate = fsi.get("lastModifiedDateTime").getAsString();
                            // The pattern stops at seconds and parse reads only from the start, so
                            // any fraction or zone letter after it is ignored. The time is read as
                            // UTC.
                            SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            sd1.setTimeZone(TimeZone.getTimeZone("GMT"));
                            fileInfo.setCloudLastModifyDate(sd1.parse(lastModifyDate));
                            fileInfo.setDate(sd1.parse(lastModifyDate));
                            fileInfo.setCloudModifyDateThisTime(sd1.parse(lastModifyDate));
                        }
                    }
                    
                    // With no destination path, nothing is kept, because the finally block deletes
                    // the temporary file.
                    if (fileInfo.getFullPathName() != null) {
                        java.io.File dstFile = new java.io.File(fileInfo.getFullPathName());
                        
                        // ローカルのファイルが存在しない場合、ファイルを新規作成して一時ファイルをリネームする。
                        if (!dstFile.exists()) {
                            dstFile.createNewFile();
                            // If the rename fails, the empty placeholder is removed so no
                            // zero-length file is left behind.
                            if (!tmpFile[0].renameTo(dstFile)) {
                                dstFile.delete();
                            }
                        }
                        else {
                            // 同じ名前のファイルがある場合、バックアップしてから置き換える
                            
                            // 原始なファイルをバックアップする
                            java.io.File bakFile = new java.io.File(fileInfo.getFullPathName() + ".bak");
                            bakFile.createNewFile();
                            // The old file is moved aside first so it can be restored if the new
                            // file cannot take its place.
                            dstFile.renameTo(bakFile);
                            
                            if (tmpFile[0].renameTo(dstFile)) {
                                bakFile.delete();
                            }
                            else {
                                bakFile.renameTo(dstFile);
                            }
                        }
                    }
                }
                else {
                    // The flag is reset so the next download is not stopped by this cancellation.
                    m_bCancleFlag = false;
                    err[0] = new CloudException(CloudError.USER_STOP);
                }
            }
        } catch (InterruptedException ex) {
            MyLog.addLog("OneDriveAPI", "OneDrive downloadSingleFile InterruptedException", false);
            err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
        } catch (Exception ex) {
            MyLog.addLog("OneDriveAPI", "OneDrive downloadSingleFile Exception", false);
            err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
        } finally {
            // Runs on every path. After a successful rename the temporary file no longer exists,
            // so only leftovers are deleted.
            downloadFuture = null;
            if (tmpFile[0] != null && tmpFile[0].exists()) {
                tmpFile[0].delete();
            }
            
            MyLog.addLog("OneDriveAPI", "OneDrive downloadSingleFile[E]", false);
            
            // The recorded error is thrown from here, so callers see only CloudException from this
            // method.
            if (err[0] != null)
                throw err[0];
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, so a name like
     * "../x" is judged by where it really lands. The separator is appended to the base so that
     * "/dl" does not accept "/dl2/x". Any failure to resolve counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new java.io.File(dir).getCanonicalPath();
            String target = new java.io.File(path).getCanonicalPath();
            String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
