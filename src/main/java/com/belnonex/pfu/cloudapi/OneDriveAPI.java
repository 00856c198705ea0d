/*
 * Implements the app's cloud interface for OneDrive. The Graph SDK carries the requests and the
 * Live auth client handles sign-in and supplies the bearer token each Graph request uses. Most
 * methods turn the SDK's callbacks into blocking calls: a new thread or executor task issues the
 * request, and the callback stores its result or error in one-element arrays and notifies a lock.
 * The caller waits on that lock, then rethrows any CloudException. Operations first re-login
 * silently when the session is null or expired. Many rely on GetSharePath having cached the share
 * folder id, and cancellation flows through m_bCancleFlag and the transfer futures.
 */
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
import android.util.Log;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.microsoft.graph.extensions.IDriveItemSearchCollectionPage;
import com.microsoft.graph.extensions.IDriveItemSearchCollectionRequestBuilder;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import android.app.Activity;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.microsoft.graph.extensions.Drive;
import com.google.gson.JsonPrimitive;
import com.microsoft.graph.concurrency.ChunkedUploadProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.extensions.FileSystemInfo;
import com.microsoft.graph.extensions.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.Callable;
import com.belnonex.pfu.cloudapi.bits.OneDriveBitsUploadListener;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Iterator;
import javax.net.ssl.HttpsURLConnection;
import android.os.StatFs;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.net.CloudAPIManager;
import java.net.ProtocolException;
import android.content.Intent;
import com.belnonex.pfu.util.OSUtils;
import org.json.JSONObject;
import com.microsoft.graph.extensions.User;

/**
 * Acts both as the cloud backend and as the Graph client's authentication provider, so the client
 * built in the constructor sends each request through authenticateRequest below. The methods that
 * sign in or rename cast m_Context to Activity, so the context passed in must be an Activity for
 * those paths.
 */
public class OneDriveAPI extends CloudAPI implements IAuthenticationProvider{
    private final static String TAG = "OneDriveAPI";
    /**
     * Exact text of the IOException message the platform produces for an over-long file name. The
     * upload and download catch blocks compare against the same literal to report
     * FILE_NAME_OR_PATH_TOO_LONG instead of a generic write or network error.
     */
    private final static String FILENAME_TOOLONG = "open failed: ENAMETOOLONG (File name too long)";
    /**
     * Application id passed to every LiveAuthClient this class creates: in the constructor, and
     * again in both Login overloads when Logout has cleared m_AuthClient.
     */
    private final static String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Permissions requested at sign-in. offline_access is the standard scope for obtaining a
     * refresh token, and the login-state checks below look for that token in the auth client's
     * preferences.
     */
    private final static String[] SCOPES = { "openid", "Contacts.Read", "offline_access", "Files.Read", "Files.Read.All", "Files.ReadWrite", "Files.ReadWrite.All", "Mail.Read", "Files.ReadWrite.AppFolder", "User.Read"};
    /**
     * Prefix and header name that authenticateRequest joins with the session's access token,
     * giving a header value of the form bearer followed by the token.
     */
    public static final String OAUTH_BEARER_PREFIX = "bearer ";
    public static final String AUTHORIZATION_HEADER_NAME = "Authorization";
    private static final int FILE_NAME_MAX_LEN = 80;

    /**
     * Handle of the running preview download. stopDownload cancels it, and downloadPreviewFile
     * clears it in its finally block.
     */
    Future<InputStream> previewFuture;
    /**
     * Handle of the running sync download task. downloadSingleFile sets it, and downloadMultiFile
     * sets it once per file. stopSync cancels it with interruption.
     */
    Future<InputStream> downloadFuture;


    /**
     * Handle of the running Graph upload task. Both Graph upload helpers set it on submit and null
     * it when they finish, so stopSync only cancels an upload that is still in flight.
     */
    Future<DriveItem> uploadFuture;

    private Context m_Context = null;
    /**
     * Session from the last interactive or silent login. Most operations call LoginAgain first
     * when it is null or expired, and Logout clears it.
     */
    private LiveConnectSession m_ConnectSession = null;
    /**
     * Auth client used for login, silent login, logout and token lookup. Logout sets it to null
     * when it reports success, and the Login overloads recreate it.
     */
    private LiveAuthClient m_AuthClient = null;
    /**
     * Client for the large-file upload path. Logout sets it to null along with the session.
     */
    private OneDriveBitsUploadClient m_ConnectClientForBigFile = null;
    /**
     * Upload operation of the large-file path while one runs. stopSync cancels it, and that path's
     * finally blocks reset it to null.
     */
    private BitsUploadOperation m_BitsUploadOperation = null;
    /**
     * Cached id of the share folder; an empty string means not yet resolved. GetSharePath fills
     * it, the name searches use it as their search root, and Logout and setSharePathEmpty clear
     * it.
     */
    private String m_scansnapRefPath = "";
    /**
     * User-cancel flag. stopSync writes it on another thread while transfer callbacks and waiting
     * threads read it, hence volatile. The methods that finish a transfer reset it to false after
     * reporting USER_STOP.
     */
    private volatile boolean m_bCancleFlag = false;

    /**
     * When true, getCloudFileInfo records the listed folder id and that folder's last-modified
     * time after a clean listing, and isFolderChanged later compares against them.
     * setKeepChangedKey toggles it.
     */
    private boolean m_bKeepChangedKey = true;
    /**
     * 空き容量
     */
    private long freeSize = 0;
    /**
     * キャッシュのユーザー名
     */
    private String userName = "";
    /**
     * キャッシュのメールアドレス
     */
    private String email = "";
    /**
     * キャッシュのユーザーID
     */
    private String userId = "";
    /**
     * Refresh token read from preferences by the Login overloads. It is only recorded; sign-in
     * state itself is judged from the preferences by isLogin.
     */
    private String m_RefreshToken = null;
    /**
     * Preferences file named com.microsoft.live. A non-empty refresh_token entry in it is what
     * isLogin and both Login overloads treat as an existing sign-in.
     */
    private SharedPreferences m_Sp = null;
    /**
     * Scratch JSON shared by the listing paths: getCloudFileCallback and
     * getCloudFileInSublistCallback store the current page's raw object here, and their callers
     * reset it to null around their loops. As an instance field it is shared by overlapping
     * listings on one instance.
     */
    private JsonObject result = null;

    /**
     * Size threshold of 1024 * 1024 * 90 = 94,371,840 bytes, that is 90 MiB.
     */
    private static final long BIG_FILE_MIN_SIZE =  1024 * 1024 * 90;

    /**
     * グラフサービス
     */
    private IGraphServiceClient mGraphServiceClient = null;
    /**
     * Pool that runs upload and download tasks; submitting to it yields the Future handles that
     * stopSync and stopDownload cancel. A cached pool creates threads as needed and reuses idle
     * ones.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

    /**
     * Creates the auth client and the Graph client but signs nobody in. The Graph config names
     * this object as authentication provider, so each request takes its token from the auth
     * client's current session. The token preferences are opened here so isLogin works before any
     * login.
     */
    public OneDriveAPI(Context context)
    {
        m_Context = context;
        m_AuthClient = new LiveAuthClient(m_Context, CLIENT_ID, Arrays.asList(SCOPES),MicrosoftOAuth2Endpoint.getInstance());
        m_ConnectSession = null;
        m_Sp = m_Context.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
        IClientConfig config = DefaultClientConfig.createWithAuthenticationProvider(this);
        mGraphServiceClient = new GraphServiceClient.Builder().fromConfig(config).buildClient();
    }

    /**
     * Called by the Graph client for each outgoing request. A request that already carries an
     * Authorization header is left alone. Otherwise the current session's access token is
     * attached, and a ClientException from the auth client is rethrown with the
     * AuthenticationFailure code so the SDK reports it as an authentication failure.
     */
    @Override
    public void authenticateRequest(IHttpRequest iHttpRequest) {
        for(HeaderOption option : iHttpRequest.getHeaders()) {
            if(option.getName().equals(AUTHORIZATION_HEADER_NAME)){
                return;
            }
        }
        try {
            iHttpRequest.addHeader(AUTHORIZATION_HEADER_NAME, OAUTH_BEARER_PREFIX + m_AuthClient.getSession().getAccessToken());
        }catch (ClientException e){
            throw new ClientException("Unable to authenticate request, No active account found",e, GraphErrorCodes.AuthenticationFailure);
        }
    }

    /**
     * Non-interactive login. When a refresh token is stored, it renews the session through
     * LoginAgain and records the token only after that succeeds. With no stored token it returns
     * without a session and without error. m_AuthClient is rebuilt first in case Logout cleared
     * it, since LoginAgain calls through it.
     */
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

    /**
     * Callback variant used at sign-in. With a stored refresh token it records the token and
     * reports success at once without contacting the server; the LoginAgain checks of later
     * operations then create the session. Without a stored token it runs the interactive
     * loginFirst, which blocks until the user finishes and reports to callback itself.
     */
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
            if((refTokenPre != null) && (!refTokenPre.equals("")))
            {
                m_RefreshToken = refTokenPre;
                if(callback != null){
                    callback.success(null);
                }
            }else {
               // loginFirst throws on failure, so the preference reload below runs only after a
               // successful interactive sign-in.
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
        // Signs out and reports whether that worked. Cached state is cleared only on success:
        // either the auth client reports a status other than CONNECTED, or no refresh token was
        // stored and there was nothing to sign out of. Whatever the outcome, the saved folder id
        // and changed key are wiped, so the next isFolderChanged answers true.
        MyLog.addLog(TAG, "OneDrive Logout[S]", false);

        // One-element arrays let the listener callbacks, which run on another thread, hand the
        // result back to this waiting thread.
        final boolean[] bRetLogout = {false};
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = {true};
        try {
            // isLogin only checks for a stored refresh token. If one exists, the SDK logout runs
            // and this thread blocks below until one of the two listener methods releases it.
            if (isLogin("")) {
                //Logout on SDK
                m_AuthClient.logout(new LiveAuthListener() {
                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        bRetLogout[0] = false;
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    }

                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        // A status still CONNECTED after logout counts as failure and keeps all
                        // cached state.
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
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    }

                });
                // Waiting in a loop on the flag, rather than with a single wait, covers a listener
                // that notifies before this thread reaches wait, as well as spurious wakeups.
                synchronized (WaitObj) {
                    while (bNeedWait[0]) {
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
            // An interrupted wait is reported as a failed logout. Cached state stays as it was
            // unless the listener had already cleared it.
            bRetLogout[0] = false;

        } finally {
            // Runs on every path, so even a failed logout resets the saved folder id and changed
            // key. isFolderChanged treats an empty changed key as changed.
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
        // The path argument is ignored and no network call is made. Sign-in state is just whether
        // a non-empty refresh_token is stored, so a token the server no longer accepts still reads
        // as logged in until a call fails.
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
        // Forces the next GetSharePath to look the share folder up again instead of returning the
        // cached id.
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
        // Returns the id of the share folder in the drive root, creating the folder when absent. A
        // cached id short-circuits everything. Otherwise the root's children are paged through
        // looking for the exact name, the folder is created if no page has it, and the id is
        // cached in m_scansnapRefPath and saved as the remote root path.
        MyLog.addLog(TAG, "OneDrive GetSharePath[S]", false);

        if((m_scansnapRefPath != null) && (!m_scansnapRefPath.equals("")))
        {
            MyLog.addLog(TAG, "OneDrive GetSharePath[E]", false);
            return m_scansnapRefPath;
        }
        else {
            // Re-login is needed only when no session exists or it has expired. An authentication
            // error also runs Logout, clearing cached client state when that succeeds, before the
            // error is rethrown.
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
                // Holds the last page received so the next round can follow its next-page link;
                // null means the first request has not been answered yet.
                final IDriveItemCollectionPage[] nextCollectionPage = { null };
                final ICallback<IDriveItemCollectionPage> CallbackGetSharePath = new ICallback<IDriveItemCollectionPage>() {
                        @Override
                    public void success(final IDriveItemCollectionPage result) {
                            nextCollectionPage[0] = result;
                            // getSharePathCallback returns null for any well-formed page. A miss
                            // on this page therefore leaves both err and the folder id empty, and
                            // the loop moves on to the next page.
                            err[0] = getSharePathCallback(result, strFolderId);
                            m_scansnapRefPath = strFolderId[0];
                            synchronized (WaitObj) {
                                bNeedWait[0] = false;
                                WaitObj.notify();
                            }
                            MyLog.addLog(TAG, "GetSharePath(CallbackGetSharePath) success call end", false);
                        }

                        @Override
                        public void failure(final ClientException ex) {
                            err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_READ_ERROR);
                            synchronized (WaitObj) {
                                bNeedWait[0] = false;
                                WaitObj.notify();
                            }
                            MyLog.addLog(TAG, "GetSharePath(CallbackGetSharePath) failure call end."+ex, false);
                        }
                };
                // check m_scansnapRefPath page by page
                do {
                    // Each round issues one request on a new thread and waits for its callback.
                    // The first round asks for the root's children and later rounds follow the
                    // previous page's next link. The loop stops when the folder is found, an error
                    // is recorded, or no further page exists.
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
                    synchronized (WaitObj) {
                        while (bNeedWait[0]) {
                            WaitObj.wait();
                        }
                    }
                    // The callback copied the found id into m_scansnapRefPath before notifying, so
                    // reading it here after the wait sees this page's result.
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
                    // The folder is created in the root only when every page was read without
                    // error and none held it. A read error skips creation, so no folder is created
                    // after a partial scan.
                    try {
                        m_scansnapRefPath = CreateSyncFolder("root", "ScanSnap");
                    } catch (CloudException e) {
                        MyLog.addLog(TAG, "getSharePathCallback CloudException" + e, false);
                        err[0] = e;
                    }
                }
            } catch (InterruptedException e){
                MyLog.addLog(TAG, "GetSharePath CloudException" + e, false);
                throw new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
            }finally {
                MyLog.addLog(TAG, "OneDrive GetSharePath[E]", false);
            }

            // Errors are thrown only after the finally log line and before anything is saved, so a
            // failed lookup leaves the stored remote root path unchanged.
            if(err[0] != null){
                throw err[0];
            }
            // save remote folder name
            CloudPreferenceInfo tmp = CloudPreferenceInfo.getInstance();
            // Saves the resolved id as the remote root path in the cloud settings.
            tmp.setStrRemoteRootPath(m_scansnapRefPath);
            CloudPreferenceManager.saveCloudSetting(m_Context,tmp);
            return m_scansnapRefPath;

        }
    }

    /**
     * Scans one page of root children for an item named exactly like the share folder,
     * case-sensitively, and writes its id into strFolderId[0]. A missing raw object or value array
     * is reported as NETWORK_ERROR. Any readable page returns null, whether or not it held a
     * match.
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
        // Creates a chain of folders below parentPath, one per path segment, and returns the id of
        // the last. An empty parent means the share folder, resolved through GetSharePath.
        if((parentPath == null) || (parentPath.equals(""))){
            parentPath = GetSharePath();
        }
        String strParentRefPath = parentPath;
        // Splits on the platform separator and posts a create for each segment in turn, each new
        // id becoming the next parent. For example, parent P with path a/b calls
        // CreateSyncFolder(P, a), which gives id A, then CreateSyncFolder(A, b), which gives id B,
        // and B is returned. Existing folders are not looked up first.
        String[] folder = path.split(File.separator);
        for(String temp : folder){
            strParentRefPath = CreateSyncFolder(strParentRefPath, temp);
        }
        return strParentRefPath;
    }

	/**
	 * Reports whether fileInfo exists in the cloud and updates cloud-side names along the way. It
	 * tries the stored remote id first. If that finds a folder (type 3) with subfiles, it lists
	 * the folder's photos and copies their cloud names onto the matching local subfiles. With no
	 * id, or a Not Found from the id lookup, it searches by name under the share folder. Any other
	 * error is thrown.
	 */
	@Override
	public boolean isExistInCloudIgnoreSublist(BaseFileInfo fileInfo) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[S]", false);
		// A null argument is reported as NETWORK_ERROR, the same code that network failures use.
		if(fileInfo == null){
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		//variable for call back
		final boolean [] found ={false};
		final CloudException[] errors = {null};
		final Object lock = new Object();
		final boolean []  bNeedWait = {true};

		// Re-login when there is no session yet or it has expired. An authentication error also
		// signs the user out before the error is rethrown.
		if(m_ConnectSession == null){
			try {
				LoginAgain();
			} catch (CloudException CloudE) {
				if (CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR == CloudE.getErrorCode())
				{
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException" + CloudE, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
				throw CloudE;
			}
		} else if (m_ConnectSession.isExpired()) {
			try {
				LoginAgain();
			} catch (CloudException CloudE) {
				if (CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR == CloudE.getErrorCode())
				{
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException" + CloudE, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
				throw CloudE;
			}
		}

		try {
			// Stage one looks the item up by its stored id on a worker thread, then waits for
			// either callback to release the lock.
			if(fileInfo.getRemotePath() != null && !fileInfo.getRemotePath().equals("")){
				try {
					bNeedWait[0] = true;
					new Thread() {
						@Override
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).buildRequest().get(new ICallback<DriveItem>() {
								@Override
								public void success(DriveItem result) {

									JsonObject RawObject = result.getRawObject();
									if(RawObject != null) {
										if (RawObject.get("id").getAsString() != null && RawObject.get("id").getAsString() != "")
										{
											// A cloud name that differs from the local name is
											// stored as the cloud file name, leaving the local
											// name untouched.
											if (!RawObject.get("name").getAsString().equals(fileInfo.getName())) {
												fileInfo.setCloudFileName(RawObject.get("name").getAsString());
												Log.i("OneDriveAPI", "Sync File New Name is : " + fileInfo.getCloudFileName());
											}
											found[0] = true;
										}
										else
										{
											found[0] =false;
										}
									} else {
										// A success without a raw object is treated as
										// NETWORK_ERROR, which skips the name search below.
										errors[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
										MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException:" + String.valueOf(errors[0]), false);
									}
									synchronized(lock)
									{
										bNeedWait[0] = false;
										lock.notify();
									}
								}

								@Override
								public void failure(ClientException ex) {
									// Failures are sorted by message text. A message containing
									// Not Found becomes CLOUD_DATA_NOT_EXIST, which still lets the
									// name search run. Any other message, or no message, becomes
									// NETWORK_ERROR and ends the check with that error.
									if (ex.getMessage() != null) {
										if (ex.getMessage().contains("Not Found")) {
											errors[0] =new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
										} else {
											errors[0] =new CloudException(CloudException.CloudError.NETWORK_ERROR);
										}
									} else {
										errors[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
									MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist CloudException:" + String.valueOf(errors[0]), false);
									synchronized (lock) {
										bNeedWait[0] = false;
										lock.notify();
									}
								}
							});
						}
					}.start();

					synchronized(lock) {
						while (bNeedWait[0])
						{
							lock.wait();
						}
					}
				}catch(InterruptedException e)
				{
					// These catches turn an interrupted wait, a bad argument or a null dereference
					// into NETWORK_ERROR rather than letting them escape unwrapped.
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(IllegalArgumentException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(NullPointerException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}

				if(found[0] && errors[0]==null)
				{
					// Subfile names are refreshed only for a found folder (type 3) that has local
					// subfiles to compare against.
					if(fileInfo.getFileType() == 3 && fileInfo.getSubFileList() != null && fileInfo.getSubFileList().size()>0)
					{
						ArrayList<BaseFileInfo> list = new ArrayList<>();
						try {
							// Holds the last children page received; null means the first request
							// is still to be made.
							final IDriveItemCollectionPage[] page = {null};
							final ICallback<IDriveItemCollectionPage> CallbackGetCloudFileInSubList = new ICallback<IDriveItemCollectionPage>() {
								@Override
								public void success(IDriveItemCollectionPage iDriveItemCollectionPage) {
									page[0] = iDriveItemCollectionPage;
									// getCloudFileInSublistCallback appends the page's JPEG photos
									// to list and returns null for any readable page, so an error
									// here means a malformed page or a date that failed to parse.
									errors[0] = getCloudFileInSublistCallback(list, iDriveItemCollectionPage);
									synchronized(lock)
									{
										bNeedWait[0] = false;
										lock.notify();
									}
									MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackGetCloudFileInSubList) success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									errors[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									synchronized(lock)
									{
										bNeedWait[0] = false;
										lock.notify();
									}
									MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackGetCloudFileInSubList) failure call end." + ex, false);
								}
							};

							while(true)
							{
								bNeedWait[0] =true;
								// Clears the shared scratch JSON before each page; the page
								// callback refills it.
								result = null;
								//loop for all SubFile
								try {
									// Alias of page that the next-page thread reads. The loop
									// waits for each callback before starting another request, so
									// the thread sees the page just received.
									final IDriveItemCollectionPage[] LastPage1  = page;
									if(page[0] == null) {
										new Thread() {
											@Override
											public void run() {
												mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).getChildren().buildRequest().get(CallbackGetCloudFileInSubList);
											}
										}.start();
									}
									else
									{
										new Thread() {
											@Override
											public void run() {
												((IDriveItemCollectionRequestBuilder) LastPage1[0].getNextPage()).buildRequest().get(CallbackGetCloudFileInSubList);
											}
										}.start();
									}

									synchronized(lock) {
										while (bNeedWait[0])
										{
											lock.wait();
										}
									}
									// Paging stops on the first error or when the last page has no
									// next link. An error here is kept and thrown at the end even
									// though the item itself was found.
									if (errors[0] != null) //error occurred
									{
										MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackGetCloudFileInSubList) CloudException." + errors[0], false);
										result = null;
										break;
									} else if (LastPage1[0] == null || LastPage1[0].getNextPage() == null) {  //all data is end
										result = null;
										break;
									}
								} catch (IllegalArgumentException ex) {
									errors[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									break ;
								}catch (NullPointerException eNullPoint)
								{
									errors[0] = new CloudException(eNullPoint, CloudException.CloudError.NETWORK_ERROR);
									break ;
								}catch (InterruptedException eInterrupt)
								{
									errors[0] = new CloudException(eInterrupt, CloudException.CloudError.NETWORK_ERROR);
									break ;
								}
							}

						}catch(IllegalArgumentException ex)
						{
							errors[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
						}catch (NullPointerException eNullPoint)
						{
							errors[0] = new CloudException(eNullPoint, CloudException.CloudError.NETWORK_ERROR);

						}

						// Local subfiles are matched to cloud photos by remote id, and the cloud
						// name is copied over where it differs. For example, a local subfile with
						// id X named a.jpg and a cloud photo with id X named b.jpg leaves the
						// subfile with cloud name b.jpg.
						if(list.size() >0) {
							//compare belong to link file which cloud file list has save file
							for (BaseFileInfo subfile : fileInfo.getSubFileList()) {
								// Subfiles without a remote id or a local full path are skipped.
								if(subfile.getRemotePath() == null || subfile.getRemotePath().equals("") || subfile.getFullPathName()==null||subfile.getFullPathName().equals(""))
								{
									continue ;
								}

								for (BaseFileInfo cloudfile : list) {
									if (subfile.getRemotePath().equals(cloudfile.getRemotePath())) {
										if (!subfile.getName().equals(cloudfile.getName())) {
											subfile.setCloudFileName(cloudfile.getName());
											Log.i("OneDriveAPI", "Sub File New Name is : " + subfile.getCloudFileName());
										}
										break;
									}
								}
							}
						}
					}
				}
			}
			// Stage two runs when the id lookup did not find the item and had either no error or
			// CLOUD_DATA_NOT_EXIST. The search callback overwrites errors with its own outcome, so
			// a Not Found from stage one does not survive a successful search; the method then
			// returns the search result instead of throwing.
			if(!found[0] && (errors[0] == null || errors[0].getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST))
			{
				try
				{
					// Index 0 holds the plain name compared against search hits; index 1 holds its
					// UTF-8 URL encoding, used as the search text. The original name, when set,
					// takes precedence over the current name.
					String[] strFileName = {"", ""};
					if (fileInfo.getStrOriName() != null && !fileInfo.getStrOriName().equals("")) {
						strFileName[0] = fileInfo.getStrOriName();
						try {
							strFileName[1] = URLEncoder.encode(fileInfo.getStrOriName(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						strFileName[0] = fileInfo.getName();
						try {
							strFileName[1] = URLEncoder.encode(fileInfo.getName(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// Parent folder id that a hit must have. Without a folder GUID the share
					// folder id is used, which is empty if GetSharePath has not run yet.
					String[] strFolderGuid = {""};
					if (fileInfo.getFolderGuid() != null && !fileInfo.getFolderGuid().equals("")) {
						strFolderGuid[0] = fileInfo.getFolderGuid();
					} else {
						// if folderguid is null, then set scansnap refpath as parent folder
						strFolderGuid[0] = m_scansnapRefPath;
					}

					final IDriveItemSearchCollectionPage[] page = {null};



					final ICallback<IDriveItemSearchCollectionPage> CallbackSearch = new ICallback<IDriveItemSearchCollectionPage>() {
						@Override
						public void success(IDriveItemSearchCollectionPage iDriveItemSearchCollectionPage) {
							page[0] = iDriveItemSearchCollectionPage;
							errors[0] = searchCloudFileCallback(iDriveItemSearchCollectionPage, strFolderGuid, strFileName, found);
							synchronized(lock)
							{
								bNeedWait[0] = false;
								lock.notify();
							}
							MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) success call end", false);
						}

						@Override
						public void failure(ClientException ex) {
							errors[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
							synchronized(lock)
							{
								bNeedWait[0] = false;
								lock.notify();
							}
							MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) failure call end" + ex, false);
						}
					};

						// Searches below the share folder page by page. A hit counts only if its
						// parent id equals strFolderGuid and its name equals the plain name
						// exactly, so same-named files in other folders are ignored. The loop
						// stops on a hit, an error or the last page.
						while(true) {
							bNeedWait[0] = true;
							final String[] strName = strFileName;
							if(page[0] == null) {
								new Thread() {
									@Override
									public void run() {

										// The search root is always the cached share folder id,
										// while the parent-id check in searchCloudFileCallback
										// narrows hits to strFolderGuid.
										mGraphServiceClient.getMe().getDrive().getItems(m_scansnapRefPath).getSearch(strName[1]).buildRequest().get(CallbackSearch);
									}
								}.start();
							}
							else
							{
								new Thread() {
									@Override
									public void run() {
										((IDriveItemSearchCollectionRequestBuilder)page[0].getNextPage()).buildRequest().get(CallbackSearch);
									}
								}.start();
							}

							synchronized(lock) {
								while (bNeedWait[0])
								{
									lock.wait();
								}
							}

							if (found[0])
							{
								MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) file is found.", false);
								break;
							}
							else if (errors[0] != null) //error occurred
							{
								MyLog.addLog("OneDriveAPI", "isExistInCloudIgnoreSublist(CallbackSearch) CloudException." + errors[0], false);
								break;
							}
							else if (page[0]== null || page[0].getNextPage() == null) {  //all data is end
								break;
							}
						}

				}catch(InterruptedException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(IllegalArgumentException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}catch(NullPointerException e)
				{
					errors[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}
			}
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloudIgnoreSublist[E]", false);
		}

		// A stored error wins over the found flag: the method throws even when found is true.
		if(errors[0] !=null)
		{
			throw errors[0];
		}
		return found[0];
	}
	  /**
	   * Collects the photo items of one children page whose extension is .jpg or .jpeg in any case
	   * and whose base name passes checkFileName. Each becomes a JpgFileInfo with id, name, size
	   * and type 1. For example, Scan 01.JPG has extension .jpg and base name Scan 01 and is kept,
	   * while .x.jpg has base name .x, which starts with a dot, and is dropped. Items without a
	   * photo facet are ignored.
	   */
	  private CloudException getCloudFileInSublistCallback(ArrayList<BaseFileInfo> list, IDriveItemCollectionPage iDriveItemCollectionPage)
	  {
		  CloudException error = null;
		  result = null;
		  result = iDriveItemCollectionPage.getRawObject();
		  if(result != null) {
			  JsonArray dataArray = result.get("value").getAsJsonArray();
			  if (dataArray != null) {
				  for (int i = 0; i < dataArray.size(); i++) {
					  JsonObject fileObject = dataArray.get(i).getAsJsonObject();
					  if (fileObject.has("photo")) {
						  int nLastdot = fileObject.get("name").getAsString().lastIndexOf('.');
						  if (nLastdot != -1) {
							  String strExt = fileObject.get("name").getAsString().substring(nLastdot, fileObject.get("name").getAsString().length()).toLowerCase();
							  if (strExt.equals(".jpg") || strExt.equals(".jpeg")) {
								  boolean file_is_illegal = false;
								  //check file name legal status
								  //nLastDot = -1 represent there is no dot
								  int nLastDot = fileObject.get("name").getAsString().lastIndexOf(".");
								  String strFielNameTmp = (nLastDot == -1) ? fileObject.get("name").getAsString() : fileObject.get("name").getAsString().substring(0, nLastDot);
								  // file_is_illegal is set when checkFileName accepts the base
								  // name, and only then is the entry added.
								  if (strFielNameTmp != null && this.checkFileName(strFielNameTmp)) {
									  file_is_illegal = true;
								  }
								  if (file_is_illegal) {
									  BaseFileInfo subfile = new JpgFileInfo();
									  subfile.setRemotePath(fileObject.get("id").getAsString());
									  subfile.setStrName(fileObject.get("name").getAsString());
									  subfile.setFileType(1);
									  //get size from file object
									  subfile.setSize(fileObject.get("size").getAsLong());

									  try {
										  // Modification times are read as GMT at second precision
										  // and stored as both cloud dates and the display date. A
										  // parse failure returns NETWORK_ERROR for the whole page
										  // but keeps the entries already added to list.
										  if (fileObject.has("fileSystemInfo")) {
											  String strModifyDate = fileObject.get("fileSystemInfo").getAsJsonObject().get("lastModifiedDateTime").getAsString();
											  SimpleDateFormat CloudSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											  CloudSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
											  Date ResultDate = CloudSimpleDateFormat.parse(strModifyDate);
											  subfile.setCloudModifyDateThisTime(ResultDate);
											  subfile.setCloudLastModifyDate(ResultDate);
											  subfile.setDate(ResultDate);
										  }
									  }catch (ParseException ex)
									  {
										  return new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									  }
									  list.add(subfile);
								  }
							  }
						  }
					  }
				  }
			  }
			  else{
				  error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
				  MyLog.addLog("OneDriveAPI", "getCloudFileInSublistCallback CloudException" + error, false);
			  }
		  }
		  else{
			  error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
			  MyLog.addLog("OneDriveAPI", "getCloudFileInSublistCallback CloudException" + error, false);
		  }

		  return error;
	   }

	   /**
	    * Looks through one search page for an item whose parent id equals strFolderGuid[0] and
	    * whose name equals strFileName[0] exactly, setting found[0] on the first match. A readable
	    * page returns null whether or not it matched; a missing raw object or value array returns
	    * NETWORK_ERROR.
	    */
	   private CloudException  searchCloudFileCallback(IDriveItemSearchCollectionPage collectionPage, String[] strFolderGuid, String[] strFileName, boolean[] found) {
		   CloudException error = null;
		   JsonObject result = collectionPage.getRawObject();
		   if(result != null) {
			   JsonArray dataArray = result.get("value").getAsJsonArray();
			   if (dataArray != null) {
				   for (int i = 0; i < dataArray.size(); i++) {
					   JsonObject fileObject = dataArray.get(i).getAsJsonObject();
					   String cloudfileFolderId = fileObject.get("parentReference").getAsJsonObject().get("id").getAsString();
					   String cloudfileName = fileObject.get("name").getAsString();
					   if(strFolderGuid[0].equals(cloudfileFolderId) && strFileName[0].equals(cloudfileName))
					   {
						   found[0] = true;
						   break;
					   }
				   }
			   } else {
				   error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
				   MyLog.addLog("OneDriveAPI", "searchCloudFileCallback CloudException" + error, false);
			   }
		   }
		   else{
			   error = new CloudException(CloudException.CloudError.NETWORK_ERROR);
			   MyLog.addLog("OneDriveAPI", "searchCloudFileCallback CloudException" + error, false);
		   }
		   return error;
	   }


	/*
	 *
	 * Desc: check file existence on OneDrive
	 *
	 * Parameters:
	 *   BaseFileInfo:file info
	 *
	 * Returns:
	 *   * true：file exist
	 *   * false：file not exist
	 *
	 * Exceptions:
	 * - CloudException:file existence check failed or the parameter is null
	 *
	 * @see com.belnonex.pfu.cloudapi.CloudAPI#isExistInCloud(com.belnonex.pfu.file.BaseFileInfo)
	 */
	@Override
	public boolean isExistInCloud(BaseFileInfo baseFile) throws CloudException{

		MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[S]", false);

		// Same two-stage lookup as isExistInCloudIgnoreSublist without the subfile step: the
		// stored id first, then a name search under the share folder. One case differs: a success
		// without a raw object is recorded as CLOUD_DATA_NOT_EXIST, so the name search still runs.
		final boolean[] bRetFind= new boolean[]{ false };
		final CloudException [] err = new CloudException[]{null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait = new boolean[]{true};

		if (baseFile == null){
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[E]", false);
			throw new CloudException(CloudError.NETWORK_ERROR);
		}
		if(null == m_ConnectSession || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if(e.getErrorCode() == CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isExistInCloud CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[E]", false);
				throw e;
			}
		}

		try {
			// Stage one runs only when the item already has a remote id; otherwise the method goes
			// straight to the name search.
			if (baseFile.getRemotePath() != null && !baseFile.getRemotePath().equals("")){
				try {
					Thread myThread = new Thread() {
						@Override
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(baseFile.getRemotePath()).buildRequest().get(new ICallback<DriveItem>() {
								@Override
								public void success(DriveItem driveItem) {
									JsonObject root = driveItem.getRawObject();
									if(root != null){
										String id = root.get("id").getAsString();
										if(id == null || id == ""){
											bRetFind[0] = false;
										}else{
											// A cloud name that differs from the local one is
											// stored as the cloud file name, so callers can tell
											// the two apart.
											if (!root.get("name").getAsString().equals(baseFile.getName())){
												// file name is new name
												baseFile.setCloudFileName(root.get("name").getAsString());
												Log.i("OneDriveAPI", "Sync File New Name is : "+ baseFile.getCloudFileName());
											}
											bRetFind[0] = true;
										}
									}else{
										err[0] = new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
									}
									synchronized ( WaitObj ) {
										bNeedWait[0] = false;
										WaitObj.notify();		// the waiting thread can run now.
									}
									MyLog.addLog("OneDriveAPI", "isExistInCloud success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									// Not Found in the message maps to CLOUD_DATA_NOT_EXIST, which
									// keeps the name search below in play; other failures become
									// NETWORK_ERROR and are thrown.
									if(ex.getMessage() != null){
										if(ex.getMessage().contains("Not Found")){
											err[0] = new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
										}else{
											err[0] = new CloudException(CloudError.NETWORK_ERROR);
										}
									}else{
										err[0] = new CloudException(CloudError.NETWORK_ERROR);
									}
									synchronized ( WaitObj ) {
										bNeedWait[0] = false;
										WaitObj.notify();		// the waiting thread can run now.
									}
									MyLog.addLog("OneDriveAPI", "isExistInCloud failure call end." + ex, false);
								}
							});
						}
					};
					myThread.start();
					synchronized (WaitObj){
						while (bNeedWait[0]){
						WaitObj.wait();
						}
					}

				} catch (InterruptedException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}
			}

			// Stage two. The search callback replaces err with its own result, so a Not Found from
			// stage one is dropped when the search itself succeeds.
			if((!bRetFind[0])&&((err[0] == null) || (err[0].getErrorCode()==CloudError.CLOUD_DATA_NOT_EXIST))){
				try {
						// strFileName[0]:original name, strFileName[1]:URL-encoded name
						final String[] strFileName = new String[]{"", ""};
						if(baseFile.getStrOriName() != null && !baseFile.getStrOriName().equals("")){
							strFileName[0] = baseFile.getStrOriName();
							try {
								strFileName[1] = URLEncoder.encode(baseFile.getStrOriName(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}else{
							strFileName[0] = baseFile.getName();
							try {
								strFileName[1] = URLEncoder.encode(baseFile.getName(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						// Parent id a hit must match. It falls back to the cached share folder id,
						// which download and downloadPreviewFile fill by calling GetSharePath
						// first.
						final String[] strFolderGuId = new String[]{""};
						if(baseFile.getFolderGuid() != null && !baseFile.getFolderGuid().equals("")){
							strFolderGuId[0] = baseFile.getFolderGuid();
						}else{
							// fall back to the share folder
							strFolderGuId[0] = m_scansnapRefPath;
						}

						// Last search page received; null until the first answer, then the source
						// of the next link.
						final IDriveItemSearchCollectionPage[] nextCollectionPage = new IDriveItemSearchCollectionPage[]{null};
						ICallback<IDriveItemSearchCollectionPage> CallbackSearch = new ICallback<IDriveItemSearchCollectionPage>() {
							@Override
							public void success(IDriveItemSearchCollectionPage iDriveItemSearchCollectionPage) {
								nextCollectionPage[0] = iDriveItemSearchCollectionPage;
								err[0] = searchCloudFileCallback(iDriveItemSearchCollectionPage, strFolderGuId, strFileName, bRetFind);
								synchronized ( WaitObj ) {
									bNeedWait[0] = false;
									WaitObj.notify();		// the waiting thread can run now.
								}
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) success call end", false);
							}

							@Override
							public void failure(ClientException ex) {
								err[0] = new CloudException(CloudError.NETWORK_ERROR);
								synchronized ( WaitObj ) {
									bNeedWait[0] = false;
									WaitObj.notify();		// the waiting thread can run now.
								}
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) failure call end" + ex, false);
							}
						};
						// Each round requests one page on a new thread and waits. The first round
						// starts the search at the share folder and later rounds follow the next
						// link. The loop ends on a hit, an error, or a page without a next link.
						do{
							bNeedWait[0] = true;
							if(nextCollectionPage[0] == null){
								Thread myThread = new Thread() {
									public void run() {
										mGraphServiceClient.getMe().getDrive().getItems(m_scansnapRefPath).getSearch(strFileName[1]).buildRequest().get(CallbackSearch);
									}
								};
								myThread.start();
							}else{
								Thread myThread = new Thread() {
									public void run() {
										nextCollectionPage[0].getNextPage().buildRequest().get(CallbackSearch);
									}
								};
								myThread.start();
							}
							synchronized (WaitObj){
								while (bNeedWait[0]){
									WaitObj.wait();
								}
							}
							if(bRetFind[0]){
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) file is found.", false);
								break;
							}else if(err[0] != null){
								MyLog.addLog("OneDriveAPI", "isExistInCloud(CallbackSearch) CloudException." + err[0], false);
								break;
							}
						}while((nextCollectionPage[0] != null) && (nextCollectionPage[0].getNextPage() != null));
				} catch (InterruptedException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}catch (IllegalArgumentException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}catch (NullPointerException e) {
					err[0] =  new CloudException(e, CloudError.NETWORK_ERROR);
				}
			}

		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[E]", false);
		}

		if(err[0] != null){
			throw err[0];
		}
		return bRetFind[0];
	}

	/*
	 *
	 * Desc: check new file name exist or not on OneDrive
	 *
	 * Parameters:
	 *   BaseFileInfo:file info(file name:original file name, folder id)
	 *  strNewFileName：new file name
	 * Returns:
	 *   * true：new file name exist
	 *   * false：new file name not exist
	 *
	 * @see com.belnonex.pfu.cloudapi.CloudAPI#isNewNameExistInCloud(com.belnonex.pfu.file.BaseFileInfo, java.lang.String)
	 */
	@Override
	public boolean isNewNameExistInCloud(final BaseFileInfo baseFile, final String strNewFileName) throws CloudException{
		// Checks whether a sibling of the same kind in the file's folder already uses
		// strNewFileName, by listing the folder's children page by page rather than searching. A
		// null file, name, folder GUID or new name, or an empty new name, is rejected as
		// NETWORK_ERROR. An empty folder GUID falls back to the share folder.
		MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[S]", false);

		final boolean[] bRetFind= new boolean[]{ false };
		final CloudException [] err = new CloudException[]{null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait = new boolean[]{true};

		if ((baseFile == null)||(baseFile.getName()==null)||(baseFile.getFolderGuid() == null)||(strNewFileName==null)||(strNewFileName.equals(""))){
			MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[E]", false);
			throw new CloudException(CloudError.NETWORK_ERROR);
		}
		// Re-login first; an authentication error also runs Logout before the error is rethrown.
		if(null == m_ConnectSession || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if(e.getErrorCode() == CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[E]", false);
				throw e;
			}
		}
		try {
			final String[] folderGuId = new String[]{""};
			if(baseFile.getFolderGuid() != null && !baseFile.getFolderGuid().equals("")){
				folderGuId[0] = baseFile.getFolderGuid();
			}else{
				// fall back to the share folder
				folderGuId[0] = m_scansnapRefPath;
			}

			// Keeps the last page received so the following round can request its next link.
			final IDriveItemCollectionPage[] nextPage = new IDriveItemCollectionPage[]{null};
			final ICallback<IDriveItemCollectionPage> Callback = new ICallback<IDriveItemCollectionPage>() {
				@Override
				public void success(IDriveItemCollectionPage iDriveItemCollectionPage) {
					nextPage[0] = iDriveItemCollectionPage;
					// getNewNameCallback sets bRetFind on a same-kind name match and returns null
					// for any readable page.
					err[0] = getNewNameCallback(baseFile, iDriveItemCollectionPage, strNewFileName, bRetFind);
					synchronized ( WaitObj ) {
						bNeedWait[0] = false;
						WaitObj.notify();		// the waiting thread can run now.
					}
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) success call end", false);
				}

				@Override
				public void failure(ClientException ex) {
					err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
					synchronized ( WaitObj ) {
						bNeedWait[0] = false;
						WaitObj.notify();		// the waiting thread can run now.
					}
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) failure call end." + ex, false);
				}
			};
			// Pages through the folder until a match, an error or the last page.
			do {
				bNeedWait[0] = true;
				if(nextPage[0] == null){
					Thread myThread = new Thread() {
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(folderGuId[0]).getChildren().buildRequest().get(Callback);
						}
					};
					myThread.start();
				}else{
					Thread myThread = new Thread() {
						public void run() {
							nextPage[0].getNextPage().buildRequest().get(Callback);
						}
					};
					myThread.start();
				}
				synchronized (WaitObj){
					while (bNeedWait[0]){
						WaitObj.wait();
					}
				}
				if(bRetFind[0]){
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) new name is found.", false);
					break;
				}else if(err[0] != null){
					MyLog.addLog("OneDriveAPI", "isNewNameExistInCloud(CallbackgetNewName) CloudException" + err[0], false);
					break;
				}
			}while((nextPage[0] != null) && (nextPage[0].getNextPage() != null));
		} catch (InterruptedException e) {
			err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
		} catch(IllegalArgumentException e){
			err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
		} catch(NullPointerException e){
			err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
		}finally{
			MyLog.addLog("OneDriveAPI", "OneDrive isNewNameExistInCloud[E]", false);
		}
		if(err[0] != null){
			throw err[0];
		}
		return bRetFind[0];
	}


	/**
	 * Compares strNewName with the items of one children page, counting only items of baseFile's
	 * kind: photos for type 1, items with a file facet for type 2, folders for types 3 and 4. The
	 * branches are tried in that order and the first whose facet and type both fit decides, so for
	 * type 2 an item with both photo and file facets still counts. Readable pages return null;
	 * unreadable ones return NETWORK_ERROR.
	 */
	private CloudException getNewNameCallback(BaseFileInfo baseFile, IDriveItemCollectionPage iDriveItemCollectionPage, String strNewName, boolean[] bRetFind) {
		JsonObject root = iDriveItemCollectionPage.getRawObject();
		if(root != null){
			JsonArray value = root.get("value").getAsJsonArray();
			if(value != null){
				for (int i= 0; i < value.size() ; i++){
					JsonObject elements = value.get(i).getAsJsonObject();
					if(elements.has("photo") && baseFile.getFileType() == 1){
						if(elements.get("name").getAsString().equals(strNewName) ){
							bRetFind[0] = true;
							break;
						}
					}else if(elements.has("file") && baseFile.getFileType() == 2){
						if(elements.get("name").getAsString().equals(strNewName) ){
							bRetFind[0] = true;
							break;
						}
					}else if(elements.has("folder") && (baseFile.getFileType() == 3 || baseFile.getFileType() == 4)){
						if(elements.get("name").getAsString().equals(strNewName) ){
							bRetFind[0] = true;
							break;
						}
					}else{
						continue;
					}
				}
			}else{
				CloudException cEx = new CloudException(CloudError.NETWORK_ERROR);
				MyLog.addLog("OneDriveAPI", "getNewNameCallback CloudException" + cEx, false);
				return cEx;
			}
		}else{
			CloudException cEx = new CloudException(CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI", "getNewNameCallback CloudException" + cEx, false);
			return cEx;
		}
		return null;
	}

	/*
	 *
	 * Desc: to determine the path of the folder that will start to scan is changed or not
	 *
	 * Parameters:
	 *       BaseFileInfo:file info
	 * Returns:
	 *      * true:changed
	 *      * false:not changed
	 *
	 * Exceptions:
	 * - CloudException: failed to check the latest update date and time of the folder
	 *
	 * @see com.belnonex.pfu.cloudapi.CloudAPI#isFolderChanged(com.belnonex.pfu.file.BaseFileInfo)
	 */
	@Override
	public boolean isFolderChanged(BaseFileInfo baseFile) throws CloudException {

		// Answers true when the folder about to be scanned may differ from the last listing. It
		// first compares the saved folder id with strUrl, then requires a saved changed key, and
		// only then asks the server; an unchanged last-modified string means false.
		MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[S]", false);

		boolean bReturn = true;
		final CloudException[] err = new CloudException[]{null};
		String strFolderGuid = CloudPreferenceInfo.getInstance().getStrFolderGuId();
		String strUrl ;
		// With a named baseFile, strUrl is the saved id, a separator and the name; without one it
		// is the share folder id. For example, with saved id A1, a share folder id of A1 passes
		// the comparison below, while a share folder id of B2 returns true at once.
		if((baseFile != null) && (baseFile.getName() != null) && (!baseFile.getName().equals(""))){
			strUrl = strFolderGuid + java.io.File.separator +baseFile.getName();
		}else{
			strUrl = GetSharePath();
		}

		if((strFolderGuid != null) && (!strFolderGuid.equals(strUrl))){
			MyLog.addLog("OneDriveAPI", "isFolderChanged end", false);
			return true;
		}

		String strDebugString = CloudPreferenceInfo.getInstance().getStrChangedKey();
		// A missing saved changed key counts as changed, as after Logout or before any listing
		// made with m_bKeepChangedKey set.
		if((strDebugString == null)||(strDebugString.equals(""))){
			MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[E]", false);
			return true;
		}

		if(null == m_ConnectSession || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if(e.getErrorCode() == CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI", "isFolderChanged CloudException" + e, false);
				MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[E]", false);
				throw e;
			}
		}

		try	{
			// Both strings come from getLastModifiedTime in the same local-time pattern, so
			// equality means the modification time is unchanged to the second.
			String strLastModifiedTime = getLastModifiedTime(strUrl);
			if(strDebugString.equals(strLastModifiedTime)) {
				bReturn = false;
			}else{
				bReturn = true;
			}
		} catch (CloudException e) {
			err[0] = e;
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive isFolderChanged[E]", false);
		}

		if(err[0] != null){
			throw err[0];
		}

		return bReturn;
	}
    /**
     * getFileIdFromCloud looks up the cloud id of a file
     * @param baseFile info of target file
     * @return id of the file in the cloud
     */	
	private String getFileIdFromCloud(final BaseFileInfo baseFile) throws CloudException{
		// TRACE START
		MyLog.addLog("OneDriveAPI", "OneDrive isExistInCloud[S]",false);
		// Resolves the cloud id of baseFile, returning an empty string when it cannot be found. It
		// tries the stored remote id first. If that yields nothing, it lists the children of the
		// file's folder, or of the share folder when no folder GUID is set, and matches name and
		// kind through getFileIdCallback. Errors from the first stage are discarded before the
		// second.
		final String[] strRetFileId = {""};
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};

		if(baseFile == null){
			MyLog.addLog("OneDriveAPI", "OneDrive GetIdFromCloud[E]",false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		//if the session is null or expired, log in again.
		if(m_ConnectSession == null || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI","getFileIdFromCloud CloudException"+e,false);
				MyLog.addLog("OneDriveAPI", "OneDrive GetIdFromCloud[E]",false);
				throw e;
			}
		}
		try{

			//first : try to get remotePath id
			if(baseFile.getRemotePath() != null && !baseFile.getRemotePath().equals("") ){
				try{
					new Thread() {
						public void run() {
							mGraphServiceClient.getMe().getDrive().getItems(baseFile.getRemotePath())
								.buildRequest().get(new ICallback<DriveItem>() {
								@Override
								public void failure(ClientException ex) {
									if(ex.getMessage() != null){
										if(ex.getMessage().contains("Not Found")){
											err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
										}
										else{
											err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
										}
									}else{
										err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									}
									synchronized (WaitObj){
										bNeedWait[0] = false;
										WaitObj.notify();
									}
									MyLog.addLog("OneDriveAPI","getFileIdFromCloud failure call end."+ex,false);
								}

								@Override
								public void success(DriveItem result) {
									// A null item is a read error. An item without an id leaves
									// the result empty, which sends the lookup on to the listing
									// stage.
									if(result == null){
										err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_READ_ERROR);
									}
									else if(result.id != null && result.id!=""){
										strRetFileId[0] = result.id;
									}
									synchronized (WaitObj){
										bNeedWait[0] = false;
										WaitObj.notify();
									}
									MyLog.addLog("OneDriveAPI", "getFileIdFromCloud success call end",false);
								}
							});
						}
					}.start();
					synchronized (WaitObj) {
						while (bNeedWait[0]) {
							WaitObj.wait();
						}
					}

				} catch (InterruptedException e){
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (IllegalArgumentException e) {
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (NullPointerException e) {
					err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}
			}

			// Stage two. Any error from the id lookup is cleared here, so only listing errors are
			// thrown. The original name takes precedence over the current one for matching.
			if(strRetFileId[0].equals("")){
				//second : try to get file Id by name.
				err[0] = null;
				bNeedWait[0] = true;
				final String[] strFileName = {""};
				if(baseFile.getStrOriName() != null && !baseFile.getStrOriName().equals("")){
					strFileName[0] = baseFile.getStrOriName();
				}else{
					strFileName[0] = baseFile.getName();
				}
				try {

					final String [] strFolderGuId = {""};
					if(baseFile.getFolderGuid() != null && !baseFile.getFolderGuid().equals("")){
						strFolderGuId[0] = baseFile.getFolderGuid();
					}else{
						strFolderGuId[0] = m_scansnapRefPath;
					}

					final IDriveItemCollectionPage[] nextCollectionPage = { null };
					ICallback CallbackGetFile = new ICallback<IDriveItemCollectionPage>() {

						public void success(final IDriveItemCollectionPage collectionPage) {


							 nextCollectionPage[0] = collectionPage;

							 err[0] = getFileIdCallback(baseFile,collectionPage,strFileName,strRetFileId);
							 synchronized (WaitObj){
								 bNeedWait[0] = false;
								 WaitObj.notify();
							 }
							 MyLog.addLog("OneDriveAPI", "getFileIdFromCloud(CallbackGetFile) success call end",false);

						}

						public void failure(ClientException clientException) {
							err[0] = new CloudException(CloudException.CloudError.CLOUD_DATA_READ_ERROR);
							synchronized (WaitObj){
								bNeedWait[0] = false;
								WaitObj.notify();
							}
							MyLog.addLog("OneDriveAPI","getFileIdFromCloud(CallbackGetFile) failure call end"+ clientException,false);
						}
					};

					// Holds the page whose next link the new thread follows. The loop waits for
					// each callback before reassigning it, so the thread never reads a later page.
					IDriveItemCollectionPage[] currentPageRef = {nextCollectionPage[0]};
					while(true) {

						bNeedWait[0] = true;
						currentPageRef[0] = nextCollectionPage[0];

						if (currentPageRef[0] == null) {
							final ICallback finalCallbackGetFile = CallbackGetFile;
							new Thread() {
								public void run() {

									mGraphServiceClient.getMe().getDrive().getItems(strFolderGuId[0]).getChildren()
											.buildRequest().get(finalCallbackGetFile);
								}
							}.start();
						} else {
							final ICallback finalCallbackGetFile = CallbackGetFile;
							new Thread() {
								public void run() {
									((IDriveItemCollectionRequestBuilder) currentPageRef[0].getNextPage()).buildRequest().get(finalCallbackGetFile);
								}
							}.start();
						}
						synchronized (WaitObj) {
							while (bNeedWait[0]) {
								WaitObj.wait();
							}
						}
						// The loop exits on a found id, an error, or a last page without a next
						// link; otherwise another round requests the next page.
						if (strRetFileId[0].equals("")) {
							if (err[0] != null) {
								MyLog.addLog("OneDriveAPI", "getFileIdFromCloud(CallbackGetFile) CloudException" + err[0], false);
								break;
							} else {
								// continue with the page just received, if it has a next page
								if (!(nextCollectionPage[0] == null) && !(nextCollectionPage[0].getNextPage() == null)) {
									continue;
								} else {
									break;
								}
							}
						} else {
							MyLog.addLog("OneDriveAPI", "getFileIdFromCloud(CallbackGetFile) id is found." + strRetFileId[0], false);
							break;
						}
					}

				} catch (InterruptedException e) {
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (IllegalArgumentException e) {
					err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
				} catch (NullPointerException e) {
					err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}
			}
		}finally{
			MyLog.addLog("OneDriveAPI", "OneDrive GetIdFromCloud[E]",false);
		}
		if(err[0]!=null){
			throw err[0];
		}
		return strRetFileId[0];
	}

	/**
	 * Finds the first item on one children page whose name equals strFileName[0] and whose kind
	 * matches baseFile's type (photo for 1, file for 2, folder for 3 or 4) and stores its id. Only
	 * an unreadable page returns NETWORK_ERROR; no match leaves strRetFileId unchanged.
	 */
	private CloudException getFileIdCallback(BaseFileInfo baseFile,IDriveItemCollectionPage collectionPage,String[] strFileName, String[] strRetFileId) {
		CloudException err = null;
		JsonObject jobj = collectionPage.getRawObject();
		if(jobj != null) {
			JsonArray jArr = jobj.get("value").getAsJsonArray();
			if (jArr != null) {
				for (int loop = 0; loop < jArr.size(); loop++) {
					JsonObject jobject = jArr.get(loop).getAsJsonObject();

					//whether this remote item is a photo
					if (jobject.has("photo") && baseFile.getFileType() == 1) {
						if (jobject.get("name").getAsString().equals(strFileName[0])) {
							strRetFileId[0] = jobject.get("id").getAsString();
							break;
						}
					}
					//whether this remote item is a file
					else if( jobject.has("file") && baseFile.getFileType() == 2){
						if (jobject.get("name").getAsString().equals(strFileName[0])) {
							strRetFileId[0] = jobject.get("id").getAsString();
							break;
						}
					}
					//whether this remote item is a folder
					else if(jobject.has("folder") && (baseFile.getFileType() == 3 ||
							baseFile.getFileType() == 4)){
						if (jobject.get("name").getAsString().equals(strFileName[0])) {
							strRetFileId[0] = jobject.get("id").getAsString();
							break;
						}
					}
				}
			}else{
				err =  new CloudException(CloudException.CloudError.NETWORK_ERROR);
				MyLog.addLog("OneDriveAPI","getFileIdCallback CloudException"+err,false);
			}
		}else{
			err =  new CloudException(CloudException.CloudError.NETWORK_ERROR);
			MyLog.addLog("OneDriveAPI","getFileIdCallback CloudException"+err,false);
		}

		return err;
	}

	/**
	 *
	 * delete delete cloud file
	 * @param info info of file need delete
	 * @throws CloudException
	 */
	@Override
	public void delete(BaseFileInfo info) throws CloudException {
		// Deletes the item with the stored remote id without checking first that it exists. Unlike
		// most methods, the SDK call is made on the calling thread, and the loop below still
		// blocks until a callback arrives. Every failure, Not Found included, becomes
		// NETWORK_ERROR, thrown from the finally block after logging.
		MyLog.addLog("OneDriveAPI","OneDrive delete[S]",false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		//check param
		if(info == null){
			MyLog.addLog("OneDriveAPI","OneDrive delete[E]",false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}
		//if the session is null or expired, log in again.
		if(m_ConnectSession == null || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI","delete CloudException"+e,false);
				MyLog.addLog("OneDriveAPI","OneDrive delete[E]",false);
				throw e;
			}
		}
		try {
			String fileId = info.getRemotePath();
			mGraphServiceClient.getMe().getDrive().
					getItems(fileId).buildRequest().delete(new ICallback<Void>(){

				@Override
				public void success(Void result) {
					synchronized (WaitObj) {
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					MyLog.addLog("OneDriveAPI", "delete success call end.",false);
				}

				@Override
				public void failure(ClientException ex) {
					err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
					synchronized (WaitObj) {
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					MyLog.addLog("OneDriveAPI", "delete failure call end."+ex, false);
				}
			});
			synchronized (WaitObj) {
				while (bNeedWait[0]) {
					WaitObj.wait();
				}
			}
		} catch (InterruptedException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		}
		finally {
			MyLog.addLog("OneDriveAPI","OneDrive delete[E]",false);
			if(err[0]!=null) {
				throw err[0];
			}
		}
	}
	/**
	 * renameCloudFile
	 * @param fileInfo file info of target file
	 * @throws CloudException
	 */
	@Override
	public void renameCloudFile(final BaseFileInfo fileInfo) throws CloudException {
		// Renames the cloud item to fileInfo.getName(). Before the PATCH it resolves the current
		// cloud id through GetSharePath and getFileIdFromCloud, writing a changed id back into
		// fileInfo. For files whose sync action is not 2, if the cloud modify time differs from
		// the stored cloud date, the pre-rename stored date is put back afterwards instead of the
		// server's new time.
		MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[S]",false);
		if(fileInfo == null){
			MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[E]",false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}

		// Becomes 1 when the stored cloud date should survive the rename.
		int isSettedTime = 0;
		final Date bkCloudLastModifyDate = fileInfo.getCloudLastModifyDate();
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		// The cast requires an Activity context; any other context throws ClassCastException here.
		final Activity m_Context = (Activity)this.m_Context;

		if(m_ConnectSession == null || m_ConnectSession.isExpired()){
			try {
				LoginAgain();
			} catch (CloudException e) {
				if (e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR){
					Logout();
				}
				MyLog.addLog("OneDriveAPI","renameCloudFile CloudException"+e,false);
				MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[E]", false);
				throw e;
			}
		}
		try{
			if(fileInfo.getRemotePath() != null && !fileInfo.getRemotePath().equals("")){
				// Folders (types 3 and 4) and files with sync action 2 skip the date comparison,
				// so they keep the server time the PATCH returns.
				if(fileInfo.getSyncAction() != 2
						&& fileInfo.getFileType() != 3
						&& fileInfo.getFileType() != 4) {
					// Parses in the default time zone, as getLastClientModifiedTime returns local
					// time, to second precision; DateFormat.parse(String) ignores any text after
					// the matched pattern.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					dateFormat.setTimeZone(TimeZone.getDefault());
					Date remoteLastMdDate = null;
					try {
						String modifyTime = getLastClientModifiedTime(fileInfo.getRemotePath());

						remoteLastMdDate = dateFormat.parse(modifyTime);
						// keep the local modify date after renaming only when it differs from the cloud one
						if (remoteLastMdDate != null && fileInfo.getCloudLastModifyDate() != null
								&& remoteLastMdDate.getTime() != fileInfo.getCloudLastModifyDate().getTime()) {
							isSettedTime = 1;
						}
					}catch (ParseException e) {
						// A parse failure leaves isSettedTime at 0, so the server time is kept
						// after the rename.
						e.printStackTrace();
					}
				}
			}else{
				// Without a remote id there is nothing to rename, and NETWORK_ERROR is thrown.
				throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
			}


			//GetSharePath
			GetSharePath();
			// GetSharePath above caches the share folder id that getFileIdFromCloud falls back to
			// when the file has no folder GUID. A resolved id that differs from the stored one
			// replaces it before the PATCH uses it.
			String RemoteFileID = getFileIdFromCloud(fileInfo);
			// No id from either stage means the item is gone, reported as CLOUD_DATA_NOT_EXIST.
			if(RemoteFileID == null || RemoteFileID.equals("")){
				throw new CloudException(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
			}
			if(!RemoteFileID.equals(fileInfo.getRemotePath())){
				fileInfo.setRemotePath(RemoteFileID);
			}

		}catch (CloudException e) {
			MyLog.addLog("OneDriveAPI","renameCloudFile CloudException"+e,false);
			throw e;
		}

		try {
			final int finalIsSettedTime = isSettedTime;
			final Date finalBkCloudLastModifyDate = bkCloudLastModifyDate;
			ICallback renameCallback = new ICallback<DriveItem>() {
				@Override
				public void success(DriveItem driveItem) {
					JsonObject jobj = driveItem.getRawObject();
					if(jobj != null) {
						try {
							// The response's modification time, read as GMT, becomes both cloud
							// dates; a response without fileSystemInfo leaves them unchanged.
							if(jobj.has("fileSystemInfo")) {
								JsonObject jobjSysInfo = jobj.get("fileSystemInfo").getAsJsonObject();
								String modifyTime = jobjSysInfo.get("lastModifiedDateTime").getAsString();
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
								fileInfo.setCloudLastModifyDate(dateFormat.parse(modifyTime));
								fileInfo.setCloudModifyDateThisTime(dateFormat.parse(modifyTime));
							}
						} catch (ParseException e) {
							err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
						}
					}else{
						err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
					}
					synchronized (WaitObj){
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					MyLog.addLog("OneDriveAPI", "renameCloudFile success call end",false);
				}

				@Override
				public void failure(ClientException clientException) {
					// Failures are classified by message: Conflict means the name is taken
					// (FILE_NAME_CLOUD_EXIST), Bad Request is treated as CLOUD_DATA_NOT_EXIST, and
					// anything else becomes NETWORK_ERROR.
					if(clientException.getMessage().contains("Conflict")){
						err[0]  = new CloudException(clientException,CloudException.CloudError.FILE_NAME_CLOUD_EXIST);
					}else if(clientException.getMessage().contains("Bad Request")){
						err[0] = new CloudException(clientException,CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
					}
					else{
						err[0] = new CloudException(clientException,CloudException.CloudError.NETWORK_ERROR);
					}
					synchronized (WaitObj){
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					MyLog.addLog("OneDriveAPI","renameCloudFile failure call end."+clientException,false);
				}
			};

			// The PATCH body carries only the new name.
			final DriveItem driveItem = new DriveItem();
			driveItem.name = fileInfo.getName();

			new Thread() {
				public void run() {
					mGraphServiceClient.getMe().getDrive().getItems(fileInfo.getRemotePath()).buildRequest().patch(driveItem,renameCallback);

				}
			}.start();

			synchronized (WaitObj) {
				while (bNeedWait[0]) {
					WaitObj.wait();
				}
			}

			// Overwrites the dates the callback just stored with the pre-rename ones, but only
			// after a successful rename and only when the earlier comparison asked for it.
			if(err[0] == null && finalIsSettedTime != 0){
				fileInfo.setCloudLastModifyDate(finalBkCloudLastModifyDate);
				fileInfo.setCloudModifyDateThisTime(finalBkCloudLastModifyDate);
			}

		} catch (IllegalArgumentException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		} catch (NullPointerException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		} catch (InterruptedException e) {
			err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
		}
		finally {
			MyLog.addLog("OneDriveAPI","OneDrive renameCloudFile[E]",false);
			if(err[0]!=null) {
				throw err[0];
			}
		}
	}

	@Override
	public void stopSync(){
		// Requests cancellation of whichever transfer is active: a large-file upload, a Graph
		// upload or a sync download. The flag is set only when one of these exists, and the
		// transfer methods read it after their wait to report USER_STOP. Cancelling a future with
		// true interrupts the thread running that task. Preview downloads are stopped through
		// stopDownload instead.
		MyLog.addLog("OneDriveAPI","OneDrive stopSync[S]",false);
		if (m_BitsUploadOperation != null) {
			m_bCancleFlag = true;
			m_BitsUploadOperation.cancel();
		}
		if(uploadFuture != null){
			m_bCancleFlag = true;
			uploadFuture.cancel(true);
		}
		if(downloadFuture != null){
			m_bCancleFlag = true;
			downloadFuture.cancel(true);
		}
		MyLog.addLog("OneDriveAPI","OneDrive stopSync[E]",false);
	}

	/**
	 * Uploads one file, or a folder (type 3) with the files in its m_syncList. The total is the
	 * file size or, for a folder, the sum over its list. For a first upload, with no remote id
	 * yet, that total must not exceed the drive's free space. For example, files of 3,000,000 and
	 * 5,000,000 bytes give 8,000,000, which is compared with quota total minus used.
	 */
	@Override
	public void upload(BaseFileInfo uploadFile) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive upload[S]", false);

		if (uploadFile == null) {
			MyLog.addLog("OneDriveAPI", "OneDrive upload[E]", false);
			throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
		}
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
				// The folder total covers only files still pending in m_syncList; files already
				// moved to the success list are not counted.
				for (BaseFileInfo uploadInfo : uploadFile.m_syncList) {
					upload_size += uploadInfo.getSize();
				}
			} else {
				upload_size = uploadFile.getSize();
			}

			if ((uploadFile.getRemotePath() == null) || uploadFile.getRemotePath().equals("")) {
				Log.i("OneDriveAPI", "Auto Upload File (" + uploadFile.getName() + ")" + " : " +
						"Check Cloud Size！");
				if (upload_size > getCloudFreeSize()) {
					MyLog.addLog("OneDriveAPI", "OneDrive upload[E]", false);
					throw new CloudException(CloudException.CloudError.EXCEEDED_MAX_SIZE);
				}
			}

			// Folders upload file by file into a cloud folder; single files go straight through
			// the Graph upload session path.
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
		// Downloads a file, or a folder (type 3) with its sync list, staging it in the data path's
		// .temp directory before moving it into place. GetSharePath runs first because
		// isExistInCloud falls back to a search rooted at the cached share folder id. A missing
		// item is reported as CLOUD_DATA_NOT_EXIST before any transfer starts.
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

		String filePath = PreferenceInfo.getInstance().getDataPath() + "/.temp";
		File file = new File(filePath);
		// The staging directory is created on demand; failing to create it is a FILE_WRITE_ERROR.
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

	/**
	 * Controls whether later getCloudFileInfo calls save the listed folder id and changed key that
	 * isFolderChanged compares against.
	 */
	@Override
	public void setKeepChangedKey(boolean bFlag) {
		m_bKeepChangedKey = bFlag;
	}

	@Override
	public void getCloudFileInfo(final ArrayList<BaseFileInfo> fileList, String strFolderRefPath, final int nMode) throws
			CloudException {
		// Lists the direct children of strFolderRefPath, or of the share folder when it is empty,
		// and appends those that nMode selects to fileList. Modes 0 and 3 take JPEG photos and
		// PDFs, 1 only photos and 2 only PDFs; only mode 0 also takes folders. More than 10000
		// items in total aborts with CLOUD_FILE_OVER_10000. After a clean listing with
		// m_bKeepChangedKey set, the folder id and its last-modified time are saved.
		MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfo[S]", false);

		// fileList, a folder reference and an nMode from 0 to 3 are required; anything else is
		// rejected as NETWORK_ERROR before any login.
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
		// Running count of items seen on all pages, including items later filtered out.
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
		if (strFolderRefPathTemp[0] == null || strFolderRefPathTemp[0].equals("")) {
			strFolderRefPathTemp[0] = GetSharePath();
		}

		try {
			// Clears the shared scratch JSON before paging; getCloudFileCallback overwrites it for
			// each page, and it is reset again after the loop.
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
								bNeedWait[0] = false;
								WaitObj.notify();
							}


							MyLog.addLog("OneDriveAPI", "getCloudFileInfo(CallbackGetFile) success call end", false);
						}

						@Override
						public void failure(ClientException ce) {
							err[0] = new CloudException(ce, CloudException.CloudError.NETWORK_ERROR);

							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}


							MyLog.addLog("OneDriveAPI", "getCloudFileInfo(CallbackGetFile) failure call end" + ce, false);
						}
					};

			// One page per round: the first asks for the folder's children and later rounds follow
			// the next link. The loop stops on an error or when the last page has no next link.
			// Entries already appended stay in fileList when an error ends the loop.
			while (true) {
				bNeedWait[0] = true;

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

				synchronized (WaitObj) {
					while (bNeedWait[0]) {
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

			// getLastModifiedTime returns the time as local-time text, the same form
			// isFolderChanged later compares with.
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
				throw err[0];
			}
		}
	}

	/**
	 * Parses one children page into fileList. The count covers every item on the page before
	 * filtering: with pages of 4000 items the total reaches 8000 after two pages and 12000 on the
	 * third, which returns CLOUD_FILE_OVER_10000 before that page adds anything. Items are then
	 * filtered by kind, nMode and checkFileName. A date parse failure returns NETWORK_ERROR and
	 * leaves earlier entries in place.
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

		filecount[0] += data.size();
		if (filecount[0] > 10000) {
			return new CloudException(CloudException.CloudError.CLOUD_FILE_OVER_10000);
		}

		// nMode: 0 = all, 1 = jpg, 2 = pdf, 3 = folder
		for (int id = 0; id < data.size(); id++) {
			JsonObject object = data.get(id).getAsJsonObject();
			if (object.has("photo") && (nMode == 0 || nMode == 1 || nMode ==
					3)) {
				// Photos need a .jpg or .jpeg extension in any case: IMG_1.JPEG yields .jpeg and
				// is kept, while a name without a dot is skipped.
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
				nEndIndex = object.get("name").getAsString().lastIndexOf(".");
				String strName = null;
				if (nEndIndex == -1) {
					strName = object.get("name").getAsString();
				} else {
					strName = object.get("name").getAsString().substring(0, nEndIndex);
				}

				// checkFileName sees the name without its extension, so IMG_1.JPEG is checked as
				// IMG_1.
				if (checkFileName(strName) == false) {
					continue;
				}

				file = new JpgFileInfo();
				file.setRemotePath(object.get("id").getAsString());
				file.setStrName(object.get("name").getAsString());
				file.setFileType(1);
				file.setSize(object.get("size").getAsLong());
				try {
					// Times are read as GMT at second precision; items lacking fileSystemInfo are
					// still added, just without dates.
					if (object.has("fileSystemInfo")) {
						String nownt_Date = object.get("fileSystemInfo").getAsJsonObject().get
								("lastModifiedDateTime").getAsString();
						SimpleDateFormat oneDriveDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						oneDriveDate.setTimeZone(TimeZone.getTimeZone("GMT"));
						Date dateModify = oneDriveDate.parse(nownt_Date);
						file.setCloudModifyDateThisTime(dateModify);
						((JpgFileInfo) file).setCloudLastModifyDate(dateModify);
						file.setDate(dateModify);
					}
				} catch (ParseException e) {
					return new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
				}

				fileList.add(file);
			} else if (object.has("file") && (nMode == 0 || nMode == 2 || nMode ==
					3)) {
				// names shorter than the ".pdf" suffix cannot be PDF files
				if (object.get("name").getAsString().length() < 4) {
					continue;
				}
				// The last four characters, lower-cased, must be .pdf: Report.PDF passes and
				// Report.pdfx does not.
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

	/**
	 * Fetches the item's lastModifiedDateTime, reads it as GMT and formats it again in the
	 * device's default time zone with the same pattern; for example 09:30:00 GMT comes back as
	 * 18:30:00 in a UTC+9 zone. An item without fileSystemInfo yields an empty string. Not Found
	 * failures become CLOUD_DATA_NOT_EXIST and others NETWORK_ERROR, thrown from the finally
	 * block.
	 */
	private String getLastModifiedTime(final String strFolderRef ) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive getLastModifiedTime[S]", false);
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
									if(jo != null) {
										try {
											if (jo.has("fileSystemInfo")) {
												JsonObject jotime = jo.get("fileSystemInfo").getAsJsonObject();
												String dt1 = jotime.get("lastModifiedDateTime").getAsString();

												// Parse the GMT timestamp and format it in local time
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
										bNeedWait[0] = false;
										WaitObj.notify();
									}
									MyLog.addLog("OneDriveAPI", "getLastModifiedTime success call end", false);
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
										bNeedWait[0] = false;
										WaitObj.notify();
									}
									MyLog.addLog("OneDriveAPI", "getLastModifiedTime failure call end."+ex, false);
								}
							});
				}
			}.start();

			synchronized (WaitObj) {
				while (bNeedWait[0]) {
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
			if(err[0]!=null) {
				throw err[0];
			}
		}
		return strLastModifiedTime[0];
	}

	/**
	 * Same request and conversion as getLastModifiedTime: it reads
	 * fileSystemInfo.lastModifiedDateTime and returns it as local-time text. renameCloudFile
	 * parses that text back in the default zone to compare it with the stored cloud date.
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
										bNeedWait[0] = false;
										WaitObj.notify();
									}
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
										bNeedWait[0] = false;
										WaitObj.notify();
									}
									MyLog.addLog("OneDriveAPI", "getLastClientModifiedTime failure call end."+ex, false);
								}
							});
				}
			}.start();

			synchronized (WaitObj) {
				while (bNeedWait[0]) {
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
	 * Returns the drive's quota total minus used bytes. For example, a total of 5,368,709,120 with
	 * 1,073,741,824 used gives 4,294,967,296. upload compares this with the upload size before a
	 * first upload.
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
									// Both quota values are byte counts, so the difference is free
									// bytes.
									lRetAvailable[0] = drive.quota.total - drive.quota.used;
									synchronized (WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}
									MyLog.addLog("OneDriveAPI", "getCloudFreeSize success call end", false);
								}

								@Override
								public void failure(ClientException ex) {
									err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
									synchronized (WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}
									MyLog.addLog("OneDriveAPI", "getCloudFreeSize failure call end."+ex, false);
								}
							});
				}
			}.start();

			synchronized (WaitObj) {
				while (bNeedWait[0]) {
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
	 * Creates a folder called name under strParentRefPath, where the literal root means the drive
	 * root and anything else is an item id, and returns the new folder's id. A success without a
	 * raw object returns an empty string rather than an error; failures become NETWORK_ERROR.
	 */
	private String CreateSyncFolder(final String strParentRefPath, final String name) throws CloudException {
		MyLog.addLog("OneDriveAPI", "OneDrive CreateSyncFolder[S]", false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait = {true};
		final String[] strRetRefPath = {""};

		try {
			final DriveItem folder = new DriveItem();
			// The empty folder facet is what marks the posted item as a folder rather than a file.
			folder.folder = new com.microsoft.graph.extensions.Folder();
			folder.name = name;

			ICallback<DriveItem> createFolderCallback = new ICallback<DriveItem>() {
				@Override
				public void success(DriveItem driveItem) {
					JsonObject jo = driveItem.getRawObject();
					if(jo != null) {
						// The created folder's id, which callers use as the parent for further
						// folders or uploads.
						strRetRefPath[0] = jo.get("id").getAsString();
					}
					synchronized (WaitObj) {
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					MyLog.addLog("OneDriveAPI", "CreateSyncFolder success call end", false);
				}

				@Override
				public void failure(ClientException ex) {
					err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
					synchronized (WaitObj) {
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					MyLog.addLog("OneDriveAPI", "CreateSyncFolder failure call end."+ex, false);
				}
			};
			// The literal root selects the drive root endpoint; GetSharePath uses it when creating
			// the share folder.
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

			synchronized (WaitObj) {
				while (bNeedWait[0]) {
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



    private void loginFirst(final ICallback<Void> callback) throws CloudException {
        // Interactive sign-in. It needs a network connection and an Activity context, and it
        // starts the login on the UI thread. The calling thread blocks until a listener method or
        // the IllegalStateException catch releases it, then any recorded error is thrown. The
        // optional callback is told of the outcome directly from the listener.
        MyLog.addLog("OneDriveAPI", "OneDrive loginFirst[S]", false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		final Activity activity = (Activity) m_Context;
        final boolean[] bFirst = {true};
		// With no network, NETWORK_ERROR is thrown before any login UI is shown.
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
							// The first onAuthComplete delivered to this listener only clears
							// bFirst. The second and later ones record the session or an error,
							// release the waiting thread and notify the callback.
							if(!bFirst[0]){
								if(status == LiveStatus.CONNECTED) {
									// CONNECTED with a null session is still treated as a failure.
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
									bNeedWait[0] = false;
									WaitObj.notify();
								}

								//use by graph SDK
								if(callback!=null) {
                                    if(err[0]!=null) {
                                        // The Graph SDK callback receives a ClientException that
                                        // wraps the CloudException and carries the
                                        // AuthenticationFailure code.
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
                            // Maps the SDK's error text to a CloudError. A cancelled login or
                            // denied scope becomes USER_CANCEL; a server communication error or
                            // any other text becomes NETWORK_ERROR. An exception without a message
                            // is treated as USER_CANCEL, and a null exception as NETWORK_ERROR.
                            if(exception != null) {
                                if(exception.getMessage() != null) {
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
                                    err[0] = new CloudException(CloudException.CloudError.USER_CANCEL);
                                }
                            }else {
                                MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) else3", false);
                                err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                            }
							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}

							//use by graph SDK
							if(callback!=null) {
								ClientException e = new ClientException("Unable to login successfully", err[0], GraphErrorCodes.AuthenticationFailure);
								callback.failure(e);
							}
                        }
                    });
                    } catch (IllegalStateException e) {
						// When login throws IllegalStateException, the waiter is still released,
						// so the caller gets NETWORK_ERROR instead of blocking.
						MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) IllegalStateException", false);
						err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) {
							bNeedWait[0] = false;
							WaitObj.notify();
						}
					}
				}
            });
			synchronized (WaitObj) {
				while (bNeedWait[0]) {
					WaitObj.wait();
				}
			}
        } catch (InterruptedException e) {
            MyLog.addLog("OneDriveAPI", "OneDrive loginFirst CloudException(CloudError.NETWORK_ERROR) InterruptedException", false);
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
        } finally {
            MyLog.addLog("OneDriveAPI", "OneDrive loginFirst[E]", false);
			if (err[0] != null) {
				throw err[0];
			}
        }
    }

	private void LoginAgain() throws CloudException {
        // Silent sign-in with the stored credentials. loginSilent is started on the UI thread, and
        // the calling thread blocks until a listener method or the catch releases it. CONNECTED
        // stores the new session. The expired-or-unauthenticated message becomes
        // CLOUD_AUTHENTICATION_ERROR, which callers answer with Logout; any other outcome is
        // NETWORK_ERROR.
        MyLog.addLog("OneDriveAPI", "OneDrive LoginAgain[S]", false);
        final CloudException[] err = {null};
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = {true};
		// The cast requires an Activity context, whose runOnUiThread moves the SDK call onto the
		// UI thread.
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
										if (status == LiveStatus.CONNECTED) {
											m_ConnectSession = session;
										} else {
											err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
										}
										synchronized (WaitObj) {
											bNeedWait[0] = false;
											WaitObj.notify();
										}
									}

                                    @Override
                                    public void onAuthError(LiveAuthException exception, Object userState) {
                                            // Logs the exception, its message, error code and
                                            // error URI, and the user state, before the
                                            // classification below.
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
                                                bNeedWait[0] = false;
                                                WaitObj.notify();
                                            }
									}
								});
					} catch (Exception ex) {
                        // Any exception thrown synchronously by loginSilent still releases the
                        // waiter, as NETWORK_ERROR.
                        MyLog.addLog("OneDriveAPI", "LoginAgain initialize ex" + ex, false);
						err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) {
							bNeedWait[0] = false;
							WaitObj.notify();
						}
					}
				}
			});
			synchronized (WaitObj) {
				while (bNeedWait[0]) {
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

	/**
	 * Single-file uploads go through the Graph upload session path.
	 */
	private void uploadSingleFile(BaseFileInfo fileInfo) throws CloudException {
        MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFile[S]", false);

		//By graph SDK
        uploadingSingleFileByGraphSDK(fileInfo);
    }

    /**
     * Uploads file into the folder with id cloudRemotePath through a Graph upload session,
     * replacing any same-named item. The name in the item path is URL-encoded with plus signs
     * turned into %20, so my scan.pdf becomes my%20scan.pdf, while the session properties carry
     * the plain name. Chunks are 320 * 1024 = 327,680 bytes. The stream is closed once upload
     * returns, and exceptions propagate to the caller.
     */
    private void uploadingFileToOneDrive(String cloudRemotePath, java.io.File file,IProgressCallback<DriveItem> callbackUpload) throws Exception{

        DriveItemUploadableProperties properties = new DriveItemUploadableProperties();
        // Replace-on-conflict is set in the session request and passed again as a query option on
        // the chunk uploads below.
        properties.getAdditionalDataManager().put("@microsoft.graph.conflictBehavior", new JsonPrimitive("replace"));
        String fileName = URLEncoder.encode(file.getName(), "utf-8").replaceAll("\\+", "%20");

        properties.name = file.getName();

        FileSystemInfo fileSystemInfo = new FileSystemInfo();
        fileSystemInfo.oDataType = "microsoft.graph.fileSystemInfo";
        properties.fileSystemInfo = fileSystemInfo;


        // post() here is the blocking form, so the session is created on the calling thread, which
        // for both callers is an executor task.
        UploadSession uploadSession = mGraphServiceClient
                .getMe()
                .getDrive()
                .getItems(cloudRemotePath)
                .getItemWithPath(fileName)
                .getCreateUploadSession(properties)
                .buildRequest()
                .post();

        final InputStream inputStream = new FileInputStream(file);
        try {
            QueryOption option = new QueryOption("@name.conflictBehavior", "replace");
            List<Option> list = new ArrayList<>();
            list.add(option);

            ChunkedUploadProvider<DriveItem> provider = new ChunkedUploadProvider<>(uploadSession, mGraphServiceClient, inputStream, (int)file.length(), DriveItem.class);
            provider.upload(list, callbackUpload, 320 * 1024);
        } finally {
            inputStream.close();
        }
    }

    /**
     * 使用Graph SDK上传文件的函数
     * @param fileInfo
     * @throws CloudException
     */
    private void uploadingSingleFileByGraphSDK(final BaseFileInfo fileInfo) throws CloudException{

        // Uploads one file through an executor task and blocks until the progress callback reports
        // success or failure, or a catch in the task reports an exception. After a clean upload it
        // reads the item's cloud dates back with setFileInfoByName, trying at most twice. It fails
        // with NETWORK_ERROR if no positive modify date was obtained. A cancel during the transfer
        // wins over any other outcome.
        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK[S]", false);
		final String[] cloudName = { "" };
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean [] bNeedWait={true};

        final java.io.File file = new java.io.File(fileInfo.getFullPathName());
        if (fileInfo.getCloudFileName() == null || fileInfo.getCloudFileName().equals("")) {
            // 使用原文件名
            cloudName[0] = fileInfo.getName();
        } else {
            // 使用新文件名
            cloudName[0] = fileInfo.getCloudFileName();
        }
		try{

            // The folder GUID is the parent item id the file is uploaded into.
            final String strCloudRemotePath = fileInfo.getFolderGuid();
            uploadFuture = executor.submit(new Callable<DriveItem>() {
                @Override
                public DriveItem call() {
                    try {
                        uploadingFileToOneDrive(strCloudRemotePath, file, new IProgressCallback<DriveItem>() {
                            @Override
                            public void progress(long uploadedBytes, long size) {
                                // Percentage of bytes sent, truncated: 163,840 of 655,360 bytes
                                // gives 25.
                                int progress = (int) (long) (uploadedBytes * 100.0 / size);
                                fileInfo.setProgress(progress);
                                notifyProgress(fileInfo, progress, false);
                            }

                            @Override
                            public void success(DriveItem driveItem) {
                                MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK success", false);
                                JsonObject rawObject = driveItem.getRawObject();
                                // The returned item's id becomes the file's remote id, which
                                // setFileInfoByName below tries first.
                                if (rawObject.has("id")) {
                                    if (rawObject.get("id").getAsString()!=null) {
                                        fileInfo.setRemotePath(rawObject.get("id").getAsString());
                                    }
                                }

                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                            }

                            @Override
                            public void failure(ClientException ex) {
                                MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK failure" + ex, false);
                                // 用户中断的场合、抛出USER_STOP错误。
                                // 其他情况，抛出NETWORK_ERROR
                                if (m_bCancleFlag) {
                                    // A failure while the cancel flag is set is reported as
                                    // USER_STOP; the flag itself is cleared after the wait.
                                    err[0] = new CloudException(CloudException.CloudError.USER_STOP);
                                } else {
                                    err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                                }
                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                            }
                        });
                    } catch (MalformedURLException ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK MalformedURLException" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } catch (FileNotFoundException ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK FileNotFoundException" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.FILE_NOT_FOUND);
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } catch (IOException ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK IOException" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.FILE_WRITE_ERROR);
                        // The generic write error is replaced when the message is the platform's
                        // too-long-name text.
                        if (ex.getMessage() != null && ex.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
                            err[0] = new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
                        }
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } catch (Exception ex) {
                        MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK Exception" + ex, false);
                        err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);

                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    }

                    return null;
                }
            });
            synchronized (WaitObj) {
                while (bNeedWait[0]) {
                    WaitObj.wait();
                }
            }

			// 用户进行了cancel操作
			if (m_bCancleFlag) {
				// Clears the flag so the next transfer starts uncancelled; USER_STOP replaces any
				// error the callback stored.
				m_bCancleFlag = false;
				// 用户cancel操作， 抛出USER_STOP错误
				err[0] = new CloudException(CloudException.CloudError.USER_STOP);
			} else if (err[0] == null) {
				// Up to two attempts. A thrown CloudException or a missing date moves on to the
				// next attempt, and the first attempt that yields a positive date ends the loop.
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
				// This runs only when the upload callback set no error, so a missing modify date
				// is reported as NETWORK_ERROR.
				if (fileInfo.getCloudLastModifyDate() == null || fileInfo.getCloudLastModifyDate().getTime() <= 0) {
					err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
				}
			}
        } catch (InterruptedException e) {
            MyLog.addLog("OneDriveAPI", "oneDrive uploadingSingleFileByGraphSDK InterruptedException" + e, false);
			err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
        } finally {
            // Runs on every path: the temporary cloud name is cleared and the future dropped so
            // stopSync no longer cancels it, then any error is thrown.
            MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFileByLiveSDK[E]", false);
            fileInfo.setCloudFileName("");
            uploadFuture=null;
            if (err[0] != null) {
                throw err[0];
			}
        }
    }

	
	/**
     * Upload file by bits API.
     * @param fileInfo
     * @throws CloudException
     *          if Error
     */
    private void uploadSingleFileByBits(final BaseFileInfo fileInfo) throws CloudException
    {
    	// Uploads one file through the large-file client, blocking until completion or failure is
    	// reported. The upload path is the tail of the local full path starting at the share
    	// folder name, and the client's user id is fetched through getUser when it has none.
    	// Afterwards a cancel yields USER_STOP and clears the flag; otherwise the cloud id and
    	// dates are read back by name.
    	MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFileByBits[S]", false);
		final String[] fileName = {""};
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};
		final java.io.File file = new java.io.File(fileInfo.getFullPathName());
		fileName[0] = fileInfo.getName();
		try 
		{
			// Upload file by bits API.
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
					// Reports (totalSize - uploadedSize) * 100 / totalSize; with totalSize 1000
					// and uploadedSize 250 this gives 75.
					int nPos = (int)((totalSize-uploadedSize)*100 / totalSize);
					fileInfo.setProgress(nPos);
					notifyProgress(fileInfo, nPos, false);
				}
				@Override
				public void onUploadFailed(Exception ex)
				{
					err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
					synchronized (WaitObj) 
					{
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					// wake up other thread.
				}
				// on Upload Completed.
				@Override
				public void onUploadCompleted()
				{
					synchronized (WaitObj) 
					{
						bNeedWait[0] = false;
						WaitObj.notify();
					}
					// wake up other thread.
					return;
				}
	    	});
			synchronized (WaitObj)
			{
				// sleep thread.
				while (bNeedWait[0]) 
				{
					WaitObj.wait();
				}
			}
						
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
			err[0] = new CloudException(ex,CloudException.CloudError.NETWORK_ERROR);
		} 
		finally
		{
			MyLog.addLog("OneDriveAPI", "OneDrive uploadSingleFileByBits[E]", false);
			// Dropped in finally so stopSync no longer targets a finished operation.
			m_BitsUploadOperation = null;
			if (err[0] != null)
			{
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
    	// Uploads a folder. It creates the cloud folder under the folder GUID when there is no
    	// remote id, reads the folder's dates and marks the folder as created, then uploads each
    	// file of m_syncList in order. Each uploaded file gets its cloud id and dates and moves
    	// from m_syncList to m_syncSuccList, so a retry sends only what is left. The first error
    	// ends the loop and is thrown.
    	MyLog.addLog("OneDriveAPI", "OneDrive uploadMultiFile[S]", false);
    	final CloudException[] errors = {null};
		BaseFileInfo file = null;
		try
		{
			if ((fileInfo.getRemotePath() == null)
					|| (fileInfo.getRemotePath().equals("")))
			{
				// Create folder.
				String sFolderId = CreateSyncFolder(fileInfo.getFolderGuid(), fileInfo.getName());
				fileInfo.setRemotePath(sFolderId);
			}
			// save the folder
			setFolderInfo(fileInfo);
			// Set as soon as the cloud folder exists, before any file is uploaded.
			CloudPreferenceInfo.getInstance().setJpgFolderCreated(true);
			
			// Bytes of files already finished, shared with the per-file uploader for progress.
			long[] lUploadedSize = {0};
			String strFolderId = fileInfo.getRemotePath();
			// for each file.
			for (Iterator<BaseFileInfo> iterator =  fileInfo.m_syncList.iterator(); iterator.hasNext();)
			{
				// Each file is uploaded, then re-read by name within the folder so its cloud dates
				// are filled before it counts as succeeded.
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
					// The file moves to the success list and is removed from m_syncList through
					// the iterator, the only way to drop elements while iterating the list.
					fileInfo.m_syncSuccList.add(file);
					// delete from list when success.
					iterator.remove();
					
					// A cancel after a successful file stops before the next one. A cancel during
					// a file surfaces as USER_STOP from the per-file uploader and ends the loop
					// through the catch below.
					if (m_bCancleFlag)
					{
						break;
					}
				}
				catch (CloudException cloudException)
				{
					// stop uploading the remaining files on the first failure
					errors[0] = cloudException;
					break;
				}
			}	
			// if cancel, clear the canceled flag.
			if (m_bCancleFlag)
			{
				// The flag is cleared here because the per-file uploader leaves it set; the
				// folder's dates are refreshed only when no cancel occurred.
				m_bCancleFlag = false;
			}
			else
			{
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
    	// Uploads one file of a folder upload into strFolderId through the Graph upload session
    	// path and blocks until the task reports back. Success adds the file's size to
    	// lUploadedSize and stores the returned id as the file's remote id. A cancel flag still
    	// set after the wait turns the outcome into USER_STOP but is left set for uploadMultiFile
    	// to clear.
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
			uploadFuture = executor.submit(new Callable<DriveItem>()
            {
                public DriveItem call()
                {
                	IProgressCallback<DriveItem> callback = new IProgressCallback<DriveItem>()
                    {
                        @Override
                        public void progress(final long current, final long max)
                        {
                        	// With max 1000 and current 250, this gives
                        	// 250*100/1000 = 25.
                        	int nPos = (int)(current*100 / max);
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
							if (object.has("id") && object.get("id").getAsString() != null)
							{
								fileInfo.setRemotePath(object.get("id").getAsString());
							}
                        	synchronized (WaitObj)
                        	{
                        		bNeedWait[0] = false;
                        		WaitObj.notify();
                        	}
                        }

                        @Override
                        public void failure(final ClientException error)
                        {
                        	MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK failure" + error, false);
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
                        		bNeedWait[0] = false;
                        		WaitObj.notify();
                        	}
                        }
                    };
                	
                	try 
        			{
						uploadingFileToOneDrive(strFolderId, file, callback);
					} catch (MalformedURLException e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK MalformedURLException" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) 
	                	{
	                		bNeedWait[0] = false;
	                		WaitObj.notify();
	                	}
					}
					catch (FileNotFoundException e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK FileNotFoundException" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.FILE_NOT_FOUND);
						synchronized (WaitObj) 
	                	{
	                		bNeedWait[0] = false;
	                		WaitObj.notify();
	                	}
					}
					catch (IOException e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK IOException" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.FILE_WRITE_ERROR);
	            		if (e.getMessage() != null && 
	            				e.getMessage().equals("open failed: ENAMETOOLONG (File name too long)"))
	            		{
	            			err[0] = new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
	            		}
						synchronized (WaitObj) 
	                	{
	                		bNeedWait[0] = false;
	                		WaitObj.notify();
	                	}
					}
					catch (Exception e) 
					{
						MyLog.addLog("OneDriveAPI", "oneDrive uploadSingleFileOfMultiFileByGraphSDK Exception" + e, false);
						err[0] = new CloudException(e,CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) 
	                	{
	                		bNeedWait[0] = false;
	                		WaitObj.notify();
	                	}
					}
                	return null;
                }
            });
			synchronized (WaitObj)
			{
				// sleep thread.
				while (bNeedWait[0]) 
				{
					WaitObj.wait();
				}
			}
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
			// Cleared on every path so stopSync does not cancel a finished future; the temporary
			// cloud name is reset as well.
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
		// Large-file variant of the per-file folder upload, whose progress adds the bytes of
		// finished files: with lUploadedSize 0, totalSize 1000 and uploadedSize 250 the formula
		// gives 75. Completion adds the file's size to lUploadedSize. A set cancel flag after the
		// wait yields USER_STOP and is left for the caller to clear.
		final CloudException[] err = {null};
		final boolean[] bNeedWait = {true};
		final Object WaitObj = new Object();
		final java.io.File file = new java.io.File(fileInfo.getFullPathName());
		try 
		{
			// Path sent to the large-file client: the local full path from the share folder name
			// onward.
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
                		bNeedWait[0] = false;
                		WaitObj.notify();
                	}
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
                		bNeedWait[0] = false;
                		WaitObj.notify();
                	}
				}
	    	});
			synchronized (WaitObj)
			{
				// sleep thread.
				while (bNeedWait[0])
				{
					WaitObj.wait();
				}
			}
			if (m_bCancleFlag)
			{
				err[0] = new CloudException(CloudException.CloudError.USER_STOP);
			}
		} 
		catch (IllegalArgumentException ex) 
		{
			err[0] = new CloudException(ex,CloudException.CloudError.NETWORK_ERROR);
		} 
		catch (org.apache.http.ParseException e) // qualified in the merge: java.text.ParseException is the imported one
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
        // Runs synchronously on the calling thread. It fetches the item to get its download URL
        // from the additional data, then reads that URL with a plain HTTPS GET that does not pass
        // through authenticateRequest. Callbacks are invoked on this same thread.
        final DriveItem item = mGraphServiceClient.getMe().getDrive().getItems(id).buildRequest().get();
        final String downloadUrl = item.getAdditionalDataManager().get("@microsoft.graph.downloadUrl").getAsString();
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(downloadUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        // Only status 200 writes a file; any other status reports failure with AsyncTaskFailed and
        // creates nothing.
        if (connection.getResponseCode() == 200)
        {
            final int totalSize = connection.getContentLength();
            final InputStream inputStream = connection.getInputStream();
            final java.io.File outFile = new java.io.File(localPath);
            FileOutputStream outputStream = null;
            try
            {
                outputStream = new FileOutputStream(outFile);
                int bytesRead = -1;
                // Copies in reads of up to 1024 bytes, reporting the bytes so far against
                // Content-Length after each write.
                byte[] buffer = new byte[1024];
                int downloadSize = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1)
                {
                    downloadSize+=bytesRead;
                    outputStream.write(buffer, 0, bytesRead);
                    callback.progress(downloadSize, totalSize);
                }
                // Success requires the byte count to equal Content-Length. A response without a
                // length gives -1, which no count matches, so that download reports
                // AsyncTaskNotCompleted.
                if (downloadSize == totalSize)
                {
                    callback.success(inputStream);
                }
                else
                {
                    callback.failure(new ClientException("", new Exception(), GraphErrorCodes.AsyncTaskNotCompleted));
                }
            }
            finally
            {
                // The input stream, the output file and the connection are closed once the copy
                // ends, whether or not it succeeded.
                inputStream.close();
                if (outputStream != null)
                {
                    outputStream.close();
                }
                connection.disconnect();
            }
        }
        else
        {
            callback.failure(new ClientException("", new Exception(), GraphErrorCodes.AsyncTaskFailed));
        }
    }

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
        // Downloads one file to downloadDir as name.tmp through an executor task. Unless
        // cancelled, it then stores the cloud modification time on fileInfo and moves the temp
        // file onto the local full path, keeping a .bak copy of an existing file until the move
        // succeeds. The temp file is deleted in finally on every path.
        MyLog.addLog("OneDriveAPI", "OneDrive downloadSingleFile[S]", false);
        
        final CloudException[] err = { null };
        final java.io.File[] tmpFile = { null };
        final String strFileId = fileInfo.getRemotePath();
        
        // ダウンロード完了通知の待ち合わせ用
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = {true};
        
        //Storageサイズ取得
        StatFs stat = new StatFs(downloadDir);
        long availableBlocks = (long)stat.getAvailableBlocks();
        long blockSize =(long)stat.getBlockSize();
        fileInfo.getSize();

        //パスネーム長さをチェック。
        if((fileInfo.getName()+".tmp").getBytes().length > 255)
        {
            // Temp names over 255 bytes in the default encoding are refused; for example 85
            // three-byte characters plus .tmp make 259 bytes.
            throw new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
        }
        
        final String tmpFilePath = downloadDir + java.io.File.separator + fileInfo.getName() + ".tmp";
        // Canonical-path check that the temp file lands inside downloadDir; a name such as ../x
        // resolves outside it and is refused with FILE_WRITE_ERROR.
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
                                int persent = (int) (long) (current * 100.0 / max);
                                fileInfo.setProgress(persent);
                                
                                // 調整進度的進度
                                notifyProgress(fileInfo, persent, true);

                                // CloudAPIManager.cancelFlag is polled on each progress report;
                                // when set, it releases the waiter with USER_STOP and resets
                                // progress to 0.
                                if(CloudAPIManager.cancelFlag)
                                {
                                    err[0] = new CloudException(CloudError.USER_STOP);
                                    fileInfo.setProgress(0);
                                    synchronized (WaitObj) {
                                        bNeedWait[0] = false;
                                        WaitObj.notify();
                                    }
                                    return;
                                }
                            }

                            @Override
                            public void success(InputStream resultStream) {
                                MyLog.addLog("OneDriveAPI", "downloadPreviewFile downloadAsync success ", false);
                               
                                // Sets the static download-success flag on CloudAPIManager before
                                // releasing the waiter.
                                CloudAPIManager.bDownloadSuccess = true;
                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                            }

                            @Override
                            public void failure(ClientException ex) {
                                MyLog.addLog("OneDriveAPI", "downloadPreviewFile downloadAsync failure" + ex, false);
                                err[0] = new CloudException(CloudError.NETWORK_ERROR);
                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                            }
                        });
                    } 
                    catch (MalformedURLException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile MalformedURLException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } catch (ProtocolException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile ProtocolException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } 
                    catch (ClientException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile ClientException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } catch (FileNotFoundException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile FileNotFoundException" + ex, false);
                        err[0] = new CloudException(ex, CloudError.FILE_WRITE_ERROR);
                        if (ex.getMessage() != null && ex.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
                            err[0] = new CloudException(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
                        }
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } catch (IOException ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile IOException" + ex, false);
                        // An IOException while the preview activity's cancel flag is set counts as
                        // a user stop.
                        if (PreviewActivity.m_bCancelDownload)
                            err[0] = new CloudException(CloudError.USER_STOP);
                        else
                            err[0] = new CloudException(CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    } catch (Exception ex) {
                        MyLog.addLog("OneDriveAPI", "downloadPreviewFile Exception" + ex, false);
                        err[0] = new CloudException(ex, CloudError.NETWORK_ERROR);
                        synchronized (WaitObj) {
                            bNeedWait[0] = false;
                            WaitObj.notify();
                        }
                    }
                    return null;
                };
            });
            
            synchronized (WaitObj)
            {
                while (bNeedWait[0]) {
                    WaitObj.wait();
                }
            }
            // Post-processing runs only after a clean transfer. If m_bCancleFlag is set instead,
            // it is cleared and USER_STOP is reported.
            if(err[0] == null)
            {
                if (m_bCancleFlag == false) {
                    // Blocking metadata request on this thread; the GMT modification time becomes
                    // both cloud dates and the display date.
                    JsonObject objResult = mGraphServiceClient.getMe().getDrive().getItems(strFileId).buildRequest().get()
                            .getRawObject();
                    
                    if(objResult.has("fileSystemInfo"))
                    {
                        JsonObject fsi = objResult.get("fileSystemInfo").getAsJsonObject();
                        if (fsi.has("lastModifiedDateTime") && fsi.get("lastModifiedDateTime").getAsString() != null) {
                            String lastModifyDate = fsi.get("lastModifiedDateTime").getAsString();
                            SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            sd1.setTimeZone(TimeZone.getTimeZone("GMT"));
                            fileInfo.setCloudLastModifyDate(sd1.parse(lastModifyDate));
                            fileInfo.setDate(sd1.parse(lastModifyDate));
                            fileInfo.setCloudModifyDateThisTime(sd1.parse(lastModifyDate));
                        }
                    }
                    
                    if (fileInfo.getFullPathName() != null) {
                        java.io.File dstFile = new java.io.File(fileInfo.getFullPathName());
                        
                        // ローカルのファイルが存在しない場合、ファイルを新規作成して一時ファイルをリネームする。
                        if (!dstFile.exists()) {
                            // With no file at the target, an empty one is created and the temp
                            // file renamed over it; if the rename fails, the empty file is
                            // removed.
                            dstFile.createNewFile();
                            if (!tmpFile[0].renameTo(dstFile)) {
                                dstFile.delete();
                            }
                        }
                        else {
                            // 同じ名前のファイルがある場合、バックアップしてから置き換える
                            
                            // 原始なファイルをバックアップする
                            java.io.File bakFile = new java.io.File(fileInfo.getFullPathName() + ".bak");
                            // The existing target is moved to name.bak and the temp file takes its
                            // place. The backup is deleted on success or renamed back on failure,
                            // so the old file returns when the new one cannot be moved in.
                            bakFile.createNewFile();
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
            downloadFuture = null;
            // After a successful move the temp file no longer exists; otherwise it is removed
            // here.
            if (tmpFile[0] != null && tmpFile[0].exists()) {
                tmpFile[0].delete();
            }
            
            MyLog.addLog("OneDriveAPI", "OneDrive downloadSingleFile[E]", false);
            
            if (err[0] != null)
                throw err[0];
        }
    }

    /**
     * True when path resolves, after canonicalization, to somewhere under dir. The separator
     * appended to dir keeps a sibling such as /data/tmpx from matching /data/tmp. An IOException
     * during resolution answers false.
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

	/**
	 * Same containment test as isInsideDir but on File objects, and an IOException propagates to
	 * the caller.
	 */
	private static boolean isInsideFolder(java.io.File base, java.io.File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(java.io.File.separator)) {
			basePath += java.io.File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

     private void downloadMultiFile(BaseFileInfo fileInfo, String storePath) throws CloudException {

 		// Downloads each file of a folder's m_syncList into storePath as name.tmp and moves it to
 		// its full path. It first creates the local folder and requires free space of at least the
 		// folder's size and a non-empty list. Files are processed in order; each finished file
 		// moves from m_syncList to m_syncSuccList. The first transfer error or a cancel stops the
 		// loop.
 		MyLog.addLog("OneDriveAPI","OneDrive downloadMultiFile[S]", false);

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
 		// Free bytes are available blocks times block size, widened to long first; for example
 		// 1000 blocks of 4096 bytes give 4,096,000.
 		if (((long)statFs.getAvailableBlocks() * statFs.getBlockSize()) < fileInfo.getSize()) {
 			MyLog.addLog("OneDriveAPI","OneDrive downloadMultiFile[E]", false);
 			throw new CloudException(CloudError.EXCEEDED_MAX_SIZE);
 		}

 		// A missing or empty list is reported as NETWORK_ERROR.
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
						// The wait flag is re-armed for each file, because the previous file's
						// callback left it false.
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

											final int percentage = (int) (long) (current * 100.0 / max);
											fileInfo.setProgress(percentage);
											notifyProgress(fileInfo, percentage, true);

											if (CloudAPIManager.cancelFlag) {
												err[0] = new CloudException(CloudError.USER_STOP);
												fileInfo.setProgress(0);
												synchronized(WaitObj) {
													bNeedWait[0] = false;
													WaitObj.notify();
												}
												return;
											}
										}

										@Override
										public void success(InputStream inputStream) {

											MyLog.addLog("OneDriveAPI","downloadPreviewFile downloadAsync success ", false);
											CloudAPIManager.bDownloadSuccess = true;
											synchronized(WaitObj) {
												bNeedWait[0] = false;
												WaitObj.notify();
											}
										}

										@Override
										public void failure(ClientException ex) {

											MyLog.addLog("OneDriveAPI","downloadPreviewFile downloadAsync failure" + ex, false);
											err[0] = new CloudException(CloudError.NETWORK_ERROR);
											synchronized(WaitObj) {
												bNeedWait[0] = false;
												WaitObj.notify();
											}
										}
									});
								}catch (MalformedURLException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile MalformedURLException" + e, false);

									err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}

								} catch (final ProtocolException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile ProtocolException" + e, false);
									err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}

								} catch (ClientException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile ClientException" + e, false);
									err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}

								} catch (final FileNotFoundException e) { // ファイル作成に失敗
									MyLog.addLog("OneDriveAPI","downloadPreviewFile FileNotFoundException" + e, false);
									err[0] = new CloudException(e, CloudError.FILE_WRITE_ERROR);
									if (e.getMessage() != null
										&& e.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
										err[0] = new CloudException(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
									}
									synchronized(WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}

								} catch (IOException e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile IOException" + e, false);
									if (PreviewActivity.m_bCancelDownload) {
										err[0] = new CloudException(CloudError.USER_STOP);
									}
									else {
										err[0] = new CloudException(e, CloudError.CLOUD_DATA_READ_ERROR);
									}
									synchronized(WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}

								} catch (Exception e) {
									MyLog.addLog("OneDriveAPI","downloadPreviewFile Exception" + e, false);

									err[0] = new CloudException(e,CloudError.NETWORK_ERROR);
									synchronized(WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}

								}
								return null;
							}
						});

						synchronized(WaitObj) {
							while (bNeedWait[0]) {
								WaitObj.wait();
							}
						}

					} catch (InterruptedException e) {
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);

					} catch (Exception e) {
						MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile Exception", false);
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
					}

					// A transfer error stops the loop before the file is moved, leaving the file
					// in m_syncList.
					if (err[0] != null) {
						break;
					}

					// A cancel also stops before the move; the cleanup after the loop deletes the
					// partial temp file.
					if (m_bCancleFlag) {
						// ユーザによる中止の場合
						break;
					}

					// フルパスでファイルを作成する。
					if (subInfo.getFullPathName() != null) {
						// Same move-with-backup as for single downloads.
						java.io.File file = new java.io.File(subInfo.getFullPathName());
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
						// A metadata error is stored but does not stop this file from counting as
						// done. The check after the next file's transfer then ends the loop, and
						// the error is thrown at the end.
						JsonObject rawObject = mGraphServiceClient.getMe().getDrive().getItems(remoteId).buildRequest().get().getRawObject();
						if (rawObject.has("fileSystemInfo")){
							JsonObject fileSystemObject = rawObject.get("fileSystemInfo").getAsJsonObject();
							if(fileSystemObject.has("lastModifiedDateTime") && fileSystemObject.get("lastModifiedDateTime").getAsString() != null){
								String mLastModifyDate = fileSystemObject.get("lastModifiedDateTime").getAsString();
								SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
								subInfo.setCloudLastModifyDate(mSimpleDateFormat.parse(mLastModifyDate));
								subInfo.setDate(mSimpleDateFormat.parse(mLastModifyDate));
								subInfo.setCloudModifyDateThisTime(mSimpleDateFormat.parse(mLastModifyDate));
							}
						}
						else {
							MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile getLastModifiedDateTime failed", false);
						}
					} catch (ClientException e) {
						MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile Exception", false);
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
					} catch (ParseException e) {
						MyLog.addLog("OneDriveAPI", "OneDrive downloadMultiFile Exception", false);
						err[0] = new CloudException(e, CloudError.NETWORK_ERROR);
					}
					if (fileInfo.m_syncSuccList == null) {
						fileInfo.m_syncSuccList = new ArrayList<BaseFileInfo>();
					}
					fileInfo.m_syncSuccList.add(subInfo);
					iter.remove();
			}

			// フォルダ情報を更新
			setFolderInfo(fileInfo);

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
			// An IOException from the local file steps ends the whole folder download as
			// FILE_WRITE_ERROR, or FILE_NAME_OR_PATH_TOO_LONG for the too-long text, and deletes
			// the current temp file.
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
			downloadFuture = null;
			MyLog.addLog("OneDriveAPI","OneDrive downloadMultiFile[E]", false);

			if (err[0] != null)
				throw err[0];
		}
	}

	@Override
	public void setFolderInfo(final BaseFileInfo fileInfo) {
		// Refreshes the folder's cloud modification dates from its item when it has a remote id.
		// Errors are only logged, never thrown, so callers carry on whatever happens.
		MyLog.addLog("OneDriveAPI", "OneDrive setFolderInfo[S]", false);

		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};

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
									bNeedWait[0] = false;
									WaitObj.notify();
								}
								MyLog.addLog("OneDriveAPI", "setFolderInfo success call end", false);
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
									bNeedWait[0] = false;
									WaitObj.notify();
								}
								MyLog.addLog("OneDriveAPI", "setFolderInfo failure call end." + ex, false);
							}
						});
					}
				}.start();
				synchronized (WaitObj) {
					while (bNeedWait[0]) {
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

	private void setFileInfoByName(final BaseFileInfo fileInfo, final String folderId) throws CloudException {
		// Fills fileInfo's remote id and cloud dates. It fetches by the stored id first. If that
		// does not find the item, it searches under the share folder for the plain name and takes
		// a hit whose parent id equals folderId, or the share folder id when folderId is empty.
		// Any error from the id lookup is discarded before the search.
		MyLog.addLog("OneDriveAPI", "OneDrive setFileInfoByName[S]", false);
		final CloudException[] err = {null};
		final Object WaitObj = new Object();
		final boolean[] bNeedWait = {true};

		try {
			// Index 0 is the plain name compared with hits; index 1 is its UTF-8 URL encoding,
			// sent as the search text.
			final String[] strFileName = {"", ""};
			strFileName[0] = fileInfo.getName();
			try {
				strFileName[1] = URLEncoder.encode(fileInfo.getName(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			final String[] strFolderGuid = {""};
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
									// A returned item with an id counts as found, and its GMT
									// modification time, when present, sets both cloud dates. A
									// parse failure leaves the item unfound, so the name search
									// below runs.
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
									bNeedWait[0] = false;
									WaitObj.notify();
								}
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
									bNeedWait[0] = false;
									WaitObj.notify();
								}
								MyLog.addLog("OneDriveAPI", "setFileInfoByName failure call end." + ex, false);
							}
						});
					}
				}.start();
				synchronized (WaitObj) {
					while (bNeedWait[0]) {
						WaitObj.wait();
					}
				}
			}
			// bFindFile is set only when the id lookup returned an item; otherwise any stored
			// error is dropped and the name search runs.
			if(bFindFile[0] == false) {
				err[0] = null;
				final IDriveItemSearchCollectionPage[] nextCollectionPage = {null};
				final ICallback<IDriveItemSearchCollectionPage> callback = new ICallback<IDriveItemSearchCollectionPage>() {
					@Override
					public void success(IDriveItemSearchCollectionPage result) {
						nextCollectionPage[0] = result;
						err[0] = searchFileCallback(result, strFolderGuid, strFileName, fileInfo);
						synchronized (WaitObj) {
							bNeedWait[0] = false;
							WaitObj.notify();
						}
						MyLog.addLog("OneDriveAPI", "setFileInfoByName(CallbackSearch) success call end", false);
					}

					@Override
					public void failure(ClientException ex) {
						err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
						synchronized (WaitObj) {
							bNeedWait[0] = false;
							WaitObj.notify();
						}
						MyLog.addLog("OneDriveAPI", "setFileInfoByName(CallbackSearch) failure call end" + ex, false);
					}
				};
				// The search keeps requesting pages until an error or the last page, even after a
				// hit, so a matching hit on a later page overwrites an earlier one.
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
					synchronized (WaitObj) {
						while (bNeedWait[0]) {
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
	 * Scans one search page for the first item whose parent id equals strFolderGuid[0] and whose
	 * name equals strFileName[0], storing its id and GMT modification time on fileInfo. A readable
	 * page without a match returns null; a parse failure returns NETWORK_ERROR at once.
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
	 * Stores the percentage on fileInfo and broadcasts a UI update intent, using the
	 * preview-download action when bPreview is true and the upload action otherwise. The intent
	 * carries no extras; the percentage lives only on fileInfo.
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
	 * Maps a JSON error object to a CloudError. The code field decides first: resource_not_found
	 * gives CLOUD_DATA_NOT_EXIST, request_body_invalid gives CLOUD_FILE_RENAME_ILLEGAL_LETTER.
	 * Otherwise the message decides: a cancelled login or denied scope gives USER_CANCEL, an
	 * expired grant CLOUD_AUTHENTICATION_ERROR, and the listed messages or any other text
	 * defaultError. A null object also yields defaultError. optString returns an empty string for
	 * a missing field.
	 */
	private CloudException.CloudError getCloudError(JSONObject error, CloudException.CloudError defaultError) {
		MyLog.addLog("OneDriveAPI", "OneDrive getCloudError[S]", false);
		CloudException.CloudError err = CloudException.CloudError.NETWORK_ERROR;
		if (error != null) {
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
		// True only when the shared network helper reports a connected status.
		MyLog.addLog("OneDriveAPI", "OneDrive isNetworkConnected(S)", false);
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
	/**
	 * Cancels the preview task, interrupting its thread, and raises the preview activity's static
	 * cancel flag that downloadPreviewFile and the IOException handlers read. m_bCancleFlag is not
	 * touched here.
	 */
	@Override
	public void stopDownload() {
		if (previewFuture != null) {
			previewFuture.cancel(true);
		}
		PreviewActivity.m_bCancelDownload = true;
	}

	/**
	 * Builds a CloudUser from two Graph calls, profile then quota; the request path strings only
	 * choose which call getCloudUserInfo makes. A free size of 0 leaves the quota unset. The user
	 * name, which is the principal name, and the id are set only when that name is non-empty.
	 */
	@Override
	public CloudUser getUser() throws CloudException {
		getCloudUserInfo("me/");
		getCloudUserInfo("me/skydrive/quota");

		CloudUser clouduser = new CloudUser();
		clouduser.setCloudType("OneDrive");
		if(freeSize != 0){
			clouduser.setQuato(freeSize);
		}
		if (email != null && !email.equals("")) {
			clouduser.setUserName(email);
			clouduser.setmUserId(userId);
		}
		return clouduser;
	}

    //Start cloud api

    /**
     * ユーザー情報（空き容量またはユーザー名等）を取得する。
     *
     * @param requestPath the request path
     * @throws CloudException the cloud exception
     */
    private void getCloudUserInfo(String requestPath) throws CloudException {
        // Fetches either the drive quota or the user profile into the cached fields on a worker
        // thread and blocks until the callback answers. Only the two literal paths are recognised.
        MyLog.addLog("OneDriveAPI", "OneDrive getCloudUserInfo[S]", false);
        final CloudException[] err = new CloudException[1];
        err[0] = null;
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = new boolean[]{true};
        try {
            if(requestPath.equals("me/skydrive/quota")){
                //ユーザーの空き容量を取得する。
                new Thread() {

                    @Override
                    public void run() {
                        mGraphServiceClient.getMe().getDrive().buildRequest().get(new ICallback<Drive>() {
                            @Override
                            public void success(Drive result) {
                                // Free bytes are quota total minus used, cached in freeSize for
                                // getUser.
                                freeSize = result.quota.total - result.quota.used;

                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                                MyLog.addLog("OneDriveAPI", "getCloudUserInfo success call end", false);
                            }

                            @Override
                            public void failure(ClientException ex) {
                                err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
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
                                // The principal name is cached as email, and getUser reports it as
                                // the user name.
                                userName = result.displayName;
                                email = result.userPrincipalName;
                                userId = result.id;

                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                                MyLog.addLog("OneDriveAPI", "getCloudUserInfo success call end", false);
                            }

                            @Override
                            public void failure(ClientException ex) {
                                err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
                                synchronized (WaitObj) {
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                                MyLog.addLog("OneDriveAPI", "getCloudUserInfo failure call end." + ex, false);
                            }
                        });
                    }
                }).start();
            }

            synchronized(WaitObj) {
                while (bNeedWait[0]) {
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
        // Accepts a non-empty name that does not start with a dot and contains no backslash,
        // colon, asterisk, question mark, double quote, vertical bar, angle bracket, slash, yen
        // sign or won sign. The chain stops at the first hit. For example, report passes, a:b
        // fails on the colon and .cfg fails on the leading dot.
        boolean bRet = true;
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
        // Fetches one item by its remote id and appends it to wrk_CloudFileInfo, typed by facet
        // with photo checked before file and file before folder: JpgFileInfo type 1, PdfFileInfo
        // type 2 or FolderFileInfo type 3. An item with none of these facets is skipped without
        // error. A date parse failure still appends the item but reports NETWORK_ERROR.
        MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfoByGuid[S]", false);
        // A null list or file, or an empty remote id, is rejected before any login.
        if (null == wrk_CloudFileInfo || null == wrk_FileInfo || wrk_FileInfo.getRemotePath().equals("") ) {
            MyLog.addLog("OneDriveAPI", "OneDrive getCloudFileInfoByGuid[E]", false);
            throw new CloudException(CloudException.CloudError.NETWORK_ERROR);
        }
        final CloudException[] err = new CloudException[1];
        err[0] = null;
        final Object WaitObj = new Object();
        final boolean[] bNeedWait = new boolean[]{true};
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
                                    bNeedWait[0] = false;
                                    WaitObj.notify();
                                }
                                return;
                            }
                            wrkFile.setRemotePath(jsonObject.get("id").getAsString());
                            wrkFile.setStrName(jsonObject.get("name").getAsString());
                            wrkFile.setSize(jsonObject.get("size").getAsInt());
                            try {
                                if (jsonObject.has("fileSystemInfo")) {
                                    String lastModifiedDateTime = jsonObject.get("fileSystemInfo").getAsJsonObject().get("lastModifiedDateTime").getAsString();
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
                                bNeedWait[0] = false;
                                WaitObj.notify();
                            }
                            MyLog.addLog("OneDriveAPI", "getCloudFileInfoByGuid  success call end.", false);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
                            synchronized (WaitObj) {
                                bNeedWait[0] = false;
                                WaitObj.notify();
                            }
                            MyLog.addLog("OneDriveAPI", "getCloudFileInfoByGuid failure call end." + ex, false);
                        }
                    });
                }
            }).start();

            synchronized (WaitObj) {
                while (bNeedWait[0]) {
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
            if(err[0] != null){
                throw err[0];
            }
        }
    }


	/**
	 * OneDrive is treated as holding a single sync folder.
	 */
	@Override
	public boolean isMultiSyncFolderInCloud() throws CloudException {
		return false;
	}


	@Override
	public void downloadPreviewFile(final BaseFileInfo fileInfo) throws CloudException {

		// Downloads a file for preview with the same checks, temp staging, metadata refresh and
		// move-with-backup as downloadSingleFile, but tracked through previewFuture so
		// stopDownload can cancel it. Cancellation is honoured through CloudAPIManager.cancelFlag
		// before the task starts and on each progress report. After the wait, either m_bCancleFlag
		// or the preview activity's flag also cancels, and both are then cleared.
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
				if (cloudEx.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
					Logout();
				}

				MyLog.addLog("OneDriveAPI", "downloadPreviewFile CloudException" + cloudEx, false);
				MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[E]", false);
				throw cloudEx;
			}
		}

		try {
			// Caches the share folder id that isExistInCloud's name search is rooted at.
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

			// Temp names over 255 bytes in the default encoding are rejected as
			// FILE_NAME_OR_PATH_TOO_LONG.
			if ((fileInfo.getName() + ".tmp").getBytes().length > 255) {
				throw new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
			}

			java.io.File tmpFile = null;

			try {
				tmpFile = new java.io.File(tmpFilePath);
				// A cancel raised before the task starts returns here, and the finally block below
				// still throws USER_STOP.
				if (CloudAPIManager.cancelFlag) {
					err[0] = new CloudException(CloudException.CloudError.USER_STOP);
					return;
				}

				previewFuture = executor.submit(new Callable<InputStream>() {
					public InputStream call() throws Exception {
						try {
							downloadFileFromOneDrive(strFileId, tmpFilePath, new IProgressCallback<InputStream>() {
								@Override
								public void progress(long current, long max) {
									int i = (int) (long) ((current * 100.0) / max);
									fileInfo.setProgress(i);
									notifyProgress(fileInfo, i, true);
									if (CloudAPIManager.cancelFlag) {
										err[0] = new CloudException(CloudException.CloudError.USER_STOP);
										fileInfo.setProgress(0);
										synchronized (WaitObj) {
											bNeedWait[0] = false;
											WaitObj.notify();
										}
										return;
									}

								}

								@Override
								public void success(InputStream i) {
									MyLog.addLog("OneDriveAPI", "downloadPreviewFile downloadAsync success ", false);
									CloudAPIManager.bDownloadSuccess = true;
									synchronized (WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}
								}

								@Override
								public void failure(ClientException ex) {
									MyLog.addLog("OneDriveAPI", "downloadPreviewFile downloadAsync failure" + ex, false);


									err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
									synchronized (WaitObj) {
										bNeedWait[0] = false;
										WaitObj.notify();
									}

								}
							});
						} catch (MalformedURLException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile MalformedURLException" + e, false);
							err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}
						} catch (ProtocolException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile ProtocolException" + e, false);

							err[0] = new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}
						} catch (ClientException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile ClientException" + e, false);

							err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);

							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}


						} catch (FileNotFoundException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile FileNotFoundException" + e, false);

							err[0] = new CloudException(e, CloudException.CloudError.FILE_WRITE_ERROR);
							if (e.getMessage() != null) {
								if (e.getMessage().equals("open failed: ENAMETOOLONG (File name too long)")) {
									err[0] = new CloudException(CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
								}
							}
							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}

						} catch (IOException e) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile IOException" + e, false);

							if (PreviewActivity.m_bCancelDownload) {
								err[0] = new CloudException(CloudException.CloudError.USER_STOP);
							} else {
								err[0] = new CloudException(e, CloudException.CloudError.CLOUD_DATA_READ_ERROR);
							}

							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}
						} catch (Exception ex) {
							MyLog.addLog("OneDriveAPI", "downloadPreviewFile Exception" + ex, false);
							err[0] = new CloudException(ex, CloudException.CloudError.NETWORK_ERROR);
							synchronized (WaitObj) {
								bNeedWait[0] = false;
								WaitObj.notify();
							}
						}


						return null;
					}

				});

				synchronized (WaitObj) {
					while (bNeedWait[0]) {
						WaitObj.wait();
					}
				}

				// Only a clean transfer reaches the metadata refresh and the move; cancel flags
				// turn it into USER_STOP instead.
				if (err[0] == null) {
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
						// A metadata failure is recorded, yet the file is still moved into place
						// below; the error is thrown in finally.
						err[0] = new CloudException(CloudException.CloudError.NETWORK_ERROR);
						MyLog.addLog("OneDriveAPI", "downloadPreviewFile getLastModifiedDateTime ClientException" + e, false);
					}


						// Rename
						if (fileInfo.getFullPathName() != null) {
							// An existing local file is backed up to .bak and the temp file moved
							// in. The backup is dropped on success or restored on failure.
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

				// Always drops the future and any leftover temp file before throwing.
				previewFuture = null;
				if (tmpFile != null && tmpFile.exists()) {
					tmpFile.delete();
				}
				if (err[0] != null) {
					throw err[0];
				}
			}
		} catch (CloudException e) {
			// Logged and rethrown; the outer finally writes the end log line on every path.
			MyLog.addLog("OneDriveAPI", "downloadPreviewFile CloudException" + e, false);
			throw e;
		} finally {
			MyLog.addLog("OneDriveAPI", "OneDrive downloadPreviewFile[E]", false);
		}
	}
}
