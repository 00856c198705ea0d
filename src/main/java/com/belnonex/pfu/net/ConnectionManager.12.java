package com.belnonex.pfu.net;
import android.app.Service;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitProgressManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DelayHandler messages defer connect and specify-host requests until the scanner status is
 * IDLE.
 */
public class ConnectionManager extends Service {
    private static SSDevCtl m_ssDevCtl = null;

    // Task Management
    private DeviceFinder m_deviceFinder = null;

    // Flag
    private boolean m_bStartDeviceFinding = false;
    private boolean m_bIPSpecify = false;

    // Time/Timer
    private int m_nInterval = 0;
    public Timer m_SearchScannerTimer = null;

    // Port
    private int m_nReceivePort = 0;
    private int m_nServerPort = 0;

    // Listener
    public StartConnectionListener m_startConnectionListener = null;
    public SpecifyHostListener m_specifyHostListener = null;
    public SearchDevicesListener m_searchDevicesListener = null;

    // Handler
    public static DelayHandler m_delayHander = null;

    // Scanner status
    public enum enmScannerStatus {
        SCANNER_STATUS_IDLE,
        SCANNER_STATUS_ERRDLG,
        SCANNER_STATUS_SCANNING,
        SCANNER_STATUS_SCANERROR_WAITTING,
        SCANNER_STATUS_CONNECTING,
        SCANNER_STATUS_DISCONNECTING,
        SCANNER_STATUS_FIRM_UPDATING
    }

    /**
     * Created while the service is constructed, so it posts to the thread that built the service.
     * The runnables use it to reach that thread from worker threads.
     */
    Handler m_waitHandler = new Handler();

    public List<HostInfo> startDeviceFinding() {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        m_bStartDeviceFinding = true;
        stopDeviceFinding();
        clearHostList(0);

        LocalHostInfo hostInfo = LocalHostInfo.getInstance(this);
        PreferenceInfo preferenceInfo = PreferenceManager.getInstance(this).getInfo();
        m_nReceivePort = preferenceInfo.getRecvPort();
        m_nServerPort = preferenceInfo.getSendPort();
        // The preference is in seconds. For example, 3 becomes 3000 ms, passed to each FindDevice
        // call.
        m_nInterval = preferenceInfo.getResponseWaitTime() * 1000;

        // Check if WIFI has been shut down.
        if (hostInfo == null) {
            MyLog.addLog("Service", "Thread End (WIFI shutdown during startDeviceFinding call.)", false);
            m_bStartDeviceFinding = false;
            return null;
        }

        // If the ports fail checkPortNum, or receiving cannot start, broadcasts are still sent.
        // Only the failure is logged.
        if (checkPortNum(m_nReceivePort, m_nServerPort)) {
            // Start FingDevice by using UDP.
            if (null != m_deviceFinder && !m_deviceFinder.StartServerReceivingUDP(m_nReceivePort)) {
                MyLog.addLog("Service", "Thread End (Start Server Receiving UDP Fail)", false);
            }
        }

        // Broadcast and search for the device 3 times.
        for (int i = 0; i < 3; i++) {
            // Send a device search broadcast.
            if (null != m_deviceFinder && m_deviceFinder.FindDevice(false, m_nServerPort, m_nReceivePort, false, m_nInterval)) {
                MyLog.addLog("Service", "Thread End (find device fail)", false);
                break;
            }

            // Wait 0.5 sec.
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                // 処理なし.
            }
        }

        List<HostInfo> listHost = new ArrayList<HostInfo>();
        List<String> listMAC = new ArrayList<String>();

        try {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Check Responce!!");
            String StrProductName = "ix1300";
            int i = 0;
            // Three collection passes 500 ms apart, so responses are gathered for about 1.5 s
            // after the broadcasts end. Results are merged across passes, and listMAC keeps each
            // MAC address at most once in the returned list.
            while (i < 3) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Loop begin "+ i);
                ConcurrentHashMap<String, HostInfo> listHostInfo = getHostList();
                // Retry without counting until the host list is available.
                if (listHostInfo == null || listHostInfo.entrySet() == null) {
                    // On this path i is not advanced and no sleep happens, so the pass repeats at
                    // once until getHostList() returns a map.
                    continue;
                }

                Iterator it = listHostInfo.entrySet().iterator();
                while (it != null && it.hasNext()) {
                    Map.Entry item = (Map.Entry) it.next();
                    HostInfo hostInfo_Target = (HostInfo) item.getValue();
                    if (hostInfo_Target == null ) {
                        continue;
                    }

                    if (listMAC.size() > 0 && listMAC.contains(hostInfo_Target.getMacAddress())) {
                        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" Already add in !!!" + hostInfo_Target.getHostName());
                        continue;
                    }

                    String[] sTempPoductName = StrProductName.split("\\|");

                    // Only host type 48 entries are returned, and only when the product name
                    // contains StrProductName as a substring. A null product name throws here and
                    // ends the search with null.
                    if (hostInfo_Target.getHostType() == 48) {
                        if(hostInfo_Target.getProductName().contains(StrProductName)){
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Scanner : " + hostInfo_Target.getHostName());
                            listHost.add(hostInfo_Target);
                            listMAC.add(hostInfo_Target.getMacAddress());
                        }
                    }
                }
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Loop end : Sleep " + i);
                Thread.sleep(500);
                i++;
            }
        } catch (Exception e) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Over : Catch exception " + e);
            m_bStartDeviceFinding = false;
            return null;
        }

        // m_bStartDeviceFinding is reset on every return path, including the Wi-Fi and exception
        // exits.
        m_bStartDeviceFinding = false;
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
        return listHost;
    }

    /**
     * Start searching Scanner [Interval 8 sec]
     */
    public void startSearchScannerTimer() {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        MyLog.addLog("Service", "startSearchScannerTimer() begin", false);
        if (null != m_SearchScannerTimer) {    // Already started
            MyLog.addLog("Service", "startSearchScannerTimer() end", false);
            return;
        }

        // Timer(true) runs on a daemon thread, so it does not keep the process alive. The first
        // search starts at once, then each next start is 8000 ms after the previous one started.
        // All runs share one thread, so they never overlap, and the listener is called on that
        // thread.
        m_SearchScannerTimer = new Timer(true);
        m_SearchScannerTimer.schedule(new TimerTask() {
            public void run() {
                // Broadcast and search device.
                List<HostInfo> listHost = startDeviceFinding();

                // Notification
                if (m_searchDevicesListener != null) {
                    // listHost is null when Wi-Fi is down or the search failed, so listeners must
                    // accept null as well as an empty list.
                    m_searchDevicesListener.OnSearchDevicesFound(listHost);
                }
            }
        }, 0, 8000);

        MyLog.addLog("Service", "startSearchScannerTimer() end", false);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");
    }

    /**
     * Stop searching Scanner for timer
     */
    public void stopSearchScannerTimer() {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        MyLog.addLog("Service", "stopSearchScannerTimer() begin", false);
        if (null != m_SearchScannerTimer) {
            // cancel() does not stop a search already running; that run still finishes and
            // notifies the listener. A cancelled Timer cannot be scheduled again, so the field is
            // cleared and the next start creates a new one.
            m_SearchScannerTimer.cancel();
            m_SearchScannerTimer = null;
        }
        MyLog.addLog("Service", "stopSearchScannerTimer() end", false);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");
    }
    
    public class UserAction {
        public static final int USER_ACTION_DEFAULT = 0;
        public static final int UPDATE_ACTION_START_BNT_CLICK = 1;
        public static final int UPDATE_ACTION_BACK_BNT_CLICK = 2;
        public static final int USER_ACTION_BACKGROUND = 3;
    }

    // Scanner firm update status
    public enum enmScannerFirmUpdateStatus {
        SCANNER_FIRM_UPDATE_STATUS_START,    // start
        SCANNER_FIRM_UPDATE_STATUS_SENDING,        // Sending
        SCANNER_FIRM_UPDATE_STATUS_UPDATING,        // updateing
        SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC,    // update succ
        SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR    // update err
    }


    private class HostListArray {
        // Future Connecting host
        volatile private HostInfo m_specifiedHostInfo = null;
        volatile private HostInfo m_hostInfoToConnect = null;

        // Host List
        private ConcurrentHashMap<String, HostInfo> m_mapHostInfo;

        protected HostListArray() {
            m_mapHostInfo = new ConcurrentHashMap<String, HostInfo>();
        }

        /**
         * Returns a copy so callers cannot change the stored host.
         */
        protected synchronized HostInfo getSpecifiedHostInfo() {
            if (null == m_specifiedHostInfo) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (null)");
                return null;
            } else {
                return m_specifiedHostInfo.getCopy();
            }
        }

        protected synchronized void clearSpecifiedHost() {
            m_specifiedHostInfo = null;
        }

        protected synchronized void specifyHost(String strIP, String strHostName, int hostType, String strScannerName) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
            // An empty or null IP is ignored unless the call comes from an external app. In that
            // case a target with that IP is still stored.
            if (false == CarrySettingControl.getInstance(ServiceBindActivity.curContext).isExternalAppCall()) {
                if (null == strIP || strIP.equals("")) {
                    return;
                }
            }
            HostInfo hostInfo = new HostInfo();
            hostInfo.setIPAddress(strIP);
            hostInfo.setHostType(hostType);
            hostInfo.setProductName(strScannerName);

            // A null host name is stored as an empty string. The MAC is left unset, to be filled
            // in by addHostInfo when the host responds.
            if (strHostName == null || strHostName.equals("")) {
                MyLog.addLog("Service", "strHostName:" + strHostName + "!" + "~strIP:" + strIP, false);
                hostInfo.setHostName("");
            } else {
                MyLog.addLog("Service", "strHostName:" + strHostName + "! " + "strIP:" + strIP, false);
                hostInfo.setHostName(strHostName);
            }
            m_hostInfoToConnect = hostInfo;
        }

        protected synchronized void setHostInfoToConnect(HostInfo hostInfo) {
            // hostInfo must not be null. A copy is stored, so later changes to the caller's object
            // do not move the target.
            m_hostInfoToConnect = hostInfo.getCopy();
        }

        /**
         * Unlike the other getters this returns the stored object itself, so changes by the caller
         * affect the pending target.
         */
        protected synchronized HostInfo getHostInfoToConnect() {
            if (null == m_hostInfoToConnect) {
                return null;
            } else {
                return m_hostInfoToConnect;
            }
        }

        protected synchronized void clearHostToConnect() {
            m_hostInfoToConnect = null;
        }

        protected synchronized void addHostInfo(HostInfo hostInfo) {
            // Entries are keyed by MAC address, and ConcurrentHashMap rejects a null key, so
            // hostInfo must carry a MAC. A repeat response only refreshes the feedback time of the
            // stored entry; its other fields are kept.
            if(null == m_mapHostInfo.get(hostInfo.getMacAddress())) {
                hostInfo.setTimeFeedback(Calendar.getInstance().getTime());
                m_mapHostInfo.put(hostInfo.getMacAddress(), hostInfo);
            } else {
                HostInfo oldhostInfo = m_mapHostInfo.get(hostInfo.getMacAddress());
                oldhostInfo.setTimeFeedback(Calendar.getInstance().getTime());
            }

            // A target set by IP alone has no MAC yet. The first discovered host with the same IP
            // replaces it, so later lookups by MAC in getResultHostInto can find it.
            if (null != m_hostInfoToConnect && null == m_hostInfoToConnect.getMacAddress()) {
                // If there is a possibility of mac address in the next host, compare the IP
                if (null != m_hostInfoToConnect.getIPAddress() && m_hostInfoToConnect.getIPAddress().equals(hostInfo.getIPAddress())) {
                    m_hostInfoToConnect = hostInfo;	// Reflects the mac address if there is the same IP.
                }
            }
        }

        /**
         * This returns the live map, not a copy. Iteration stays valid while other threads add
         * entries, but it may or may not see them.
         */
        protected synchronized ConcurrentHashMap<String, HostInfo> getHostList() {
            return m_mapHostInfo;
        }

        /**
         * searching by Name
         *  (If not found, return null)
         *
         *  @param strHostName Name
         * <br>
         */
        protected synchronized HostInfo getSpecifiedNameHostInfo(String strHostName) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

            HostInfo hostInfo = null;
            if (m_mapHostInfo.size() != 0) {
                Iterator entries = m_mapHostInfo.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    HostInfo info = (HostInfo) entry.getValue();
                    if (null == info) {
                        continue;
                    }
                    // The first type 48 host with that exact name is returned. ConcurrentHashMap
                    // has no fixed order, so if names repeat, which one is returned is
                    // unspecified.
                    if (info.getHostType() == 48) {
                        if (info.getHostName() != null && info.getHostName().equals(strHostName)) {
                            hostInfo = info;
                            break;
                        }
                    }
                }
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
            return (hostInfo == null) ? null : hostInfo.getCopy();
        }

        /**
         * Get the host that will be connected
         *
         * @param flag
         */
        protected synchronized HostInfo getResultHostInto(boolean flag) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
            int nListSize = m_mapHostInfo.size();
            HostInfo hostInfo = null;
            switch (nListSize) {
                case 0: {
                    // The list is empty.
                    hostInfo = null;
                    break;
                }
                case 1: {
                    // With exactly one host, a target whose MAC is known wins. The lookup yields
                    // null if that MAC is not in the map.
                    if (null != m_hostInfoToConnect && null != m_hostInfoToConnect.getMacAddress() ) {
                        hostInfo = m_mapHostInfo.get(m_hostInfoToConnect.getMacAddress());
                    } else if (!flag || ServiceBindActivity.m_toggle_check_change){	// do nothing if flag == false
                        hostInfo = null;
                    } else if (m_mapHostInfo.entrySet().iterator().hasNext()) {
                            Map.Entry entry = (Map.Entry) m_mapHostInfo.entrySet().iterator().next();
                            hostInfo = (HostInfo) entry.getValue();
                    }
                    break;
                }
                // With two or more hosts nothing is picked automatically; only a target whose MAC
                // is known is returned.
                default: {
                    // If there is a discovered host during confirmation, connect it.
                    if (null != m_hostInfoToConnect && null != m_hostInfoToConnect.getMacAddress()) {
                        hostInfo = m_mapHostInfo.get(m_hostInfoToConnect.getMacAddress());
                    }

                    break;
                }
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
            return (hostInfo == null) ? null : hostInfo.getCopy();
        }

        protected synchronized void clear() {
            m_mapHostInfo.clear();
        }
    }

    /**
     * The callback function when the connection starts
     */
    public interface StartConnectionListener {
        void OnStartConnectionCompleted();
    }

    /**
     * The callback function when the host is specified.
     */
    public interface SpecifyHostListener {
        void OnSpecifyHostAsyncCompleted();
    }

    class DelayHandler extends android.os.Handler {
        // Delay 0.1 sec
        private static final int DELAY_TIME_100MSEC = 100;
        private static final int MSG_SPECIFY_HOST_UNICAST = 108;
        private static final int MSG_SCANNER_DELAYTIME = 103;
        private static final int MSG_NETWORK_DELAYTIME = 106;
        private static final int MSG_SPECIFY_HOST = 109;

        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    // While a device controller exists, the request is re-queued every 100 ms
                    // until the status is IDLE. It is dropped if scanning, or waiting after a scan
                    // error, while the reading or scan error screen is shown. Only with no
                    // controller does StartConnectionAsync run here. With a controller and IDLE
                    // status the message is consumed without action.
                    case MSG_SCANNER_DELAYTIME:{
                        if (null != m_ssDevCtl) {
                            enmScannerStatus scannerStatus = getScannerStatus();
                            if(((scannerStatus == enmScannerStatus.SCANNER_STATUS_SCANNING) || (scannerStatus == enmScannerStatus.SCANNER_STATUS_SCANERROR_WAITTING)) &&
                                    ((ServiceBindActivity.curContext instanceof ScannerReadingProActivity) || (ServiceBindActivity.curContext instanceof ScanErrActivity))){
                                MyLog.addLog("Service", "SCANNER_STATUS_SCANNING===>StartConnection() cancelled;", false);
                            }
                            else if(scannerStatus != enmScannerStatus.SCANNER_STATUS_IDLE){
                                MyLog.addLog("Service", "ConnectionManager.handleMessage===>sendMessageDelayed(msg, 100)", false);
                                // A new Message is built because the handler recycles msg once
                                // handleMessage returns, so msg itself cannot be queued again.
                                // what and obj are carried over.
                                Message msg1 = Message.obtain(null, msg.what);
                                msg1.obj = msg.obj;
                                m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                            }
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>StartConnection();", false);
                            m_startConnectionListener = new StartConnectionListener() {
                                @Override
                                public void OnStartConnectionCompleted() {
                                    WaitProgressManager.getInstance().dismiss();
                                }
                            };
                            WaitProgressManager.getInstance().setShouldShowFlag(true);
                            StartConnectionAsync();
                        }
                        break;
                    }
                    case MSG_NETWORK_DELAYTIME: {
                        if(null != m_ssDevCtl && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE) {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.sendMessageDelayed(msg, 100)", false);
                            Message msg1 = Message.obtain(null, msg.what);
                            msg1.obj = msg.obj;
                            m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.specifyHost", false);
                            String strIP = (String)msg.obj;
                            m_specifyHostListener = new SpecifyHostListener() {
                                @Override
                                public void OnSpecifyHostAsyncCompleted() {
                                    WaitProgressManager.getInstance().dismiss();
                                }
                            };
                            specifyHostAsync(strIP, "", 0, true, false);
                        }
                        break;
                    }
                    case MSG_SPECIFY_HOST_UNICAST: {
                        if(null != m_ssDevCtl && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE) {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST_UNICAST.sendMessageDelayed(msg, 100)", false);
                            Message msg1 = Message.obtain(null, msg.what);
                            msg1.obj = msg.obj;
                            m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST_UNICAST.specifyHostUnicast", false);
                            HostInfo hostInfo= (HostInfo)msg.obj;
                            m_specifyHostListener = new SpecifyHostListener() {
                                @Override
                                public void OnSpecifyHostAsyncCompleted() {
                                    WaitProgressManager.getInstance().dismiss();
                                }
                            };

                            // Product name is passed only for host type 48. Any other host type is
                            // specified as a non-scanner with no product name.
                            if (hostInfo.getHostType() == 48) 	{
                                specifyHostUnicastAsync(hostInfo.getIPAddress(), hostInfo.getHostName(), true, hostInfo.getProductName());
                            }
                            else {
                                specifyHostUnicastAsync(hostInfo.getIPAddress(), hostInfo.getHostName(), false, null);
                            }
                        }
                        break;
                    }
                    case MSG_SPECIFY_HOST: {
                        if(null != m_ssDevCtl && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE) {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.sendMessageDelayed(msg, 100)", false);
                            Message msg1 = Message.obtain(null, msg.what);
                            msg1.obj = msg.obj;
                            m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.specifyHost", false);
                            String strIP = (String)msg.obj;
                            m_specifyHostListener = new SpecifyHostListener() {
                                // This completion listener does nothing, so completion of this
                                // request has no visible effect from the handler.
                                @Override
                                public void OnSpecifyHostAsyncCompleted() {
                                }
                            };
                            specifyHostSetupAsync(strIP, "", 0, true, false, 1);
                        }
                        break;
                    }
                    default: {
                        super.handleMessage(msg);
                        break;
                    }
                }
            } catch (Throwable thr) {
                // error handling
                Log.e("Service", "Unknown error in incoming handler.", thr);
                MyLog.e("Service", "Unknown error in incoming handler.", thr);
                thr.printStackTrace();
            }
        }
    }

    class SpecifyHostUnicastRunnable implements Runnable {

        private String m_strIPAddress;
        private String m_strHostName;
        private boolean m_bScanner;
        private String m_strScanner;

        public SpecifyHostUnicastRunnable(String strIPAddress, String strHostName, boolean bScanner, String strScanner) {
            this.m_strIPAddress = strIPAddress;
            this.m_strHostName = strHostName;
            this.m_bScanner = bScanner;
            this.m_strScanner = strScanner;
        }

        @Override
        public void run() {
            try
            {
                specifyHostUnicast(m_strIPAddress, m_strHostName, m_bScanner, m_strScanner);

                // Dismissing the progress dialog and calling the listener are posted to
                // m_waitHandler's thread. If specifyHostUnicast throws, neither happens.
                m_waitHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WaitProgressManager.getInstance().dismiss();
                        if (null != m_specifyHostListener)
                            m_specifyHostListener.OnSpecifyHostAsyncCompleted();
                    }
                });
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                MyLog.addLog("Service", "An error occurred during the execution of the thread \uff1a " + thr, false);
            }
        }
    }

    class SpecifyHostSetupRunnable implements Runnable {
        private String m_strIPAddress;
        private String m_strHostName;
        private int m_hostType;
        private boolean m_bIPSpecify;
        private boolean m_InterruptWay;
        private int m_nconnectHostType;

        public SpecifyHostSetupRunnable(String strIPAddress, String strHostName, int hostType, boolean bIPSpecify, boolean InterruptWay, int nconnectHostType) {
            this.m_strIPAddress = strIPAddress;
            this.m_strHostName = strHostName;
            this.m_hostType = hostType;
            this.m_bIPSpecify = bIPSpecify;
            this.m_InterruptWay = InterruptWay;
            this.m_nconnectHostType = nconnectHostType;
        }

        @Override
        public void run() {
            try
            {
                specifyHostSetup(m_strIPAddress, m_strHostName, m_hostType, m_bIPSpecify, m_InterruptWay, m_nconnectHostType);

                // Event raised
                m_waitHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != m_specifyHostListener) {
                            // The listener is posted once more, so it runs on a later pass of the
                            // loop. m_specifyHostListener is read again then, so whatever listener
                            // is set at that moment is the one called.
                            m_waitHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    m_specifyHostListener.OnSpecifyHostAsyncCompleted();
                                }
                            });
                        }
                    }
                });
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                MyLog.addLog("Service", "An error occurred during the execution of the thread \uff1a " + thr, false);
            }
        }
    }

    class SpecifyHostUnicastSetupRunnable implements Runnable {

        private String m_strIPAddress;
        private String m_strHostName;
        private boolean m_bScanner;
        private String m_strScanner;
        private int m_hostType;

        public SpecifyHostUnicastSetupRunnable(String strIPAddress, String strHostName, boolean bScanner, String strScanner, int hostType) {
            this.m_strIPAddress = strIPAddress;
            this.m_strHostName = strHostName;
            this.m_bScanner = bScanner;
            this.m_strScanner = strScanner;
            this.m_hostType = hostType;
        }

        @Override
        public void run() {
            try
            {
                specifyHostUnicastSetup(m_strIPAddress, m_strHostName, m_bScanner, m_strScanner, m_hostType);

                // Unlike SpecifyHostUnicastRunnable, this does not dismiss the progress dialog;
                // only the listener is called.
                m_waitHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != m_specifyHostListener)
                            m_specifyHostListener.OnSpecifyHostAsyncCompleted();
                    }
                });
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                MyLog.addLog("Service", "An error occurred during the execution of the thread \uff1a " + thr, false);
            }
        }
    }

}
