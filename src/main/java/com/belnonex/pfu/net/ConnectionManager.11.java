package com.belnonex.pfu.net;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络的连接的Service，包括设备的查找、自动连接等功能管理
 * 
 */
public class ConnectionManager extends Service {

    /**
     * Toggled around the connect in ConnectScannerThread.
     */
    public static boolean scan_interrupt = false;

    private DeviceFinder m_deviceFinder = null;
    private HostListArray m_hostList;

    private int m_nInterval; // 设备查找时间
    private boolean m_bAutoUpdate = false;

    public static boolean m_bIsNeedShowMsg = false;

    // SDK RunTime Data IF
    private volatile boolean m_bRunning = false;// 设置运行状态

    // SDK Device Find IF
    private int m_nReceivePort; // 待接收端口
    private int m_nServerPort; // 待发送端口
    /**
     * Static, so it is shared by every instance of the service and outlives the instance that
     * created it.
     */
    private static SSDevCtl m_ssDevCtl = null; // 扫描仪控制

    // 通讯组件, 用以与MainActivity通讯
    final Messenger m_Messenger = new Messenger(new IncomingHandler());
    /**
     * Created when the service is constructed on the main thread, so runnables posted here show
     * dialogs and toasts on the UI thread.
     */
    private Handler handler = new Handler();

    Handler m_waitHandler = new Handler();

    public HostInfo findDeviceUinicast(String ip, boolean isPcBroadcast, String broadKey) {

        HostInfo hostInfo = null;
        int i = 0;

        // Reset on every call, so a previous successful search does not end this loop before its
        // first check.
        m_bFindConnectedDevice = true;

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

        m_deviceFinder.SendUnicast(ip, isPcBroadcast, m_nServerPort, m_nReceivePort, broadKey);

        try {
            // The total wait is at most about 2 seconds: 500 ms up front plus three checks 500 ms
            // apart. This blocks the calling thread, so it must not run on the main thread.
            Thread.sleep(500);

            while (m_bFindConnectedDevice && i < 3) {
                hostInfo = m_hostList.getResultHostInto(false);

                if (hostInfo != null) {
                    m_bFindConnectedDevice = false;
                    break;
                }

                i++;
                Thread.sleep(500);
            }
        } catch (Exception e) {
            MyLog.addLog("Service", "findDeviceUinicast : catch err " + e, false);
        }

        return hostInfo;
    }

    public HostInfo searchFirmUpdateHost(String ip, boolean isPcBroadcast, String broadKey) {
        HostInfo hostInfo = null;

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

        m_deviceFinder.SendUnicast(ip, isPcBroadcast, m_nServerPort, m_nReceivePort, broadKey);

        m_deviceFinder.findScannerBroadcast(m_nReceivePort);

        try {
            // Only one check is made after 200 ms. A reply arriving later is missed, and null is
            // returned.
            Thread.sleep(200);

            hostInfo = m_hostList.getResultHostInto(false);
        } catch (Exception e) {
            MyLog.addLog("Service", "findDeviceUinicast : catch err " + e, false);
        }

        return hostInfo;
    }

    /**
     * 查找符合条件的扫描仪。
     * 
     * 1. Intialize prefer. 2. Check port. 3. Get responce. 4. 检索设备
     * 
     * @param productName 产品名关键字，以"|"分隔
     * @return 找到的扫描仪列表，未找到或出错时为null
     */
    public List<HostInfo> getConnectScanner(String productName) {
        /*
         * Param
         */
        List<HostInfo> tmpHostlist = new ArrayList<HostInfo>();
        List<String> MacList = new ArrayList<String>();
        ArrayList<HostInfo> hostList = new ArrayList<HostInfo>();
        int nCount = 0; /* Count */
        boolean bflg = true;

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Begin");

        // Clears the previous result first, so getHostSearched never returns a scanner from an
        // earlier search once this one has started.
        setHostSearched(null);

        // Ports, receivers and the device finder are set up only while m_bRunning is false. Later
        // calls skip straight to polling with the settings read the first time.
        if (!m_bRunning) {

            LocalHostInfo localHost = LocalHostInfo.getInstance(this);
            if (localHost == null) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Over : Local Host Info is NULL");
                return null;
            }

            /*
             * 1. Intialize prefer.
             */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Intial prefer info ");

            PreferenceManager iPreference = PreferenceManager.getInstance(this);
            PreferenceInfo pInfo = iPreference.getInfo();
            m_nReceivePort = pInfo.getRecvPort();
            m_nServerPort = pInfo.getSendPort();
            // The preference holds seconds and is stored here in milliseconds, so 3 becomes 3000.
            m_nInterval = pInfo.getResponseWaitTime() * 1000;
            m_bAutoUpdate = pInfo.getAutoUpdate();

            /*
             * 2. Check port.
             */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Check port ");
            if (!checkPortNum(m_nReceivePort, m_nServerPort)) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " End Check Port Err!!!");
                return null;
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Check port SUCC");

            if (null != m_deviceFinder){
                if (!m_deviceFinder.StartServerReceiving(m_nReceivePort)) {
                    MyLog.d("Service", Thread.currentThread().getStackTrace()[2]
                        .getMethodName() + " Over (!m_deviceFinder.StartServerReceiving(m_nReceivePort))");
                    return null;
                }
            }

            if (null != m_deviceFinder){
                if (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort)) {
                    MyLog.d("Service", Thread.currentThread().getStackTrace()[2]
                        .getMethodName() + " Over (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))");

                    return null;

                }
            }


            /*
             * 3. Get responce.
             */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Start Receive responce!");

            // m_bRunning is set only after every setup step succeeds. Any failure returns null and
            // leaves the next call to repeat the setup.
            if (!m_deviceFinder.StartDeviceFinding(false, 1000,
                m_nServerPort, m_nReceivePort, false)) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " End (m_deviceFinder.StartDeviceFinding(false, FINDING_INTERVAL_AUTO)");
                return null;
            }
            m_bRunning = true;
        }
        
        /*
         * 4. 检索设备
         */
        try {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Check Responce!!");
            // Polls the host list at most three times, 500 ms apart, and stops early once two
            // matching scanners have been collected.
            while (nCount < 3 && bflg == true) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Loop begin " + nCount);

                /*
                 * Getting Device List
                 */
                ConcurrentHashMap<String, HostInfo> maplist = getHostList();

                if (maplist != null && maplist.entrySet() != null) {
                    Iterator<Map.Entry<String, HostInfo>> it = maplist.entrySet().iterator();

                    while (it != null && it.hasNext()) {

                        HostInfo hostinfo = it.next().getValue();

                        /*
                         * Checking scanner
                         */
                        if (hostinfo == null) {
                            continue;
                        }

                        /*
                         * Checking scanner
                         */
                        else if ((MacList.size() > 0) && (MacList.contains(hostinfo.getMacAddress()))) {
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Already add in !!!"
                                + hostinfo.getHostName());
                            continue;
                        }

                        // Only the first two "|"-separated keys are checked, so "A|B|C" ignores
                        // "C". An empty productName yields one empty key, which every product name
                        // contains, so any type-48 host matches. A null productName throws here,
                        // and the method returns null.
                        String[] strKeyList = productName.split("\\|");

                        /*
                         * Checking scanner
                         */
                        if (hostinfo.getHostType() == 48
                            && ((hostinfo.getProductName().contains(strKeyList[0])) || (strKeyList.length > 1
                                && hostinfo.getProductName().contains(strKeyList[1])))) {
                            /*
                             * Add scanner
                             */
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                                + " Scanner : " + hostinfo.getHostName());

                            tmpHostlist.add(hostinfo);

                            MacList.add(hostinfo.getMacAddress());
                        } else {
                            /* PC or 500 or other */
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                                + " PC or 500 or other!");
                            continue;
                        }

                        if (tmpHostlist.size() >= 2) {
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                                + " Loop end : Found two scanner!");
                            bflg = false;
                            break;
                        }
                    }

                    // Sleeps only while fewer than two scanners have been found, and nCount counts
                    // these waits.
                    if (bflg == true) {
                        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                            + " Loop end : Sleep " + nCount);
                        Thread.sleep(500);
                        nCount++;
                    }
                }

            }

            // Only a single match is stored as both the host to connect and the searched host.
            // With two or more, the caller gets the list and must choose. With none, the result is
            // null.
            if (tmpHostlist.size() == 1) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Only found one scanner");
                /*
                 * Found only one scanner
                 */
                hostList.add(tmpHostlist.get(0));

                // The single match becomes the connect target here, so a later connectScanner with
                // the searched host reuses it.
                m_hostList.setHostInfoToConnect(hostList.get(0));

                setHostSearched(hostList.get(0));

            } else if (tmpHostlist.size() > 1) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " found scanner one more than");
                /*
                 * Found more than one scanner
                 */
                hostList = (ArrayList<HostInfo>) tmpHostlist;

            } else if (tmpHostlist.size() == 0) {
                hostList = null;
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Not found Scanner");

            }

        } catch (Exception e) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Catch exception " + e);
            return null;
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Over");
        return hostList;
    }

    /**
     * 连接扫描仪
     * 
     * 5. Get Password. 6. Encrypt Password. 7. Connect.
     * 
     * @param hostInfo 要连接的扫描仪HostInfo
     * @param passwd 密码
     * @return [0]: 连接成功为1，失败为0; [1]: 设备的Wifi模式
     */
    public int[] connectScanner(HostInfo hostInfo, String passwd) {

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Begin");

        int[] connect_result = {
            0, 0
        };

        // Fails with {0, 0} when there is no host, or when a password is required but null. An
        // empty string still passes.
        if (hostInfo == null || (hostInfo.getNeedPassword() && passwd == null)) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : password is NULL!!");
            return connect_result;
        }

        if (m_hostList != null) {
            m_hostList.setHostInfoToConnect(hostInfo);
        }
        // 加密密码
        byte[] hostPass = null;
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Encrypt Password");

        if (hostInfo.getNeedPassword()) {
            hostPass = PasswordManager.getEncryptionBytesFromString(passwd);
        } else {
            // When no password is needed, a 48-byte zero-filled buffer is passed in place of the
            // encrypted one.
            hostPass = new byte[48];
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Get Local Host Info");
        LocalHostInfo localHost = LocalHostInfo.getInstance(this);
        if (localHost == null) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Get Local Host Info is NULL");
            return connect_result;
        }
        int hostIp = localHost.getIP();

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Connect ");
        /* connect to scanner */

        if (hostInfo != null && hostInfo.getProductName() != null && (hostInfo.getProductName().contains("ix1500") || hostInfo.getProductName().contains("ix1600"))) {
            // The key code is chosen by product-name substring before the controller is created. A
            // product matching neither branch leaves the static KEY_CODE at whatever value it last
            // held.
            SSDef.KEY_CODE = 1936936530;
        } else if (hostInfo != null && hostInfo.getProductName() != null && (hostInfo.getProductName().contains("ix100") || hostInfo.getProductName().contains("ix500") || hostInfo.getProductName().contains("ix1300")) ) {
            SSDef.KEY_CODE = 1447382611;
        }

        // Every call replaces the shared static controller. setSSDevCtlRef and the firmware checks
        // then act on the most recently created one.
        m_ssDevCtl = new SSDevCtl(this);

        if (m_ssDevCtl.connectScanner(hostPass, hostIp)) {

            /* Connect Succ */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Connect Success -> Set Result Array !!");

            connect_result[0] = 1;

            int deviceMode = 0;
            // The Wi-Fi mode comes from the host-list target set above. It stays 0 if none is
            // stored.
            HostInfo hi = getHostInfoToConnect();
            if (hi != null) {
                deviceMode = hi.getDeviceWifiMode();
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Device Mode is " + deviceMode);
            connect_result[1] = deviceMode;
        } else {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Connect Failed !!");
            return connect_result;
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Over : Connect Succ !!");
        return connect_result;
    }

    /**
     * 停止连接扫描仪
     * 
     * @return 是否终止成功
     */
    public boolean terminateConnection() {
        // Delegates to specifyHost with empty strings, zero and false values.
        return specifyHost("", "", 0, false, false);
    }

    /**
     * 服务端处理,处理从MainActivity传过来的wizard处理结束后自动连接消息.
     */
    public void wizardEndAutoConnect() {
        // Message 300 goes to this service's own IncomingHandler. Send failures are silently
        // ignored.
        Message msg = Message.obtain(null, 300);
        try {
            m_Messenger.send(msg);
        } catch (Throwable e) {
        }
    }

    /**
     * getter和setter方法,供service和MainActivity之间作搜索结果sync使用
     */
    private HostInfo m_hostSearched = null;

    public HostInfo getHostSearched() {
        return m_hostSearched;

    }

    public void setHostSearched(HostInfo hostInfo) {
        this.m_hostSearched = hostInfo;
    }

    private ProgressDialog m_waitProgressDialog = null;
    private boolean m_bFindConnectedDevice = true;

    private AlertDialog m_connectCompleteDlg = null;

    /**
     * Runs synchronously on the caller's thread despite its name. It starts the connection, clears
     * the list, resets the shown scanner name and firmware to "-", restarts finding, and then
     * blocks in getConnectScanner.
     */
    public List<HostInfo> GetConnectScannerThread(String productName) {

    
                // 1. startconnect
            	StartConnection();                              // 启动扫描仪连接

                // 2. clearHostList
                clearHostList(0);                               // 重置

                // 更新连接状态
                doUpdateConnectionStatus();

        
                // A failure here is only printed, and the search still continues.
                try {
                    initialObjects();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // 重置扫描仪名和固件版本
                doUpdateScannerInfo("-", "-");

                // 3. RescanHosts
                restartDeviceFinding();

                // 	5.Update HostList
                updateHostListNow();
              								                                //获取扫描仪列表
                return getConnectScanner(productName);


    }

    public int[] ConnectScannerThread(String strPasswd) {

        int[] nResult;

        HostInfo hostInfo = getHostSearched();
        boolean isInterrupt = false;
        
        // The static flag is cleared for the duration of the connect and restored afterwards, so
        // code reading it during the connect sees false. If connectScanner throws, the flag stays
        // cleared.
        if(scan_interrupt){
        	scan_interrupt = false;
        	isInterrupt = true;
        }
        
            //连接扫描仪
        nResult = connectScanner(hostInfo, strPasswd);
        
        if(isInterrupt){
        	scan_interrupt = true;
        }

        return nResult;
    }

    public void TerminateConnectionThread() {

            // Runs on a new thread so the caller does not wait. Errors are only logged.
            Thread th = new Thread() {

                public void run() {
                    try {
                        terminateConnection();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
                    }
                }
            };

            th.start();
    }

    /**
     * 服务端处理.启动线程,处理从MainActivity传过来的wizard处理结束后自动连接消息.
     */
    public void WizardEndAutoConnectThread() {

        Thread th = new Thread() {

            public void run() {
                try {
                    wizardEndAutoConnect();

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };

        th.start();
    }
    
    /**
     * 解散等待dlg.
     * 
     * 
     */
    public void dismissWaitDlg() {
        if (m_waitProgressDialog != null && m_waitProgressDialog.isShowing()) {
            MyLog.addLog("Service", "WaitProgressManager dismiss dialog", false);

            try {
                m_waitProgressDialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
                MyLog.addLog("Service", "Error Occoured when dismiss waiting dialog.Error="
                    + e.toString(), false);
            }
            // Cleared even if dismiss throws, so the next showWaitDlgInThread creates a fresh
            // dialog.
            m_waitProgressDialog = null;
        }
    }

   
    public void showWaitDlgInThread() {
        // 通过Handler显示等待dlg
        m_waitHandler.post(new Runnable() {
            public void run() {
                try {
                    // Only one wait dialog exists at a time. Repeated posts while one is
                    // referenced do nothing.
                    if (m_waitProgressDialog == null) {

                        // A dialog needs an activity window, so the current activity's context is
                        // used rather than the service's own.
                        m_waitProgressDialog = ProgressDialog.show(ServiceBindActivity.curContext,
                            "",
                            getResources()
                                .getString(
                                    R.string.environment_settings_db_update_progress),
                            true);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("Service",
                        "Error Occoured when show waiting dialog.Error="+ e.toString(), false);
                }
            }

        });

    }

    /**
     * 判断是否正在执行固件更新的命令
     * 
     * @return 是否正在执行命令
     */
    private boolean isProcessingFirmUpdateCMD() {
        MyLog.addLog("Service", "isProcessingFirmUpdateCMD -> begin", false);
        // With no controller, false is returned.
        if (m_ssDevCtl != null) {
            MyLog.addLog("Service", "isProcessingFirmUpdateCMD -> m_ssDevCtl != null -> " + m_ssDevCtl.isProcessingFirmUpdateCMD(), false);
            return m_ssDevCtl.isProcessingFirmUpdateCMD();
        }
        MyLog.addLog("Service", "isProcessingFirmUpdateCMD -> over -> false!", false);
        return false;
    }
    
    /**
     * 设置SSDevCtl引用
     * 
     * @param ssDevCtl ssDevCtl
     */
    public void setSSDevCtlRef(SSDevCtl ssDevCtl) {
        MyLog.addLog("Service", "setSSDevCtlRef -> begin" + ssDevCtl, false);
        // An existing controller is kept. The argument is used only when none is set yet.
        if (m_ssDevCtl == null) {
            MyLog.addLog("Service", "setSSDevCtlRef -> m_ssDevCtl is null -> new a instance!!" + ssDevCtl, false);
            m_ssDevCtl = ssDevCtl;
        }
    }

    /**
     * 显示连接结果.
     * 
     * 
     */
    public void doShowConnectCompletedDlg() {

        Runnable r = new Runnable() {
            public void run() {
                try {

                    MyLog.addLog("Service", "doShowConnectCompletedDlg -> Runnable begin", false);

                    int deviceWifiMode = 0;
                    HostInfo hi = getHostInfoToConnect();
                    if (hi != null) {
                        MyLog.addLog("Service", "doShowConnectCompletedDlg -> hostinfo is not null " + hi, false);
                        deviceWifiMode = hi.getDeviceWifiMode();
                    }

                    // 1: DRC Mode
                    if (deviceWifiMode != 1) {
                        
                        MyLog.addLog("Service", "doShowConnectCompletedDlg -> AP Mode -> Return!", false);
                        
                        // In any mode other than 1, only products whose name contains "ix1300" get
                        // the firmware check or the completion toast. Others return without any
                        // message.
                        if (hi.getProductName().contains("ix1300")) {
                            if (isNeedUpdate()) {
                                MyLog.addLog("Service", "doShowConnectCompletedDlg -> begin to firm update!", false);
                                startFirmUpdate();
                            } else if (m_bIsNeedShowMsg) {
                                Runnable toast = new Runnable() {
                                    public void run() {
                                        try {
                                            // The completion toast is shown for 5000 ms, and only
                                            // when m_bIsNeedShowMsg is set and no firmware update
                                            // is needed.
                                            MyToast.showMyToast(ServiceBindActivity.curContext,
                                                ServiceBindActivity.curContext.getResources()
                                                    .getString(R.string.wizard_connection_complete), 5000);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                handler.post(toast);
                            }
                        }
                        return;
                    } else {
                        MyLog.addLog("Service", "doShowConnectCompletedDlg -> DRC Mode ", false);

                        final String info = getString(R.string.msg_guidance_power_off_after_used);
                        MyLog.addLog("Service", "", false);

                        // The dialog is not cancelable, so the firmware update in this mode can
                        // only start from the OK button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
                        builder.setMessage(info);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyLog.addLog("Service", "doShowConnectCompletedDlg -> [OK] was pressed!", false);
                                if (isNeedUpdate()) {
                                    MyLog.addLog("Service", "doShowConnectCompletedDlg -> begin to firm update!", false);
                                    startFirmUpdate();
                                }
                            }
                        });
                        m_connectCompleteDlg = builder.create();
                        m_connectCompleteDlg.show();
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };

        handler.post(r);

    }

    /**
     * 解散连接结果dlg.
     * 
     * 
     */
    public void doDismissConnectCompleteDlg() {
        MyLog.addLog("Service", "doDismissConnectCompleteDlg -> Begin " + m_connectCompleteDlg, false);

        if (m_connectCompleteDlg != null) {
            MyLog.addLog("Service", "doDismissConnectCompleteDlg -> dissmiss " + m_connectCompleteDlg, false);

            // Nulled after dismissing, so a second call does nothing.
            m_connectCompleteDlg.dismiss();
            m_connectCompleteDlg = null;
        }
    }

    private void closeScanSnapSearchingDlg() {
        try {
            if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) {
                MainActivity.mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }finally{
            // The preference flags are reset in finally, so they are cleared even when dismissing
            // the progress dialog fails.
            PreferenceInfo PrefInfo = PreferenceManager.getInstance(getApplicationContext()).getInfo();
            PrefInfo.setShowProgressInMain(false);
            PrefInfo.setAutoConnectFromWizard(false);
        }
    }

    /**
     * 动态获取广播地址
     */
    public String getBroadcastAddress() {
        LocalHostInfo localHostInfo = LocalHostInfo.getInstance(getApplicationContext());
        // An empty string is returned when the local address cannot be obtained.
        if (localHostInfo == null) {
            return "";
        }
        int tmp = localHostInfo.getIP();
        String ip = String.format("%d.%d.%d.%d", (tmp >> 24 & 0xff), (tmp >> 16 & 0xff),
            (tmp >> 8 & 0xff), (255));

        MyLog.addLog("Service", "Broad cast address IP ： " + ip, false);

        return ip;
    }

    /**
     * 设置扫描仪的开始方式
     */
    public void startSetStartMode() {
        MyLog.addLog("Service", "startSetStartMode begin " + m_ssDevCtl, false);

        if (m_ssDevCtl != null) {
            // Does nothing when no controller exists yet.
            m_ssDevCtl.StartSetStartMode();
        }

        MyLog.addLog("Service", "startSetStartMode over", false);
    }

    /**
     * 设置扫描仪的开始方式(Setup用)
     */
    public void startSetStartModeForSetup() {
        MyLog.addLog("Service", "startSetStartModeForSetup begin " + m_ssDevCtl, false);

        if (m_ssDevCtl != null) {
            // Does nothing when no controller exists yet.
            m_ssDevCtl.StartSetStartModeForSetup();
        }

        MyLog.addLog("Service", "startSetStartModeForSetup over", false);
    }

    /**
     * Wifi设置发送线程
     *
     * @param wifiData Wifi Setting信息
     */
    public void startSetWifiNetwork(final SSDeviceWifiSetting wifiData){

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Start");

        if (m_ssDevCtl != null) {
            // 新线程
            Thread t_setWifiNetWork = new Thread(new Runnable() {
                public void run() {
                    //设置wifi为cloud模式
                    if (!m_ssDevCtl.startSetScloudWiFiNetwork(wifiData)) {
                        // Only failure is reported to clients, as message 436; success sends
                        // nothing. Nothing runs at all when there is no controller.
                        Message msg = Message.obtain(null, 436);
                        sendMsgToClients(msg);
                    }
                }
            });
            t_setWifiNetWork.start();
        }
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");
    }

}
