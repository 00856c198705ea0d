package com.belnonex.pfu.net;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.EditActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.EnvironmentActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.FirmUpdateActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivityExtendsActicity;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ReadmeActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that finds scanners, keeps the connection alive with heartbeats, and ends file transfer.
 * Each timer and its lock object belong to this instance.
 */
public class ConnectionManager extends Service {

	private static final String TAG = "Service";

	// 接続状態を保持するEnum値
	public enum enmConnectionStatus {
		CON_STATUS_IDLE, // アイドル
		CON_STATUS_CONNECTING, // 接続中
		CON_STATUS_CONNECTED, // 接続済み
		CON_STATUS_CONNECTFAILED, // 接続失敗
		CON_STATUS_SHUTDOWN, // Wifi遮断
		CON_STATUS_CONNECTCANCELED // 接続キャンセル
	}
	//スキャナのファーム更新状態を保持するEnum値
	public enum enmScannerFirmUpdateStatus {
		SCANNER_FIRM_UPDATE_STATUS_START, //ファーム更新開始
		SCANNER_FIRM_UPDATE_STATUS_SENDING, //ファーム送信中
		SCANNER_FIRM_UPDATE_STATUS_UPDATING, //ファーム更新中
		SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC, //更新成功
		SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR, //更新失敗
	}

	/**
	 * These flags are static, so they are shared by every instance and visible to other classes.
	 */
	public static boolean m_bFindDevice = false;
	public static boolean m_isShutdownIn = false;
	public static boolean m_bIsAutoConnect = true;

	private DeviceFinder m_deviceFinder = null; //スキャナー検出及び接続管理
	private FileTransfer m_fileTransfer = null; //ファイル転送
	private int m_cntReconnectTargetHostInfo; //再接続処理のカウンタ
	private int m_cntRetryFindTargetHostInfo; //接続先検索のリトライカウンタ
	private HostListArray m_hostList; //検出したスキャナー一覧
	private int m_nInterval; //応答待ち時間（ミリ秒）
	private int m_nReceivePort; //受信ポート
	private int m_nServerPort; //送信ポート
	// 接続先チェック用タイマー
	private Timer m_timerFindTargetHostInfo = null;
	// 再接続チェック用タイマー
	private Timer m_timerReconnectTargetInfo = null;
	private boolean m_bAutoUpdate = false; // 自動ファームウェア更新
	private String m_strDir = null; //スキャンファイル保存先ディレクトリ
	/**
	 * Volatile so a change made on one thread is seen by startConnect on another.
	 */
	private volatile boolean m_bRunning = false; //接続状態
	private Object m_stopFindHostTimerobj = new Object();
	private Object m_stopUniSendTimerobj = new Object();
	private Handler handler = new Handler();

	/**
	 * 接続先スキャナー検索を開始します
	 *
	 * @param isAutoConnect 自動接続フラグ
	 * @param isIPSpecify 優先順の接続先直接指定
	 * @return true…起動完了 false…起動失敗
	 */
	private boolean startDeviceFinding(final boolean isAutoConnect, final boolean isIPSpecify) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		if (LocalHostInfo.getInstance(this) == null) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (WIFI shutdown during startDeviceFinding call.)");
			closeScanSnapSearchingDlg();
			return false;
		}
		PreferenceInfo prefInfo = PreferenceManager.getInstance(this).getInfo();
		m_nReceivePort = prefInfo.getRecvPort();
		m_nServerPort = prefInfo.getSendPort();
		// The preference is in seconds and is stored in milliseconds, e.g. 3 becomes 3000.
		m_nInterval = prefInfo.getResponseWaitTime() * 1000;
		m_bAutoUpdate = prefInfo.getAutoUpdate();
		boolean isAutoConnectPref = prefInfo.getAutoConnect();
		boolean isAutoConnectWizard = prefInfo.getAutoConnectFromWizard();
		String ipAddress = prefInfo.getIPAddress();
		// A saved host is seeded only when no connect target is chosen yet, an IP is stored, and
		// the toggle flag is off. An existing target is never overwritten.
		if ((m_hostList.getHostInfoToConnect() == null) && (ipAddress != null) && (!ServiceBindActivity.m_toggle_check_change)) {
			String serviceName = prefInfo.getHostName();
			int servicePort = prefInfo.getHostType();
			String scannerType = prefInfo.getScannerType();
			m_hostList.specifyHost(new String(ipAddress), serviceName, servicePort, scannerType);
		}
		m_strDir = new String(prefInfo.getDataPath());
		MyLog.addLog(TAG, "checkPortNum("+m_nReceivePort+","+m_nServerPort+")",false);
		// A failed port check is not fatal. It only posts a toast, and device finding below still
		// starts.
		if (checkPortNum(m_nReceivePort, m_nServerPort)) {
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceiving(m_nReceivePort))) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (!m_deviceFinder.StartServerReceiving(m_nReceivePort))");
				closeScanSnapSearchingDlg();
				return false;
			}
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))");
				closeScanSnapSearchingDlg();
				return false;
			}
		} else {
			Runnable runnableToast = new Runnable() {
				@Override
				public void run() {
					try {
						MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5 * 1000);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			};
			// The toast is posted through handler, so it runs on the thread that created the
			// service rather than the caller's thread.
			handler.post(runnableToast);
		}

		// スキャナ検索開始
		if (!m_deviceFinder.StartDeviceFinding(false, 1000,
				m_nServerPort, m_nReceivePort, isIPSpecify)) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (m_deviceFinder.StartDeviceFinding(false, FINDING_INTERVAL_AUTO)");
			closeScanSnapSearchingDlg();
			return false;
		}
		// 優先順のIPアドレス接続先にUNICASTを送信
		if (isAutoConnect && !isIPSpecify) {
			int serviceType = prefInfo.getHostType();
			// Host type 48 sends with the flag true and the saved scanner type. Any other type
			// sends false and no product name.
			if (serviceType == 48) {
				m_deviceFinder.SendUnicast(ipAddress, true, m_nServerPort,
					m_nReceivePort, prefInfo.getScannerType());
			} else {
				m_deviceFinder.SendUnicast(ipAddress, false,
						m_nServerPort, m_nReceivePort, null);
			}
		}

		/*
		 * ファームアップデート画面でファーム更新中の場合は、ここで終了する
		 */
		if (ServiceBindActivity.curContext instanceof FirmUpdateActivity) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " FirmUpdate Activity");
			enmScannerFirmUpdateStatus curFirmStatus = getFirmUpdateStatus();
			if(curFirmStatus == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End -> Firm Updating!!");
				closeScanSnapSearchingDlg();
				return true;
			}
		}
        if (ServiceBindActivity.m_toggle_check_change){
            MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " End (ServiceBindActivity.m_toggle_check_change)");
			closeScanSnapSearchingDlg();
            return true;
        }
		// 自動接続でない場合は、ここで終了します
		if (isAutoConnect && !isAutoConnectPref && !isAutoConnectWizard) {
			m_hostList.clearHostToConnect();
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (bAutoConnect && !m_bAutoConnect)");
			closeScanSnapSearchingDlg();
			return true;
		}

		// 接続先リストのチェックを開始します
		m_bIsAutoConnect = isAutoConnect;
		m_bFindDevice = true;
		m_cntRetryFindTargetHostInfo = 0;
		try {
			sendMsgToClients(Message.obtain(null, 303));
			m_timerFindTargetHostInfo = new Timer("CheckHostTimer");
			// Every timer body catches Throwable because an exception escaping a TimerTask ends
			// the Timer thread and cancels all later runs. The first check runs at once (delay 0),
			// then every 1000 ms.
			m_timerFindTargetHostInfo.scheduleAtFixedRate(
				new TimerTask() {
					@Override
					public void run() {
						try {
							checkHostInfoToConnect(isAutoConnect, isIPSpecify);
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
						}
					}
				}, 0, 1000);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (new Timer(CheckHostTimer))");
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "Failed to set up the host check timer.", e);
			MyLog.e(TAG, "Failed to set up the host check timer.", e);
			e.printStackTrace();
			closeScanSnapSearchingDlg();
			return false;
		}
	}

	/**
	 * 指定したスキャナー名の接続先が検出されていれば、その接続先への接続を開始します。
	 * (呼び出し回数が4回を超えた場合は検索を停止し、エラーダイアログを表示します。)
	 * @param serviceName
	 */
	public void checkScannerNameToConnect(String serviceName) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		// 接続先の検出を待機し、最終的に接続先が存在しない場合は T.O. させる
		m_cntRetryFindTargetHostInfo++;
		// The counter is incremented first, so the fifth call is the first to stop finding and
		// report failure.
		if (m_cntRetryFindTargetHostInfo > 4) {
			stopDeviceFinding();
			MyLog.d(TAG, "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED) 2 "+Thread.currentThread().getStackTrace()[2].getMethodName());
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED);
			doShowServiceDialog(getString(R.string.err_msg_no_scanner_specified));
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End ");
		}

		HostInfo hostInfo = m_hostList.getSpecifiedNameHostInfo(serviceName);
		if (hostInfo != null) {
				// スキャナー名に一致する接続先があれば、接続先に設定する
			m_hostList.setHostInfoToConnect(hostInfo);
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTING);
		}
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End 5");
	}

	/**
	 * Returns false at once when m_isShutdownIn is set, and otherwise returns whether finding is
	 * now running.
	 */
	public boolean startConnect(Context context) {
		boolean bSync = false;
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		if (m_isShutdownIn) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End m_isShutdownIn");
			return false;
		}
		// A second start while running returns true without restarting anything.
		if (m_bRunning) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End m_bRunning");
			return true;
		}
		// Earlier actions are stopped before finding starts, and stopped again on failure so
		// nothing is left half-started.
		stopAllActions(bSync);
		m_bRunning = startDeviceFinding(context);
		if (!m_bRunning) {
			stopAllActions(bSync);
		}
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
		return m_bRunning;
	}

    /**
     *  受信ポートがスキャナーの送信ポートを使用していないか判定する
     *  52217ポートを使用していないか判定する
     *  各ポートをオープンできるか判定する
     *
     * @param receivePortNum 受信ポート番号
     * @param sendPortNum 送信ポート番号
     * @return ポートが利用可能か
     */
    private boolean checkPortNum(int receivePortNum, int sendPortNum) {
		MyLog.addLog(TAG, "checkPortNum("+m_nReceivePort+","+m_nServerPort+")",false);

		MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " start",false);
		// A receive port equal to the send port, or equal to 52217, is rejected before any socket
		// is opened.
		if((receivePortNum == sendPortNum) || (receivePortNum == 52217)) {
			MyLog.e(TAG, "(receivePort == nSendPort) || (receivePort == 52217)!");
			MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (m_nReceivePort == m_nServerPort) || (m_nServerPort == 52217)",false);
			return false;
		}
		// TCP受信が未開始なら、受信ポートをオープンできるか確認する
		if(m_deviceFinder != null && !m_deviceFinder.isServerReceivingStarted()) {
			ServerSocket receiveTcpSocket = null;
			try {
				// The probe socket is closed in finally, so the port is free again for
				// StartServerReceiving.
				receiveTcpSocket = new ServerSocket(receivePortNum);
			} catch(IOException e) {
				e.printStackTrace();
				MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ "1 over(ServerSocket IOException) +" + e.toString(),false);
					return false;
			} finally {
				try {
					if (receiveTcpSocket != null) {
						receiveTcpSocket.close();
					}
				} catch (IOException e) {
					MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
							+ "2 over(DatagramSocket SocketException)" + e.toString(), false);
					e.printStackTrace();
				}
			}
		}
		// Same probe for UDP, skipped while UDP receiving is already running.
		if(m_deviceFinder != null && !m_deviceFinder.isServerReceivingUDPStarted()) {
			DatagramSocket receiveUdpSocket = null;
			try {
				receiveUdpSocket = new DatagramSocket(receivePortNum);
			} catch (SocketException e) {
				e.printStackTrace();
				MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ "3 over(DatagramSocket SocketException)" + e.toString(),false);
					return false;
			} finally {
				try {
					if (receiveUdpSocket != null) {
						receiveUdpSocket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
							+ "4 over(DatagramSocket SocketException)" + e.toString(), false);
				}
			}
		}
		MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " over",false);
		return true;
    }

    public void startServerReceiving(boolean bCheckIPAddress) {
		// ポートが利用できるか判定する
		if(checkPortNum(m_nReceivePort, m_nServerPort)) {
			m_deviceFinder.StartServerReceiving(m_nReceivePort);
			m_deviceFinder.StartServerReceivingUDP(m_nReceivePort);
		} else {
			// The port error is shown only when the caller asks for it; otherwise a failed check
			// leaves receiving unstarted without notice.
			if(bCheckIPAddress) {
				Runnable runnableToast = new Runnable() {
					@Override
					public void run() {
						try {
							MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5 * 1000);
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}
				};
				handler.post(runnableToast);
			}
		}
    }

	/**
	 * 直接指定したIPアドレスのスキャナーとの接続を開始します。
	 *
	 * @param ipAddress
	 *            接続先IPアドレス
	 * @param isNewVersion
	 * @return true…起動完了 false…起動失敗
	 */
	private boolean startDeviceFindingUnicast(String ipAddress, boolean isNewVersion, String productName) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");

		m_deviceFinder.SendUnicast(ipAddress, isNewVersion,
				m_nServerPort, m_nReceivePort, productName);
		// いったん0へリセット
		m_cntRetryFindTargetHostInfo = 0;
		try {
			// 既存のタイマーを破棄
			synchronized(m_stopFindHostTimerobj) {
				if (m_timerFindTargetHostInfo != null) {
					m_timerFindTargetHostInfo.cancel();
					m_timerFindTargetHostInfo.purge();
					m_timerFindTargetHostInfo = null;
				}
			}
			// 接続先リストのチェックを開始します
			m_bIsAutoConnect = false;
			sendMsgToClients(Message.obtain(null, 303));
			m_timerFindTargetHostInfo = new Timer("CheckHostTimer");
			m_timerFindTargetHostInfo.scheduleAtFixedRate(
					new TimerTask() {
						@Override
						public void run() {
							try {
								checkHostInfoToConnect(false, false);
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
							}
						}
					}, 500, 1000);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End");
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "Failed to set up the host check timer.", e);
			MyLog.e(TAG, "Failed to set up the host check timer.", e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 再接続先へのユニキャスト送信と、再接続チェックのタイマーを開始します。
	 *
	 * @param ipAddress
	 * @param productName
	 * @return true…起動完了 false…起動失敗
	 */
	private boolean startReconnectFindingUnicast(String ipAddress, String productName) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		m_deviceFinder.StartSendUnicast(ipAddress, true,
				m_nServerPort, m_nReceivePort, productName);
		// いったん0へリセット
		m_cntReconnectTargetHostInfo = 0;
		try {
			m_bIsAutoConnect = true;
			sendMsgToClients(Message.obtain(null, 303));
			m_timerReconnectTargetInfo = new Timer("ReconnectTargetHostTimer");
			m_timerReconnectTargetInfo.scheduleAtFixedRate(
					new TimerTask() {
						@Override
						public void run() {
							try {
								checkHostInfoToReConnect(false);
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
							}
						}
					}, 500, 1000);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End");
			return true;
	 	} catch (Throwable e) {
			Log.e(TAG, "Failed to set up the host check timer.", e);
			MyLog.e(TAG, "Failed to set up the host check timer.", e);
			e.printStackTrace();
			return false;
		}
	}

	private boolean startHeartBeating(boolean isPreheat) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");

		// ネットワーク情報が取得できなければ接続失敗で終了
		if (LocalHostInfo.getInstance(this) == null) {
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (CON_STATUS_CONNECTFAILED)");
			return false;
		}

		// Stopping finding also stops both receivers and the host check timer, so the receivers
		// are restarted below on the configured port.
		stopDeviceFinding();
		// As in startDeviceFinding, a failed port check only skips restarting the receivers.
		if(checkPortNum(m_nReceivePort, m_nServerPort)) {
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceiving(m_nReceivePort))) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (StartServerReceiving error!)");
				return false;
			}
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))) {
				MyLog
						.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
								+ " End (StartServerReceivingUDP error!)");
				return false;
			}
		}
		// Heartbeat finding uses the response wait interval from preferences, while the initial
		// search uses a fixed 1000.
		if ((m_deviceFinder != null)
				&& (false == m_deviceFinder.StartDeviceFinding(!isPreheat, m_nInterval,
						m_nServerPort, m_nReceivePort, false))) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (StartDeviceFinding error)");
			return false;
		}
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
		return true;
	}

	/**
	 * スキャナ検出を終了します
	 */
	private void stopDeviceFinding() {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// The static flag is cleared before anything is stopped, so other code sees finding as
		// ended right away.
		m_bFindDevice = false;

		if (m_deviceFinder != null) {
			m_deviceFinder.StopDeviceFinding();
			m_deviceFinder.StopServerReceiving();
			m_deviceFinder.StopServerReceivingUDP();
		}
		synchronized(m_stopFindHostTimerobj) {
			if (m_timerFindTargetHostInfo != null) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (m_timerFindTargetHostInfo != null)");
				m_timerFindTargetHostInfo.cancel();
				m_timerFindTargetHostInfo.purge();
				m_timerFindTargetHostInfo = null;
			}
		}
	}

	/**
	 * スキャナ検出とユニキャスト送信を終了します。
	 */
	public void terminateDeviceFinding() {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

		m_bFindDevice = false;

		if (m_deviceFinder != null) {
			m_deviceFinder.StopDeviceFinding();
		}
		synchronized(m_stopFindHostTimerobj) {
			if (m_timerFindTargetHostInfo != null) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " (m_timerFindTargetHostInfo != null)");
				m_timerFindTargetHostInfo.cancel();
				m_timerFindTargetHostInfo.purge();
				m_timerFindTargetHostInfo = null;
			}
		}
		stopUnicastSending();
        MyLog.d(TAG, "terminateDeviceFinding");
		enmConnectionStatus moveStatus = getConStatus();
		// 自動接続中で接続先があり、Wifi遮断状態の場合は自動接続を解除する
		if (m_bIsAutoConnect && (getHostInfoToConnect() != null)
				&& (moveStatus.compareTo(enmConnectionStatus.CON_STATUS_SHUTDOWN) == 0)) {
			m_bIsAutoConnect = false;
			m_hostList.clearHostToConnect();
            MyLog.d(TAG, "stop the AutoConnect fields");
		}
	}

	/**
	 * 再接続処理のタイマーを停止します。
	 */
	private void stopUnicastSending() {
		// Guards the reconnect timer against concurrent stops; a second call finds it null and
		// does nothing.
		synchronized(m_stopUniSendTimerobj) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
			if (m_deviceFinder != null) {
				m_deviceFinder.stopUnicastSending();
			}
			if (m_timerReconnectTargetInfo != null) {
				MyLog.d(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " (m_timerReconnectTargetInfo != null)");
				m_timerReconnectTargetInfo.cancel();
				m_timerReconnectTargetInfo.purge();
				m_timerReconnectTargetInfo = null;
			}
		}
	}

	/**
	 * ファイル転送を終了します
	 */
	private void stopFileTransfering() {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		if (m_fileTransfer != null) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " (m_fileTransfer != null)");
			m_fileTransfer.StopConnectDevice();
			m_fileTransfer.StopFileTransfer();
			// The field is cleared after stopping, so a repeated call is a no-op and shows no
			// second toast.
			m_fileTransfer = null;
			// && binds tighter than ||, so the edit-view flag applies only to PreviewActivity; the
			// other four screens always get the disconnect toast.
			if (ServiceBindActivity.curContext instanceof PreviewActivity && PreviewActivity.m_isEditView ||
					ServiceBindActivity.curContext instanceof EditActivity ||
					ServiceBindActivity.curContext instanceof EnvironmentActivity ||
					ServiceBindActivity.curContext instanceof MoveFileActivityExtendsActicity ||
					ServiceBindActivity.curContext instanceof ReadmeActivity){
				// The message is read here and captured by the runnable, which shows it for 5 *
				// 1000 = 5000 ms.
				final String strMsg = getResources().getString(R.string.msg_pc_diconnect);
				Runnable runnableToast = new Runnable() {
					@Override
					public void run() {
						try {
							MyToast.showMyToast(ServiceBindActivity.curContext, strMsg, 5 * 1000);
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}
				};
				handler.post(runnableToast);
			}
		}
	}
}
