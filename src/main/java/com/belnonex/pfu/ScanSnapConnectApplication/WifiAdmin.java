/*
 * Wraps the Android Wi-Fi and connectivity services to turn Wi-Fi on and off, scan, find a saved
 * network by SSID, build or update a WifiConfiguration for a password and security type, and join
 * it. The scan list and saved-network list are cached fields that only startScan or getScanResults
 * fill, so getConfiguration, IsExsits and connectConfiguration all see the lists from the last of
 * those calls. CreateWifiInfo sets m_bSaved, and addNetwork reads it next to choose between adding
 * a new config or enabling the saved one, so the two are meant to be called in that order. Direct
 * mode changes both how an RSN pre-shared-key network maps to a type and whether a saved config's
 * security settings are rebuilt. connectAP_Q joins through a network request with a
 * WifiNetworkSpecifier instead, and clearConnectivity releases that request.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.belnonex.pfu.util.MyLog;

import java.util.List;

public class WifiAdmin {
	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	/**
	 * Scan results from the last startScan or getScanResults call; null until one of them runs.
	 */
	private List<ScanResult> mWifiList;
	/**
	 * Saved networks from the same calls; null before any scan call, in which case
	 * getConfiguration and IsExsits return null.
	 */
	private List<WifiConfiguration> mWifiConfiguration;
	private String Tag = "WifiAdmin";
	/**
	 * Security types 1 to 5 taken by CreateWifiInfo and returned by getSecurityType; they are a
	 * separate scale from the SECURITY_ constants below, which start at 0.
	 */
	public final static int WIFI_SECURITY_TYPE_NONE = 1;
	public final static int WIFI_SECURITY_TYPE_WEP = 2;
	public final static int WIFI_SECURITY_TYPE_WPA = 3;
	public final static int WIFI_SECURITY_TYPE_WPA2 = 4;
	public final static int WIFI_SECURITY_TYPE_802_1x = 5;
	/**
	 * Set by CreateWifiInfo to true only when the SSID is already saved; addNetwork reads it to
	 * skip adding a duplicate.
	 */
	private boolean m_bSaved = false;
	private Context mContext;
	private boolean m_bDirectMode = false;
	/**
	 * Static, so every instance shares it; each constructor call overwrites it with the running
	 * SDK level, and CreateWifiInfo compares it with 23.
	 */
	private static int m_nApiLevel = 0;

	public void setDirectMode(boolean bMode) {
		m_bDirectMode = bMode;
	}
	public boolean isDirectMode(){
		return m_bDirectMode;
	}

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Connection info is read once here, so the MAC, BSSID, IP and network id getters report
		// this snapshot, not the current link.
		mWifiInfo = mWifiManager.getConnectionInfo();
		mContext = context;
		m_nApiLevel = Build.VERSION.SDK_INT;
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public boolean isWifiEnabled() {
		MyLog.addLog(Tag, "isWifiEnabled() begin", false);
		return mWifiManager.isWifiEnabled();
	}

	public void closeWifi() {
		MyLog.addLog(Tag, "closeWifi() begin", false);
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	public int checkState() {
		MyLog.addLog(Tag, "checkState() begin", false);
		return mWifiManager.getWifiState();
	}

	/**
	 * calculateSignalLevel with 5 levels yields 0 to 4, and the +1 shifts that to 1 to 5; a signal
	 * the system puts in its top bucket 4 returns 5.
	 */
	public int caculateWifiSignalLevel(int nLevel) {
		MyLog.addLog(Tag, "caculateWifiSignalLevel() begin", false);
		int nRet = 0;
		nRet = WifiManager.calculateSignalLevel(nLevel, 5) + 1;
		return nRet;
	}

	public List<WifiConfiguration> getConfiguration() {
		MyLog.addLog(Tag, "getConfiguration() begin", false);
		if (mWifiConfiguration == null) {
			return null;
		}

		for (WifiConfiguration existingConfig : mWifiConfiguration) {
			MyLog.addLog(Tag, "existingConfig.SSID:" + existingConfig.SSID, false);
		}
		MyLog.addLog(Tag, "getConfiguration() end", false);
		return mWifiConfiguration;
	}

	/**
	 * Index is a position in the cached saved list, not a network id; past the end it returns
	 * false, otherwise it enables that network and asks the system to disable the others.
	 */
	public boolean connectConfiguration(int index) {
		MyLog.addLog(Tag, "connectConfiguration() begin", false);
		if (index >= mWifiConfiguration.size()) {
			MyLog.addLog(Tag, "connectConfiguration() index > mWifiConfiguration.size()", false);
			return false;
		}
		return mWifiManager.enableNetwork(mWifiConfiguration.get(index).networkId, true);
	}

	/**
	 * The scan request returns at once, so the lists read right after are the ones the system
	 * already holds, not the new scan's.
	 */
	public void startScan() {
		MyLog.addLog(Tag, "startScan() begin", false);
		mWifiManager.startScan();
		mWifiList = mWifiManager.getScanResults();
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
		MyLog.addLog(Tag, "startScan() end", false);
	}

	public void getScanResults() {
		mWifiList = mWifiManager.getScanResults();
		mWifiConfiguration = mWifiManager.getConfiguredNetworks();
	}

	public List<ScanResult> getWifiList() {
		return mWifiList;
	}

	public String getMacAddress() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
	}

	public String getBSSID() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
	}

	public int getIPAddress() {
		return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
	}

	public int getNetworkId() {
		return (mWifiInfo == null) ? -1 : mWifiInfo.getNetworkId();
	}

	public String getWifiInfo() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
	}

	/**
	 * When m_bSaved is false the config is added and, if the add gives a real id, enabled and that
	 * id returned; when true only the saved conf.networkId is enabled, returning it on success and
	 * -1 on failure or a null conf.
	 */
	public int addNetwork(WifiConfiguration conf) {
		int nNetworkID = -1;
		MyLog.addLog(Tag, "addNetwork() begin", false);
		if (!m_bSaved) {
			nNetworkID = mWifiManager.addNetwork(conf);
			if (nNetworkID == -1) {
				return nNetworkID;
			}
			mWifiManager.enableNetwork(nNetworkID, true);
			MyLog.addLog(Tag, "addNetwork() end", false);
		} else {
			if (conf == null) {
				return -1;
			} else {
				if (mWifiManager.enableNetwork(conf.networkId, true)) {
					MyLog.addLog(Tag, "addNetwork() end2", false);
					return conf.networkId;
				} else {
					MyLog.addLog(Tag, "addNetwork() end3", false);
					return -1;
				}
			}
		}
		return nNetworkID;
	}

	/**
	 * Finds net among the saved networks and maps its status: CURRENT (0) gives 1, DISABLED (1)
	 * gives 2, ENABLED (2) gives 3; an id not found or any other status gives -1.
	 */
	public int checkConnectStatus(int net) {
		MyLog.addLog(Tag, "checkConnectStatus() begin", false);
		int nIndex = -1;
		for (int i = 0; i < mWifiManager.getConfiguredNetworks().size(); i++) {
			if (mWifiManager.getConfiguredNetworks().get(i).networkId == net) {
				nIndex = i;
				break;
			}
		}
		if (nIndex == -1) {
			MyLog.addLog(Tag, "checkConnectStatus() end -1", false);
			return -1;
		}
		if (mWifiManager.getConfiguredNetworks().get(nIndex).status == 0) {
			MyLog.addLog(Tag, "checkConnectStatus() end 1", false);
			return 1;
		} else if (mWifiManager.getConfiguredNetworks().get(nIndex).status == 1) {
			MyLog.addLog(Tag, "checkConnectStatus() end 2", false);
			return 2;
		} else if (mWifiManager.getConfiguredNetworks().get(nIndex).status == 2) {
			MyLog.addLog(Tag, "checkConnectStatus() end 3", false);
			return 3;
		} else {
			MyLog.addLog(Tag, "checkConnectStatus() end -1", false);
			return -1;
		}
	}

	/**
	 * The network is disabled first so the system does not reconnect to it right after the
	 * disconnect.
	 */
	public void disconnectWifi(int netId) {
		MyLog.addLog(Tag, "disconnectWifi() begin", false);
		mWifiManager.disableNetwork(netId);
		MyLog.addLog(Tag, "disableNetwork() done!", false);
		mWifiManager.disconnect();
		MyLog.addLog(Tag, "disconnectWifi() end", false);
	}

	/**
	 * Returns the saved config when the SSID is saved, updated if needed, or a fresh unsaved
	 * config otherwise, and null only when updating a saved one fails. The Type argument uses the
	 * WIFI_SECURITY_TYPE_ scale.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		MyLog.addLog(Tag, "CreateWifiInfo() begin", false);

		// Reset first so a fresh config leaves addNetwork on its add path.
		m_bSaved = false;

		WifiConfiguration tempConfig = this.IsExsits(SSID);
		if (tempConfig != null) {
			m_bSaved = true;
			MyLog.addLog(Tag, "CreateWifiInfo() : tempConfig != null", false);
			// From API level 23 a saved config is returned unchanged, with m_bSaved still true, so
			// addNetwork just enables it.
			if (m_nApiLevel >= 23) {
				MyLog.addLog(Tag, "CreateWifiInfo() : android m exsit ssid", false);
				return tempConfig;
			}
			// In direct mode a saved network whose security differs from Type has every security
			// bitset cleared and rebuilt as for a new config; otherwise only its key is replaced.
			if (m_bDirectMode && (getSecurityType(tempConfig) != Type)) {
				tempConfig.allowedAuthAlgorithms.clear();
				tempConfig.allowedGroupCiphers.clear();
				tempConfig.allowedKeyManagement.clear();
				tempConfig.allowedPairwiseCiphers.clear();
				tempConfig.allowedProtocols.clear();
				if (Password == null || Password.equals("")) {
					tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				} else {
					if (Type == WIFI_SECURITY_TYPE_WEP) {
						tempConfig.hiddenSSID = true;
						// A 10 or 26 character key is stored as is, as a hex WEP key; any other
						// length is quoted as a text key, so "abcde" becomes "\"abcde\"".
						if (Password != null && (Password.length() == 10 || Password.length() == 26)) {
							tempConfig.wepKeys[0] = Password;
						} else {
							tempConfig.wepKeys[0] = "\"" + Password + "\"";
						}
						tempConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						tempConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
						tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						tempConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						tempConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						tempConfig.wepTxKeyIndex = 0;
					}
					else if (Type == WIFI_SECURITY_TYPE_WPA) {
						tempConfig.preSharedKey = "\"" + Password + "\"";
						tempConfig.hiddenSSID = true;
						tempConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
						tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						tempConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						tempConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						tempConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						tempConfig.status = WifiConfiguration.Status.ENABLED;
					}
					else if (Type == WIFI_SECURITY_TYPE_WPA2) {
						tempConfig.preSharedKey = "\"" + Password + "\"";
						tempConfig.hiddenSSID = true;
						tempConfig.status = WifiConfiguration.Status.ENABLED;
						tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						tempConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						tempConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						tempConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					}
				}

			} else {
				// Compares Password with the stored key as stored; when they match the config is
				// returned without calling updateNetwork.
				if (Type == WIFI_SECURITY_TYPE_WEP) {
					String strTemp = "";
					if (tempConfig.wepKeys[0] != null) {
						strTemp = tempConfig.wepKeys[0];
					}
					if (Password.equals(strTemp)) {
						MyLog.addLog(Tag, "CreateWifiInfo() : WEP　same password", false);
						return tempConfig;
					}
					if (Password != null && (Password.length() == 10 || Password.length() == 26)) {
						tempConfig.wepKeys[0] = Password;
					} else {
						tempConfig.wepKeys[0] = "\"" + Password + "\"";
					}
				}
				else if (Type == WIFI_SECURITY_TYPE_WPA) {
					String strTemp = "";
					if (tempConfig.preSharedKey != null) {
						strTemp = tempConfig.preSharedKey;
					}
					// TextUtils.equals here treats a null Password as equal only to a null value,
					// and strTemp is never null.
					if (TextUtils.equals(Password, strTemp)) {
						MyLog.addLog(Tag, "CreateWifiInfo() : WPA　same password", false);
						return tempConfig;
					}
					// An empty password also marks the saved network as open, while the empty key
					// is still written below in quotes.
					if (Password.equals("")) {
						tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					}
					tempConfig.preSharedKey = "\"" + Password + "\"";
				}
				else if (Type == WIFI_SECURITY_TYPE_WPA2) {
					String strTemp = "";
					if (tempConfig.preSharedKey != null) {
						strTemp = tempConfig.preSharedKey;
					}
					if (Password.equals(strTemp)) {
						MyLog.addLog(Tag, "CreateWifiInfo() : WPA2　same password", false);
						return tempConfig;
					}
					if (Password.equals("")) {
						tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					}
					tempConfig.preSharedKey = "\"" + Password + "\"";
				}
			}

			// updateNetwork returns -1 on failure, turning the whole call into null; on success
			// the same saved object is returned.
			int nRet = -1;
			nRet = mWifiManager.updateNetwork(tempConfig);
			if (nRet == -1) {
				MyLog.addLog(Tag, "CreateWifiInfo() : nRet == -1", false);
				return null;
			}
			MyLog.addLog(Tag, "CreateWifiInfo() : retrun after update", false);
			return tempConfig;
		}

		// New configs start with all security bitsets cleared so only the bits set below apply;
		// the SSID is quoted, so MyNet is stored as "\"MyNet\"".
		WifiConfiguration WifiConfig = new WifiConfiguration();
		WifiConfig.allowedAuthAlgorithms.clear();
		WifiConfig.allowedGroupCiphers.clear();
		WifiConfig.allowedKeyManagement.clear();
		WifiConfig.allowedPairwiseCiphers.clear();
		WifiConfig.allowedProtocols.clear();
		WifiConfig.SSID = "\"" + SSID + "\"";
		// A null or empty password always gives an open network, whatever Type is.
		if (Password == null || Password.equals("")) {
			WifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			if (Type == WIFI_SECURITY_TYPE_WEP) {
				WifiConfig.hiddenSSID = true;
				if (Password != null && (Password.length() == 10 || Password.length() == 26)) {
					WifiConfig.wepKeys[0] = Password;
				} else {
					WifiConfig.wepKeys[0] = "\"" + Password + "\"";
				}
				WifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				WifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				WifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				WifiConfig.wepTxKeyIndex = 0;
			}
			else if (Type == WIFI_SECURITY_TYPE_WPA) {
				WifiConfig.preSharedKey = "\"" + Password + "\"";
				WifiConfig.hiddenSSID = true;
				WifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				WifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				WifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				WifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				WifiConfig.status = WifiConfiguration.Status.ENABLED;
			}
			else if (Type == WIFI_SECURITY_TYPE_WPA2) {
				WifiConfig.preSharedKey = "\"" + Password + "\"";
				WifiConfig.hiddenSSID = true;
				WifiConfig.status = WifiConfiguration.Status.ENABLED;
				WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				WifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				WifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				WifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				WifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				WifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			}
		}

		MyLog.addLog(Tag, "CreateWifiInfo() end", false);
		return WifiConfig;
	}

	/**
	 * Matches against the cached saved list, so it finds nothing until a scan call has filled it;
	 * SSID MyNet matches a saved entry whose SSID is "\"MyNet\"".
	 */
	public WifiConfiguration IsExsits(String SSID) {

		MyLog.addLog(Tag, "IsExsits() begin", false);
		List<WifiConfiguration> existingConfigs = getConfiguration();
		if (existingConfigs == null) {
			return null;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			MyLog.addLog(Tag, "existingConfig.SSID:" + existingConfig.SSID, false);
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				MyLog.addLog(Tag, "IsExsits() end : exist", false);
				return existingConfig;
			}
		}
		MyLog.addLog(Tag, "IsExsits() end: not exist", false);
		return null;

	}

	/**
	 * Coarse security classes used only inside getSecurity and getSecurityType.
	 */
	public final static int SECURITY_NONE = 0;
	public final static int SECURITY_WEP = 1;
	public final static int SECURITY_PSK = 2;
	public final static int SECURITY_EAP = 3;

	/**
	 * Checks in a fixed order: WPA_PSK wins over EAP or 802.1X, and only a config with neither
	 * falls to WEP, decided by whether wepKeys[0] is set.
	 */
	public int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return SECURITY_PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return SECURITY_EAP;
		}
		return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
	}

	/**
	 * Maps getSecurity onto the WIFI_SECURITY_TYPE_ scale. A PSK config with RSN maps to WPA in
	 * direct mode and to WPA2 otherwise, and one without RSN to WPA. EAP leaves the starting value
	 * 1, the same as an open network.
	 */
	public int getSecurityType(WifiConfiguration config) {
		int nType = 1;
		switch (getSecurity(config)) {
			case SECURITY_NONE:
				nType = WIFI_SECURITY_TYPE_NONE;
				break;
			case SECURITY_WEP:
				nType = WIFI_SECURITY_TYPE_WEP;
				break;
			case SECURITY_PSK:
				if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
					if (m_bDirectMode) {
						nType = WIFI_SECURITY_TYPE_WPA;
					} else {
						nType = WIFI_SECURITY_TYPE_WPA2;
					}
				} else {
					nType = WIFI_SECURITY_TYPE_WPA;
				}
				break;
			case SECURITY_EAP:
				break;
		}
		return nType;
	}

	/**
	 * Set by connectAP_Q and cleared by clearConnectivity; non-null means a network request may be
	 * outstanding.
	 */
	public ConnectivityManager mConnectivityManager = null;
	private ConnectivityManager.NetworkCallback mNetworkCallback = null;

	/**
	 * The SSID is matched as a prefix, so "Scan" also matches "Scanner01", and the password is
	 * always applied as a WPA2 passphrase. The callback is stored so clearConnectivity can
	 * unregister the same one.
	 */
	public void connectAP_Q(String netssid, String password, ConnectivityManager.NetworkCallback networkCallback) {
		MyLog.addLog(Tag, "connectAP_Q() start", false);
		this.IsExsits(netssid);
		mNetworkCallback = networkCallback;
		MyLog.addLog(Tag, "WifiNetworkSpecifier.Builder() start", false);
		WifiNetworkSpecifier wifiNs = new WifiNetworkSpecifier.Builder()
				.setSsidPattern(new PatternMatcher(netssid, PatternMatcher.PATTERN_PREFIX)).setWpa2Passphrase(password)
				.build();
		MyLog.addLog(Tag, "WifiNetworkSpecifier.Builder() end", false);
		MyLog.addLog(Tag, "NetworkRequest.Builder() start", false);
		NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.setNetworkSpecifier(wifiNs);
		NetworkRequest networkRequest = builder.build();
		MyLog.addLog(Tag, "NetworkRequest.Builder() end", false);

		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
	}

	/**
	 * Unbinds the process from the requested network before dropping the request; nulling the
	 * manager makes a second call do nothing.
	 */
	public void clearConnectivity() {
		if (mConnectivityManager != null) {
			mConnectivityManager.bindProcessToNetwork(null);
			mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
			mConnectivityManager = null;
		}
	}

	/**
	 * True only when the system reports a default proxy; a missing service or no proxy gives
	 * false.
	 */
	public boolean getProxy(){
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( null != mConnectivityManager){
			ProxyInfo proxyInfo = mConnectivityManager.getDefaultProxy();
			if(null != proxyInfo){
				return true;
			}
		}
		return false;
	}
}
