/*
 * Keeps the app's settings in the "environment_setting" SharedPreferences file and mirrors them
 * into the PreferenceInfo singleton, and works out the storage folder where data and logs go. A
 * single PreferenceManager is created by getInstance, which also keeps the Context used for every
 * later lazy opening of the preferences file. loadPreferenceInfo reads the stored values into
 * PreferenceInfo, savePreferenceInfo writes a subset back, and clearPreferenceInfo wipes the file
 * and resets PreferenceInfo. The other getters and setters each read or write one key directly,
 * opening mSettings on first use. Storage paths come from getRootSavePath, then getDataPath, which
 * appends "/ScanSnap" and creates the folders.
 */
package com.belnonex.pfu.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.belnonex.pfu.util.MyLog;

import java.io.File;

public class PreferenceManager {

	public static final String DEFAULT_SAVE_URI_STR = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FScanSnap";
	private static final String Tag = "ScanSnap PreferenceManager";
    /**
     * Created by the first getInstance call and reused for the life of the process.
     */
    private static PreferenceManager mInstance = null;
    /**
     * Holds only the Context from the first getInstance call; contexts passed to later getInstance
     * calls are ignored.
     */
    private static Context mCtx = null;

    private PreferenceInfo mPreferenceInfo = null;
    /**
     * Opened lazily by whichever method runs first, and set back to null by clearPreferenceInfo so
     * that the next access reopens it through mCtx.
     */
    private SharedPreferences mSettings = null;

    private PreferenceManager(){
        mPreferenceInfo = PreferenceInfo.getInstance();
    }

    public static PreferenceManager getInstance(Context context){
        // Only the first call stores its context, so the first caller decides which Context all
        // later preference lookups use.
        if(mInstance == null){
            mCtx = context;
            mInstance =  new PreferenceManager();
        }
        return mInstance;
    }

	/**
	 * SDカード「/ScanSnap」以下のパスを取得する。<br>
	 *
	 * @return ログ等保存ディレクトリパス
	 */
	private static String getDataPath(Context context) {
		// Yields "" when no usable root exists or a folder cannot be made, and callers take "" as
		// "no path". For example, a root of "/storage/emulated/0/Documents" gives
		// "/storage/emulated/0/Documents/ScanSnap".
		String sRootPath = "";
		try {
			sRootPath = getRootSavePath();
			if (!sRootPath.equals("")) {
				sRootPath = sRootPath + "/ScanSnap";

				File wkfile = new File(sRootPath);
				if (wkfile.exists() == false) {
					// mkdir creates one level only, so this fails and clears the path unless the
					// root folder already exists.
					if (wkfile.mkdir() == false) {
						sRootPath = "";
					}
				}
			}

			if (sRootPath != null && !sRootPath.equals("")) {
				// Also makes the nested ".temp/detailtmp" folders under the data path; the mkdirs
				// result is not checked and does not change the returned path.
				File sBuScanTempFolderPath = new File(sRootPath + File.separator + ".temp"
						+ File.separator + "detailtmp");
				if (!sBuScanTempFolderPath.exists()) {
					sBuScanTempFolderPath.mkdirs();
				}
			}

		} catch (Throwable et) {
			sRootPath = "";
			Log.e(Tag, "Failed to get the directory to save files.", et);
			MyLog.e(Tag, "Failed to get the directory to save files.", et);
			et.printStackTrace();
		}
		return sRootPath;
	}

    /**
     * Preferenceから情報を読み込みます。<br>
     */
    @SuppressLint("ApplySharedPref")
	public void loadPreferenceInfo(Context contex){

        // Opens the file through mCtx, not through the context argument, which is used only for
        // the path lookup and for the failure reset.
        if (mSettings == null){
            mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
        }

        try{
            int responseWaitTime = mSettings.getInt("response_waiting_time", PreferenceInfo.DEFAULT_RESPONSE_WAIT_TIME);
            int recvPort = mSettings.getInt("receive_port", PreferenceInfo.DEFAULT_RECEIVE_PORT_NUM);
            int sendPort = mSettings.getInt("connect_port", PreferenceInfo.DEFAULT_CONNECT_PORT_NUM);
            int initType = mSettings.getInt("initialize_mode", PreferenceInfo.DEFAULT_INIT_TYPE);
            Boolean autoUpdate = mSettings.getBoolean("auto_update", false);
            Boolean autoConnect = mSettings.getBoolean("auto_connect", true);
            String lastIp = mSettings.getString("last_ip", "");
            String lastHostName = mSettings.getString("last_hostname",null);
            int lastHostType = mSettings.getInt("last_hosttype", 0);
            String lastScannerType = mSettings.getString("last_scanner_type",null);
            String filePath = mSettings.getString("file_path", "");
            int orderType = mSettings.getInt("order_type", 0);

			// On Android 11 (R) and later any stored path is replaced by the one getDataPath
			// computes. On earlier releases the stored path is kept only while that file or folder
			// still exists.
			if (filePath == "") {
				filePath = getDataPath(contex);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					filePath = getDataPath(contex);
				} else {
					File file = new File(filePath);
					if (file.exists() == false) {
						filePath = getDataPath(contex);
					}
				}
			}

            // The fields from here to the end are read with defaults, so keys never written (for
            // example after clearPreferenceInfo) load as their defaults: 1 for both
            // start-first-time counters, true for data_migration_show, is_app_first_install and
            // the environment menu.
            int powerOffTime = mSettings.getInt("ix100_power_off_time", PreferenceInfo.DEFAULT_IX100_POWER_OFF_TIME);

            // 起動時の処理を実行したかどうかを保持するための値
            int appStartFirstTime = mSettings.getInt("app_start_first_time", 1);
            mPreferenceInfo.setAppStartFirstTime(appStartFirstTime);

            // 初回設定ガイドが起動されたかどうかを保持するための値
            int wizardStartFirstTime = mSettings.getInt("wizard_start_first_time", 1);
            mPreferenceInfo.setWizardStartFirstTime(wizardStartFirstTime);

            // セットアップが完了していないかどうかを保持するための値
			boolean setupNotCompleted = mSettings.getBoolean("setup_not_completed", false);
			mPreferenceInfo.setSetupNotCompleted(setupNotCompleted);

			//データ移行の未終了
            boolean dataMigrationNotCompleted = mSettings.getBoolean("data_migration_not_completed", false);
            mPreferenceInfo.setDataMigrationNotCompleted(dataMigrationNotCompleted);

			//データ移行のバックアップファイル削除
            boolean dataMigrationDelete = mSettings.getBoolean("data_migration_delete", false);
            mPreferenceInfo.setDataMigrationDelete(dataMigrationDelete);

			//データ移行前のデータベースバージョンの保持
            int dBVerForDataMigration  = mSettings.getInt("data_migration_db_version", 29);
            mPreferenceInfo.setDBVerForDataMigration(dBVerForDataMigration );


            boolean dataMigrationShow = mSettings.getBoolean("data_migration_show",true);
            mPreferenceInfo.setDataMigrationShow(dataMigrationShow);

			boolean isFirstInstall = mSettings.getBoolean("is_app_first_install", true);
			mPreferenceInfo.setIsFirstInstall(isFirstInstall);

			// 環境設定の表示状態（true：表示、false：非表示）を設定
			boolean isShowEnvionmentMenu = mSettings.getBoolean("is_show_envionment_menu", true);
			mPreferenceInfo.setIsShowEnvionmentMenu(isShowEnvionmentMenu);

			//"Promiseの事前取得"の使用状態（true：使用する、false：使用しない）を取得
			boolean usePromise = mSettings.getBoolean("use_promise_accept", false);
			mPreferenceInfo.setUsePromise(usePromise);

            // None of these values reach PreferenceInfo if an earlier read throws, because the
            // catch block resets everything instead.
            mPreferenceInfo.setIPAddress(new String(lastIp));
            mPreferenceInfo.setInitType(initType);
            mPreferenceInfo.setHostName(lastHostName);
            mPreferenceInfo.setHostType(lastHostType);
            mPreferenceInfo.setScannerType(lastScannerType);
            mPreferenceInfo.setResponseWaitTime(responseWaitTime);
            mPreferenceInfo.setAutoUpdate(autoUpdate);
            mPreferenceInfo.setAutoConnect(autoConnect);
            mPreferenceInfo.setRecvPort(recvPort);
            mPreferenceInfo.setSendPort(sendPort);
            mPreferenceInfo.setDataPath(new String (filePath));
            mPreferenceInfo.setPowerOffTime(powerOffTime);
            mPreferenceInfo.setOrderType(orderType);
        }catch(Throwable et){
            MyLog.e(Tag, "Failed to loadPreferenceInfo.", et);
            clearPreferenceInfo(contex);
        }
    }

    /**
     * dobind情報を初期化します。<br>
     */
    @SuppressLint("ApplySharedPref")
	public boolean initPreference(Context context){
        try{
            // Writes through the context argument's preferences of the same name, so do_bind is in
            // place before loadPreferenceInfo reads the file.
            SharedPreferences pref = context.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("do_bind",true);
            editor.commit();

        } catch(Throwable et){
            Log.e(Tag, "Failed to initial dobind preference.", et);
            MyLog.e(Tag, "Failed to initial dobind preference", et);
            et.printStackTrace();
        }
        loadPreferenceInfo(context);

        // Returns whether the PreferenceInfo instance obtained in the constructor is non-null; it
        // does not reflect whether the do_bind write succeeded.
        return this.getInfo() != null;
    }

    /**
     * PreferenceInfoの情報を取得する
     *
     * @return preferenceInfo
     */
    public PreferenceInfo getInfo() {
        return mPreferenceInfo;
    }

    /**
     * 設定値をPreferenceに保存する。<br>
     *
     * @return true=成功、false=失敗
     */
    @SuppressLint("ApplySharedPref")
	public boolean savePreferenceInfo() {

        if (mSettings == null){
            mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
        }
        // Returns false when the file cannot be opened or there is no PreferenceInfo to copy from.
        if (mSettings == null || mPreferenceInfo==null ) {
            return false;
        }

        try {
            SharedPreferences.Editor editor = mSettings.edit();
            // Persists only the connection, path and timing fields. Flags such as order type,
            // migration state and first-run counters are stored by their own methods or not at all
            // here.
            editor.putString("last_ip", mPreferenceInfo.getIPAddress());

            // A null host name is stored as "", so a later load gives "" instead of null.
            if (mPreferenceInfo.getHostName() == null){
                editor.putString("last_hostname", "");
            } else {
                editor.putString("last_hostname", mPreferenceInfo.getHostName());
            }
            editor.putInt("last_hosttype", mPreferenceInfo.getHostType());
            editor.putString("last_scanner_type", mPreferenceInfo.getScannerType());
            editor.putString("file_path", mPreferenceInfo.getDataPath());
            editor.putInt("initialize_mode", mPreferenceInfo.getInitType());

            editor.putInt("receive_port", mPreferenceInfo.getRecvPort());
            editor.putInt("response_waiting_time", mPreferenceInfo.getResponseWaitTime());
            editor.putInt("connect_port", mPreferenceInfo.getSendPort());
            editor.putBoolean("auto_update", mPreferenceInfo.getAutoUpdate());

            // commit writes synchronously, so the values are on disk when this method returns
            // true.
            editor.commit();
        } catch (Throwable et) {
            Log.e(Tag, "Failed to save preference.", et);
            MyLog.e(Tag, "Failed to save preference.", et);
            et.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Preferenceをクリアし、PreferenceInfoを初期値に戻します。
     * @return true=成功、false=失敗
     */
    @SuppressLint("ApplySharedPref")
	public boolean clearPreferenceInfo(Context context) {

        // Stays false if clearing the file throws, but the in-memory reset below still runs.
        boolean ret = false;

        try {
            if (mSettings == null){
                mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
            }
            if (mSettings != null) {
                SharedPreferences.Editor editor = mSettings.edit();
                // clear removes every key in the file, including keys written by the other setters
                // such as install_cover, local_cloud_data, first_refresh and dataUriStr.
                editor.clear();
                editor.commit();

                ret= true;
            }
            mSettings = null;
        } catch (Throwable et) {
            Log.e(Tag, "Failed to clear Preference.", et);
            MyLog.e(Tag, "Failed to clear Preference.", et);
            et.printStackTrace();
        }

        // Only these fields go back to defaults; host name, host type, order type, auto-connect
        // and the first-run and migration flags keep their current values.
        if (mPreferenceInfo!=null) {
            mPreferenceInfo.setIPAddress(null);
            mPreferenceInfo.setInitType(PreferenceInfo.DEFAULT_INIT_TYPE);
            mPreferenceInfo.setResponseWaitTime(PreferenceInfo.DEFAULT_RESPONSE_WAIT_TIME);
            mPreferenceInfo.setAutoUpdate(false);

            mPreferenceInfo.setRecvPort(PreferenceInfo.DEFAULT_RECEIVE_PORT_NUM);
            mPreferenceInfo.setSendPort(PreferenceInfo.DEFAULT_CONNECT_PORT_NUM);
            // Uses the same derived default path as loadPreferenceInfo, so it may be "" when no
            // external storage is available.
            String defaultPath = getDataPath(context);
            mPreferenceInfo.setDataPath(defaultPath);
            mPreferenceInfo.setScannerType(null);
            mPreferenceInfo.setPowerOffTime(PreferenceInfo.DEFAULT_IX100_POWER_OFF_TIME);
        }

        return ret;
    }

    /**
     * 初期化モードをクリアします。<br>
     */

    public boolean clearInitType() {

        if (mSettings == null){
            mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
        }
        if (mSettings == null || mPreferenceInfo==null) {
            return false;
        }

        try {
            SharedPreferences.Editor editor = mSettings.edit();
            // Stores 0 both in the file and in PreferenceInfo, so the two agree afterwards.
            editor.putInt("initialize_mode", 0);
            editor.commit();

            PreferenceInfo info = this.getInfo();
            info.setInitType(0);

        } catch (Throwable et) {
            Log.e(Tag, "Failed to save preference.", et);
            MyLog.e(Tag, "Failed to save preference.", et);
            et.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * オーダータイプを保存する<br>
     */
    @SuppressLint("ApplySharedPref")
	public boolean saveOrderType(int typeCode) {
        // The file is written before PreferenceInfo, so if the write throws, the in-memory order
        // type stays as it was.
        try {
            if (mSettings == null && mCtx != null){
                mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
            }
            // If mSettings is still null, the exception is caught and false is returned.
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("order_type", typeCode);
            editor.commit();
            mPreferenceInfo.setOrderType(typeCode);
        } catch (Throwable et) {
            Log.e(Tag, "Failed to save preference.", et);
            MyLog.e(Tag, "Failed to save preference.", et);
            et.printStackTrace();
            return false;
        }
        return true;
    }

	public void setInstallCover(boolean bLang) {
    	if (mSettings == null && mCtx != null){
    		mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
    	}
    	// With no context and no open preferences the value is dropped silently.
    	if (mSettings != null){
    		SharedPreferences.Editor editor = mSettings.edit();
    		editor.putBoolean("install_cover", bLang);
    		editor.commit();
    	}
	}

	public boolean getInstallCover() {
    	if (mSettings == null && mCtx != null){
    		mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
    	}

    	// Yields false both when the key was never written and when no preferences can be opened.
    	boolean bCover = false;
    	if (mSettings != null){
    		bCover = mSettings.getBoolean("install_cover",false);
    	}

    	return bCover;
    }

	/**
	 * ローカルデータかクラウドデータかを保存
	 * 0：ローカルデータ
	 * 1：クラウドデータ
	 * @param code
	 * @return true=成功, false=失敗
	 */
	public boolean setLocalOrCloudData(int code) {
		// The code is stored as given and not checked against 0 or 1.
		try {
			if (mSettings == null && mCtx != null){
				mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
			}
			if (mSettings == null) {
				return false;
			}
			mSettings.edit().putInt("local_cloud_data", code).commit();
		}catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * ローカルデータかクラウドデータか確認
	 * @return 0：ローカルデータ
	  *		1：クラウドデータ
	 */
	public int getLocalOrCloudData(){
		if (mSettings == null && mCtx != null){
			mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		}
		// Falls back to 0, the local-data value, when nothing is stored or the file cannot be
		// opened.
		int value = 0;
		if (mSettings != null) {
			value = mSettings.getInt("local_cloud_data",0);
		}
		return value;
	}
	
	/**
	 * 初回リフレッシュのフラグを保存する
	 */
	public void setFirstRefresh(Boolean firstRefresh){
		if (mSettings == null && mCtx != null){
			// The first_refresh flag is kept in the same file as the other settings.
			mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		}
		if (mSettings == null) {
			return;
		}
		// A null firstRefresh is unboxed for putBoolean and throws NullPointerException, which
		// this method does not catch.
		mSettings.edit().putBoolean("first_refresh", firstRefresh).commit();
	}
	
	/**
	 * 初回リフレッシュのフラグを取得する
	 * @return 初回リフレッシュのフラグ
	 */
	public boolean getIsFirstRefresh(){
		if (mSettings == null && mCtx != null){
			mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		}
		boolean value = false;
		if (mSettings != null) {
			value = mSettings.getBoolean("first_refresh" , false);
		}
		return value;
	}

	/**
	 * ノースキャナーダイアログ表示
	 */
	public void setNeedShowNoScannerDialog(boolean isNeedShow){
		if (mSettings == null && mCtx != null){
			mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		}
		if (mSettings != null){
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putBoolean("show_noscanner_dialog", isNeedShow);
			editor.commit();
		}
	}

	/**
	 * ノースキャナーダイアログ表示
	 *
	 * @return true=表示が必要
	 */
	public boolean getNeedShowNoScannerDialog(){
		if (mSettings == null && mCtx != null){
			mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		}
		boolean value = false;
		if (mSettings != null) {
			value = mSettings.getBoolean("show_noscanner_dialog" , false);
		}
		return value;
	}

	/**
	 * データ管理フォルダの変更で、そのUri（固定URI）を保存します。
	 */
	public boolean setDataUri(Uri dataUri){
		if (mSettings == null && mCtx != null){
			mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		}
		// A null Uri is not stored, and the method returns false, as it does when no preferences
		// are available.
		if ((null != dataUri) && (null != mSettings)){
			// apply writes asynchronously, unlike the other setters.
			mSettings.edit().putString("dataUriStr", dataUri.toString()).apply();
			return true;
		}
		return false;
	}

	/**
	 * データ管理フォルダの変更で、保存されたUriを取得します。
	 */
	public Uri getDataUri(){
		if (mSettings == null && mCtx != null){
			mSettings = mCtx.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		}
		if (mSettings == null) {
			return null;
		}
		String dataUriStr = mSettings.getString("dataUriStr", null);

		// A missing or empty stored string yields null instead of a parsed empty Uri.
		if ((null == dataUriStr) || (dataUriStr.equals(""))){
			return null;
		}

		return Uri.parse(dataUriStr);
	}

	/**
	 * SDカードのパスを取得する。<br>
	 *
	 * @return ルート保存パス
	 */
	public static String getRootSavePath() {
		String sRootPath = "";

		// Without mounted external storage the method returns "" and creates nothing.
		boolean iResult = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (iResult) {
			try {
				// On Android 11 (R) and later the root is the Documents folder under external
				// storage, created if absent, for example "/storage/emulated/0/Documents". Earlier
				// releases use the external storage root itself, for example
				// "/storage/emulated/0".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					File externalStorage = Environment.getExternalStorageDirectory();
					if (externalStorage != null){
						sRootPath = externalStorage.getAbsolutePath() + File.separator + "Documents";

						File file = new File(sRootPath);
						// mkdir makes only the last folder; if it is missing and cannot be made,
						// the root becomes "".
						if (!file.exists() && !file.mkdir()) {
							sRootPath = "";
						}
					}
				} else {
					File dir = Environment.getExternalStorageDirectory();
					if (dir != null) {
						sRootPath = dir.getAbsolutePath();
					}
				}
			} catch (Throwable et) {
				sRootPath = "";
				Log.e(Tag, "Failed to get the directory to save files.", et);
				MyLog.e(Tag, "Failed to get the directory to save files.", et);
				et.printStackTrace();
			}
		}
		return sRootPath;
	}

    /**
     * 保存先フォルダのパスを取得します。<br>
     *
     * @return 保存先フォルダのパス
     */
	public static String getSaveFolderPath() {
		// Uses the Context kept by getInstance, so getInstance must have run before this static
		// method.
		return getDataPath(mCtx);
	}

    /**
     * 保存先のlogファイルパスを取得します。<br>
     *
     * @return ログファイルのパス
     */
	public static String getLogPath() {
		// When getDataPath returns "", this gives "/log.txt", not a path inside the data folder.
		return getDataPath(mCtx) + "/log.txt";
	}
}
