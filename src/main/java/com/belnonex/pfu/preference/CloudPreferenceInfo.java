/*
 * Holds cloud sync settings (provider, token, user email, network and upload options, remote
 * paths) in one lazily created shared instance, and persists part of them to a private
 * SharedPreferences file. Callers set fields and then call saveCloudSetting to write them;
 * loadCloudSetting reads the same keys back and fills in defaults for absent ones. The preferences
 * handle comes from the first context passed to either method and is reused afterwards. The user
 * email lives in a static field, so even instances created outside getInstance share it.
 */
package com.belnonex.pfu.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belnonex.pfu.util.MyLog;

public class CloudPreferenceInfo {

    public final static String CLOUD_API_DROPBOX = "Dropbox";

    public static final String CLOUD_API_ONEDRIVE = "OneDrive";

    public final static String CLOUD_API_NULL = "Do not sync";

    public static final String CLOUD_API_SUGARSYNC = "Sugarsync";

    public static final String CLOUD_API_GOOGLEDRIVE = "GoogleDrive";

    /**
     * Values for m_nDelCloudFile; the field starts at NotDeleteCloudFile and is neither saved nor
     * loaded.
     */
    public final static int DeleteCloudFile = 1;
    public final static int NotDeleteCloudFile = 0;

    /**
     * Default used by loadCloudSetting when no auto-upload value is stored.
     */
    public final static boolean AutoUploadAfterScan = true;

    /**
     * Values for m_nSyncWithPhoneNetWork; loadCloudSetting falls back to SyncWithoutPhoneNetWork
     * when nothing is stored.
     */
    public final static int SyncWithPhoneNetWork = 1;
    public final static int SyncWithoutPhoneNetWork = 0;

    static  private CloudPreferenceInfo mInstance = null;

    static private Context m_Cxt = null;

    /**
     * Static, so setUserEmail on any instance changes what every instance returns;
     * loadCloudSetting also uses its current value as the default when no email is stored.
     */
    static public String m_strUserEmail = "";

    static final public String CLOUD_PREF_NAME= "cloud_setting_info";

    private String m_strCloudRootFolderGUID = null;

    private String  m_strCloudType = CLOUD_API_NULL;

    /**
     * Kept only in memory; neither saveCloudSetting nor loadCloudSetting touches it.
     */
    private boolean isJpgFolderCreated = false;

    public boolean getJpgFolderCreated() {
        return isJpgFolderCreated;
    }

    public void setJpgFolderCreated(boolean isJpgFolder) {
        this.isJpgFolderCreated = isJpgFolder;
    }


    private int m_nDelCloudFile = NotDeleteCloudFile;

    private boolean m_nAutoUploadAfterScan = false;

    private int m_nSyncWithPhoneNetWork = SyncWithoutPhoneNetWork;

    /**
     * Null until set or loaded; after loadCloudSetting it is an empty string if no token was
     * stored.
     */
    private String m_strCloudToken = null;

    private String m_strRemoteRootPath = "";
    private String m_strFolderGuId = "";
    private String m_strChangedKey = "";

    private static final String Tag = "CloudPreferenceInfo";

    /**
     * Obtained from the first context given to save or load and then reused, so later context
     * arguments are ignored.
     */
    private SharedPreferences mSettings = null;


    public String getStrRemoteRootPath() {
        return m_strRemoteRootPath;
    }

    public void setStrRemoteRootPath(String mRemoteRootPath) {
        this.m_strRemoteRootPath = mRemoteRootPath;
    }

    public String getStrChangedKey() {
        return m_strChangedKey;
    }

    public void setStrChangedKey(String mChangedKey) {
        this.m_strChangedKey = mChangedKey;
    }

    public String getStrFolderGuId() {
        return m_strFolderGuId;
    }

    public void setStrFolderGuId(String mFolderGuId) {
        this.m_strFolderGuId = mFolderGuId;
    }

    /**
     * Creates the instance on the first call and returns that same object on each later call.
     */
    static public CloudPreferenceInfo getInstance() {
        if ( mInstance == null)
            mInstance = new CloudPreferenceInfo();

        return mInstance;
    }

    public int getDelCloudFile() {
        return m_nDelCloudFile;
    }

    public void setDelCloudFile( int nCloudFileAction) {
        m_nDelCloudFile = nCloudFileAction;
    }

    public boolean getAutoUploadAfterScan() {
        return m_nAutoUploadAfterScan;
    }

    public void setAutoUploadAfterScan( boolean bAutoUploadAfterScan) {
        this.m_nAutoUploadAfterScan = bAutoUploadAfterScan;
    }

    public String getUserEmail() {
        return m_strUserEmail;
    }

    public void setUserEmail( String strUserEmail) {
        m_strUserEmail = strUserEmail;
    }

    public int getSyncWithPhoneNetWork() {
        return m_nSyncWithPhoneNetWork;
    }

    public void setSyncWithPhoneNetWork( int nPhoneNetWorkType) {
        this.m_nSyncWithPhoneNetWork = nPhoneNetWorkType;
    }


    public String getCloudType() {
        return m_strCloudType;
    }

    public void setCloudType(String strCloudType) {
        this.m_strCloudType = strCloudType;
    }

    public void setCloudToken( String strToken) {
        this.m_strCloudToken = strToken;
    }

    public String getCloudToken() {
        return this.m_strCloudToken;
    }

    public boolean saveCloudSetting(Context context) {

        if(null == mSettings) {
            mSettings = context.getSharedPreferences(
                    CLOUD_PREF_NAME, Context.MODE_PRIVATE);

            // Returns false without writing anything when no preferences object was obtained.
            if(null == mSettings)
                return false;
        }

        try {
            SharedPreferences.Editor editor = mSettings.edit();

            editor.putString("Cloudtype", getCloudType());
            editor.putBoolean("AutoUploadAfterScan", getAutoUploadAfterScan());
            editor.putString("UserEmail", getUserEmail());
            editor.putInt("SyncWithPhoneNetWork", getSyncWithPhoneNetWork());
            // The token is stored under this key whatever cloud type is selected, and
            // loadCloudSetting reads it back from the same key.
            editor.putString("SugarSyncToken", getCloudToken());
            editor.putString("RemoteRootPath", getStrRemoteRootPath());
            editor.putString("ChangedKey", getStrChangedKey());
            editor.putString("FolderGuId", getStrFolderGuId());
            // commit writes the values before returning.
            editor.commit();
        } catch (Throwable t) {
            Log.e(Tag, "Failed to save preference.", t);
            MyLog.e(Tag, "Failed to save preference.", t);
            t.printStackTrace();

            // Any exception while editing is logged to both logs and reported to the caller as
            // false.
            return false;
        }

        return true;
    }

    public void loadCloudSetting(Context context) {
        if(mSettings == null) {
            mSettings = context.getSharedPreferences(
                    CLOUD_PREF_NAME, Context.MODE_PRIVATE);
        }

        try {
            // All values are read before any setter runs, so an exception while reading leaves
            // every field unchanged.
            String strCloudType = mSettings.getString("Cloudtype", CLOUD_API_NULL);
            int  nSynWithNetWork = mSettings.getInt("SyncWithPhoneNetWork", SyncWithoutPhoneNetWork);
            // A fresh preference file yields true here, even though the field itself starts as
            // false.
            Boolean bAutoUploadAfterScan =mSettings.getBoolean("AutoUploadAfterScan",AutoUploadAfterScan);
            String strUserEmail = mSettings.getString("UserEmail", m_strUserEmail);
            // A missing token and missing paths come back as empty strings, so a null token
            // becomes "" after loading.
            String strTokReturn = mSettings.getString("SugarSyncToken", "");
            String strRemRootPath = mSettings.getString("RemoteRootPath", "");
            String strChangedKey = mSettings.getString("ChangedKey", "");
            String strFolderGuId = mSettings.getString("FolderGuId", "");
            setCloudType( strCloudType);
            setAutoUploadAfterScan( bAutoUploadAfterScan);
            setUserEmail( strUserEmail);
            setSyncWithPhoneNetWork( nSynWithNetWork);
            setCloudToken(strTokReturn);
            setStrRemoteRootPath(strRemRootPath);
            setStrChangedKey(strChangedKey);
            setStrFolderGuId(strFolderGuId);
        } catch (Throwable t) {
            // Errors are only logged; the caller gets no signal that loading failed.
            MyLog.e(Tag, "Failed to loadPreferenceInfo.", t);
        }
    }
}
