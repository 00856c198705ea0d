/*
 * Describes the local device. getInstance gathers a display name, the Wi-Fi IPv4 address, an
 * identifier parsed into six bytes and a screen-size class. It returns null when Wi-Fi is
 * disabled, when no connection info is returned, or when the identifier cannot be parsed. The two
 * bindSocket overloads route a TCP or UDP socket through a Wi-Fi network found via
 * ConnectivityManager; for TCP they prefer the network whose id matches OSUtils.getMapleNetworkId.
 * Both overloads catch and log failures, which leaves the socket on its default route.
 */
package com.belnonex.pfu.net;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Socket;

public class LocalHostInfo
{
	private static final String TAG = "LocalHostInfo";
	private String m_strHostName;
	private int m_nIP;
	private String m_strMACAddress;
	private byte[] m_byteMACAddress;
	private int m_nType;
	private int m_nScreenType;
	public static final int SCREENLAYOUT_SIZE_XLARGE = 4;

	/**
	 * Screen type codes returned by getScreenType; getInstance maps the configuration's size class
	 * onto one of these three.
	 */
	private static final int SCREEN_TYPE_SMALL = 8193;
	private static final int SCREEN_TYPE_MEDIUM = 8194;
	private static final int SCREEN_TYPE_LARGE = 8195;
	
	public int getScreenType() {
		return m_nScreenType;
	}
	
	public String getHostName() {
		return m_strHostName;
	}
	private void setHostName(String strHostName) {
		m_strHostName = strHostName;
	}
	
	public int getIP() {
		return m_nIP;
	}
	private void setIP(int nIPAddress) {
		m_nIP = nIPAddress;
	}
	
	public String getMACAddress() {
		return m_strMACAddress;
	}
	
	private void setMACAddress(String strMACAddress) {
		m_strMACAddress = strMACAddress;
	}
	
	public byte[] getMACAddressBytes() {
		return m_byteMACAddress;
	}
	
	private void setMACAddressBytes(byte[] byteMACAddress) {
		m_byteMACAddress = byteMACAddress;
	}
	
	public int getType() {
		return m_nType;
	}
	
	private void setType(int nType) {
		m_nType = nType;
	}

	private void setScreenType(int nScreenType) {
		m_nScreenType = nScreenType;
	}

	/**
	 * Builds a new object on every call; m_Instance is overwritten with it but is not read in this
	 * method.
	 */
	public static synchronized LocalHostInfo getInstance(Context ctx){
		LocalHostInfo localHostInfo = null;
		
		WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if(wifiMgr != null && wifiMgr.isWifiEnabled()){
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if(wifiInfo != null){
				localHostInfo = new LocalHostInfo();
				m_Instance = localHostInfo;
				localHostInfo.setHostName(Build.MANUFACTURER + " - " + Build.MODEL);
				int myip = Integer.reverseBytes(wifiInfo.getIpAddress());
				localHostInfo.setIP(myip);

				// The MAC fields are filled from ANDROID_ID, not from the Wi-Fi hardware address.
				String local_macid = Settings.Secure.getString(ctx.getContentResolver(),  
				                                                  Settings.Secure.ANDROID_ID);
				localHostInfo.setMACAddress(local_macid);

				try {                                                  
					// Parses the first 12 hex characters in pairs and ignores the rest, e.g.
					// "0123456789abcdef" gives 01 23 45 67 89 ab. A shorter, null or non-hex id
					// throws, and the whole call then returns null.
					byte[] byte_macid = new byte[] {
						(byte)Integer.parseInt(local_macid.substring(0, 2), 16),
						(byte)Integer.parseInt(local_macid.substring(2, 4), 16),
						(byte)Integer.parseInt(local_macid.substring(4, 6), 16),
						(byte)Integer.parseInt(local_macid.substring(6, 8), 16),
						(byte)Integer.parseInt(local_macid.substring(8, 10), 16),
						(byte)Integer.parseInt(local_macid.substring(10, 12), 16)
					};
					localHostInfo.setMACAddressBytes(byte_macid);

				} catch (Throwable e) {
					Log.e("Service", "Failed to get local mac address bytes.", e);
					MyLog.e("Service", "Failed to get local mac address bytes.", e);
					e.printStackTrace();
					return null;
				}

				localHostInfo.setType(0);
				// Masks out the size bits: XLARGE (4) maps to SCREEN_TYPE_LARGE, LARGE maps to
				// SCREEN_TYPE_MEDIUM, and normal, small or undefined map to SCREEN_TYPE_SMALL.
				if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== SCREENLAYOUT_SIZE_XLARGE)
					localHostInfo.setScreenType(SCREEN_TYPE_LARGE);
				else if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_LARGE)
					localHostInfo.setScreenType(SCREEN_TYPE_MEDIUM);
				else
					localHostInfo.setScreenType(SCREEN_TYPE_SMALL);
			}
			else {
				Log.d("Service", "LocalHostInfo: WIFI Not Connected!");
				MyLog.e("Service", "LocalHostInfo: WIFI Not Connected!");
				return null;
			}
		}
		else {
			Log.d("Service", "LocalHostInfo: WIFI Not Enabled!");
			MyLog.e("Service", "LocalHostInfo: WIFI Not Enabled!");
			return null;
		}
		
		return localHostInfo;
	}
	private static LocalHostInfo m_Instance;

	/**
	 * Network.bindSocket applies only to a socket that is not yet connected, so this must run
	 * before connect.
	 */
	public static void bindSocket(Context con, Socket socket)
	{
		if (null == con || null == socket) {
			return;
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				boolean isMapleNwActive = false;
				Network[] networkArray = cm.getAllNetworks();
				// idx counts the networks passed before the match, so networkArray[idx] is the
				// matching network once the loop breaks.
				int idx = 0;
				for (Network network : networkArray) {
					if (network.toString().equals(OSUtils.getMapleNetworkId())) {
						isMapleNwActive = true;
						break;
					} else {
						idx = idx + 1;
					}
				}

				// Check whether the scanner network is available
				if (isMapleNwActive) {
					// The preferred network is used only if it reports as Wi-Fi; otherwise the
					// socket is left unbound, with no fallback to another network.
					NetworkInfo wifiInfo = cm.getNetworkInfo(networkArray[idx]);
					if ((wifiInfo != null) && 
							(wifiInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
						networkArray[idx].bindSocket(socket);
					}

				} else {
					// With no match, binds to the first Wi-Fi network in getAllNetworks order.
					if (networkArray != null) {
						for (Network network : networkArray) {
							NetworkInfo wifiInfo = cm.getNetworkInfo(network);
							if ((wifiInfo != null) && 
									(wifiInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
								network.bindSocket(socket);
								break;
							}

						}
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e(TAG, "bindSocket(Socket) Exception!!", ex);
		}
	}

	public static void bindSocket(Context con, DatagramSocket socket)
	{
		// Returns at once for a socket that is already bound locally.
		if (null == con || null == socket || socket.isBound()) {
			return;
		}

		try {
			ConnectivityManager cm = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				Network[] networkArray = cm.getAllNetworks();
				if (networkArray != null) {
					for (Network network : networkArray) {
						NetworkInfo wifiInfo = cm.getNetworkInfo(network);
						if ((wifiInfo != null)
								&& (wifiInfo.getType() == ConnectivityManager.TYPE_WIFI)) {

							// Looks up Network.bindSocket(DatagramSocket) by reflection; if the
							// method is missing, NoSuchMethodException is thrown and the catch
							// below logs it, leaving the socket unbound.
							Method bindSocketMethod = Network.class.getDeclaredMethod("bindSocket",
									new Class[] { DatagramSocket.class });

							if (bindSocketMethod != null) {
								bindSocketMethod.invoke(network, socket);
							}

							// Only the first Wi-Fi network in the list is tried.
							break;
						}

					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e(TAG, "bindSocket(DatagramSocket) Exception!!", ex);
		}
	}

}
