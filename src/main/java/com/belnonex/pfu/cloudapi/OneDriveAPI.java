package com.belnonex.pfu.cloudapi;

import android.content.Context;
import android.content.SharedPreferences;
import com.belnonex.pfu.cloudapi.bits.BitsUploadOperation;
import com.belnonex.pfu.cloudapi.bits.OneDriveBitsUploadClient;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.DefaultClientConfig;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.core.IClientConfig;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.GraphServiceClient;
import com.microsoft.graph.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveAuthException;
import com.microsoft.services.msa.LiveAuthListener;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveStatus;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider{
    private final static String TAG = "OneDriveAPI";
    private final static String FILENAME_TOOLONG = "open failed: ENAMETOOLONG (File name too long)";
    private final static String CLIENT_ID = "YOUR_CLIENT_ID";
    private final static String[] SCOPES = { "openid", "Contacts.Read", "offline_access", "Files.Read", "Files.Read.All", "Files.ReadWrite", "Files.ReadWrite.All", "Mail.Read", "Files.ReadWrite.AppFolder", "User.Read"};
    public static final String OAUTH_BEARER_PREFIX = "bearer ";
    public static final String AUTHORIZATION_HEADER_NAME = "Authorization";
    private static final int FILE_NAME_MAX_LEN = 80;

    Future<InputStream> previewFuture;
    Future<InputStream> downloadFuture;


    Future<DriveItem> uploadFuture;

    private Context m_Context = null;
    private LiveConnectSession m_ConnectSession = null;
    private LiveAuthClient m_AuthClient = null;
    private OneDriveBitsUploadClient m_ConnectClientForBigFile = null;
    private BitsUploadOperation m_BitsUploadOperation = null;
    private String m_scansnapRefPath = "";
    private boolean m_bCancleFlag = false;

    private boolean m_bKeepChangedKey = true;
    private long freeSize = 0;
    private String userName = "";
    private String email = "";
    private String userId = "";
    private String m_RefreshToken = null;
    private SharedPreferences m_Sp = null;
    private JsonObject result = null;

    /**
     * 1024 * 1024 * 90 = 94,371,840 bytes. The product stays within int range before widening to
     * long.
     */
    private static final long BIG_FILE_MIN_SIZE =  1024 * 1024 * 90;

    private IGraphServiceClient mGraphServiceClient = null;
    /**
     * Cached pool: threads are created on demand and idle ones are reused.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

    public OneDriveAPI(Context context)
    {
        m_Context = context;
        m_AuthClient = new LiveAuthClient(m_Context, CLIENT_ID, Arrays.asList(SCOPES),MicrosoftOAuth2Endpoint.getInstance());
        m_ConnectSession = null;
        // Login state is read from "refresh_token" in this preferences file.
        m_Sp = m_Context.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
        // This instance signs every Graph request through authenticateRequest.
        IClientConfig config = DefaultClientConfig.createWithAuthenticationProvider(this);
        mGraphServiceClient = new GraphServiceClient.Builder().fromConfig(config).buildClient();
    }

    @Override
    public void authenticateRequest(IHttpRequest iHttpRequest) {
        // A request that already has an Authorization header is sent unchanged, so a header set by
        // the caller takes precedence over the session token.
        for(HeaderOption option : iHttpRequest.getHeaders()) {
            if(option.getName().equals(AUTHORIZATION_HEADER_NAME)){
                return;
            }
        }
        try {
            iHttpRequest.addHeader(AUTHORIZATION_HEADER_NAME, OAUTH_BEARER_PREFIX + m_AuthClient.getSession().getAccessToken());
        }catch (ClientException e){
            // Wraps a failure to read the session as AuthenticationFailure so Graph callers see an
            // authentication error rather than a generic client error.
            throw new ClientException("Unable to authenticate request, No active account found",e, GraphErrorCodes.AuthenticationFailure);
        }
    }

    @Override
    public void Login() throws CloudException
    {
        MyLog.addLog(TAG, "OneDrive Login[S]", false);

        try {
            if(m_AuthClient == null) {
                m_AuthClient = new LiveAuthClient(m_Context, CLIENT_ID, Arrays.asList(SCOPES), MicrosoftOAuth2Endpoint.getInstance());
            }
            String refTokenPre = null;
            if(m_Sp != null){
                refTokenPre = m_Sp.getString("refresh_token",null);
            }
            // Only a stored non-empty refresh token leads to a session refresh. Without one this
            // overload returns without signing in. m_RefreshToken is set only after LoginAgain
            // returns without throwing.
            if((refTokenPre != null) && (!refTokenPre.equals("")))
            {
                LoginAgain();
                m_RefreshToken = refTokenPre;
            }
        } catch (CloudException e)
        {
            MyLog.addLog(TAG, "Login CloudException"+e, false);
            throw e;
        }

        MyLog.addLog(TAG, "OneDrive Login[E]", false);
    }

    @Override
    public void Login(final ICallback<Void> callback) throws CloudException
    {
        MyLog.addLog(TAG, "OneDrive Login[S]", false);

        try {
            if(m_AuthClient == null) {
                m_AuthClient = new LiveAuthClient(m_Context, CLIENT_ID, Arrays.asList(SCOPES), MicrosoftOAuth2Endpoint.getInstance());
            }
            String refTokenPre = null;
            if(m_Sp != null){
                refTokenPre = m_Sp.getString("refresh_token",null);
            }
            // With a stored token the callback succeeds at once and no request is made. Otherwise
            // the interactive first login runs.
            if((refTokenPre != null) && (!refTokenPre.equals("")))
            {
                m_RefreshToken = refTokenPre;
                if(callback != null){
                    callback.success(null);
                }
            }else {
               loginFirst(callback);
                if (m_Sp == null) {
                    m_Sp = m_Context.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
                }
            }
        } catch (CloudException e)
        {
            MyLog.addLog(TAG, "Login CloudException"+e, false);
            throw e;
        }

        MyLog.addLog(TAG, "OneDrive Login[E]", false);
    }
    /**
     * Log out
     */
    @Override
    public boolean Logout() {
        MyLog.addLog(TAG, "OneDrive Logout[S]", false);

        // Single-element arrays let the anonymous listener write back results that this method
        // reads after waiting.
        final boolean[] bRetLogout = {false};
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = {true};
        try {
            if (isLogin("")) {
                //Logout on SDK
                m_AuthClient.logout(new LiveAuthListener() {
                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        synchronized (WaitObj) {
                            WaitObj.notify();
                        }
                        bRetLogout[0] = false;
                        bNeedWait[0] = false;
                    }

                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        // CONNECTED after a logout means the account is still signed in, so it
                        // reports failure. Any other status clears the cached session, clients and
                        // share path.
                        if (status == LiveStatus.CONNECTED) {
                            bRetLogout[0] = false;
                        } else {
                            m_ConnectClientForBigFile = null;
                            m_ConnectSession = null;
                            m_AuthClient = null;
                            m_scansnapRefPath = "";
                            bRetLogout[0] = true;
                        }

                        synchronized (WaitObj){
                            WaitObj.notify();
                        }
                        bNeedWait[0] = false;
                    }

                });
                // The wait is skipped when the listener has already finished and cleared the flag
                // before this point.
                if(bNeedWait[0]) {
                    synchronized (WaitObj) {
                        WaitObj.wait();
                    }
                }

            } else {
                m_ConnectClientForBigFile = null;
                m_ConnectSession = null;
                m_AuthClient = null;
                m_scansnapRefPath = "";
                bRetLogout[0] = true;
                bNeedWait[0] = false;
            }
        }catch (InterruptedException e){
            bRetLogout[0] = false;

        } finally {
            CloudPreferenceInfo tmp = CloudPreferenceInfo.getInstance();
            tmp.setStrFolderGuId("");
            tmp.setStrChangedKey("");
            tmp = CloudPreferenceInfo.getInstance();
            CloudPreferenceManager.saveCloudSetting(m_Context, tmp);
            MyLog.addLog(TAG, "OneDrive Logout[E]", false);
        }
        return bRetLogout[0];
    }

    /**
     * Check log in
     * @return true : log in success
     *         false: not log in
     */
    @Override
    public boolean isLogin(String path) {
        MyLog.addLog(TAG, "OneDrive isLogin[S]", false);

        String refTokenPre = null;
        boolean bIsLogin = false;
        if(m_Sp != null){
            refTokenPre = m_Sp.getString("refresh_token",null);
            if((refTokenPre != null) && (!refTokenPre.equals("")))
                bIsLogin = true;
        }

        MyLog.addLog(TAG, "OneDrive isLogin[E]", false);

        return bIsLogin;
    }

    @Override
    public void setSharePathEmpty(){
        m_scansnapRefPath = "";
    }
    /****************************************************************************
     * Function name:    GetSharePath
     * Description:   Get the share path of OneDrive
     *
     **************************************************************************/
    @Override
    public String GetSharePath() throws CloudException
    {
        MyLog.addLog(TAG, "OneDrive GetSharePath[S]", false);

        // A cached id is returned without any network call. setSharePathEmpty or Logout resets it.
        if((m_scansnapRefPath != null) && (!m_scansnapRefPath.equals("")))
        {
            MyLog.addLog(TAG, "OneDrive GetSharePath[E]", false);
            return m_scansnapRefPath;
        }
        else {
            // The session is refreshed when missing or expired. An authentication error also logs
            // out, so the stored state is cleared before the error is rethrown.
            if (m_ConnectSession == null || m_ConnectSession.isExpired()) {
                try {
                    LoginAgain();
                } catch (CloudException e) {
                    if(e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR){
                        Logout();
                    }
                    MyLog.addLog(TAG, "GetSharePath CloudException"+e, false);
                    MyLog.addLog(TAG, "OneDrive GetSharePath[E]", false);
                    throw e;
                }
            }

            final CloudException[] err = {null};
            final String[] strFolderId = {""};
            final Object WaitObj = new Object();
            final boolean[] bNeedWait = {true};
            try {
                // Holds the page returned last. While it is null the first request lists the
                // children of the drive root. After that each request follows its next-page link.
                final IDriveItemCollectionPage[] nextCollectionPage = { null };
                final ICallback<IDriveItemCollectionPage> CallbackGetSharePath = new ICallback<IDriveItemCollectionPage>() {
                        @Override
                    public void success(final IDriveItemCollectionPage result) {
                            nextCollectionPage[0] = result;
                            err[0] = getSharePathCallback(result, strFolderId);
                            // Runs on the callback thread. The id stays empty if this page had no
                            // match.
                            m_scansnapRefPath = strFolderId[0];
                            synchronized (WaitObj) {
                                WaitObj.notify();
                            }
                            bNeedWait[0] = false;
                            MyLog.addLog(TAG, "GetSharePath(CallbackGetSharePath) success call end", false);
                        }

                        @Override
                        public void failure(final ClientException ex) {
                            err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_READ_ERROR);
                            synchronized (WaitObj) {
                                WaitObj.notify();
                            }
                            bNeedWait[0] = false;
                            MyLog.addLog(TAG, "GetSharePath(CallbackGetSharePath) failure call end."+ex, false);
                        }
                };
                // check m_scansnapRefPath page by page
                do {
                    bNeedWait[0] = true;
                    if (nextCollectionPage[0] == null) {
                        new Thread() {
                            public void run() {
                                mGraphServiceClient.getMe().getDrive().getRoot().getChildren().buildRequest().get(CallbackGetSharePath);
                            }
                        }.start();
                    } else {
                        new Thread() {
                            public void run() {
                                ((IDriveItemCollectionRequestBuilder) (nextCollectionPage[0].getNextPage())).buildRequest().get(CallbackGetSharePath);
                            }
                        }.start();
                    }
                    if(bNeedWait[0]) {
                        synchronized (WaitObj) {
                            WaitObj.wait();
                        }
                    }
                    if (!m_scansnapRefPath.equals("")) {
                        MyLog.addLog(TAG, "GetSharePath(CallbackGetSharePath) m_scansnapRefPath is not empty:" + m_scansnapRefPath, false);
                        break;
                    }else if (err[0] != null){
                        MyLog.addLog(TAG, "GetSharePath(CallbackGetSharePath) CloudException:" + err[0], false);
                        break;
                    } else  if((nextCollectionPage[0] == null) || (nextCollectionPage[0].getNextPage() == null)){
                        break;
                    }

                } while (true);
                // create folder "ScanSnap"
                if ((err[0] == null) && (m_scansnapRefPath.equals(""))) {
                    try {
                        m_scansnapRefPath = CreateSyncFolder("root", "ScanSnap");
                    } catch (CloudException e) {
                        MyLog.addLog(TAG, "getSharePathCallback CloudException" + e, false);
                    }
                }
            } catch (InterruptedException e){
                MyLog.addLog(TAG, "GetSharePath CloudException" + e, false);
                // An interrupted wait is reported as NETWORK_ERROR.
                throw new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
            }finally {
                MyLog.addLog(TAG, "OneDrive GetSharePath[E]", false);
            }

            if(err[0] != null){
                throw err[0];
            }
            // save remote folder name
            CloudPreferenceInfo tmp = CloudPreferenceInfo.getInstance();
            tmp.setStrRemoteRootPath(m_scansnapRefPath);
            CloudPreferenceManager.saveCloudSetting(m_Context,tmp);
            return m_scansnapRefPath;

        }
    }

    /**
     * Returns null on success even when nothing matches. In that case strFolderId is left
     * untouched. A page with no raw object or no "value" array yields NETWORK_ERROR. The first
     * item whose name equals "ScanSnap" exactly wins.
     */
    private CloudException getSharePathCallback(IDriveItemCollectionPage result, String[] strFolderId){
            JsonObject obj = result.getRawObject();
            if (obj != null) {
                JsonArray array = obj.getAsJsonArray("value");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject file = array.get(i).getAsJsonObject();
                        JsonElement folderName = file.get("name");
                        //SyncFolder
                        if (folderName.getAsString().equals("ScanSnap")) {
                            strFolderId[0] = file.get("id").getAsString();
                            break;
                        }
                    }
                } else {
                    CloudException cloudException = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                    MyLog.addLog(TAG, "getSharePathCallback CloudException" + cloudException, false);
                    return cloudException;
                }
            } else {
                CloudException cloudException = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                MyLog.addLog(TAG, "getSharePathCallback CloudException" + cloudException, false);
                return cloudException;
            }
        return null;
    }

    /**
     * Get share path
     * @param parentPath parent folder; the share path is used when empty.
     * @param path path required to create.
     *
     * @return The path created.
     * @throws CloudException
     */
    @Override
    public String getSharePath(String parentPath,String path) throws CloudException
    {
        // A null or empty parent falls back to the share folder and may trigger the lookup or
        // create above.
        if((parentPath == null) || (parentPath.equals(""))){
            parentPath = GetSharePath();
        }
        String strParentRefPath = parentPath;
        // Each separator-delimited segment is created under the previous one. For example "a/b"
        // creates "a" under the parent and "b" under "a", then returns the id of "b".
        String[] folder = path.split(File.separator);
        for(String temp : folder){
            strParentRefPath = CreateSyncFolder(strParentRefPath, temp);
        }
        return strParentRefPath;
    }
}
