/*
 * Holds what is known about one discovered host or scanner: address, ports, status codes, battery,
 * Wi-Fi mode and feature flags, all filled in through setters. Every accessor but one simply
 * stores or returns its field; isSupportDualScan also reads the global scanner settings on each
 * call. getCopy builds a separate object, so later setter calls on it do not touch the original.
 */
package com.belnonex.pfu.net;

import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;

import java.util.Date;

public class HostInfo
{
	private String		m_strHostName;
	private boolean	m_bNeedPassword;
	private String		m_IPAddress;
	private String		m_strMacAddress;
	private int			m_nPort1;
	private int			m_nPort2;
	private int			m_nStatus;
	private byte[]		m_InquiryData;
	private int			m_nHostType;		// PC_WIN/PC_MAC/SCANNER
	private Date		m_timeFeedback;
	private short		m_nIFVersion;	//if version
	private String		m_strVendor;
	byte				m_byteRegionCode;
	private String		m_strHostUsing;
	private int			m_nDeviceWifiMode;	//scanner wifi working mode
	private int			m_nWifiStatus;		//scanner wifi status
	private int			m_nActionMode;
	private int			m_nScannerStatus;   //scanner error online status
	private int			m_nOccupiedStatus;  //scanner occupy status
	private int			m_nNotifyCode;      //scanner notification code
	private int			m_nBatteryStatus;
	private int			m_nBatteryLevel;
    private int         m_nSerialNumber; //product SN
	/**
	 * Starts at -1, which is neither IX1300_START_MODE_NORMAL (0) nor IX1300_START_MODE_QUICK (1),
	 * so a host whose start mode was never set can be told apart.
	 */
	private int			m_nStartMode = -1;

	public void setHostName(String strHostName)
	{	
		m_strHostName = strHostName;
	}

	public String getHostName()
	{
		return m_strHostName;
	}

	public void setIPAddress(String IPAddress)
	{
		m_IPAddress = IPAddress;
	}

	public String getIPAddress()
	{
		return m_IPAddress;
	}

	public void setMacAddress(String strMacAddress)
	{
		m_strMacAddress = strMacAddress;
	}

	public String getMacAddress()
	{
		return m_strMacAddress;
	}

	public void setPort1(int nPort)
	{
		m_nPort1 = nPort;
	}

	public int getPort1()
	{
		return m_nPort1;
	}

	public void setPort2(int nPort)
	{
		m_nPort2 = nPort;
	}

	public int getPort2()
	{
		return m_nPort2;
	}

	public void setNeedPassword(boolean bNeedPassword)
	{
		m_bNeedPassword = bNeedPassword;
	}

	public boolean getNeedPassword()
	{
		return m_bNeedPassword;
	}

	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;
	}

	public int getStatus()
	{
		return m_nStatus;
	}

	/**
	 * Stores the array reference itself, so later writes to the caller's array show through
	 * getInquiryData.
	 */
	public void setInquiryData(byte[] InquiryData)
	{
		m_InquiryData = InquiryData;
	}

	public byte[] getInquiryData()
	{
		return m_InquiryData;
	}

	public void setHostType(int nHostType)
	{
		m_nHostType = nHostType;
	}

	public int getHostType()
	{
		return m_nHostType;
	}

	public Date getTimeFeedback()
	{
		return m_timeFeedback;
	}

	public void setTimeFeedback(Date timeFeedback)
	{
		m_timeFeedback = timeFeedback;
	}
	
	public short getIFVersion()
	{
		return m_nIFVersion;
	}
	
	public void setIFVersion(short nIFVersion)
	{
		m_nIFVersion = nIFVersion;
	}
	
	public String getVendor()
	{
		return m_strVendor;
	}
	
	public void setVendor(String strVendor)
	{
		m_strVendor = strVendor;
	}

	private boolean m_bSupportRotate = false;
	public boolean isSupportRotate()
	{
		return m_bSupportRotate;
	}

	public void setSupportRotate(boolean b)
	{
		m_bSupportRotate = b;
	}

	private boolean m_bSupportDualScan = false;
	/**
	 * Combines the stored flag with the paper size setting, read fresh on every call: flag true
	 * with paper size 0 gives true, flag true with paper size 1 gives false, and flag false always
	 * gives false.
	 */
	public boolean isSupportDualScan()
	{
		boolean satisfied = true;
		ScanSnapSettings settings = ScanSnapSettings.getInstance();
		// dual scan is only available when the paper size setting is 0
		if (settings.getPaperSize() != 0) {
			satisfied = false;
		}
		return m_bSupportDualScan && satisfied;
	}

	public void setSupportDualScan(boolean b)
	{
		m_bSupportDualScan = b;
	}
	
	private boolean m_bSupportManualFeed = false;
	public boolean isSupportManualFeed()
	{
		return m_bSupportManualFeed;
	}
	
	public void setSupportManualFeed(boolean b)
	{
		m_bSupportManualFeed = b;
	}
	
	private boolean m_bSupportContinuous = false;
	public boolean isSupportContinuous()
	{
		return m_bSupportContinuous;
	}
	
	public void setSupportContinuous(boolean b)
	{
		m_bSupportContinuous = b;
	}
	
	/**
	 * Battery codes: the small states run from 0 to 3, while DEVICE_BATTERY_ERR (254) and
	 * DEVICE_BATTERY_LEVEL_UNKNOWN (255) sit at the top of the unsigned byte range.
	 */
	public final static int DEVICE_NO_BATTERY=0;
	public final static int DEVICE_BATTERY_NO_CHARGE=1;
	public final static int DEVICE_BATTERY_CHARGING=2;
	public final static int DEVICE_BATTERY_CHARGING_STOP=3;
	public final static int DEVICE_BATTERY_ERR=0xFE;
	public final static int DEVICE_BATTERY_LEVEL_UNKNOWN=0xFF;
	public final static int IX100_BATTERY_WARNING_LEVEL=9;
	public final static int IX1300_START_MODE_NORMAL=0;
	public final static int IX1300_START_MODE_QUICK=1;

	/**
	 * These codes are shorts and m_nHostType is an int, so they widen when passed to setHostType
	 * or compared with getHostType.
	 */
	public final static short HOST_TYPE_WIN = 1;
	public final static short HOST_TYPE_MAC = 2;
	public final static short HOST_TYPE_SCANNER = 48;
	public static final String HOST_TYPE_SCANNER_NORN = "ix1500";
	/**
	 * Holds both model names joined by a bar, unlike the single-name constants around it.
	 */
	public static final String HOST_TYPE_SCANNER_IX1500_IX1600 = "ix1500|ix1600";
	public static final String HOST_TYPE_SCANNER_NORN_IX1600 = "ix1600";
	public static final String HOST_TYPE_SCANNER_IX100 = "ix100";
	public static final String HOST_TYPE_SCANNER_IX500 = "ix500";
	public static final String HOST_TYPE_SCANNER_IX1300 = "ix1300";
	public static final int IX100_DEVICE_INFRASTRUCTURE_MODE = 0;
	public static final int IX100_DEVICE_SOFTAP_MODE = 1;
		
	public String getProductName()
	{
		return m_strProductName;
	}
	
	public void setProductName(String strProductName)
	{
		m_strProductName = strProductName;
	}
	
	public String getRevision()
	{
		return m_strRevision;
	}
	
	public void setRevision(String strRevision)
	{
		m_strRevision = strRevision;
	}
	
	public int getDeviceWifiMode()
	{
		return m_nDeviceWifiMode;
	}
	
	public void setDeviceWifiMode(int mode)
	{
		m_nDeviceWifiMode = mode;
	}
	
	public void setWifiStatus(int status)
	{
		m_nWifiStatus = status;
	}
	
	public int getWifiStatus()
	{
		return m_nWifiStatus;
	}
	
	public void setActionMode(int nStatus)
	{
		m_nActionMode = nStatus;
	}

	public int getActionMode()
	{
		return m_nActionMode;
	}
	
	public void setScannerStatus(int nStatus)
	{
		m_nScannerStatus = nStatus;
	}

	public int getScannerStatus()
	{
		return m_nScannerStatus;
	}

	public void setOccupiedStatus(int nStatus)
	{
		m_nOccupiedStatus = nStatus;
	}

	public int getOccupiedStatus()
	{
		return m_nOccupiedStatus;
	}

	public void setNotifyCode(int nStatus)
	{
		m_nNotifyCode = nStatus;
	}

	public int getNotifyCode()
	{
		return m_nNotifyCode;
	}

	public int getBatteryStatus()
	{
		return m_nBatteryStatus;
	}

	public void setBatteryStatus(int nStatus)
	{
		m_nBatteryStatus = nStatus;
	}

	public int getBatteryLevel()
	{
		return m_nBatteryLevel;
	}

	public void setBatteryLevel(int nLevel)
	{
		m_nBatteryLevel = nLevel;
	}
	
	/**
	 * These fields are declared late but behave like the others: they stay null until
	 * setProductName or setRevision runs.
	 */
	private String m_strProductName;
	private String m_strRevision;

    public int getSerialNumber()
    {
        return m_nSerialNumber;
    }

    public void setSerialNumber(int SN)
    {
        m_nSerialNumber = SN;
    }

	public byte getRegionCode()
	{
		return m_byteRegionCode;
	}
	
	public void setRegionCode(byte bRegionCode)
	{
		m_byteRegionCode = bRegionCode;
	}

	public String getHostUsing()
	{
		return m_strHostUsing;
	}
	public void setHostUsing(String data)
	{
		m_strHostUsing = data;
	}

	public int getStartMode()
	{
		return m_nStartMode;
	}
	public void setStartMode(int mode)
	{
		m_nStartMode = mode;
	}

	/**
	 * The Date and the three null-checked strings get new instances; other fields are values or
	 * shared immutable strings. Not copied: inquiry data, which stays null in the copy.
	 */
	public HostInfo getCopy()
	{
		HostInfo copyObj = new HostInfo();
		// A null string is skipped rather than copied, so the copy's field keeps its default of
		// null.
		if (m_strHostName!=null)
			copyObj.setHostName(new String(m_strHostName));
		copyObj.setHostType(m_nHostType);
		if (m_IPAddress!=null)
			copyObj.setIPAddress(new String(m_IPAddress));
		if (m_strMacAddress!=null)
			copyObj.setMacAddress(new String(m_strMacAddress));
		copyObj.setNeedPassword(m_bNeedPassword);
		copyObj.setPort1(m_nPort1);
		copyObj.setPort2(m_nPort2);
		copyObj.setStatus(m_nStatus);
		copyObj.setActionMode(m_nActionMode);
		copyObj.setScannerStatus(m_nScannerStatus);
		copyObj.setOccupiedStatus(m_nOccupiedStatus);
		copyObj.setNotifyCode(m_nNotifyCode);
		if (m_timeFeedback!=null)
			copyObj.setTimeFeedback(new Date(m_timeFeedback.getTime()));
		copyObj.setIFVersion(m_nIFVersion);
		copyObj.setVendor(m_strVendor);
		copyObj.setProductName(m_strProductName);
		copyObj.setRevision(m_strRevision);
		copyObj.setSerialNumber(m_nSerialNumber);
		copyObj.setRegionCode(m_byteRegionCode);
		copyObj.setHostUsing(m_strHostUsing);
		copyObj.setWifiStatus(m_nWifiStatus);
		copyObj.setDeviceWifiMode(m_nDeviceWifiMode);
		copyObj.setBatteryStatus(m_nBatteryStatus);
		copyObj.setBatteryLevel(m_nBatteryLevel);
		// Carries the start mode over unchanged, including the unset value -1.
		copyObj.setStartMode(m_nStartMode);
		copyObj.setSupportRotate(m_bSupportRotate);
		// Copies the raw flag rather than the result of isSupportDualScan, so the copy still
		// applies the paper-size check whenever it is read.
		copyObj.setSupportDualScan(m_bSupportDualScan);
		copyObj.setSupportManualFeed(m_bSupportManualFeed);
		copyObj.setSupportContinuous(m_bSupportContinuous);
		return copyObj;
	}

}
