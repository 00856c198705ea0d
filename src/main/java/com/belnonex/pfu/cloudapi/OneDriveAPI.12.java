package com.belnonex.pfu.cloudapi;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.Drive;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.extensions.User;
import com.microsoft.services.msa.LiveConnectSession;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Wraps the asynchronous Microsoft Graph calls into blocking calls: each request runs its callback
 * on a new thread while the caller waits on a lock object. The class also serves as its own
 * IAuthenticationProvider.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider{
    
    private LiveConnectSession m_ConnectSession = null;
    /**
     * 空き容量
     */
    private long    freeSize = 0;

    
    /**
     * キャッシュのユーザー名
     */
    private String  userName = "";

    /**
     * キャッシュのメールアドレス
     */
    private String  email = "";
    
    /**
     * キャッシュのユーザーID
     */
    private String  userId = "";

    /**
     * グラフサービス
     */
    private IGraphServiceClient mGraphServiceClient = null;

    //Start cloud api

    /**
     * ユーザー情報（空き容量またはユーザー名等）を取得する。
     *
     * @param requestPath the request path
     * @throws CloudException the cloud exception
     */
    private void getCloudUserInfo(String requestPath) throws CloudException {
        MyLog.addLog("OneDriveAPI", "OneDrive getCloudUserInfo[S]", false);
        // These are one-element arrays because the anonymous callbacks can only capture final
        // locals, yet they must hand back an error and a completion flag.
        final CloudException[] err = new CloudException[1];
        err[0] = null;
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = new boolean[]{true};
        try {
            // The path must match exactly. "me/skydrive/quota" fills freeSize, and "me/" fills the
            // cached name, e-mail and user ID.
            if(requestPath.equals("me/skydrive/quota")){
                //ユーザーの空き容量を取得する。
                new Thread() {

                    @Override
                    public void run() {
                        mGraphServiceClient.getMe().getDrive().buildRequest().get(new ICallback<Drive>() {
                            @Override
                            public void success(Drive result) {
                                // Free space in bytes, stored in the cache. For example, a total
                                // of 5000 and 1200 used gives 3800.
                                freeSize = result.quota.total - result.quota.used;

                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                                MyLog.addLog("OneDriveAPI", "getCloudUserInfo success call end", false);
                            }

                            @Override
                            public void failure(ClientException ex) {
                                err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                                MyLog.addLog("OneDriveAPI", "getCloudUserInfo failure call end." + ex, false);
                            }
                        });
                    }
                }.start();

            }else if(requestPath.equals("me/")){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mGraphServiceClient.getMe().buildRequest().get(new ICallback<User>() {
                            @Override
                            public void success(User result) {
                                userName = result.displayName;
                                email = result.userPrincipalName;
                                userId = result.id;

                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                                MyLog.addLog("OneDriveAPI", "getCloudUserInfo success call end", false);
                            }

                            @Override
                            public void failure(ClientException ex) {
                                err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                                MyLog.addLog("OneDriveAPI", "getCloudUserInfo failure call end." + ex, false);
                            }
                        });
                    }
                }).start();
            }

            // The caller skips the wait only if a callback has already cleared the flag. Otherwise
            // it blocks until success or failure calls notify.
            if (bNeedWait[0]) {
                synchronized(WaitObj) {
                    WaitObj.wait();
                }
            }

        } catch (IllegalArgumentException iaex) {
            err[0] = new CloudException(iaex, CloudException.CloudError.NETWORK_ERROR);
        } catch (NullPointerException nex){
            err[0] = new CloudException(nex, CloudException.CloudError.NETWORK_ERROR);
        } catch (InterruptedException e) {
            err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
        } finally  {
            MyLog.addLog("OneDriveAPI", "OneDrive getCloudUserInfo[E]", false);
            // An error set by a callback or by one of the catches above is thrown here, after the
            // end log line is written.
            if(err[0] != null){
                throw err[0];
            }
        }
    }

    /**
     *
     * ファイル名の妥当性をチェックする。
     *
     * @param fileName
     * @return true 妥当性のある　false 妥当性のない
     */
    private boolean  checkFileName(String fileName) {
        boolean bRet = true;
        // Null and empty names are rejected before any character checks.
        if (null == fileName || fileName.length() == 0) {
            return false;
        }
        if (fileName.indexOf('\\') >= 0) {
            bRet = false;
        }else if (fileName.indexOf(':') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('*') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('?') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('\"') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('|') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('>') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('<') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('/') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('\u00A5') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('\u20A9') >= 0) {
            bRet = false;
        }else if (fileName.indexOf('.') == 0) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Gets the cloud file.
     * 指定したIDを持つファイルの情報を取得し、wrk_CloudFileInfoに追加します。
     * @throws CloudException the cloud exception
     */
    @Override
    public void getCloudFileInfoByGuid( final ArrayList<BaseFileInfo> wrk_CloudFileInfo,final BaseFileInfo wrk_FileInfo) throws CloudException{
        MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfoByGuid[S]", false);
        // A missing list, a missing item or an empty remote path fails at once, before any login
        // or request.
        if (null == wrk_CloudFileInfo || null == wrk_FileInfo || wrk_FileInfo.getRemotePath().equals("") ) {
            MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfoByGuid[E]", false);
            throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
        }
        final CloudException[] err = new CloudException[1];
        err[0] = null;
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = new boolean[]{true};
        // A missing or expired session is renewed first. On an authentication error the method
        // logs out before rethrowing, while other errors are rethrown unchanged.
        if (null == m_ConnectSession || m_ConnectSession.isExpired()) {
            try {
                LoginAgain();
            } catch (CloudException cex) {
                if (cex.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
                    Logout();
                }
                MyLog.addLog("OneDriveAPI", "getCloudFileInfoByGuid CloudException" + cex, false);
                MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfoByGuid[E]", false);
                throw cex;
            }
        }

        try {
            //ファイルにアクセスする。
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mGraphServiceClient.getMe().getDrive().getItems(wrk_FileInfo.getRemotePath()).buildRequest().get(new ICallback<DriveItem>() {
                        @Override
                        public void success(DriveItem result) {
                            JsonObject jsonObject = result.getRawObject();
                            BaseFileInfo wrkFile;
                            // "photo" is checked before "file", so an item carrying both keys is
                            // typed as JpgFileInfo (type 1). Any other file is PdfFileInfo (type
                            // 2), and a folder is type 3.
                            if (jsonObject.has("photo")) {
                                wrkFile = new JpgFileInfo();
                                wrkFile.setFileType(1);

                            }else if (jsonObject.has("file")) {
                                wrkFile = new PdfFileInfo();
                                wrkFile.setFileType(2);

                            }else if (jsonObject.has("folder")) {
                                wrkFile = new FolderFileInfo();
                                wrkFile.setFileType(3);

                            }else {
                                MyLog.addLog("OneDriveAPI", "strType no support", false);
                                // 待機中の呼び出し元を解放する
                                synchronized (WaitObj) {
                                    WaitObj.notify();
                                }
                                bNeedWait[0] = false;
                                return;
                            }
                            // The remote path is replaced by the item's Graph ID, and that ID is
                            // what later lookups pass to getItems.
                            wrkFile.setRemotePath(jsonObject.get("id").getAsString());
                            wrkFile.setStrName(jsonObject.get("name").getAsString());
                            wrkFile.setSize(jsonObject.get("size").getAsInt());
                            try {
                                if (jsonObject.has("fileSystemInfo")) {
                                    String lastModifiedDateTime = jsonObject.get("fileSystemInfo").getAsJsonObject().get("lastModifiedDateTime").getAsString();
                                    // Only the pattern's prefix is parsed, as UTC. Trailing text
                                    // such as fractional seconds or a "Z" suffix is ignored by
                                    // SimpleDateFormat.parse(String).
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    wrkFile.setCloudModifyDateThisTime(dateFormat.parse(lastModifiedDateTime));
                                    wrkFile.setCloudLastModifyDate(dateFormat.parse(lastModifiedDateTime));
                                    wrkFile.setDate(dateFormat.parse(lastModifiedDateTime));
                                }
                            } catch ( ParseException e) {
                                err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                            }
                            wrk_CloudFileInfo.add(wrkFile);

                            synchronized (WaitObj) {
                                WaitObj.notify();
                            }
                            bNeedWait[0] = false;
                            MyLog.addLog("OneDriveAPI", "getCloudFileInfoByGuid  success call end.", false);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                            synchronized (WaitObj) {
                                WaitObj.notify();
                            }
                            bNeedWait[0] = false;
                            MyLog.addLog("OneDriveAPI", "getCloudFileInfoByGuid failure call end." + ex, false);
                        }
                    });
                }
            }).start();

            // This blocks until the callback thread notifies, either on success, on failure or on
            // an unsupported item type.
            if (bNeedWait[0]) {
                synchronized (WaitObj) {
                    WaitObj.wait();
                }
            }

        } catch (IllegalArgumentException iaex) {
            err[0] = new CloudException(iaex, CloudException.CloudError.NETWORK_ERROR);
        } catch (NullPointerException nex) {
            err[0] = new CloudException(nex, CloudException.CloudError.NETWORK_ERROR);
        } catch (InterruptedException e) {
             err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
        } finally {
            MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfoByGuid[E]", false);
            // The error is rethrown after the end log line, whether it came from the callback
            // thread or from a catch above.
            if(err[0] != null){
                throw err[0];
            }
        }
    }
}
