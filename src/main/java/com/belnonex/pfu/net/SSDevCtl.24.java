package com.belnonex.pfu.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MapleSettingWizardActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitProgressManager;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SSDevCtl {

    public volatile boolean m_bConnectLoop = false;

    public static ConnectionManager m_ConManager;

    public static boolean TrigShutdown;

    public static boolean m_bEmergencyStopWait = false;
    public static Boolean m_bScanStopEnforce;
    // true：处理中
    public Boolean m_bScanProcessing = false;

    private Thread m_threadScan = null;

    private static byte[] m_byteMACAddress;
    private static HostInfo m_targetDevice = null;

    /// <summary>
    /// 扫描设置对象
    /// </summary>
    public ScanSnapSettings m_scanSettings = null;

    /// <summary>
    /// Password input status    0：Normal
    ///                                     1：Input status
    ///                                     2：Input cancelled
    ///                                   255：Input start
    /// </summary>
    private int m_nStatusPasswordInput = 0;
    /// <summary>
    /// Password input password（Only valid when m_nStatusPasswordInput == 1）
    /// </summary>
    private byte[] m_bytePassword = null;

    //For auto disconnect
    private Timer m_timerDisconnect = null;

    //获取硬件状态定时器
    private Timer m_getHardwareStatusTimer;

    private SSResult m_result = new SSResult();

    //Indicate if auto disconnect started
    private boolean m_bAutoDisconnectStarted = false;

    private String strImagePageFront = null;
    private String strImagePageReverse = null;
    //pdf file path
    public String pdfFile = null;
    public boolean b_pdfCreated = false;

    //Scanning progress
    private int m_nScanStatus = 0;

    private boolean m_bBatterySaveAdvanceNotitify = false;
    private boolean m_bFoundBtrErrInScan = false;

    protected synchronized boolean cancelRead()
    {
        /**
         * [记录日志] 取消读取开始
         */
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";cancelRead() Begin ", false);

        // Only the first caller that finds the flag false sets it and goes on to stop the scan.
        // Any later call returns false at once until the flag is set back to false.
        synchronized (SSDevCtl.m_bScanStopEnforce)
        {
            /**
             * 已经强制停止了
             */
            if (SSDevCtl.m_bScanStopEnforce)
            {
                return false;
            }
            else
            {
                /**
                 * 需要强制停止
                 */
                SSDevCtl.m_bScanStopEnforce = true;
            }
        }

        // The scan thread is joined only when both the processing flag is set and a thread exists.
        // Either way the scan fields are reset afterwards.
        try
        {
            /**
             * 处理读取进程线程终了
             */
            if (m_bScanProcessing && null != m_threadScan)
            {
                //重置
                m_bEmergencyStopWait = false;
                //设置退出扫描状态
                if (!m_targetDevice.getProductName().contains("ix1500") && !m_targetDevice.getProductName().contains("ix1600")) {
                    stopGetHardwareStatusWait(false);
                } else {
                    stopGetHardwareStatusWait(true);
                }

                // This blocks until the scan thread ends. The method is synchronized, so this
                // object's monitor stays held while it waits.
                m_threadScan.join();
            }


            /**
             * 取消读取进程的资源中
             */
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;

            /**
             * [记录日志] 取消读取终了
             */
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";cancelRead() Over ", false);
            return true;
        }
        catch (InterruptedException e)
        {
            Log.e("SSDevCtl", "Failed to join scanning thread!", e);
            MyLog.e("SSDevCtl", "cancelRead: Failed to join scanning thread.", e);
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;

            /**
             * [记录日志] 取消读取失败
             */
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";cancelRead() OverErr :  Failed to join scanning thread", false);
            return false;
        }
    }

    /**
     * The status changes only while the hardware status timer exists. It becomes 2 only for ix1500
     * or ix1600 with isI true, and 3 otherwise. The target device is read only when the timer is
     * non-null.
     */
    public void stopGetHardwareStatusWait(boolean isI){

        MyLog.addLog("SSDevCtl", "stopGetHardwareStatusWait begin", false);
        if (null != m_getHardwareStatusTimer){
            if ((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")) && isI) {
                m_nScanStatus = 2;
            }
            else{
                m_nScanStatus = 3;
            }
        }
        MyLog.addLog("SSDevCtl", "stopGetHardwareStatusWait over", false);

    }

    /// <summary>
    /// 发送取消扫描命令，并等待读取线程终了
    /// </summary>
    /// <returns>成功：true，失败：false</returns>
    @Deprecated
            protected synchronized boolean cancelScan()
    {
        /**
         * 已经强制停止了
         */
        synchronized (SSDevCtl.m_bScanStopEnforce)
        {
            // This only checks the flag and never sets it. Setting it is left to cancelRead.
            if (SSDevCtl.m_bScanStopEnforce)
            {
                return false;
            }
        }

        // Send cancel command to the server.
        SSResult result = new SSResult();

        // The join is skipped when the cancel command fails, and the thread fields are left as
        // they were.
        if (!DoCancelScan(result))
        {
            return false;
        }

        try
        {
            /**
             * 中等待处理读取进程线程终了
             */
            if (m_bScanProcessing && null != m_threadScan)
            {
                m_threadScan.join();


            }

            /**
             * 取消读取进程的资源中
             */
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;
            return true;
        }
        catch (InterruptedException e)
        {
            Log.e("SSDevCtl", "Failed to join scanning thread!", e);
            MyLog.e("SSDevCtl", "cancelScan: Failed to join scanning thread!.", e);
            result.m_errMethodCall = (SSResult.enmCallErr.errJoinScanningThread);
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;
            return false;
        }
    }


    /**
     * The error codes tested are all distinct, so at most one branch applies. Null is returned for
     * any code not listed.
     */
    protected String getErrorDescription()
    {
        String strDescription = null;

        // These are the socket and packet I/O errors. All of them map to one "failed to
        // communicate" message.
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConWritePacket) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConReadPacket) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errConUnknownTarget) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errConUnknownTargetAddr) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIIllegalAnswerLength) == 0//Answer message length is different
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConCreateSocket) == 0//Socket creation error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConSetSocketOption) == 0//Socket option setting error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConGetInputStream) == 0//InputStream get error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConGetOutputStream) == 0//OutputStream get error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAISockTimeOut) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAISockIOException) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAISockClose) == 0
                )
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_scanner_communication);   //Failed to communicate with the ScanSnap
        }
        if (m_result.m_errMethodCall == SSResult.enmCallErr.errOccupiedByTool
                || m_result.m_errMethodCall == SSResult.enmCallErr.errOccupied)
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_scansnap_sending);
        }
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errReserveScannerPSWIncorrect) == 0)//Password is incorrect
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_password_NG);  //The password is incorrect
        }
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errLocalInfoUnknown) == 0)//Error to get local device information
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_other);
        }
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errBusy) == 0)//Scanner Is Busy
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_scansnap_is_busy);
        }

        return strDescription;
    }


    /**
     * The status becomes 1 even for a null password. A copy is stored, so later changes to the
     * caller's array do not affect it.
     */
    protected void setPassword(byte[] bytePassword)
    {
        m_nStatusPasswordInput = 1;
        if (null == bytePassword)
            m_bytePassword = null;
        else
            m_bytePassword = bytePassword.clone();
    }

    protected void setCancelInputPassword()
    {
        // A 200 ms pause comes first only when a password was entered. An interrupt during the
        // pause is printed and ignored.
        if (m_nStatusPasswordInput == 1)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_nStatusPasswordInput = 2;
        m_bytePassword = null;
    }

    protected void setStartInputPassword()
    {
        m_nStatusPasswordInput = 255;
    }

    /**
     * Nothing is scheduled while battery save notification or shutdown is pending, or when a timer
     * is already running. Repeated calls start at most one timer.
     */
    public void startAutoDisconnectTimer() {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Begin", false);

        if (m_bBatterySaveAdvanceNotitify || TrigShutdown)
        {
            MyLog.addLog("SSDevCtl",
                    "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Over : m_bBatterySaveAdvanceNotitify is true",
                    false);
            return;
        }
        if (m_bAutoDisconnectStarted) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Over : m_bAutoDisconnectStarted is true", false);
            return;
        }
        m_timerDisconnect = new Timer("DisconnectTimer");
        // Disconnect after 15 minutes, repeating every 15 minutes
        m_timerDisconnect.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread dies on an uncaught exception, which would cancel every later
                // run. Catching Throwable keeps the 15-minute cycle alive.
                try {
                    // While the setting wizard is in front, the run does nothing and the next
                    // period is awaited.
                    if (ServiceBindActivity.curContext instanceof MapleSettingWizardActivity) {
                        return;
                    }
                    m_ConManager.doDismissConnectCompleteDlg();
                    // Shutdown is checked again here because it may have started after the timer
                    // was scheduled.
                    if(!TrigShutdown){
                        disConnectDevice(1);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        }, 900000L, 900000L);
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Over", false);
        m_bAutoDisconnectStarted = true;
    }
	
	/**
	 * The disconnect runs on a new thread, so the caller does not block. Any Throwable is logged
	 * instead of propagating.
	 */
	public void doDisConnectDevice(final int nDisConnectMode) {
		Thread t = new Thread(){
			@Override
			public void run() {
				try
				{
					MyLog.addLog("SSDevCtl", "doDisConnectDevice : " + nDisConnectMode, false);
					disConnectDevice(nDisConnectMode);
				}catch (Throwable e){
					e.printStackTrace();
					MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： " + e, false);
				}
			}
		};
		t.start();
	}

    private void disConnectDevice(int nDisConnectMode)
    {
        MyLog.addLog("SSDevCtl", "disConnectDevice : mode is "+nDisConnectMode, false);
        // Zero or negative modes are ignored, and no progress dialog is shown for them.
        if( nDisConnectMode <= 0)
            return;
        WaitProgressManager.getInstance().setShouldShowFlag(true);
        WaitProgressManager.getInstance().showInThread(ServiceBindActivity.curContext);
        // The target is captured before any clearHostToConnect call below, so messages 209 and 413
        // still carry it.
        HostInfo hifTarget = m_ConManager.getHostInfoToConnect();
        boolean isAlertHandled = false;
        // For these modes the alert is reported to StopConnectDevice as already handled.
        if(nDisConnectMode == 3
                || nDisConnectMode == 2
                || nDisConnectMode == 5
                || nDisConnectMode == 6
                || nDisConnectMode == 7
				|| nDisConnectMode == 9) {
            isAlertHandled = true;
        }
        boolean rst = false;
        // The battery error flag is read before stopping, so the value from the scan decides
        // whether message 413 is sent.
        boolean isScanStoppedByUserManually = m_bFoundBtrErrInScan;
        // The stop runs under this object's monitor, so it cannot overlap cancelRead or
        // cancelScan. The status becomes SHUTDOWN even when the stop fails.
        synchronized (this) {
            if (nDisConnectMode == 6) {
                stopFirmUpdate();
            }

            rst = StopConnectDevice(1,isAlertHandled);
            setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_SHUTDOWN);
        }

        // The follow-up for each mode happens only when the stop succeeded. Mode 5, and modes
        // without a branch, do nothing more.
        if (rst)
        {
            // Mode 1 keeps the host to connect. Every other handled mode clears it.
            if (nDisConnectMode == 1)
            {
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Begin", false);
                m_ConManager.doDisconnectAlert(m_ConManager.getHostInfoToConnect());
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Over", false);
            }
            else if (nDisConnectMode == 8) {
                m_ConManager.clearHostToConnect();
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Begin", false);
                android.os.Message msg = android.os.Message.obtain(null, 209);
                msg.obj = hifTarget;
                m_ConManager.sendMsgToClients(msg);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Over", false);
            } else if (nDisConnectMode == 2) {
                m_ConManager.clearHostToConnect();
                if (!isScanStoppedByUserManually) {
                    Message msg = Message.obtain(null, 413);
                    msg.obj = hifTarget;
                    m_ConManager.sendMsgToClients(msg);
                }
            }
            else if (nDisConnectMode == 3)
            {
                m_bBatterySaveAdvanceNotitify = false;
                m_ConManager.clearHostToConnect();
                String strMsg = m_ConManager.getString(R.string.msg_battery_save_mode_disconnect);
                m_ConManager.doShowServiceDialog(strMsg);
            }
            else if (nDisConnectMode == 6)
            {
                m_ConManager.clearHostToConnect();
                String strMsg = m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                m_ConManager.doShowUpdateErrDlg(strMsg, 1);
            }
            // ix100 battery error
            else if (nDisConnectMode == 7) {
                MyLog.addLog("SSDevCtl", "disConnectDevice -- > DISCONNECT_MODE_IX100_BATTERY_ERR", false);
                m_ConManager.clearHostToConnect();
            }
            // ix1300 setup
            else if(nDisConnectMode == 9) {
                MyLog.addLog("SSDevCtl", "disConnectDevice -- > DISCONNECT_MODE_IX1300_SETUP", false);
                m_ConManager.clearHostToConnect();
            }
        }
        WaitProgressManager.getInstance().dismiss();

    }

    //Stop auto disconnect timer
    public void stopAutoDisconnectTimer()
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";stopAutoDisconnectTimer Begin", false);

        // This returns early without the "Over" log when no timer was started.
        if (!m_bAutoDisconnectStarted) {
            return;
        }

        if (null != m_timerDisconnect) {
            // The cancelled task is purged and the field nulled, so startAutoDisconnectTimer can
            // create a fresh timer.
            m_timerDisconnect.cancel();
            m_timerDisconnect.purge();
            m_timerDisconnect = null;
        }

        m_bAutoDisconnectStarted = false;
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";stopAutoDisconnectTimer Over", false);
    }

    // Builds a 6-byte identifier from the first 12 hex digits of ANDROID_ID

    private static byte[] getMACAddressBytes(Context context) {
        // The result is cached in a static field after the first call. For example, an ANDROID_ID
        // starting "0a1b2c3d4e5f" gives bytes 0x0A 0x1B 0x2C 0x3D 0x4E 0x5F.
        if (null == m_byteMACAddress) {
            String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                m_byteMACAddress = new byte[6];
                m_byteMACAddress[0] = (byte) Integer.parseInt(value.substring(0, 2), 16);
                m_byteMACAddress[1] = (byte) Integer.parseInt(value.substring(2, 4), 16);
                m_byteMACAddress[2] = (byte) Integer.parseInt(value.substring(4, 6), 16);
                m_byteMACAddress[3] = (byte) Integer.parseInt(value.substring(6, 8), 16);
                m_byteMACAddress[4] = (byte) Integer.parseInt(value.substring(8, 10), 16);
                m_byteMACAddress[5] = (byte) Integer.parseInt(value.substring(10, 12), 16);
            } catch (Throwable ex) {
                // 记录日志信息
                Log.e("SSDevCtl", "Failed to get local mac address bytes.", ex);
                MyLog.e("SSDevCtl", "Failed to get local mac address bytes.", ex);
                // 返回空值
                ex.printStackTrace();

                // This call returns null when the ID is null, shorter than 12 characters or not
                // hex.
                return null;
            }
        }
        return m_byteMACAddress;
    }

    public void stopConnectLoop() {
        m_bConnectLoop = false;
    }

    public void closeInterruptPdf() {

        // Only file type 2 closes a PDF and clears the stored page paths.
        if(m_scanSettings.getScanFileType() == 2)
        {
            closePDFandAddDB();
            if(strImagePageFront != null)
            {
                strImagePageFront = null;
            }

            if(strImagePageReverse != null)
            {
                strImagePageReverse = null;
            }
        }
    }

    public void savePDFForInterrupt() {
        // When the PDF is kept, a one-sided scan always closes it. Otherwise it is closed only if
        // b_pdfCreated is set.
        if(!m_ConManager.b_deletePDF)
        {
            if(m_scanSettings.getFaceToRead() == 1)
            {
                closeInterruptPdf();
            }
            else
            {
                if(b_pdfCreated)
                {
                    closeInterruptPdf();
                }
            }
        }
        else
        {
            // When the PDF is to be deleted, the file is removed if present and the PDF state is
            // reset.
            if(pdfFile != null){
                File temp = new File(pdfFile);
                if(temp.exists())
                {
                    temp.delete();
                }
                pdfFile = null;
                b_pdfCreated = false;
            }
        }
    }

    private void closePDFandAddDB()
    {
        MyLog.addLog("SSDevCtl", "closePDFandAddDB begin", false);
        Bundle b = new Bundle();
        b.putString("scan_paper_pro",m_ConManager.getResources().getString(R.string.save_PDF));
        b.putBoolean("pdf_save", true);
        b.putBoolean("pdf_created", b_pdfCreated);
        b.putString("pdf_path", pdfFile);
        // Message 304 carries the save label, the created flag and the path in a Bundle.
        Message msg = Message.obtain(null, 304);
        msg.setData(b);
        m_ConManager.sendMsgToClients(msg);
        MyLog.addLog("SSDevCtl", "closePDFandAddDB over", false);
    }

    /**
     * strSize is a file path. Its last two segments are dropped and empty segments skipped. For
     * example, "/storage/emulated/0/Scan/a.jpg" gives "/storage/emulated/0".
     */
    private long readFreeSpace(String strSize) {
        long nAvaliableSpace = 0;
        String strOutSDPath = "";
        String[] strTemp = strSize.split(File.separator);
        long szBlockSizeSD;
        long szFreeSpaceSD;
        for (int i = 0; i < strTemp.length - 2; i++) {
            if (!strTemp[i].equals("")) {
                strOutSDPath = strOutSDPath + File.separator + strTemp[i];
            }
        }

        //SD判断卡是否存在。
        String externalStorageState = Environment.getExternalStorageState();
        // With mounted external storage the root save path is measured instead, and the path built
        // from strSize is not used.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            File pathSD = new File(PreferenceManager.getRootSavePath());
            StatFs statFs = new StatFs(pathSD.getPath());
            szBlockSizeSD = statFs.getBlockSize();
            szFreeSpaceSD = statFs.getAvailableBlocks();
        } else {
            StatFs statFs = new StatFs(strOutSDPath);
            szBlockSizeSD = statFs.getBlockSize();
            szFreeSpaceSD = statFs.getAvailableBlocks();
        }

        // The result is in KB with 2048 KB held back. For example, 4096-byte blocks × 1000 free
        // give 4000 − 2048 = 1952. The size and block count are multiplied as long values, and the
        // result can go negative.
        nAvaliableSpace = (szBlockSizeSD * szFreeSpaceSD) / 1024 - 2048;//预留2M
        return nAvaliableSpace;
    }

    public boolean doSetBatterySaveMode(SSResult result)
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSetBatterySaveMode(SSResult result) : Begin", false);

        // The result is cleared first so only errors from this call are reported. The interface is
        // closed only if it was opened, and false is returned when the connect fails.
        result.clear();

                boolean bRet = false;

                if(doConnectScannerIF(result))
                {
                    bRet = setBatterySaveMode(result);
                    doCloseScannerIF();
                }

                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSetBatterySaveMode(SSResult result) : Over", false);
                return bRet;

    }



}
