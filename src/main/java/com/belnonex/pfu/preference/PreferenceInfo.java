/*
 * Holds the app's environment settings in one shared in-memory object, along with the key strings
 * and the default or choice values that go with them. getInstance creates a single PreferenceInfo
 * on its first call and returns that same object afterward, so every caller that reads or writes a
 * setting through it sees the same fields. Each field starts at its DEFAULT_ constant and changes
 * only through its setter. No code here loads from or saves to storage, so the string keys serve
 * code elsewhere that pairs a key with a getter or setter. Apart from setScannerType, setters
 * store their argument unchanged, with no range or null check.
 */
package com.belnonex.pfu.preference;

public class PreferenceInfo {

	// set , get of OrderType
	public int getOrderType() {
		// Returns whatever setOrderType last stored; until then it is DEFAULT_ORDER_BY_TIME (0),
		// while ORDER_BY_NAME is 1. Any other int passed to the setter comes back as is.
		return m_nOrderType;
	}
	public void setOrderType(int mnOrderType) {
		m_nOrderType = mnOrderType;
	}

	/**
	 * The single shared object; it stays null until the first getInstance call.
	 */
	private static PreferenceInfo mInstance;

	/**
	 * Creates the object on first use and returns that same object on every later call, so a value
	 * set by one caller is the value read by all others.
	 */
	public static PreferenceInfo getInstance() {

		if (mInstance == null) {
			mInstance = new PreferenceInfo();
		}

		return mInstance;
	}

	/**
	 * Private, so getInstance is the only way to obtain an object and all settings live in one
	 * place.
	 */
	private PreferenceInfo() {

	}

	// SharedPreferences-key
	public static final String PREF_NAME = "environment_setting";
	/**
	 * These key strings are only names that callers pass to storage; changing a key's text makes
	 * those callers look up a different stored entry.
	 */
	public static final String RESPONSE_WAIT = "response_waiting_time";
	public static final String SEND_PORT = "connect_port";
	public static final String RECV_PORT = "receive_port";
	public static final String LAST_IP = "last_ip";
	public static final String LAST_HOSTNAME = "last_hostname";
	public static final String DO_MERGER = "doMerger";
	public static final String INIT_TYPE = "initialize_mode";
	public static final String LOG_MODE = "log_mode";
	public static final String LAST_SCANNER_TYPE = "last_scanner_type";
	public static final String LAST_HOSTTYPE = "last_hosttype";
	public static final String NEW_VERSION_INFO_2_8_19 = "new_version_info_2_8_19";
	public static final String NEW_VERSION_INFO_2_8_21 = "new_version_info_2_8_21";
	public static final String NEW_VERSION_INFO_2_8_21__2 = "new_version_info_2_8_21__2";
	public static final String GOOGLE_DRIVE_INFO_2_8_20 = "google_drive_info_2_8_20";
	public static final String APP_START_FIRST_TIME = "app_start_first_time";
	public static final String WIZARD_START_FIRST_TIME = "wizard_start_first_time";
	public static final String USE_PROMISE_ACCEPT = "use_promise_accept";
	public static final String FIRST_FRESH = "first_refresh";
	public static final String DATA_URI = "dataUriStr";
	// URI保存パス
	public static final String DATA_PATH = "file_path";

	/**
	 * Key for the value held in m_nOrderType.
	 */
	public static final String ORDER_TYPE = "order_type";

	public static final String IX100_POWER_OFF_TIME = "ix100_power_off_time";

	public static final String LAST_MODIFY = "last_modify";

	public static final String CONNECT_FLAG = "auto_connect";
	public static final String UPDATE_FLAG = "auto_update";

	public static final String IS_APP_FIRST_INSTALL = "is_app_first_install";

	public static final String UPDATE_SETTING_NAME="update_setting";
	public static final String CLEAR_CACHE="clear_cache";
	public static final String SAVE_PATH_RESET="save_path_reset";
	public static final String MERGER_TYPE = "merger_type";
	public static final String INSTALL_COVER = "install_cover";
	/**
	 * Boolean choice values for the INSTALL_COVER key.
	 */
	public static final boolean INSTALL_COVER_YES = true;
	public static final boolean INSTALL_COVER_NO = false;

	// Initialization
	public static final int LOCAL_DATA = 0;
	/**
	 * These three run from 0 to 2, while LOCAL, CLOUD, CANCEL and DEFULT further down run from 1
	 * to 4. A value from one set must not be compared with a constant from the other: for example
	 * CLOUD_DATA is 1, which equals LOCAL.
	 */
	public static final int CLOUD_DATA = 1;
	public static final int LOCAL_CLOUD_DATA_CANCEL=2;	// Local/Cloud data

	// SharedPreferences-value
	public static final int DEFAULT_TYPE = 0;
	/**
	 * Defaults used to initialise the private fields below, so a fresh object reports these values
	 * until a setter is called.
	 */
	public static final int DEFAULT_RESPONSE_WAIT_TIME = 10;
	public static final int DEFAULT_RECEIVE_PORT_NUM = 55264;
	/**
	 * setScannerType matches its input against these tokens by substring and stores the matching
	 * constant itself. SCANNER_TYPE_NONE is not among the tokens tested, so setScannerType never
	 * produces it.
	 */
	public static final String SCANNER_TYPE_IX500 = "ix500";
	public static final String SCANNER_TYPE_IX100 = "ix100";
	public static final String SCANNER_TYPE_NONE = "pc";
	public static final String SCANNER_TYPE_IX1300 = "ix1300";

	public static final String SCANNER_TYPE_NORN = "ix1500";
	public static final String SCANNER_TYPE_NORN_IX1600= "ix1600";

	/**
	 * Inclusive bounds of the port range. The setters here do not apply them, so any range check
	 * must happen before setSendPort or setRecvPort is called. Both default ports, 52217 and
	 * 55264, lie inside the range.
	 */
	public static final int MIN_PORT_NUM = 49152;
	public static final int MAX_PORT_NUM = 65535;
	public static final int DEFAULT_ORDER_BY_TIME = 0;
	public static final int ORDER_BY_NAME = 1;
	public static final boolean DEFAULT_AUTO_CONNECT = true;
	public static final boolean DEFAULT_AUTO_UPDATE = false;
	public static final int DEFAULT_CONNECT_PORT_NUM = 52217;

	/**
	 * The _YES/_NO pairs give the stored form of each flag: booleans for USE_PROMISE_ACCEPT, and
	 * ints 1 and 0 for the two first-time flags.
	 */
	public static final boolean USE_PROMISE_ACCEPT_YES = true;
	public static final boolean USE_PROMISE_ACCEPT_NO = false;
	public static final int WIZARD_START_FIRST_TIME_YES = 1;
	public static final int WIZARD_START_FIRST_TIME_NO = 0;
	public static final int APP_START_FIRST_TIME_YES = 1;
	public static final int APP_START_FIRST_TIME_NO = 0;
	/**
	 * Values for m_nInitType, from INITIAL_MODE_NONE (0) to INITIAL_MODE_SETTING_ALL (3);
	 * DEFAULT_INIT_TYPE selects 0.
	 */
	public static final int INITIAL_MODE_NONE = 0;
	public static final int INITIAL_MODE_ONLY_SETTING = 1;
	public static final int INITIAL_MODE_ONLY_RECEIVE_DATA = 2;
	public static final int INITIAL_MODE_SETTING_ALL = 3;
	public static final int DEFAULT_INIT_TYPE = INITIAL_MODE_NONE;
	public static final int DEFULT = 4;
	public static final int CANCEL = 3;
	public static final int LOCAL = 1;
	public static final int CLOUD = 2;
	/**
	 * DEFAULT_LOG_MODE equals LOG_MODE_OFF, both 0, so a new object starts with log mode off.
	 */
	public static final int DEFAULT_LOG_MODE = 0;
	public static final int LOG_MODE_ON = 1;
	public static final int LOG_MODE_OFF = 0;

	/**
	 * Initial value of m_nPowerOffTime.
	 */
	public static final int DEFAULT_IX100_POWER_OFF_TIME = 2;

	// for migration
	public static final String SETUP_NOT_COMPLETED = "setup_not_completed";
	public static final String DATA_MIGRATION_NOT_COMPLETED = "data_migration_not_completed";
	public static final String DATA_MIGRATION_DELETE = "data_migration_delete";
	public static final String DATA_MIGRATION_DBVER = "data_migration_db_version";
	/**
	 * Value that getDBVerForDataMigration returns until setDBVerForDataMigration is called.
	 */
	public static final int DEFAULT_DBVER_FOR_DATAMIGRATION = 29;
	public static final String DATA_MIGRATION_SHOW = "data_migration_show";

	public static final String IS_FIRST_FRESH = "is_first_refresh";
	/**
	 * Begins with a slash, so appending it to a directory path that has no trailing slash gives a
	 * single separator.
	 */
	public static final String SAVE_PATH_FOLDER = "/ScanSnap";

	public static final String LOCAL_CLOUD_DATA = "local_cloud_data";

	// Show No Scanner dialog
	public static final String IS_NEED_SHOW_NOSCANNER_DIALOG = "show_noscanner_dialog";
	public static final String SAVE_PATH_RESET_DLG_BUTTON = "save_path_reset_dlg_button";
	public static final String DO_BIND = "do_bind";

	/**
	 * Boolean values for the IS_NEED_SHOW_NOSCANNER_DIALOG key.
	 */
	public static final boolean NEED_SHOW_NOSCANNER_DIALOG = true;
	public static final boolean NOT_NEED_SHOW_NOSCANNER_DIALOG = false;
	public static final String IS_SHOW_ENVIONMENT_MENU = "is_show_envionment_menu";
	public static final String SEND_LOG = "send_log";

	// SharedPreferences-内部データ
	private int m_nResponseWaitTime = DEFAULT_RESPONSE_WAIT_TIME;
	/**
	 * Instance fields start from the defaults above. Because only one object exists, they act as
	 * app-wide state for as long as the class stays loaded.
	 */
	private boolean m_bAutoConnect = DEFAULT_AUTO_CONNECT;
	private boolean m_bAutoUpdate = DEFAULT_AUTO_UPDATE;
	private int m_nSendPort = DEFAULT_CONNECT_PORT_NUM;
	private int m_nRecvPort = DEFAULT_RECEIVE_PORT_NUM;

	private int m_nInitType = DEFAULT_INIT_TYPE;
	/**
	 * Starts as an empty string rather than null, so getDataPath returns null only if setDataPath
	 * was given null.
	 */
	private String m_dataDir = "";

	/**
	 * Null until set, so getIPAddress and getHostName can return null and callers must handle that
	 * case.
	 */
	private String m_strIPAddress = null;
	private String m_strHostName = null;

	private int m_nLogMode = DEFAULT_LOG_MODE;

	// for scanner type
	private int m_hostType = DEFAULT_TYPE;
	/**
	 * Null until setScannerType finds a known token, and reset to null whenever it finds none.
	 */
	private String m_scannerType = null;
	/**
	 * Static, unlike the other fields; the instance getter and setter below read and write this
	 * class-wide value.
	 */
	private static int m_titleHeight = 0;

	private int m_nPowerOffTime = DEFAULT_IX100_POWER_OFF_TIME;

	//排列順
	private int m_nOrderType=DEFAULT_ORDER_BY_TIME;

	/**
	 * Both first-time flags start at their _YES value (1), so a new object reports a first run
	 * until a setter stores _NO.
	 */
	private int m_nAppStartFirstTime = APP_START_FIRST_TIME_YES;
	private int m_nWizardStartFirstTime = WIZARD_START_FIRST_TIME_YES;

	/**
	 * Read and written through getUsePromise and setUsePromise; it starts false, which matches
	 * USE_PROMISE_ACCEPT_NO.
	 */
	private boolean isAccept=false;

	private boolean showProgressInMain = false;
	private boolean isComeSettingActy=false;

	private boolean m_bAutoConnectFromWizard = false;

	private boolean m_bSetupNotCompleted = false;
	private boolean m_bDataMigrationNotCompleted = false;
	private boolean m_bDataMigrationDelete = false;
	private int m_nDBVerForDataMigration =  DEFAULT_DBVER_FOR_DATAMIGRATION;
	/**
	 * Starts true, whereas the other migration flags above start false.
	 */
	private boolean m_bDataMigrationShow =  true;

	private boolean m_bIsFirstInstall =  true;
	private boolean m_bIsShowEnvironmentMenu=true;

	public void setIPAddress(String strAddr) {
		m_strIPAddress = strAddr;
	}

	public String getIPAddress() {
		return m_strIPAddress;
	}

	public void setHostName(String mHostName) {
		m_strHostName = mHostName;
	}

	public String getHostName() {
		return m_strHostName;
	}

	/**
	 * No bounds check is made, so zero or negative values are stored as they are.
	 */
	public void setResponseWaitTime(int nResponseWaitTime) {
		m_nResponseWaitTime = nResponseWaitTime;
	}

	public int getResponseWaitTime() {
		return m_nResponseWaitTime;
	}

	public void setAutoConnect(boolean bAutoConnect) {
		m_bAutoConnect = bAutoConnect;
	}

	public boolean getAutoConnect() {
		return m_bAutoConnect;
	}

	public void setAutoUpdate(boolean bAutoUpdate) {
		m_bAutoUpdate = bAutoUpdate;
	}

	public boolean getAutoUpdate() {
		return m_bAutoUpdate;
	}

	/**
	 * Stored without checking MIN_PORT_NUM or MAX_PORT_NUM.
	 */
	public void setSendPort(int nSendPort) {
		m_nSendPort = nSendPort;
	}

	public int getSendPort() {
		return m_nSendPort;
	}

	public void setRecvPort(int nRecvPort) {
		m_nRecvPort = nRecvPort;
	}

	public int getRecvPort() {
		return m_nRecvPort;
	}



	/**
	 * Takes one of the INITIAL_MODE_ values, but keeps any int it is given.
	 */
	public void setInitType(int nInitType) {
		m_nInitType = nInitType;
	}
	public int getInitType() {
		return m_nInitType;
	}

	public void setDataPath(String dataDir) {
		m_dataDir = dataDir;
	}

	public String getDataPath() {
		return m_dataDir;
	}

	public int getTitleHeight() {
		return m_titleHeight;
	}
	public void setTitleHeight(int height) {
		m_titleHeight = height;
	}

	public int getLogMode(){
		return m_nLogMode;
	}
	public void setLogMode(int logMode){
		m_nLogMode = logMode;
	}

	public void setHostType(int hostType){
		m_hostType = hostType;
	}

	public int getHostType(){
		return m_hostType;
	}

	/**
	 * Maps a free-form name to one of five constants using a case-sensitive substring test. The
	 * tokens are checked in the order IX500, IX100, NORN, NORN_IX1600, IX1300, and the first one
	 * found wins. For example, an input containing "ix1600" fails the first three tests and stores
	 * SCANNER_TYPE_NORN_IX1600. An upper-case input such as "IX100" matches nothing and stores
	 * null, as does a null input.
	 */
	public void setScannerType(String sType) {

		// Each branch tests for null before calling contains, so a null argument falls through to
		// the else and clears the type instead of throwing.
		if (sType != null && sType.contains(SCANNER_TYPE_IX500)) {
			m_scannerType = SCANNER_TYPE_IX500;
		} else if (sType != null && sType.contains(SCANNER_TYPE_IX100)) {
			m_scannerType = SCANNER_TYPE_IX100;
		} else if(sType != null && sType.contains(SCANNER_TYPE_NORN)){
			m_scannerType=SCANNER_TYPE_NORN;
		} else if(sType != null && sType.contains(SCANNER_TYPE_NORN_IX1600)){
			m_scannerType=SCANNER_TYPE_NORN_IX1600;
		} else if(sType != null && sType.contains(SCANNER_TYPE_IX1300)){
			m_scannerType=SCANNER_TYPE_IX1300;
		}else {
			// Clears any earlier type, so an unrecognised name does not leave the previous value
			// in place.
			m_scannerType = null;
		}

	}

	/**
	 * Returns one of the five constants or null, never the raw string that was passed to
	 * setScannerType.
	 */
	public String getScannerType(){
		return m_scannerType;
	}

	public int getPowerOffTime() {
		return m_nPowerOffTime;
	}
	public void setPowerOffTime(int powerOffTime) {
		m_nPowerOffTime = powerOffTime;
	}

	public int getAppStartFirstTime(){
		return m_nAppStartFirstTime;
	}
	public void setAppStartFirstTime(int flag){
		m_nAppStartFirstTime = flag;
	}

	public int getWizardStartFirstTime(){
		return m_nWizardStartFirstTime;
	}
	public void setWizardStartFirstTime(int flag){
		m_nWizardStartFirstTime = flag;
	}

	/**
	 * Reads isAccept; the getter and setter names differ from the field name.
	 */
	public boolean getUsePromise(){
		return isAccept;
	}
	public void setUsePromise(boolean accept){
		isAccept = accept;
	}

	public void setShowProgressInMain(boolean isShow){
		this.showProgressInMain = isShow;
	}
	public boolean getShowProgressInMain(){
		return showProgressInMain;
	}
	public void setIsComeSettingActy(boolean isCome){
		isComeSettingActy = isCome;
	}
	public boolean getIsComeSettingActy(){
		return isComeSettingActy;
	}

    /**
     * Kept separate from m_bAutoConnect; setting one does not change the other.
     */
    public void setAutoConnectFromWizard(boolean autoConnect) {
        m_bAutoConnectFromWizard = autoConnect;
    }
    public boolean getAutoConnectFromWizard() {
        return m_bAutoConnectFromWizard;
    }

    public void setSetupNotCompleted(boolean flag){
    	m_bSetupNotCompleted = flag;
    }
    public boolean getSetupNotCompleted(){
    	return m_bSetupNotCompleted;
    }
    public void setDataMigrationNotCompleted(boolean flag){
    	m_bDataMigrationNotCompleted = flag;
    }
    public boolean getDataMigrationNotCompleted(){
    	return m_bDataMigrationNotCompleted;
    }

    public void setDataMigrationDelete(boolean flag){
    	m_bDataMigrationDelete = flag;
    }
    /**
     * Getter for the value stored by setDataMigrationDelete.
     */
    public boolean getDataMigrationIsDelete(){
    	return m_bDataMigrationDelete;
    }

    public void setDBVerForDataMigration(int dbver){
    	m_nDBVerForDataMigration = dbver;
    }
    public int getDBVerForDataMigration(){
    	return m_nDBVerForDataMigration;
    }

    public void setDataMigrationShow(boolean flag){
    	m_bDataMigrationShow = flag;
    }
    public boolean getDataMigrationShow(){
    	return m_bDataMigrationShow;
    }

    /**
     * The field starts true, so a new object reports a first install until
     * setIsFirstInstall(false) is called.
     */
    public void setIsFirstInstall(boolean flag){
    	m_bIsFirstInstall = flag;
    }
    public boolean getIsFirstInstall(){
    	return m_bIsFirstInstall;
    }

    /**
     * Sets m_bIsShowEnvironmentMenu, which starts true.
     */
    public void setIsShowEnvionmentMenu(boolean flag){
    	m_bIsShowEnvironmentMenu = flag;
    }
    public boolean getIsShowEnvionmentMenu(){
    	return m_bIsShowEnvironmentMenu;
    }

}
