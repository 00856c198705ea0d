/*
 * Connects the app's cloud sync to the SugarSync REST API: logging in, finding or creating the
 * sync folder, listing it, and uploading, downloading, renaming and deleting its files and
 * folders. Login trades a user name and password for a refresh token in appAuthorize.
 * getAccessToken trades that for an access token in tokenAuth, and the other requests send it as
 * their Authorization header. Tokens, the sync folder ref, the authorization and the HTTP client
 * are static, so all instances share them. Every request goes through httpClientExecute, which
 * maps statuses to CloudError values; replies are XML, read by XPath or by Simple XML's Persister.
 */
package com.belnonex.pfu.cloudapi;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.CloudLoginActivity;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Purpose:
 * CloudApi operation 
 * search whether file exist in the cloud for upload ,
 * download, rename operation.
 */
public class SugarSyncApi extends CloudAPI{
    
    private final static String Tag = "SugarSyncApi";
    
    /**
     * Used to build the login Intent, to send progress broadcasts in notifyDownloadPer and to hand
     * to each SyncFileRequestEntity; transient, so it is left out when the object is serialized.
     */
    private transient Context        m_context                   = null;
    
    /**
     * Request body of the upload PUT in progress. uploadFileData replaces it before each PUT so
     * that stopSync can flag the running transfer to stop; it stays set after the upload ends.
     */
    SyncFileRequestEntity            m_uploadEntity              = null;
    
    private CloudPreferenceInfo     m_CloudPreferenceInfo        = CloudPreferenceInfo.getInstance();

    /**
     * Access token taken from the Location header of the last tokenAuth reply and sent as the
     * Authorization header of every other request. Static, so a refresh made through one instance
     * is seen by all of them.
     */
    private static String            m_accessToken               = "";
    
    /**
     * Refresh token from appAuthorize, or a saved value passed to isLogin; tokenAuth sends it to
     * get an access token. While it is empty, getAccessToken throws CLOUD_AUTHENTICATION_ERROR.
     */
    private static String            m_refreshToken              = "";
    
    /**
     * Ref of the sync folder on the server; an empty string means it is not known yet.
     * GetSharePath fills it and returns it unchanged while it is non-empty, and the listings and
     * creates in isExistInCloud, getPropertyRemotePath, uploadSingleFile and uploadMultiFile all
     * start from it.
     */
    private static String            m_scansnapRefPath           = "";
    
    /**
     * Shared client, built on first use by getHttpClient.
     */
    private static HttpClient        m_client                    = null;
    
    /**
     * Guards getAccessToken so that only one thread at a time runs tokenAuth and writes the token
     * fields.
     */
    private static Object            m_accessTokenLock           = new Object();
    
    /**
     * Parsed body of the last tokenAuth reply; GetSharePath reads its user ref. setUserAccount,
     * Logout and a cancelled login screen set it to null.
     */
    private static Authorization    m_authorization              = null;
    
    /**
     * Credentials recorded by setUserAccount from the login screen result; Login only contacts the
     * server when both are non-empty.
     */
    private String                    m_username                  = "";
    
    private String                    m_password                  = "";
    
    /**
     * Set by stopSync, possibly from another thread, hence volatile. Upload and download code
     * checks it between steps, and the code that throws USER_STOP for it clears it first, so one
     * stop request ends one transfer.
     */
    private volatile boolean          m_bCancleFlag               = false;
      
    /**
     * Bytes counted as downloaded in the current download call, summed over all files of a folder.
     * download seeds it from the saved progress and downloadData adds each chunk, so the
     * percentage continues where an earlier attempt stopped.
     */
    private long                      m_totalDownloadSize         = 0;
    
    /**
     * True only while appAuthorize or tokenAuth's request runs, so that a 401 then means the
     * credentials or the refresh token were refused.
     */
    private boolean                   m_bLogin                    = false;
    
    public SugarSyncApi(Context context){
        m_context            = context;
    }
    
    /**
     * The system property that points the API at another server, e.g. http://127.0.0.1:8791.
     */
    public static final String BASE_PROPERTY = "cloud.sugarsync.base";
    
    /**
     * Base of the fixed request URLs: the value of BASE_PROPERTY, or SugarSync's own host. All
     * other URLs are refs that the server hands out.
     */
    private static String baseUrl() {
        String base = System.getProperty(BASE_PROPERTY, "");
        // Trailing slashes are stripped so that appending a path such as /user never yields a
        // double slash; an empty or unset property selects the default host.
        return base.length() == 0 ? "https://api.sugarsync.com" : base.replaceAll("/+$", "");
    }
    
    public static String getRefreshToken() {
        return m_refreshToken;
    }

    public static void setRefreshToken(String refreshToken) {
        m_refreshToken = refreshToken;
    }

    /**
     * Purpose: login SugarSync and record refreshToken
     * 
     */
    @Override
    public void Login() throws CloudException {
        // Without credentials Login only restores the saved sync folder ref from preferences and
        // returns quietly, without throwing. With credentials it gets a refresh token, resolves
        // the sync folder and saves both in preferences, so that a later start can call isLogin
        // with the saved token instead of sending the password again.
        MyLog.addLog(Tag, "Login -----------> login function start",false);
        
        if ((m_username == null || m_username.equals(""))
                || (m_password == null || m_password.equals(""))) {
            
            m_scansnapRefPath = m_CloudPreferenceInfo.getStrRemoteRootPath();
            
            MyLog.addLog(Tag, "Login -----------> user or password is null !!",false);
            return;
        }
        
        // The finally below clears the flag even when appAuthorize throws; otherwise every later
        // 401 would be reported as LOGIN_FAILED instead of leading to a token refresh.
        m_bLogin = true;
        
        try {
            appAuthorize(m_username, m_password);
        } catch (CloudException cloudEx) {
            cloudEx.printStackTrace();
            throw cloudEx;
        }finally{
            m_bLogin = false;
        }
        
        // GetSharePath returns m_scansnapRefPath unchanged when it is already set, so a login made
        // while a ref is cached keeps that ref; only an empty ref leads to a fresh access token
        // and a search or create of the folder.
        m_scansnapRefPath = GetSharePath();
        
        //record this time ref
        m_CloudPreferenceInfo.setStrRemoteRootPath(m_scansnapRefPath);
        // The refresh token, not the access token, is what gets saved; isLogin loads it back into
        // m_refreshToken on a later start.
        m_CloudPreferenceInfo.setCloudToken(m_refreshToken);

        MyLog.addLog(Tag, "Login -----------> login function end",false);
    }

    /**
     * Purpose: detect user whether login cloud service 
     * 
     * @return boolean 
     * true: login cloud service
     * false: not login cloud service
     */
    @Override
    public boolean isLogin(String strCloudToken) {

        MyLog.addLog(Tag, "isLogin -----------> isLogin function start",false);
        
        // Only checks for a non-empty token and sends no request, so a token the server no longer
        // accepts is found out later, when tokenAuth is refused.
        if (strCloudToken == null || strCloudToken.equals("")) {
            MyLog.addLog(Tag, "isLogin -----------> isLogin function  false end",false);
            return false;
        }

        // Side effect: the given token becomes the shared refresh token used by the next
        // getAccessToken call.
        m_refreshToken = strCloudToken;
        
        MyLog.addLog(Tag, "isLogin -----------> isLogin function true end",false);
        return true;
    }

    /**
     * Purpose: Get FileList in cloud
     * 
     * @param ArrayList<BaseFileInfo>
     *            param fileList : used to store cloud filelist info
     * @param String
     *            strSharedRef : remote dir (ref )
     *            eg: https://api.sugarsync.com/folder/:contents  ref = https://api.sugarsync.com/folder/
     *            param int fileType select filetype you want , pdf , jpg ,folder , all
     * 
     */
    @Override
    public void getCloudFileInfo(ArrayList<BaseFileInfo> fileList,
            String strSharedRef, int fileType) throws CloudException {

        MyLog.addLog(Tag, "getCloudFileInfo -----------> getCloudFileInfo function start",false);
        // fileType must be 0 to 3; any other value, or a null list or ref, is an INTERNAL_ERROR
        // before any request is sent.
        if (fileList == null || strSharedRef == null
                || (fileType != 3
                        && fileType != 2
                        && fileType != 1
                        && fileType != 0)) {

            MyLog.addLog(Tag, "getCloudFileInfo -----------> Parameter Err!!",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        
        // A collection ref plus /contents is its listing URL; a ref ending in /folder/x gives the
        // listing at /folder/x/contents.
        String httpUrl = strSharedRef + "/contents";

        CollectionContents collectionContents = getCollectionContentsInfo(httpUrl);

        // A null listing leaves fileList unchanged and is not reported as an error.
        if (collectionContents == null) {

            MyLog.addLog(Tag, "getCloudFileInfo -----------> get file and folder in scanSnap folder  null",false);
            return;
        }
        
        getFileInfo(fileList, collectionContents, fileType);
        
        MyLog.addLog(Tag, "getCloudFileInfo -----------> getCloudFileInfo function end",false);
    }

    /**
     * Purpose: Get shared path in cloud
     * return sharedPath in cloud
     */
    @Override
    public String GetSharePath() throws CloudException {
        
        MyLog.addLog(Tag, "GetSharePath -----------> GetSharePath function start",false);

        // The cached ref short-circuits everything below, including the token refresh; Logout and
        // a cancelled login screen empty it.
        if (!m_scansnapRefPath.equals("")) {
            
            MyLog.addLog(Tag, "GetSharePath -----------> m_scansnapRefPath has exists return ",false);
            return m_scansnapRefPath;
        }
        
        // A fresh access token is fetched here because m_authorization must hold the user ref read
        // on the next line.
        getAccessToken();
        
        // Clears any stop request still set before the folder lookup starts.
        m_bCancleFlag = false;
        
        SSUser user = (SSUser)executeHttpGet(m_authorization.user, SSUser.class);
        
        if(user == null)
        {
            MyLog.addLog(Tag, "GetSharePath -----------> m_authorization.user is null CloudException ",false);
            throw new CloudException(CloudError.CLOUD_AUTHENTICATION_ERROR);
        }
        // The sync folder is searched for among the entries of the user's magicBriefcase
        // collection.
        String httpUrl = user.magicBriefcase + "/contents";
        
        String remoteRef = "";
        try {
            // get "My Shared Folders"
            HttpGet get = new HttpGet(httpUrl);
            get.addHeader("Authorization", m_accessToken);

            HttpResponse response = httpClientExecute(get);

            // Reading the body into a string also returns the pooled connection of this successful
            // GET, whose body httpClientExecute leaves unread.
            String strContent = EntityUtils.toString(response.getEntity(),
                    "UTF-8");

            //parse xmlData get collection who's displayName is  ScanSnap Sync
            List<String> collectionContentsRefs = getNodeValues(strContent,
                    "collectionContents/collection[@type=\"folder\"][displayName=\"ScanSnap Sync\"]/ref/text()");

            // The XPath keeps every folder entry with the fixed display name and returns its ref.
            // None found: the folder is created. One found: it is used. Several found: each is
            // fetched and the one with the earliest timeCreated wins.
            if (collectionContentsRefs == null || collectionContentsRefs.size() == 0) {
                
                // create sync folder
                remoteRef = createSyncFolder(user.magicBriefcase,"ScanSnap Sync");
                
                m_scansnapRefPath = remoteRef;
            } else if(collectionContentsRefs.size() > 1){
                // RefPath starts at the first match and oldDate at the first parsed date, and the
                // test uses a strict greater-than, so among equal creation times the entry listed
                // first is kept.
                String RefPath = collectionContentsRefs.get(0);
                Date oldDate = null;
                
                for(int i =0;i < collectionContentsRefs.size(); i++){
                    String ref = collectionContentsRefs.get(i);
                    
                    Folder folder =  (Folder) executeHttpGet(ref, Folder.class);
                    // Turns the server timestamp into a form SimpleDateFormat's SSSZ can read. For
                    // a 29-character value shaped yyyy-MM-ddTHH:mm:ss.SSS-07:00, the T becomes a
                    // space, characters 0 to 25 keep everything up to -07, and characters 27 and
                    // 28 append 00, giving yyyy-MM-dd HH:mm:ss.SSS-0700 with the offset colon
                    // removed.
                    String timeCreatedString = folder.timeCreated.replace("T", " ").substring(0,26)
                                    +folder.timeCreated.substring(27,29);
                    
                    Date timeCreated = null;
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
                    
                    try {
                        timeCreated = sdf.parse(timeCreatedString);
                       
                        if(oldDate == null)
                        {
                            oldDate = timeCreated;
                        }
                        // keep the folder created first
                        if( oldDate.getTime() > timeCreated.getTime() )
                        {
                            oldDate = timeCreated;
                            RefPath = ref;
                        }
                    } catch (ParseException e) {
                            MyLog.addLog(Tag, "GetSharePath -----------> format last modify time CloudException ",false);
                            // A date the pattern cannot read aborts the whole lookup with
                            // INTERNAL_ERROR rather than skipping that folder.
                            throw new CloudException(e,CloudError.INTERNAL_ERROR);
                    }
                }
                m_scansnapRefPath = RefPath;
            }
            else {
                m_scansnapRefPath = collectionContentsRefs.get(0);
            }
        } catch (IllegalArgumentException e) {
            // A ref that HttpGet cannot parse as a URI raises IllegalArgumentException, reported
            // as INTERNAL_ERROR; a failure reading the body as text is CLOUD_DATA_READ_ERROR.
            MyLog.addLog(Tag, "GetSharePath -----------> IllegalArgumentException Exception ",false);
            throw new CloudException(e,CloudError.INTERNAL_ERROR);
        }
        catch(org.apache.http.ParseException e){
            MyLog.addLog(Tag, "GetSharePath -----------> ParseException CloudException ",false);
            throw new CloudException(e,CloudError.XML_WRITE_ERROR);
        } catch (IOException e) {
            MyLog.addLog(Tag, "GetSharePath -----------> IOException CloudException ",false);
            throw new CloudException(e,CloudError.CLOUD_DATA_READ_ERROR);
        } 

        MyLog.addLog(Tag, "GetSharePath -----------> GetSharePath function end",false);
        return m_scansnapRefPath;
    }

    /**
     * Purpose:upload file Data 
     */
    @Override
    public void upload(BaseFileInfo fileInfo) throws CloudException {
        MyLog.addLog(Tag, "upload -----------> upload function start",false);
        
        if (fileInfo == null) {
            MyLog.addLog(Tag, "upload -----------> fileInfo is null ",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        // The quota is queried on every upload, so a file larger than the limit minus usage fails
        // with EXCEEDED_MAX_SIZE before any server entry is created.
        long freeSizeInCloud = getCloudFreeSize();

        if (fileInfo.getSize() > freeSizeInCloud) {
            MyLog.addLog(Tag, "upload -----------> EXCEEDED_MAX_SIZE CloudException ",false);
            throw new CloudException(CloudError.EXCEEDED_MAX_SIZE);
        }

        // Type 3 marks a folder, whose image files go through uploadMultiFile; every other type
        // goes through uploadSingleFile, which accepts only types 1 and 2.
        if (fileInfo.getFileType() == 3) {
            uploadMultiFile(fileInfo);
        } else {
            uploadSingleFile(fileInfo);
        }
        MyLog.addLog(Tag, "upload -----------> upload function end",false);
        
    }

    /**
     * Purpose:judge whether file exist int cloud
     * param baseFile file for upload , download , delete rename in cloud
     */
    public boolean isExistInCloud(BaseFileInfo baseFile, File uploadFile)
            throws CloudException {
        // Looks the item up by display name and, when it is found, copies the first match's data
        // ref, size and last-modified text into uploadFile, which downloadData then uses. A folder
        // (type 3) is searched among the sync folder's collections; a file in
        // FileManager.mTempFileList among the sync folder's files; any other file inside the sub
        // folder named by getStrFolderName, which costs a second listing request.
        MyLog.addLog(Tag, "isExistInCloud -----------> isExistInCloud function start",false);
        
        if (baseFile == null) {
            MyLog.addLog(Tag, "isExistInCloud -----------> baseFile == null",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        
        String name = "";
        // When an original name is set it is used for the lookup instead of getName.
        if((baseFile.getStrOriName() == null) || (baseFile.getStrOriName().equals("")))
        {
            name = baseFile.getName();
        }
        else
        {
            name = baseFile.getStrOriName();
        }

        boolean isSingleFile = false;
        boolean isFolder = false;

        try {

            if (baseFile.getFileType() == 3) {

                isFolder = true;
            }
            else
            {
                if(!FileManager.mTempFileList.contains(baseFile))
                {
                    //PDF Combine
                }
                else
                {
                    isSingleFile     = true;
                }
            }

            // Only the top level of the sync folder is listed here; the contents of a sub folder
            // are reached by the second request in the last case.
            HttpGet get = new HttpGet(m_scansnapRefPath + "/contents");

            get.addHeader("Authorization", m_accessToken);

            HttpResponse response = httpClientExecute(get);

            String strContent = EntityUtils.toString(response.getEntity(),
                    "UTF-8");

            List<String> collectionRefs = null;

            // if fileType is folder
            if (isFolder) {
                // For a folder the contents URL serves as its data ref; size and lastModified come
                // from two more XPath queries on the same listing, and the first result of each is
                // used.
                collectionRefs = getNodeValues(strContent,
                        "collectionContents/collection[@type=\"folder\"][displayName=\""
                                + name + "\"]/contents/text()");
                
                if (collectionRefs == null || collectionRefs.size() == 0) {
                    
                    MyLog.addLog(Tag, "isExistInCloud -----------> folder is not exist return",false);
                    // do nothing
                    return false;
                    
                } else {
                    MyLog.addLog(Tag, "isExistInCloud -----------> folder is  exist return",false);
                    uploadFile.displayName = name;

                    // get file fileDataRef
                    uploadFile.fileData = collectionRefs.get(0);
                    
                    collectionRefs = getNodeValues(strContent,
                            "collectionContents/collection[@type=\"folder\"][displayName=\""
                                    + name + "\"]/size/text()");
                    // The size text is parsed as an int; text that is not a number raises
                    // NumberFormatException, caught below and reported as INTERNAL_ERROR.
                    uploadFile.size   =  Integer.parseInt(collectionRefs.get(0));
                    
                    collectionRefs = getNodeValues(strContent,
                            "collectionContents/collection[@type=\"folder\"][displayName=\""
                                    + name + "\"]/lastModified/text()");
                    
                    uploadFile.lastModified = collectionRefs.get(0);
                    return true;
                }
            } else {
                
                if (isSingleFile) {
                    // if fileType is Single file
                    collectionRefs = getNodeValues(strContent,
                            "collectionContents/file[displayName=\"" + name
                                    + "\"]/fileData/text()");

                    if (collectionRefs == null || collectionRefs.size() == 0) {
                        
                        // do nothing
                        MyLog.addLog(Tag, "isExistInCloud -----------> file is not exist return",false);
                        return false;

                    } else {
                        // the first match is used

                        uploadFile.displayName = name;
                        uploadFile.fileData = collectionRefs.get(0);

                        collectionRefs = getNodeValues(strContent,
                                "collectionContents/file[displayName=\""
                                        + name + "\"]/size/text()");
                        uploadFile.size   = Integer.parseInt(collectionRefs
                                .get(0));

                        collectionRefs = getNodeValues(strContent,
                                "collectionContents/file[displayName=\""
                                        + name + "\"]/lastModified/text()");

                        uploadFile.lastModified = collectionRefs.get(0);

                        MyLog.addLog(Tag, "isExistInCloud -----------> file is  exist return",false);
                        return true;
                    }
                }
                else
                {
                    // if fileType is PDF comBine file
                    // get the folder value
                    collectionRefs = getNodeValues(strContent,
                            "collectionContents/collection[@type=\"folder\"][displayName=\""
                                    + baseFile.getStrFolderName() + "\"]/contents/text()");

                    // The sub folder's contents URL taken from the top listing is already complete
                    // and is fetched as is, without appending /contents.
                    if (collectionRefs == null || collectionRefs.size() == 0) {
                        MyLog.addLog(Tag, "isExistInCloud -----------> sub folder is not exist return",false);
                        return false;
                    } else {
                        String strFolderRef = collectionRefs.get(0);

                        get = new HttpGet(strFolderRef);
                        get.addHeader("Authorization", m_accessToken);

                        response = httpClientExecute(get);

                        strContent = EntityUtils.toString(
                                response.getEntity(), "UTF-8");
                        
                        collectionRefs = getNodeValues(strContent,
                                "collectionContents/file[displayName=\""
                                        + name + "\"]/fileData/text()");
                        
                        if(collectionRefs == null || collectionRefs.size() == 0)
                        {
                            MyLog.addLog(Tag, "isExistInCloud -----------> file is not exist in sub folder return",false);
                            return false;
                        }
                        else
                        {
                            uploadFile.displayName              = name;
                            uploadFile.fileData                 = collectionRefs.get(0);
                            collectionRefs = getNodeValues(strContent,
                                    "collectionContents/file[displayName=\""
                                            + name + "\"]/size/text()");
                            uploadFile.size = Integer.parseInt(collectionRefs
                                    .get(0));
                            
                            collectionRefs = getNodeValues(strContent,
                                    "collectionContents/file[displayName=\""
                                            + name + "\"]/lastModified/text()");

                            uploadFile.lastModified = collectionRefs.get(0);
                            MyLog.addLog(Tag, "isExistInCloud -----------> file is exist in sub folder return",false);
                            return true;
                        }
                    }
                }
            }

        } catch (CloudException cloudEx) {
            // CloudExceptions from the requests keep their error code; anything else, such as a
            // NumberFormatException, becomes INTERNAL_ERROR.
            MyLog.addLog(Tag, "isExistInCloud CloudException ------> " + cloudEx.getErrorCode(),false);
            throw cloudEx;
        } catch (Exception e) {
            MyLog.addLog(Tag, "isExistInCloud -----------> Exception",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        }
    }
    
    /**
     * Finds the ref of the entry under which an item already exists on the server, or returns an
     * empty string when there is none, so that callers can choose between reusing and creating an
     * entry. It uses the same three cases and listings as isExistInCloud. A match on the item's
     * recorded remote path is tried first; otherwise it matches by display name and, when several
     * entries share that name, prefers the recorded remote path, then the oldest folder or the
     * earliest-modified file.
     */
    public String getPropertyRemotePath(BaseFileInfo baseFile)
            throws CloudException {
        
        MyLog.addLog(Tag, "getPropertyRemotePath -----------> getPropertyRemotePath function start",false);
        if (baseFile == null) {
            MyLog.addLog(Tag, "getPropertyRemotePath -----------> baseFile == null",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        String name = "";
        if((baseFile.getStrOriName() == null) || (baseFile.getStrOriName().equals("")))
        {
            name = baseFile.getName();
        }
        else
        {
            name = baseFile.getStrOriName();
        }
        
        boolean isSingleFile = false;
        boolean isFolder = false;

        try {

            if (baseFile.getFileType() == 3) {

                isFolder = true;
            }
            else
            {
                if(!FileManager.mTempFileList.contains(baseFile))
                {
                    //PDF Combine
                }
                else
                {
                    isSingleFile     = true;
                }
            }
            
            HttpGet get = new HttpGet(m_scansnapRefPath + "/contents");

            get.addHeader("Authorization", m_accessToken);

            HttpResponse response = httpClientExecute(get);

            String strContent = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            Log.i(Tag, strContent);
            List<String> collectionRefs = null;
            // Remo is the item's recorded ref; when exactly one entry in the listing has that ref
            // it wins over any name match, so an item keeps its own entry even when several
            // entries share its name.
            String Remo = baseFile.getRemotePath();

            // if fileType is folder
            if (isFolder) {
                
                if(Remo != null && (!Remo.equals("")))
                {
                    collectionRefs = getNodeValues(strContent,
                            "collectionContents/collection[@type=\"folder\"][ref=\""
                                    + Remo + "\"]/contents/text()");
                    
                    if(collectionRefs != null && collectionRefs.size() == 1)
                    {
                        // Cutting at the last slash turns a child URL into the item's own ref: a
                        // contents URL ending in /folder/abc/contents yields the ref ending in
                        // /folder/abc, and a data URL ending in /file/abc/data yields the one
                        // ending in /file/abc.
                        return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                    }
                }
                
                collectionRefs = getNodeValues(strContent,
                        "collectionContents/collection[@type=\"folder\"][displayName=\""
                                + name + "\"]/contents/text()");

                if (collectionRefs == null || collectionRefs.size() == 0) {
                    
                    MyLog.addLog(Tag, "getPropertyRemotePath -----------> folder is not exist return",false);
                    return "";

                } else {
                    if (collectionRefs.size() == 1) {

                        MyLog.addLog(Tag, "getPropertyRemotePath -----------> folder is  exist return",false);
                        
                        return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                        
                    } else {
                        
                        // With several same-named folders, the item's recorded remote path wins
                        // when its contents URL is among them.
                        if(collectionRefs.contains(baseFile.getRemotePath() + "/contents"))
                        {
                            return baseFile.getRemotePath();
                        }
                        // Otherwise each listed contents URL is fetched and read as a Folder, and
                        // the one with the earliest timeCreated is cut back to its ref, using the
                        // same date conversion and tie rule as GetSharePath.
                        String RefPath = collectionRefs.get(0);
                        Date oldDate = null;
                        for (int i = 0; i < collectionRefs.size(); i++) {
                            String ref = collectionRefs.get(i);

                            Folder folder = (Folder) executeHttpGet(ref,
                                    Folder.class);
                            String timeCreatedString = folder.timeCreated
                                    .replace("T", " ").substring(0, 26)
                                    + folder.timeCreated
                                            .substring(27, 29);

                            Date timeCreated = null;
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss.SSSZ");

                            try {
                                timeCreated = sdf.parse(timeCreatedString);

                                if (oldDate == null) {
                                    oldDate = timeCreated;
                                }
                                // keep the folder created first
                                if (oldDate.getTime() > timeCreated.getTime()) {
                                    oldDate = timeCreated;
                                    RefPath = ref;
                                }
                            } catch (ParseException e) {
                                MyLog.addLog(Tag, "GetSharePath -----------> format last modify time CloudException ",false);
                                throw new CloudException(e,CloudError.INTERNAL_ERROR);
                            }
                        }
                        return RefPath.substring(0, RefPath.lastIndexOf("/"));
                    }
                }
            } else {
                if (isSingleFile) {
                    
                        if(Remo != null && (!Remo.equals("")))
                        {
                            collectionRefs = getNodeValues(strContent,
                                    "collectionContents/file[ref=\""
                                            + Remo + "\"]/fileData/text()");
                            
                            if(collectionRefs != null && collectionRefs.size() == 1)
                            {
                                return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                            }
                        }
                    // if fileType is Single file
                    collectionRefs = getNodeValues(strContent,
                            "collectionContents/file[displayName=\"" + name
                                    + "\"]/fileData/text()");

                    if (collectionRefs == null || collectionRefs.size() == 0) {
                        
                        // do nothing
                        MyLog.addLog(Tag, "getPropertyRemotePath -----------> file is not exist return",false);
                        return "";

                    } else {
                        if (collectionRefs.size() == 1) {
                            MyLog.addLog(Tag, "getPropertyRemotePath -----------> file is  exist return",false);
                            return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                            
                        } else {
                            
                            MyLog.addLog(Tag, "getPropertyRemotePath -----------> folder is  exist return",false);
                            // With several same-named files, the item's recorded remote path wins
                            // when its data URL is among them.
                            if(collectionRefs.contains(baseFile.getRemotePath()+ "/data"))
                            {
                                return baseFile.getRemotePath();
                            }
                            // Otherwise the file with the earliest lastModified is chosen. time
                            // starts at the current moment, so only dates before now count;
                            // minLastModify keeps the raw text of the earliest one, which the next
                            // XPath matches exactly to find that file's data URL.
                            List<String> collectionLastModifyRefs = getNodeValues(strContent,
                                    "collectionContents/file[displayName=\""
                                            + name + "\"]/lastModified/text()");
                            
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss.SSSZ");
                            
                            Date lastModify = null;
                            Date time = new Date();
                            String minLastModify = null;
                            
                            for(String data : collectionLastModifyRefs)
                            {
                                lastModify = sdf.parse(data.replace("T", " ").substring(0, 26)
                                        + data.substring(27, 29));
                                
                                if(lastModify.before(time))
                                {
                                    time = lastModify;
                                    minLastModify = data;
                                }
                            }
                            
                            collectionRefs = getNodeValues(strContent,
                                    "collectionContents/file[lastModified=\""
                                            + minLastModify + "\"]/fileData/text()");
                            
                            return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                        }
                    }

                
                }
                else {
                    // if fileType is PDF comBine file
                    // get the folder value
                    collectionRefs = getNodeValues(strContent,
                            "collectionContents/collection[@type=\"folder\"][displayName=\"" 
                                    + baseFile.getStrFolderName() + "\"]/contents/text()");

                    // Files of this kind live in the sub folder named by getStrFolderName; without
                    // that folder the item cannot exist there, so an empty ref is returned.
                    if (collectionRefs == null || collectionRefs.size() == 0) {
                        MyLog.addLog(Tag, "getPropertyRemotePath -----------> sub folder is not exist return",false);
                        return "";
                    } else {
                        String strFolderRef = collectionRefs.get(0);

                        get = new HttpGet(strFolderRef);
                        get.addHeader("Authorization", m_accessToken);

                        response = httpClientExecute(get);

                        strContent = EntityUtils.toString(
                                response.getEntity(), "UTF-8");
                        
                        // Inside the sub folder the same order applies: the recorded ref, then a
                        // single name match, then the recorded ref among several, then the
                        // earliest lastModified.
                        if(Remo != null && (!Remo.equals("")))
                        {
                            collectionRefs = getNodeValues(strContent,
                                    "collectionContents/file[ref=\""
                                            + Remo + "\"]/fileData/text()");
                            
                            if(collectionRefs != null && collectionRefs.size() == 1)
                            {
                                return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                            }
                        }
                        collectionRefs = getNodeValues(strContent,
                                "collectionContents/file[displayName=\""
                                        + name + "\"]/fileData/text()");

                        if (collectionRefs == null || collectionRefs.size() == 0) {
                            MyLog.addLog(Tag, "getPropertyRemotePath -----------> file is not exist in sub folder return",false);
                            return "";
                        } else {
                            if (collectionRefs.size() == 1) {
                                MyLog.addLog(Tag, "getPropertyRemotePath -----------> file is exist in sub folder return",false);
                                return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                            } else {
                                MyLog.addLog(Tag, "getPropertyRemotePath -----------> folder is  exist return",false);
                                if(collectionRefs.contains(baseFile.getRemotePath()+ "/data"))
                                {
                                    return baseFile.getRemotePath();
                                }
                                List<String> collectionLastModifyRefs = getNodeValues(strContent,
                                        "collectionContents/file[displayName=\""
                                                + name + "\"]/lastModified/text()");
                                
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss.SSSZ");
                                
                                Date lastModify = null;
                                Date time = new Date();
                                String minLastModify = null;
                                
                                for(String data : collectionLastModifyRefs)
                                {
                                    lastModify = sdf.parse(data.replace("T", " ").substring(0, 26)
                                            + data.substring(27, 29));
                                    
                                    if(lastModify.before(time))
                                    {
                                        time = lastModify;
                                        minLastModify = data;
                                    }
                                }
                                
                                collectionRefs = getNodeValues(strContent,
                                        "collectionContents/file[lastModified=\""
                                                + minLastModify + "\"]/fileData/text()");
                                
                                return collectionRefs.get(0).substring(0,collectionRefs.get(0).lastIndexOf("/"));
                            }
                        }
                    }
                }
            }

            
        } catch (CloudException cloudEx) {
            MyLog.addLog(Tag, "getPropertyRemotePath CloudException ------> " + cloudEx.getErrorCode(),false);
            throw cloudEx;
        } catch (Exception e) {
            MyLog.addLog(Tag, "getPropertyRemotePath -----------> Exception",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        }
    }
    
    @Override
    public void setFolderInfo(BaseFileInfo baseFile)
    {
        // Does nothing for this service.
        return;
    }
    /**
     * Purpose:download file data to the local cloud folder path
     */
    @Override
    public void download(BaseFileInfo cloudfileInfo) throws CloudException {
        // Downloads into a temp file first and moves it into place only when its size matches the
        // server's, so a broken transfer leaves no partial file at the target. A folder downloads
        // each entry of m_syncList and removes it from the list once saved, so a retry after a
        // failure or stop only fetches what is left; a single file is first located with
        // isExistInCloud.
        MyLog.addLog(Tag, "download -----------> download function start",false);

        if (cloudfileInfo == null) {
            MyLog.addLog(Tag, "download -----------> cloudfileInfo == null",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        
        // Temp files go into a hidden .temp folder under the app data path; downloadData checks
        // every temp path against this folder.
        String tmpFloderPath = PreferenceInfo.getInstance().getDataPath() + "/."
                + "temp";

        java.io.File tmpFolderFile = new java.io.File(tmpFloderPath);
        if (!tmpFolderFile.exists()) {
            tmpFolderFile.mkdirs();
        }
        // prepare save download file
        java.io.File filePathFd = new java.io.File(cloudfileInfo.getCloudFolderPath());

        // make filefolder
        if (!filePathFd.exists()) {
            // The local target folder must exist or be creatable, else FILE_WRITE_ERROR is thrown
            // before any request.
            boolean isMkdirsOk = filePathFd.mkdirs();
            if (!isMkdirsOk) {
                MyLog.addLog(Tag, "download -----------> filePath mkdirs fail exception",false);
                throw new CloudException(CloudError.FILE_WRITE_ERROR);
            }
        }
        
        // Resumes the byte count from the saved percentage: progress 40 on a 1000-byte item gives
        // 400, so the first new chunk reports a percentage above 40.
        m_totalDownloadSize = cloudfileInfo.getProgress() * cloudfileInfo.getSize() / 100 ;
        
        if (cloudfileInfo.getFileType() == 3) {

            filePathFd = new java.io.File(cloudfileInfo.getCloudFolderPath() + "/"
                    + cloudfileInfo.getName());

            if (!filePathFd.exists()) {
                boolean isMkdirsOk = filePathFd.mkdirs();
                if (!isMkdirsOk) {
                    MyLog.addLog(Tag, "download -----------> folder'filePath mkdirs fail exception",false);
                    throw new CloudException(CloudError.FILE_WRITE_ERROR);
                }
            }
            if(cloudfileInfo.m_syncList == null || cloudfileInfo.m_syncList.size() == 0)
            {
                MyLog.addLog(Tag, "download -----------> folder's syncList is null return",false);
                return;
            }

            // For a folder the percentage is measured against the summed sizes of the entries
            // still in m_syncList.
            long totalsize = 0;
            for(BaseFileInfo info : cloudfileInfo.m_syncList)
            {
                totalsize += info.getSize();
            }

            Iterator<BaseFileInfo> iterator = cloudfileInfo.m_syncList.iterator();
            
            while (iterator.hasNext()) {
                
                BaseFileInfo fileInfo = iterator.next();
                // Each entry's remote path is fetched as file metadata, which gives downloadData
                // the data URL, display name and size.
                File cloudFile =  getFileInfo(fileInfo.getRemotePath());
                    
                if(cloudFile == null)
                {
                    throw new CloudException(CloudError.INTERNAL_ERROR);
                }
                downloadData(cloudfileInfo, fileInfo, cloudFile, tmpFloderPath,totalsize);
                
                // downloadData only leaves its loop when cancelled; here the stop becomes
                // USER_STOP, after the flag is cleared. The entry being downloaded when the stop
                // came is neither added to m_syncSuccList nor removed from m_syncList.
                if(m_bCancleFlag)
                {
                    m_bCancleFlag = false;
                    MyLog.addLog(Tag, "downloadData -----------> download cancle exception",false);
                    throw new CloudException(CloudError.USER_STOP);
                }
                
                // The success list is created on first use and receives each finished entry.
                if(cloudfileInfo.m_syncSuccList == null)
                {
                    cloudfileInfo.m_syncSuccList = new ArrayList<BaseFileInfo>();
                }
                cloudfileInfo.m_syncSuccList.add(fileInfo);
                
                // Same timestamp conversion as in GetSharePath; the parsed date is stored as the
                // entry's cloud last-modified time.
                String lastModify = cloudFile.lastModified.replace("T", " ").substring(0,26)
                        +cloudFile.lastModified.substring(27,29);
                
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
                
                Date lastModifyDate = null;
                
                try {
                    lastModifyDate = sdf.parse(lastModify);
                    fileInfo.setCloudLastModifyDate(lastModifyDate);
                } catch (ParseException e) {
                        MyLog.addLog(Tag, "uploadFileData -----------> format last modify time exception",false);
                        throw new CloudException(e,CloudError.INTERNAL_ERROR);
                } catch(Exception e){
                       MyLog.addLog(Tag, "uploadFileData ----------->Exception !! "+e,false);
                       throw new CloudException(e,CloudError.INTERNAL_ERROR);
                }  
                // Removing through the iterator is what lets a later call skip entries already
                // saved.
                iterator.remove();
                
            }
        } else {

            File cloudFile = new File();
            
            // A stop requested before the lookup ends the download without any request.
            if(m_bCancleFlag)
            {
                m_bCancleFlag = false;
                throw new CloudException(CloudError.USER_STOP);
            }
            // isExistInCloud fills in fileData, size and lastModified of cloudFile.
            boolean isExist = isExistInCloud(cloudfileInfo, cloudFile);

            if (!isExist) {
                
                MyLog.addLog(Tag, "SugarSync download cloud_data donot exist return ",false);
                throw new CloudException(
                        CloudError.CLOUD_DATA_NOT_EXIST);
            }

            // For a single file the percentage base is the server's size of that file.
            downloadData(cloudfileInfo, cloudfileInfo, cloudFile, tmpFloderPath, cloudFile.size);

            if(m_bCancleFlag)
            {
                m_bCancleFlag = false;
                throw new CloudException(CloudError.USER_STOP);
            }
            
            String lastModify = cloudFile.lastModified.replace("T", " ").substring(0,26)
                    +cloudFile.lastModified.substring(27,29);
            
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
            
            Date lastModifyDate = null;
            
            try {
                lastModifyDate = sdf.parse(lastModify);
                cloudfileInfo.setCloudLastModifyDate(lastModifyDate);
            } catch (ParseException e) {
                    MyLog.addLog(Tag, "uploadFileData -----------> format last modify time exception",false);
                    throw new CloudException(e,CloudError.INTERNAL_ERROR);
            } catch(Exception e){
                   MyLog.addLog(Tag, "uploadFileData ----------->Exception !! "+e,false);
                   throw new CloudException(e,CloudError.INTERNAL_ERROR);
            }  
        }
        MyLog.addLog(Tag, "download -----------> download function end",false);
    }

    /**
     * Purpose:delete file or floder form cloud
     */
    @Override
    public void delete(BaseFileInfo baseFile) throws CloudException {

        // A folder is removed by deleting each file listed in it and then the folder itself; a
        // file is deleted directly. A folder without a remote path sends nothing and raises no
        // error.
        MyLog.addLog(Tag, "delete -----------> delete function start",false);
        
        if (baseFile == null) {
            MyLog.addLog(Tag, "delete ----------->fileInfo == null",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);

        }

        if (baseFile
                .getFileType() == 3) {

            if (baseFile.getRemotePath() == null
                    || baseFile.getRemotePath().equals("")) {

                MyLog.addLog(Tag, "delete -----------> delete the folder remotepath null.",false);
                return;
            }

            CollectionContents collectionContents = (CollectionContents) executeHttpGet(
                    baseFile.getRemotePath() + "/contents",
                    CollectionContents.class);

            if (collectionContents == null) {
                // no contents: delete the folder itself
                DeleteCloudFile(baseFile);
                
                MyLog.addLog(Tag, "delete -----------> delete the folder itself return",false);
                return;
            }

            // Only the file entries are deleted one by one; collections listed inside the folder
            // are left to the deletion of the folder itself.
            List<File> cloudFile = collectionContents.file;

            if (cloudFile == null || cloudFile.size() == 0) {

            } else {
                for (int j = 0; j < cloudFile.size(); j++) {
                    // Conversion throws UNSUPPORT_FORMAT for files that are neither JPEG nor PDF,
                    // which stops the deletion with the folder still on the server.
                    BaseFileInfo fileInfo = convertFile2BaseFile(cloudFile
                            .get(j));

                    DeleteCloudFile(fileInfo);
                }
            }

            // delete this time folder
            DeleteCloudFile(baseFile);
        } else {
            // delete the file
            DeleteCloudFile(baseFile);
        }
        MyLog.addLog(Tag, "delete -----------> delete function end",false);
    }

    /**
     * Purpose:rename file or folder in cloud
     */
    @Override
    public void renameCloudFile(BaseFileInfo baseFile) throws CloudException {
        // Renames by sending a PUT to the item's ref whose XML body, written by Persister from a
        // new Folder or File object, carries only the new name from getName.
        MyLog.addLog(Tag, "renameCloudFile -----------> renameCloudFile function start",false);
        
        if (baseFile == null) {
            MyLog.addLog(Tag, "renameCloudFile -----------> fileInfo == null",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }

        // The existence check runs only when a remote path is known; a missing item gives
        // CLOUD_DATA_NOT_EXIST before any PUT.
        if (baseFile.getRemotePath() != null
                && !baseFile.getRemotePath().equals("")) {

            if (!isExistInCloud(baseFile)) {
                MyLog.addLog(Tag, "renameCloudFile -----------> CLOUD_DATA_NOT_EXIST",false);
                throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);

            }
        }

        HttpPut httpPut = null;
        try {
            // A ref that cannot be parsed as a URI raises IllegalArgumentException here, reported
            // as INTERNAL_ERROR.
            httpPut = new HttpPut(baseFile.getRemotePath());

        } catch (IllegalArgumentException e) {
            MyLog.addLog(Tag, "renameCloudFile ----------->IllegalArgumentException "
                            + baseFile.getRemotePath(),false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        }
        
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); 
        Persister strHouse = new Persister();
        StringEntity entity = null;
        if (baseFile
                .getFileType() == 3) {

            Folder collection = new Folder();
            collection.displayName = baseFile.getName();
            try {
                strHouse.write(collection, byteOut,"UTF-8");
                entity = new StringEntity(byteOut.toString(),"UTF-8");
            } catch (Exception e) {
                MyLog.addLog(Tag, "renameCloudFile -----------> folder persister faile exception",false);
                throw new CloudException(e,
                        CloudError.CLOUD_DATA_CONVERT_ERROR);
            }

        } else {

            File cloudFile = new File();
            cloudFile.displayName = baseFile.getName();

            try {
                strHouse.write(cloudFile, byteOut,"UTF-8");
                entity = new StringEntity(byteOut.toString(),"UTF-8");
            } catch (Exception e) {
                MyLog.addLog(Tag, "renameCloudFile -----------> file persister faile exception",false);
                throw new CloudException(e,
                        CloudError.CLOUD_DATA_CONVERT_ERROR);
            }

        }
        // Both branches above either set entity or throw, so it is non-null here.
        entity.setContentType("application/xml");
        httpPut.addHeader("Authorization", m_accessToken);
        httpPut.setEntity(entity);

        // The response itself is not needed: httpClientExecute throws for statuses of 400 and
        // above and reads the body of this PUT into memory.
        httpClientExecute(httpPut);
        
        MyLog.addLog(Tag, "renameCloudFile -----------> renameCloudFile function end",false);
    }

    /**
     * Purpose:
     * logout the account
     */
    @Override
    public boolean Logout() {
        // Clears the shared tokens, the authorization and the cached sync folder ref, and saves an
        // empty token so the next start finds no login; always returns true. The HTTP client and
        // the stored credentials are kept.
        MyLog.addLog(Tag, "Logout -----------> Logout function start",false);
        m_accessToken = "";
        m_CloudPreferenceInfo.setCloudToken(m_accessToken);
        m_authorization = null;
        m_refreshToken  = "";
        m_scansnapRefPath = "";
        MyLog.addLog(Tag, "Logout -----------> Logout function end",false);
        
        return true;
    }

    /**
     * Purpose:stopsync function
     * cancels the running upload and flags the download to stop.
     */
    @Override
    public void stopSync() {
        MyLog.addLog(Tag, "stopSync -----------> stopSync function start",false);
        // The running upload entity is told to stop directly; downloads and the steps between
        // requests see m_bCancleFlag instead.
        if(m_uploadEntity != null)
        {
            m_uploadEntity.setCancleFlag(true);
        }
        m_bCancleFlag = true;
        MyLog.addLog(Tag, "stopSync -----------> stopSync function end",false);
    }

    @Override
    public void stopDownload()
    {
        // Does nothing; the flag set by stopSync already stops downloads between chunks.
        return;
    }
    
    public void getAccessToken() throws CloudException {
        // Runs tokenAuth on every call without checking whether the current access token still
        // works; httpClientExecute calls it after a 401, GetSharePath before reading the user ref.
        // Holding the static lock keeps two threads from sending the refresh token at once and
        // overwriting each other's token.
        MyLog.addLog(Tag, "getAccessToken -----------> getAccessToken function start",false);
        synchronized (m_accessTokenLock) {
            if (!isLogin(m_refreshToken)) {
                throw new CloudException(CloudError.CLOUD_AUTHENTICATION_ERROR);
            }
            m_authorization = tokenAuth();
        }
        MyLog.addLog(Tag, "getAccessToken -----------> getAccessToken function end",false);
    }

    /**
     * Purpose:before upload , the function will be called ,
     * for judge the cloud free space.
     * 
     */
    private long getCloudFreeSize() throws CloudException {
        
        // Reads the quota from the user document: free space is limit minus usage, so a limit of
        // 5368709120 and a usage of 1073741824 leave 4294967296 bytes.
        MyLog.addLog(Tag, "getCloudFreeSize -----------> getCloudFreeSize function start",false);
        
        long freeSize = 0;
        
        try {
            
            HttpGet get = new HttpGet(baseUrl() + "/user");
            get.addHeader("Authorization", m_accessToken);

            HttpResponse response = httpClientExecute(get);

            String strContent = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            
            List<String> collectionContentsSize = getNodeValues(strContent, "/user/quota/limit/text()");
            
            // A value that is not a number raises NumberFormatException, which is an
            // IllegalArgumentException and so becomes INTERNAL_ERROR.
            long totalMaxSize = Long.valueOf(collectionContentsSize.get(0));
            
            collectionContentsSize = getNodeValues(strContent, "/user/quota/usage/text()");
            
            long hasUseSize   = Long.valueOf(collectionContentsSize.get(0));
            
            freeSize = totalMaxSize - hasUseSize;

            MyLog.addLog(Tag, "getCloudFreeSize -----------> getCloudFreeSize function end",false);
        } catch (IllegalArgumentException e) {
            
            MyLog.addLog(Tag, "getCloudFreeSize -----------> IllegalArgumentException",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } catch (org.apache.http.ParseException e) {
            MyLog.addLog(Tag, "getCloudFreeSize -----------> ParseException",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } catch (CloudException e) {
            MyLog.addLog(Tag, "getCloudFreeSize -----------> CloudException",false);
            throw e;
        } catch (IOException e) {
            MyLog.addLog(Tag, "getCloudFreeSize -----------> getCloudFreeSize function IOException",false);
            throw new CloudException(e, CloudError.CLOUD_DATA_READ_ERROR);
        }
        return freeSize;
    }

    @Override
    public Boolean UseAuthentication() {
        MyLog.addLog(Tag, "UseAuthentication -----------> UseAuthentication function ",false);
        // Returns true: this service signs in through the screen that AuthenticationActivity
        // opens.
        return true;
    }

    @Override
    public Intent AuthenticationActivity() {
        MyLog.addLog(Tag, "AuthenticationActivity -----------> AuthenticationActivity function ",false);
        return new Intent(m_context,
                CloudLoginActivity.class);
    }

    @Override
    public void onAuthenticationActivityResult(int requestCode, Intent data) {
        // requestCode is compared with -1, the value of Activity.RESULT_OK. Any other result, or a
        // missing Intent or extras, clears the tokens, the authorization and the sync folder ref
        // as Logout does, and also sets both credentials to null.
        MyLog.addLog(Tag, "onAuthenticationActivityResult -----------> onAuthenticationActivityResult function start",false);
        
        // The first time cancellation without registration.
        // Return value is RESULT_CANCELED
        // data is null
        if (requestCode != -1 || data == null || data.getExtras() == null) {

             m_accessToken = "";
             m_CloudPreferenceInfo.setCloudToken(m_accessToken);
             m_authorization = null;
             m_refreshToken  = "";
             
             m_scansnapRefPath = "";

            setUserAccount(null, null);
        } else {

            // Both values are trimmed before the check, so values made only of spaces count as
            // empty, and then the method returns without changing the stored account.
            String userName = data.getStringExtra("UserName").trim();
            String userPssword = data.getStringExtra("UserPassword").trim();
            
            if (userName == null || userPssword == null
                    || userName.equals("") || userPssword.equals("")) {

                return;
            }

            // Only records the credentials; Login must run afterwards to contact the server.
            setUserAccount(userName, userPssword);

        }
        MyLog.addLog(Tag, "onAuthenticationActivityResult -----------> onAuthenticationActivityResult function end",false);
        return;
    }
    
    private void uploadSingleFile(BaseFileInfo fileInfo) throws CloudException {

        // Reuses the item's existing server entry when getPropertyRemotePath finds one, so the
        // upload overwrites it; otherwise a new file entry is created in the sync folder first. A
        // stop during the data upload deletes the entry only when it was created in this call.
        MyLog.addLog(Tag, "uploadSingleFile -----------> uploadSingleFile function start",false);
        if(fileInfo == null) {
            MyLog.addLog(Tag, "uploadSingleFile -----------> parameter fileInfo is null exception",false);
            throw new CloudException(CloudError.FILE_NOT_FOUND);
        }

        String name = fileInfo.getName();
        
        // The looked-up ref replaces any earlier remote path, and an empty string means no entry
        // exists yet.
        fileInfo.setRemotePath(getPropertyRemotePath(fileInfo));
        
        String parentRef = fileInfo.getRemotePath();
        
        //only img or pdf goin into the function
        String mediaType = null;
        // Type 1 is sent as image/jpeg and type 2 as application/pdf; any other type fails before
        // any request.
        if (fileInfo
                .getFileType() == 1) {
            mediaType = "image/jpeg";
        } else if (fileInfo
                .getFileType() == 2) {
            mediaType = "application/pdf";
        }
        else 
        {
            MyLog.addLog(Tag, "uploadSingleFile -----------> upload file mediaType unsupport exception ",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }

        boolean create = false;
        String remoteName = parentRef;
        if(remoteName == null)
        {
            remoteName = "";
        }
        if (remoteName.equals("")) {

            HttpPost post = null;
            try {

                // Posting file metadata to the sync folder ref creates an empty file entry there;
                // the parent and publicLink elements are sent empty.
                post = new HttpPost(m_scansnapRefPath);

                // Only the display name is escaped, since mediaType is one of two fixed values.
                String xmlString = String
                        .format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                                + "<"
                                + "file"
                                + ">"
                                + "<displayName>%s</displayName>"
                                + "<mediaType>%s</mediaType>" + "<parent>%s</parent>"
                                + "<publicLink>%s</publicLink>" + "<"
                                + "/file"
                                + ">", escapeXml(name), mediaType, "", "");

                StringEntity entity = new StringEntity(xmlString, "UTF-8");
                entity.setContentType("application/xml");
                post.addHeader("Authorization", m_accessToken);

                post.setEntity(entity);

            } catch (Exception e) {
                MyLog.addLog(Tag, "uploadSingleFile -----------> create file exception ",false);
                throw new CloudException(e, CloudError.INTERNAL_ERROR);
            }

            HttpResponse login = httpClientExecute(post);

            // The new entry's ref comes back in the Location header; a reply without it is treated
            // as CLOUD_AUTHENTICATION_ERROR.
            Header headerFile = login.getFirstHeader("Location");

            if (headerFile == null) {
                MyLog.addLog(Tag, "uploadSingleFile -----------> create file header is null exception ",false);
                // Authentication_error
                throw new CloudException(CloudError.CLOUD_AUTHENTICATION_ERROR);
            }
            remoteName = headerFile.getValue();
            
            fileInfo.setRemotePath(remoteName);
            // created here, so it is deleted again if the user stops
            create = true;
        }
        
        try {
            // The offset passed on is 0 here, while uploadMultiFile passes the bytes already sent
            // for earlier files of the folder.
            uploadFileData(remoteName, fileInfo, fileInfo, 0);
            
        } catch (CloudException cloudEx) {
            switch (cloudEx.getErrorCode()) {
            // The new entry is removed so a stopped upload leaves no empty file entry behind; any
            // other error leaves it in place.
            case USER_STOP:
                if(create)
                {
                    delete(fileInfo);
                }
                break;
            default:
                break;
            }
            throw cloudEx;
        }
        
        MyLog.addLog(Tag, "uploadSingleFile -----------> uploadSingleFile function end",false);
    }
    
    private void uploadMultiFile(BaseFileInfo fileInfo) throws CloudException { 
        // Uploads a folder's images into a server folder of the same name under the sync folder,
        // creating it when getPropertyRemotePath finds none. It checks m_SubFileList but sends the
        // entries of m_syncList, removing each once its data is stored, so a retry resumes with
        // the rest. Finally the folder's cloud last-modified date becomes the latest among
        // m_SubFileList.
        MyLog.addLog(Tag, "uploadMultiFile -----------> uploadMultiFile function start",false);
        if(fileInfo == null || fileInfo.m_SubFileList == null || fileInfo.m_SubFileList.size() == 0) {
            MyLog.addLog(Tag, "uploadMultiFile -----------> Folder's  m_SubFileList is null",false);
            throw new CloudException(CloudError.FILE_NOT_FOUND);
            
        }
        String remotePath    = getPropertyRemotePath(fileInfo);
        
        fileInfo.setRemotePath(remotePath);
        
        if(fileInfo.getRemotePath() == null || fileInfo.getRemotePath().equals("")) {
            remotePath = createSyncFolder(m_scansnapRefPath,fileInfo.getName());
            fileInfo.setRemotePath(remotePath);
        }
        // Every new entry is created as image/jpeg, and entries of any other type are refused
        // below.
        String mediaType = "image/jpeg";
        
        String httpUrl = fileInfo.getRemotePath();
        
        // Bytes of the entries already sent in this call, passed as the offset of the next upload:
        // after files of 300 and 200 bytes the third starts at 500.
        int size = 0;
        
        // Becomes true after the first entry is stored; a network error while creating an entry
        // before that resets the folder's progress to 0.
        boolean isUpload = false;
        Iterator<BaseFileInfo> iterator = fileInfo.m_syncList.iterator();
        
        while(iterator.hasNext()) {
            HttpPost post = null;
            try {
                // New file entries are created by posting to the folder ref itself.
                post = new HttpPost(httpUrl);
            } catch (IllegalArgumentException e) {
                MyLog.addLog(Tag, "uploadMultiFile ----------->IllegalArgumentException " +httpUrl,false);
                throw new CloudException(CloudError.INTERNAL_ERROR);
            }
            
            BaseFileInfo baseFileInfo = iterator.next();
            
            // Each entry is looked up on its own, so an entry already on the server is overwritten
            // rather than created again.
            remotePath = getPropertyRemotePath(baseFileInfo);
            baseFileInfo.setRemotePath(remotePath);
            remotePath = baseFileInfo.getRemotePath();
            // Type 1 is the only type accepted inside a folder; the check comes after the lookup
            // request.
            if(baseFileInfo.getFileType() != 1) {
                MyLog.addLog(Tag, "uploadMultiFile -----------> in sub folder parameter file's mediaType not support exception",false);
                throw new CloudException(CloudError.INTERNAL_ERROR);
            }
            boolean isCreat = false;
            if(remotePath.equals(""))
            {
                isCreat = true;
                HttpResponse login = null;
                try {
                    String xmlString = String
                            .format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                                    + "<"
                                    + "file"
                                    + ">"
                                    + "<displayName>%s</displayName>"
                                    + "<mediaType>%s</mediaType>" + "<parent>%s</parent>"
                                    + "<publicLink>%s</publicLink>" + "<"
                                    + "/file" + ">",
                                    escapeXml(baseFileInfo.getName()), mediaType, "", "");

                    StringEntity entity = new StringEntity(xmlString, "UTF-8");
                    entity.setContentType("application/xml");
                    post.addHeader("Authorization", m_accessToken);

                    post.setEntity(entity);

                    login = httpClientExecute(post);

                } 
                // The Apache HTTP library in use throws the unchecked UnsupportedCharsetException
                // here, not UnsupportedEncodingException, which no longer compiled (mended).
                catch(java.nio.charset.UnsupportedCharsetException e){ 
                    MyLog.addLog(Tag, "uploadMultiFile -----------> UnsupportedEncodingException exception",false);
                    throw new CloudException(e, CloudError.INTERNAL_ERROR);
                }
                catch(CloudException cloudEx){    
                    MyLog.addLog(Tag, "uploadMultiFile -----------> Exception "+cloudEx,false);
                    if (cloudEx.getErrorCode() == CloudError.NETWORK_ERROR) {
                    
                        if(isUpload == false)
                        {
                            fileInfo.setProgress(0);
                        }
                    }
                    throw cloudEx;
                }
                // login is set whenever execution reaches here, because every failure of the post
                // above is rethrown.
                Header headerFile = login.getFirstHeader("Location");
                if (headerFile == null) {
                    MyLog.addLog(Tag, "uploadMultiFile -----------> headerFile is null exception",false);
                    // Authentication_error
                    throw new CloudException(CloudError.CLOUD_AUTHENTICATION_ERROR);
                }

                remotePath = headerFile.getValue();
                baseFileInfo.setRemotePath(remotePath);
            }
            
            try {
                uploadFileData(remotePath, fileInfo, baseFileInfo, size);

                isUpload = true;
                
                size += baseFileInfo.getSize();
                
                // Removing the entry only after its data is stored keeps failed and stopped
                // entries in m_syncList.
                iterator.remove();
            } catch (CloudException cloudEx) {
                switch (cloudEx.getErrorCode()) {
                // A stopped entry that was created in this pass of the loop is deleted again;
                // entries that existed before are kept.
                case USER_STOP:
                    if (isCreat) {
                        delete(baseFileInfo);
                    }
                    break;
                default:
                    break;
                }
                throw cloudEx;
            }
            
        }
        
        long lastModiftTime = 0;
        
        // Takes the latest time among all sub files, including ones not uploaded in this call.
        for(BaseFileInfo info : fileInfo.m_SubFileList)
        {
            if(info.getCloudLastModifyDate().getTime() > lastModiftTime)
            {
                lastModiftTime = info.getCloudLastModifyDate().getTime();
            }
        }
        
        fileInfo.setCloudLastModifyDate(new java.util.Date(lastModiftTime));
        
        MyLog.addLog(Tag, "uploadMultiFile -----------> uploadMultiFile function end",false);
    }
    
    private void setUserAccount(String userName, String password) {
        MyLog.addLog(Tag, "setUserAccount -----------> setUserAccount function start",false);
        // Stored credentials and authorization are replaced only when there is no authorization or
        // the name or password differs, both compared ignoring case; with matching credentials and
        // a present authorization nothing changes.
        if((m_authorization == null) || (m_username.equalsIgnoreCase(userName) == false) ||
                                        (m_password.equalsIgnoreCase(password)  == false))
        {
            m_authorization      = null;
            m_username           = userName;
            m_password           = password;
        }
        MyLog.addLog(Tag, "setUserAccount -----------> setUserAccount function end",false);
    }
    
    private void appAuthorize(String userName, String password)
            throws CloudException {

        // Sends the user name and password, written by Persister from an AppAuthorization object,
        // to the app-authorization endpoint without an Authorization header; the refresh token
        // comes back as the Location header.
        MyLog.addLog(Tag, "appAuthorize -----------> appAuthorize function start",false);
        
        HttpResponse response = null;

        try {
            AppAuthorization authorization = new AppAuthorization();
            
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); 
            
            authorization.username = userName;
            authorization.password = password;
            
            Persister strHouse = new Persister();
            try{
                strHouse.write(authorization, byteOut,"UTF-8");
            }catch(Exception e)
            {
                MyLog.addLog(Tag, "appAuthorize -----------> persister write exception",false);
                throw new CloudException(e, CloudError.CLOUD_DATA_CONVERT_ERROR);
            }
            
            StringEntity entity = new StringEntity(byteOut.toString("UTF-8"), "UTF-8");

            HttpPost post = new HttpPost(
                    baseUrl() + "/app-authorization");
            post.setHeader("Content-Type", "application/xml");

            post.setEntity(entity);

            // httpClientExecute reads this post's reply body into memory, so nothing here needs to
            // consume it.
            response = httpClientExecute(post);
        } 
        catch(CloudException cloudEx)
        {
            MyLog.addLog(Tag, "appAuthorize -----------> CloudException exception",false);
            throw cloudEx;
        }
        catch (Exception e) {
            MyLog.addLog(Tag, "appAuthorize -----------> INTERNAL_ERROR exception",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } 

        // A reply without a Location header is treated as refused credentials.
        Header location = response.getFirstHeader("Location");
        if (location == null) {
            MyLog.addLog(Tag, "appAuthorize -----------> header is null exception",false);
            throw new CloudException(CloudError.CLOUD_AUTHENTICATION_ERROR);
        }

        m_refreshToken = location.getValue();

        MyLog.addLog(Tag, "appAuthorize -----------> appAuthorize function end",false);
    }
    
    private Authorization tokenAuth() throws CloudException {
        // Exchanges m_refreshToken for an access token: the Location header of the reply becomes
        // m_accessToken, and the body is read into an Authorization object that getAccessToken
        // stores.
        MyLog.addLog(Tag, "tokenAuth -----------> tokenAuth function start",false);
        
        HttpResponse response = null;

        try {
            TokenAuthRequest authRequest = new TokenAuthRequest();
            
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); 
            
            authRequest.refreshToken = m_refreshToken;
            
            Persister strHouse = new Persister();
            try{
                strHouse.write(authRequest, byteOut,"UTF-8");
            }catch(Exception e)
            {
                MyLog.addLog(Tag, "tokenAuth -----------> persister write exception ",false);
                throw new CloudException(e, CloudError.CLOUD_DATA_CONVERT_ERROR);
            }
            
            StringEntity entity = new StringEntity(byteOut.toString());

            HttpPost post = new HttpPost(
                    baseUrl() + "/authorization");
            post.setHeader("Content-Type", "application/xml");

            post.setEntity(entity);

            // Mended: a refused refresh token (401) started a token refresh that sent this same
            // request again, without end (StackOverflowError). As in Login, the 401 is LOGIN_FAILED.
            m_bLogin = true;
            try {
                response = httpClientExecute(post);
            } finally {
                m_bLogin = false;
            }

        } catch(CloudException cloudEx){
            MyLog.addLog(Tag, "tokenAuth -----------> CloudException exception ",false);
            throw cloudEx;
        }catch (Exception e) {
            MyLog.addLog(Tag, "tokenAuth -----------> INTERNAL_ERROR exception ",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } 

        Header location = response.getFirstHeader("Location");
        if (location == null) {
            throw new CloudException(CloudError.CLOUD_AUTHENTICATION_ERROR);
        }

        // The token is stored before the body is parsed, so a parse failure still leaves the new
        // access token in place.
        m_accessToken = location.getValue();

        Authorization authorization;
        try {
            // The false argument turns off strict reading, so reply elements that Authorization
            // does not declare are ignored instead of failing the read.
            authorization = new Persister().read(Authorization.class,
                    EntityUtils.toString(response.getEntity(), "UTF-8"), false);
        } catch (Exception e) {

            MyLog.addLog(Tag, "tokenAuth -----------> CLOUD_DATA_CONVERT_ERROR exception ",false);
            throw new CloudException(e, CloudError.CLOUD_DATA_CONVERT_ERROR);
        }

        MyLog.addLog(Tag, "tokenAuth -----------> tokenAuth function end",false);
        return authorization;

    }
    
    private void uploadFileData(String httpUrl, BaseFileInfo parentInfo,
            BaseFileInfo fileInfo, int offSet) throws CloudException {

        // Sends the local file with a PUT to the data URL of a file entry, then fetches the
        // entry's metadata to record its server last-modified time. parentInfo is the item whose
        // progress is reported and fileInfo the file being sent; for a single file both are the
        // same object.
        MyLog.addLog(Tag, "uploadFileData -----------> uploadFileData function start",false);
        
        HttpResponse response = null;
        if (httpUrl == null || parentInfo == null || fileInfo == null || offSet < 0) {
            MyLog.addLog(Tag, "uploadFileData -----------> Parameters Err!!",false);
            throw new CloudException(CloudError.FILE_NOT_FOUND);
        }

        java.io.File inputFile = new java.io.File(fileInfo.getFullPathName());
        if(!inputFile.exists())
        {
            MyLog.addLog(Tag, "uploadFileData -----------> input is not exist exception",false);
            throw new CloudException(CloudError.FILE_NOT_FOUND);
        }
        
        // The entry's ref plus /data is where the file content is written.
        httpUrl += "/data";
        HttpPut put = new HttpPut(httpUrl); 

        try {

            // A stop already requested ends the upload before the entity is built or any bytes are
            // sent.
            if(m_bCancleFlag)
            {
                m_bCancleFlag = false;
                throw new CloudException(CloudError.USER_STOP);
            }
            // The entity is kept in m_uploadEntity before the request runs, so stopSync can reach
            // it during the PUT; it gets the current flag, normally false after the check above.
            m_uploadEntity = new SyncFileRequestEntity(inputFile,
                    "Content-Length: " + inputFile.length(), m_context,parentInfo,offSet);
            m_uploadEntity.setCancleFlag(m_bCancleFlag);
            m_uploadEntity.setContentType("application/xml");
            put.addHeader("Authorization", m_accessToken);
            put.setEntity(m_uploadEntity);

            response = httpClientExecute(put);

            // If stopSync ran during the PUT, the request still ends as USER_STOP once it returns,
            // after the flag is cleared.
            if(m_bCancleFlag)
            {
                m_bCancleFlag = false;
                MyLog.addLog(Tag, "uploadFileData -----------> upload cancle exception",false);
                throw new CloudException(CloudError.USER_STOP);
            }
        } 
        
        catch (CloudException cloudEx) {
            MyLog.addLog(Tag, "uploadFileData -----------> upload CloudException",false);
            throw cloudEx;
        }
        
        catch (Exception e) {

            MyLog.addLog(Tag, "uploadFileData -----------> upload INTERNAL_ERROR",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } 
        
        int upStatusCode = response.getStatusLine().getStatusCode();

        if (upStatusCode < 400) {
            String fileDate = fileInfo.getRemotePath();
            
            // Metadata is read from fileInfo's remote path, the file entry's ref set by the
            // caller, not from the /data URL.
            File    uploadFile  = getFileInfo(fileDate);
            if(uploadFile != null)
            {
                String lastModify = uploadFile.lastModified.replace("T", " ").substring(0,26)
                        +uploadFile.lastModified.substring(27,29);
                
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
                Date lastModifyDate = null;
                
                try {
                    // For a folder the date goes to the m_SubFileList entry with the same name as
                    // the sent file; for anything else to parentInfo itself. The cloud
                    // last-modified date and the this-time modify date get the same value.
                    if(parentInfo.getFileType() == 3)
                    {
                        for(BaseFileInfo info : parentInfo.m_SubFileList)
                        {
                            if(info.getName().equals(fileInfo.getName()))
                            {
                                lastModifyDate = sdf.parse(lastModify);
                                info.setCloudLastModifyDate(lastModifyDate);
                                info.setCloudModifyDateThisTime(lastModifyDate);
                                break;
                            }
            
                        }
                    }
                    else
                    {
                        lastModifyDate = sdf.parse(lastModify);
                        parentInfo.setCloudLastModifyDate(lastModifyDate);
                        parentInfo.setCloudModifyDateThisTime(lastModifyDate);
                    }

                } catch (ParseException e) {
                        MyLog.addLog(Tag, "uploadFileData -----------> format last modify time exception",false);
                        throw new CloudException(e,CloudError.INTERNAL_ERROR);
                } catch(Exception e){
                       MyLog.addLog(Tag, "uploadFileData ----------->Exception !! "+e,false);
                       throw new CloudException(e,CloudError.INTERNAL_ERROR);
                } 
            }
            else
            {
                MyLog.addLog(Tag, "uploadFileData -----------> uploadedFile is null exception",false);
                throw new CloudException(CloudError.INTERNAL_ERROR);
            }
        }
        MyLog.addLog(Tag, "uploadFileData -----------> uploadFileData function end",false);
    }
    
    private void downloadData(BaseFileInfo fileDownload,BaseFileInfo fileInfo, File cloudFile,String tmpFloderPath,long totalProgress)
            throws CloudException {

        // Streams one file's data URL into displayName.tmp in the temp folder, then renames it
        // onto the local target when the byte count matches cloudFile.size; a short or cancelled
        // copy deletes the temp file. Progress is reported against totalProgress from the running
        // m_totalDownloadSize.
        MyLog.addLog(Tag, "downloadData -----------> downloadData function start",false);
        

        if (fileDownload == null || cloudFile == null || tmpFloderPath == null) {
            MyLog.addLog(Tag, "downloadData -----------> Parameters == null",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        
        BufferedOutputStream outFileStream = null;
        BufferedInputStream inStream = null;
        FileOutputStream tmpFileWriter = null;
        try {
            HttpGet get = new HttpGet(cloudFile.fileData);
            get.addHeader("Authorization", m_accessToken);
            
            String tmpPath   = tmpFloderPath + "/"
                    + cloudFile.displayName + ".tmp";
            
            // The display name comes from the server; resolving both paths canonically rejects
            // names such as ../x that would put the temp file outside the temp folder.
            if (!isInsideFolder(new java.io.File(tmpFloderPath), new java.io.File(tmpPath))) {
                MyLog.addLog(Tag, "downloadData -----------> temp path is outside the temp folder",false);
                throw new CloudException(CloudError.FILE_WRITE_ERROR);
            }
            
            tmpFileWriter = new FileOutputStream(tmpPath);
            
            outFileStream = new BufferedOutputStream(tmpFileWriter);

            HttpResponse response = httpClientExecute(get);

            // Free space is available blocks times block size, and the reply's length plus 2097152
            // bytes must fit: a 10 MB file needs 12 MB free. An unknown length is -1, so then only
            // about 2 MB is required.
            StatFs fs = new StatFs(tmpFloderPath);
            long blockSize = fs.getBlockSize();
            long remainSize = fs.getAvailableBlocks() * blockSize;

            long contentLength = response.getEntity().getContentLength();

            // keep 2 MB free beyond the download
            if (remainSize < (contentLength + 2097152L)) {
                
                MyLog.addLog(Tag, "downloadData -----------> downloadData EXCEEDED_MAX_SIZE exception",false);
                // Aborting the request drops its connection, whose body is never read.
                get.abort();
                throw new CloudException(CloudError.EXCEEDED_MAX_SIZE);
            }
            
            inStream = new BufferedInputStream(response.getEntity()
                    .getContent(), 512 * 1024);

            byte[] buffer = new byte[512 * 1024];
            int len = -1;

            long fileSize = 0;

            while ((len = inStream.read(buffer)) != -1) {

                outFileStream.write(buffer, 0, len);

                m_totalDownloadSize += len;
                fileSize += len;
                
                // Computed through float: 300 bytes of a 1200-byte total gives 25. The count
                // includes bytes of earlier files of the same folder and any resumed share.
                int per = (int) (((float) m_totalDownloadSize / totalProgress) * 100);
                
                // One broadcast is sent for each chunk read, up to 512 KB apiece.
                notifyDownloadPer(fileDownload,per);
                
                // A stop ends the copy; the size check below then usually sees a short file,
                // deletes it and returns without an error, leaving USER_STOP to the caller.
                if(m_bCancleFlag == true)
                {
                    MyLog.addLog(Tag, "downloadData -----------> download cancle exception",false);
                    break;
                }

            }
                
            // The buffered stream is flushed and closed first, which also closes tmpFileWriter
            // beneath it; the second finalizeStream then has nothing left to write.
            if (finalizeStream(outFileStream) == false) {
                
                MyLog.addLog(Tag, "downloadData ----------->finalizeStream out exception",false);
                throw new CloudException(CloudError.FILE_WRITE_ERROR);
            }
            
            inStream.close();
            
            if (finalizeStream(tmpFileWriter) == false) {
                MyLog.addLog(Tag, "downloadData ----------->finalizeStream outfile exception",false);
                throw new CloudException(CloudError.FILE_WRITE_ERROR);
            }

            if (fileSize != cloudFile.size ) {

                    java.io.File tmpFile = new java.io.File(tmpPath);

                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    if(m_bCancleFlag == false)
                    {
                        throw new CloudException(CloudError.NETWORK_ERROR);
                    }
                    MyLog.addLog(Tag, "downloadData ----------->finalizeStream out exception",false);

            } else {
            
                // On a complete copy the local item's size is set to the server's.
                fileInfo.setSize(cloudFile.size);
                
                java.io.File    tmpFile   = new java.io.File(tmpPath);
                java.io.File    copyFile  = new java.io.File(fileInfo.getFullPathName());

                if (!copyFile.exists()) {
                    copyFile.createNewFile();
                }

                tmpFile.renameTo(copyFile);
            }

        } 
        
        catch (IllegalArgumentException e) {
            MyLog.addLog(Tag, "downloadData ----------->IllegalArgumentException",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        }
        
        catch(CloudException cloudEx){
            MyLog.addLog(Tag, "downloadData ----------->CloudException",false);
            throw cloudEx;
        }
        catch (IOException e) {
            // Read and write failures both count as NETWORK_ERROR, without the cause attached.
            MyLog.addLog(Tag, "downloadData ----------->IOException exception",false);
            throw new CloudException(CloudError.NETWORK_ERROR);
        }
        catch (Exception e) {
            MyLog.addLog(Tag, "downloadData ----------->IllegalArgumentException",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } finally {
            // Closing again in finally covers the early exits; finalizeStream only logs failures,
            // so closing streams that are already closed does not throw.
            finalizeStream(outFileStream);
            finalizeStream(tmpFileWriter);
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    MyLog.addLog(Tag, "downloadData ----------->close in exception",false);
                }
            }
        }
        MyLog.addLog(Tag, "downloadData -----------> downloadData function end",false);
    }
    
    private static boolean isInsideFolder(java.io.File folder, java.io.File file) throws IOException {
        // Appending the separator to the base stops a sibling with the same prefix from passing:
        // with base /a/.temp, the path /a/.temp2/x fails while /a/.temp/x passes.
        String base = folder.getCanonicalPath();
        if (!base.endsWith(java.io.File.separator)) {
            base = base + java.io.File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    
    private void notifyDownloadPer(BaseFileInfo fileInfo,int percent)
    {
        // Stores the percentage on the item and broadcasts an Intent carrying only a fixed action
        // and no extras.
        MyLog.addLog(Tag, "notifyDownloadPer -----------> notifyDownloadPer function start",false);
        fileInfo.setProgress(percent);
        
        Intent intent = new Intent();
        intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
        m_context.sendBroadcast(intent);
        MyLog.addLog(Tag, "notifyDownloadPer -----------> notifyDownloadPer function end",false);
    }
    
    private static boolean finalizeStream(OutputStream out) {
        // Flushes, then closes even when the flush failed; returns false if either step threw, and
        // true for a null stream.
        MyLog.addLog(Tag, "finalizeStream -----------> finalizeStream function start",false);
        
        boolean ok = true;

        if (out == null) {
            return ok;
        }

        try {
            out.flush();
        } catch (Exception ex) {
            
            MyLog.addLog(Tag, "finalizeStream -----------> flush out exception",false);
            ok = false;
        }

        try {
            out.close();
        } catch (Exception ex) {

            MyLog.addLog(Tag, "finalizeStream -----------> close out exception",false);
            ok = false;
        }
        
        MyLog.addLog(Tag, "finalizeStream -----------> finalizeStream function end",false);
        return ok;
    }

    private void DeleteCloudFile(BaseFileInfo fileInfo) throws CloudException {
        
        // Sends DELETE to the item's ref; a 404 from the server becomes CLOUD_DATA_NOT_EXIST
        // through httpClientExecute.
        MyLog.addLog(Tag, "DeleteCloudFile -----------> DeleteCloudFile function start",false);
        
        if(fileInfo == null)
        {
            MyLog.addLog(Tag, "DeleteCloudFile -----------> parameter is null exception",false);
            throw new CloudException(CloudError.FILE_NOT_FOUND);
        }

        HttpDelete delete = null;
        try {
            delete = new HttpDelete(fileInfo.getRemotePath());
        } catch (IllegalArgumentException e) {
            MyLog.addLog(Tag, "DeleteCloudFile -----------> IllegalArgumentException " 
                            + fileInfo.getRemotePath(),false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        delete.addHeader("Authorization", m_accessToken);

        httpClientExecute(delete);

        MyLog.addLog(Tag, "DeleteCloudFile -----------> DeleteCloudFile function end",false);
    }
    
    private void getFileInfo(ArrayList<BaseFileInfo> fileList,
            CollectionContents collectionContents, int fileType)
            throws CloudException {
        // Turns a listing into BaseFileInfo entries, dropping files of size 0 in every mode. Type
        // 0 adds folders and files, skipping any file whose conversion throws; type 1 adds every
        // file and lets an unsupported media type fail the call; type 2 keeps only application/pdf
        // files and type 3 only image/jpeg files, neither adding folders.
        MyLog.addLog(Tag, "getFileInfo -----------> getFileInfo function start",false);
        if (fileList == null || collectionContents == null
                || (fileType != 3
                        && fileType != 2
                        && fileType != 1
                        && fileType != 0)) {
            MyLog.addLog(Tag, "getFileInfo -----------> Parameters is illegal ",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }

        if (fileType == 0) {

            List<Collection> collectionList = collectionContents.collection;
            List<File> cloudFileList = collectionContents.file;

            if (collectionList == null || collectionList.size() == 0) {

            } else {
                for (int i = 0; i < collectionList.size(); i++) {
                    BaseFileInfo fileInfo = convertFolder2BaseFile(collectionList
                            .get(i));
                    fileList.add(fileInfo);
                }
            }

            if (cloudFileList == null || cloudFileList.size() == 0) {

            } else {
                for (int i = 0; i < cloudFileList.size(); i++) {
                    try{
                        if(cloudFileList.get(i).size > 0){
                            BaseFileInfo fileInfo = convertFile2BaseFile(cloudFileList.get(i));
                            fileList.add(fileInfo);
                        }
                    }catch(CloudException ex){
                        // The catch does not rethrow for any error code, so every conversion
                        // failure, not just UNSUPPORT_FORMAT, only skips that file.
                        if(ex.getErrorCode() == CloudError.UNSUPPORT_FORMAT){
                            continue;
                        }
                    }
                }
            }
        }
        else if(fileType == 1)
        {
            List<File> cloudFileList = collectionContents.file;
            if (cloudFileList == null || cloudFileList.size() == 0) {
            } else {
                for (int i = 0; i < cloudFileList.size(); i++) {
                    if(cloudFileList.get(i).size > 0){
                        BaseFileInfo fileInfo = convertFile2BaseFile(cloudFileList.get(i));
                        fileList.add(fileInfo);
                    }
                }
            }

        }else if(fileType == 2)
        {
            List<File> cloudFileList = collectionContents.file;
            if (cloudFileList == null || cloudFileList.size() == 0) {
            } else {
                for (int i = 0; i < cloudFileList.size(); i++) {
                    if (cloudFileList.get(i).mediaType
                            .equals("application/pdf")) {
                        if(cloudFileList.get(i).size > 0){
                            BaseFileInfo fileInfo = convertFile2BaseFile(cloudFileList.get(i));
                            fileList.add(fileInfo);
                        }
                    } 
                }
            }
        }else if(fileType == 3)
        {
            List<File> cloudFileList = collectionContents.file;
            if (cloudFileList == null || cloudFileList.size() == 0) {
            } else {
                for (int i = 0; i < cloudFileList.size(); i++) {
                    if (cloudFileList.get(i).mediaType
                            .equals("image/jpeg")) {
                        if(cloudFileList.get(i).size > 0){
                            BaseFileInfo fileInfo = convertFile2BaseFile(cloudFileList.get(i));
                            fileList.add(fileInfo);
                        }
                    }
                }
            }
        }   
        MyLog.addLog(Tag, "getFileInfo -----------> getFileInfo function end",false);
    }
    
    private CollectionContents getCollectionContentsInfo(String strRef)
            throws CloudException {
        // Reads the listing into CollectionContents; failures arrive as the CloudExceptions of
        // executeHttpGet.
        MyLog.addLog(Tag, "getCollectionContentsInfo -----------> getCollectionContentsInfo function start",false);
        if (strRef == null) {

            MyLog.addLog(Tag, "getCollectionContentsInfo -----------> Parameter Err!!",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }

        CollectionContents collectionContents = (CollectionContents) executeHttpGet(
                strRef, CollectionContents.class);
        
        MyLog.addLog(Tag, "getCollectionContentsInfo -----------> getCollectionContentsInfo function end",false);

        return collectionContents;
    }

    private File getFileInfo(String strRef) throws CloudException {
        // Reads a file entry's metadata; download and uploadFileData use its data URL, name, size
        // and lastModified.
        MyLog.addLog(Tag, "getFileInfo -----------> getFileInfo function start",false);
        if (strRef == null) {

            MyLog.addLog(Tag, "getFileInfo -----------> Parameter Err!!",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        File cloudFile = (File) executeHttpGet(strRef, File.class);
        
        MyLog.addLog(Tag, "getFileInfo -----------> getFileInfo function end",false);
        return cloudFile;
    }

    private Folder getFolderInfo(String strRef) throws CloudException {
        MyLog.addLog(Tag, "getFolderInfo -----------> getFolderInfo function start",false);
        if (strRef == null) {
            
            MyLog.addLog(Tag, "getCloudFileInfo -----------> Parameter Err!!",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }

        Folder cloudFolder = (Folder) executeHttpGet(strRef, Folder.class);
        MyLog.addLog(Tag, "getFolderInfo -----------> getFolderInfo function end",false);
        return cloudFolder;
    }

    private BaseFileInfo convertFolder2BaseFile(Collection collection)
            throws CloudException {
        // Only name, ref and type 3 are filled; size and dates of the folder stay unset.
        MyLog.addLog(Tag, "convertFolder2BaseFile -----------> convertFolder2BaseFile function start",false);
        BaseFileInfo baseFileInfo = new FolderFileInfo();
        baseFileInfo.setStrName(collection.displayName);
        baseFileInfo.setRemotePath(collection.ref);
        baseFileInfo.setFileType(3);
        
        MyLog.addLog(Tag, "convertFolder2BaseFile -----------> convertFolder2BaseFile function end",false);
        return baseFileInfo;
    }

    private BaseFileInfo convertFile2BaseFile(File cloudFile)
            throws CloudException {
        // Maps image/jpeg to JpgFileInfo with type 1 and application/pdf to PdfFileInfo with type
        // 2; any other media type throws UNSUPPORT_FORMAT before any field is set.
        MyLog.addLog(Tag, "convertFile2BaseFile -----------> convertFile2BaseFile function start",false);
        BaseFileInfo baseFile = null;
        if (cloudFile.mediaType.equals("image/jpeg")) {

            baseFile = new JpgFileInfo();
            baseFile.setFileType(1);
        } else if (cloudFile.mediaType.equals("application/pdf")) {

            baseFile = new PdfFileInfo();
            baseFile.setFileType(2);
        } else {
            throw new CloudException(CloudError.UNSUPPORT_FORMAT);
        }

        baseFile.setStrName(cloudFile.displayName);
        baseFile.setRemotePath(cloudFile.ref);
        baseFile.setSize(cloudFile.size);

        // The server's lastModified, converted as in GetSharePath, is stored both as the cloud
        // last-modified date and as the item's date.
        String lastModifyString = cloudFile.lastModified.replace("T", " ").substring(0, 26)
                        +cloudFile.lastModified.substring(27,29);
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
        Date createTime = null;
        try {
               
                createTime = sdf.parse(lastModifyString);
                
                baseFile.setCloudLastModifyDate(createTime);
                baseFile.setDate(createTime);
       } catch (ParseException e) {
            MyLog.addLog(Tag, "convertFile2BaseFile -----------> convertFile2BaseFile format time exception",false);
            throw new CloudException(e,CloudError.INTERNAL_ERROR);
       }
        
        MyLog.addLog(Tag, "convertFile2BaseFile -----------> convertFile2BaseFile function end",false);
        return baseFile;
    }

    private String createSyncFolder(String url,String name)
            throws CloudException {
        // Creates a folder named name inside the collection at url by posting a folder document,
        // and returns the new folder's ref from the Location header. GetSharePath uses it for the
        // sync folder under the briefcase, uploadMultiFile for a sub folder of the sync folder.
        MyLog.addLog(Tag, "createSyncFolder -----------> createSyncFolder function start",false);
        if(url == null || name == null)
        {
            MyLog.addLog(Tag, "createSyncFolder -----------> Parameters is null "+url,false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        
        HttpResponse response = null;
        try {

            HttpPost post = new HttpPost(url);
            String xmlString = String
                    .format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                            + "<"
                            + "folder"
                            + ">"
                            + "<displayName>%s</displayName>" + "<"
                            + "/folder" + ">",escapeXml(name));
            
            StringEntity entity = new StringEntity(xmlString, "UTF-8");
            entity.setContentType("application/xml");
            post.addHeader("Authorization", m_accessToken);

            post.setEntity(entity);
            
            response = httpClientExecute(post);
            
        } catch (IllegalArgumentException e) {
            MyLog.addLog(Tag, "createSyncFolder ----------->IllegalArgumentException ",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        // A catch of UnsupportedEncodingException stood here. The Apache HTTP library in use
        // throws the unchecked UnsupportedCharsetException instead, an IllegalArgumentException
        // caught above with the same INTERNAL_ERROR, so that catch no longer compiled (dropped).
        
        Header headerFile = response.getFirstHeader("Location");
        
        if (headerFile == null) {
            
            MyLog.addLog(Tag, "createSyncFolder -----------> createSyncFolder header is null exception",false);

            // Authentication_error
            throw new CloudException(
                    CloudError.CLOUD_AUTHENTICATION_ERROR);
        }

        MyLog.addLog(Tag, "createSyncFolder -----------> createSyncFolder function end",false);
        
        return headerFile.getValue();
    }

    // escapes text put into the hand-built XML request bodies
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // & is replaced first, so the entities added by the later replacements are not escaped
        // again. Example: "A&B<1>" becomes "A&amp;B&lt;1&gt;". Null comes back as null, which
        // String.format writes as "null".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    private static List<String> getNodeValues(String strXmlContent,
            String strExpression) throws CloudException {
        // Parses the XML and returns the node value of every node the expression selects, in
        // document order; with text() expressions these are the texts of the matched elements. No
        // match gives an empty list, never null.
        MyLog.addLog(Tag, "getNodeValues -----------> getNodeValues function start",false);
        if (strXmlContent == null || strExpression == null) {
            MyLog.addLog(Tag, "parseXml -----------> ParserConfigurationException",false);
            throw new CloudException(
                    CloudError.INTERNAL_ERROR);
        }
        
        XPathFactory xPathFactory = XPathFactory.newInstance();
        
        List<String> nodeList = new ArrayList<String>();

        Document document = parseXml(strXmlContent);
        // get the ref node 
        XPath xpath = xPathFactory.newXPath();
        try {
            // An expression that fails to compile or evaluate is XML_WRITE_ERROR; other failures
            // here become CLOUD_DATA_READ_ERROR.
            NodeList nodes = (NodeList) xpath.compile(strExpression).evaluate(
                    document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                // getNodeValue returns null for element nodes, which is why the expressions passed
                // in end in text().
                nodeList.add(nodes.item(i).getNodeValue());
            }
        } catch (XPathExpressionException e) {
            MyLog.addLog(Tag, "getNodeValues -----------> XML_WRITE_ERROR exception",false);
            throw new CloudException(e, CloudError.XML_WRITE_ERROR);
        } catch (Exception e) {

            MyLog.addLog(Tag, "getNodeValues -----------> Exception !!"+e,false);
            throw new CloudException(e, CloudError.CLOUD_DATA_READ_ERROR);
        }
        MyLog.addLog(Tag, "getNodeValues -----------> getNodeValues function end",false);
        return nodeList;
    }
    
    private static Document parseXml(String content) throws CloudException {
        MyLog.addLog(Tag, "parseXml -----------> parseXml function start",false);
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // external entities are never fetched
            dBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Any external entity or DTD the reply refers to resolves to empty input, so
                    // parsing never opens another source.
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource is = new InputSource(new StringReader(content));
            doc = dBuilder.parse(is);
        } catch (FactoryConfigurationError e) {
            MyLog.addLog(Tag, "parseXml -----------> ParserConfigurationException",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        }catch (ParserConfigurationException e) {
            MyLog.addLog(Tag, "parseXml -----------> ParserConfigurationException",false);
            throw new CloudException(e, CloudError.XML_WRITE_ERROR);
        } catch (SAXException e) {
            MyLog.addLog(Tag, "parseXml -----------> XML_WRITE_ERROR",false);
            throw new CloudException(e, CloudError.XML_WRITE_ERROR);
        } catch (IOException e) {
            MyLog.addLog(Tag, "parseXml -----------> CLOUD_DATA_READ_ERROR",false);
            throw new CloudException(e, CloudError.CLOUD_DATA_READ_ERROR);
        }catch (IllegalArgumentException e) {
            MyLog.addLog(Tag, "parseXml -----------> ParserConfigurationException",false);
            throw new CloudException(e, CloudError.INTERNAL_ERROR);
        } 
        MyLog.addLog(Tag, "parseXml -----------> parseXml function end",false);
        return doc;
    }

    private HttpClient getHttpClient() {
        // Builds the shared client once: a throwaway DefaultHttpClient supplies default parameters
        // and the scheme registry, a connect timeout is added, and the real client gets a
        // ThreadSafeClientConnManager so several threads can use one pool.
        MyLog.addLog(Tag, "getHttpClient -----------> getHttpClient function start",false);
        if (m_client == null) {
            HttpClient client = new DefaultHttpClient();
            ClientConnectionManager mgr = client.getConnectionManager();
            HttpParams params = client.getParams();

            // Only the connect timeout is set, 10000 ms; a timeout while connecting surfaces as
            // ConnectTimeoutException, which httpClientExecute reports as SERVER_BUSY.
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000); 
            
            m_client = new DefaultHttpClient(new ThreadSafeClientConnManager(
                    params, mgr.getSchemeRegistry()), params);

        }
        MyLog.addLog(Tag, "getHttpClient -----------> getHttpClient function end",false);
        return m_client;
    }

    private Object executeHttpGet(String httpUrl, Class<?> cls)
            throws CloudException {
        // Sends a GET with the access token and reads the body into an instance of cls with
        // Persister's default strict reading. An unparsable URL is INTERNAL_ERROR, CloudExceptions
        // pass through, and any other failure, including XML that does not fit cls, becomes
        // NETWORK_ERROR.
        MyLog.addLog(Tag, "executeHttpGet -----------> executeHttpGet function start",false);
        if (httpUrl == null) {

            MyLog.addLog(Tag, "getCloudFileInfo -----------> Parameter Err!!",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        Object object = null;
        try {
            HttpGet get = new HttpGet(httpUrl);
            get.addHeader("Authorization", m_accessToken);

            HttpResponse response = httpClientExecute(get);

            String strContent = EntityUtils.toString(response.getEntity(),
                    "UTF-8");

            object = new Persister().read(cls, strContent);

        } catch (IllegalArgumentException e) {
            MyLog.addLog(Tag, "getCloudFileInfo -----------> Can not parse url!!!",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        } catch (CloudException ClouedEx) {
            MyLog.addLog(Tag, "getCloudFileInfo -----------> catch Cloud Exception !!"+ClouedEx,false);
            throw ClouedEx;
        } catch (Exception e) {
            MyLog.addLog(Tag, "executeHttpGet -----------> Exception",false);
            throw new CloudException(CloudError.NETWORK_ERROR);
        }
        MyLog.addLog(Tag, "executeHttpGet -----------> executeHttpGet function end",false);
        return object;
    }

    private HttpResponse httpClientExecute(HttpUriRequest request) throws CloudException {
        // Runs a request on the shared client and returns the response for any status below 400.
        // 401 refreshes the token and retries; 403 and 500 are SERVER_BUSY, 404 is
        // CLOUD_DATA_NOT_EXIST, 503 is CLOUD_UNAVAILABLE_ERROR, anything else
        // CLOUD_DATA_READ_ERROR. A connect timeout is SERVER_BUSY and any other execution failure
        // NETWORK_ERROR, without its cause.
        MyLog.addLog(Tag, "httpClientExecute -----------> httpClientExecute function start",false);
        if(request == null){
            MyLog.addLog(Tag, "httpClientExecute -----------> Parameter Err!!",false);
            throw new CloudException(CloudError.INTERNAL_ERROR);
        }
        HttpResponse response = null;
        
        try {
            MyLog.addLog(Tag, " Execute request begin",false);
            response =  getHttpClient().execute(request);
            // Mended: an answer whose body nobody reads kept its pooled connection, and the
            // shared client (two connections per host) hung after two of them, e.g. two 201s
            // or a refused password. The body of any answer but a successful GET is read into
            // memory here, which frees the connection.
            if (response.getEntity() != null
                    && (response.getStatusLine().getStatusCode() >= 400 || !(request instanceof HttpGet))) {
                response.setEntity(new org.apache.http.entity.BufferedHttpEntity(response.getEntity()));
            }
            MyLog.addLog(Tag, " Execute request end",false);
            
        } 
        catch(ConnectTimeoutException e)
        {
            e.printStackTrace();
            MyLog.addLog(Tag, "httpClientExecute -----------> httpClientExecute SERVER_BUSY",false);
            throw new CloudException(e, CloudError.SERVER_BUSY);
            
        }catch (Exception e) {
            
            MyLog.addLog(Tag, "httpClientExecute -----------> httpClientExecute NETWORK_ERROR",false);
            throw new CloudException(CloudError.NETWORK_ERROR);
        }
        
        int statusCode = response.getStatusLine().getStatusCode();
        
        // A successful GET returns with its body unread; callers read it with
        // EntityUtils.toString, which also gives the connection back to the pool.
        if(statusCode < 400){
            MyLog.addLog(Tag, "httpClientExecute -----------> httpClientExecute function end",false);
            return response;
        }
        
        switch (statusCode) {
        case 401:

            // statusCode == 401 means need Authentication
            MyLog.addLog(Tag, "httpClientExecute -----------> CLOUD_AUTHENTICATION_ERROR",false);
            // While Login is authorizing the app (or tokenAuth is asking for an access token), a
            // 401 means the user name or password (or the refresh token) was refused. It therefore becomes LOGIN_FAILED instead of a token refresh, which would
            // need the very refresh token being fetched.
            if(m_bLogin == true)
            {
                throw new CloudException(CloudError.LOGIN_FAILED);
            }
            // Each retry that meets another 401 refreshes again and recurses; a refused refresh
            // token ends the chain, because tokenAuth sets m_bLogin and that 401 throws
            // LOGIN_FAILED. The same request object is sent again with only its Authorization
            // header replaced.
            getAccessToken();            
            // reset the httpHeader auth;
            request.setHeader("Authorization", m_accessToken);
            // retry the request
            return httpClientExecute(request);
        case 403:
            MyLog.addLog(Tag, "httpClientExecute -----------> SERVER_BUSY",false);
            throw new CloudException(CloudError.SERVER_BUSY);
        case 404:
            MyLog.addLog(Tag, "httpClientExecute -----------> CLOUD_DATA_NOT_EXIST_ERROR",false);
            throw new CloudException(CloudError.CLOUD_DATA_NOT_EXIST);
        case 503:
            MyLog.addLog(Tag, "httpClientExecute -----------> CLOUD_UNAVAILABLE_ERROR",false);
            throw new CloudException(CloudError.CLOUD_UNAVAILABLE_ERROR);
        case 500:
            MyLog.addLog(Tag, "httpClientExecute -----------> SERVER_BUSY",false);
            throw new CloudException(CloudError.SERVER_BUSY);
        default:
            MyLog.addLog(Tag, "httpClientExecute -----------> CLOUD_DATA_READ_ERROR",false);
            throw new CloudException(CloudError.CLOUD_DATA_READ_ERROR);
        }
    }

    @Override
    public String getSharePath(String strSharedRef, String strName) throws CloudException {
        // Returns null for any input; this class finds its folder through GetSharePath.
        return null;
    }
}
