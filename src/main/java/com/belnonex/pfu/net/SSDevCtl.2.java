package com.belnonex.pfu.net;

import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SSDevCtl {

	private static final String TAG = "SSDevCtl";

	// While set, doConnectAppIF keeps trying to connect.
	public volatile boolean m_bConnectLoop = false;
	//// < Attributes ( information of connecting device ) > ////

	private static HostInfo m_targetDevice = null;
	//// < Attributes ( information of connected socket ) > ////

	// The socket fd of application interface.
	private Socket m_AppIFSocket = null;

	// The input stream of application interface.
	private InputStream m_AppIFInput = null;

	// The output stream of application interface.
	private OutputStream m_AppIFOutput = null;

	/**
	 * Opens the application-interface socket to the stored target and waits for a 16-byte ACK.
	 * Returns true only when the ACK parses. On false, result holds the error and no socket or
	 * streams are kept.
	 */
	private boolean connectAppIF(SSResult result, boolean bQuickConnect) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
				+ ";connectAppIF(SSResult result) : Begin", false);

		result.clear();

		// m_targetDevice is static, so it is shared by all instances.
		if (m_targetDevice == null) {
			Log.w(TAG, "connectAppIF: Target device information disappeared.");
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
					+ ";connectAppIF(SSResult result) : Over; Err: Target device information disappeared.", false);
			return false;
		}

		InetAddress inetTarget = null;
		try {
			inetTarget = InetAddress.getByName(m_targetDevice.getIPAddress());
		} catch (UnknownHostException e) {
			Log.e(TAG, "connectAppIF: Host to connect is unknown.", e);
			MyLog.e(TAG, "connectAppIF: Host to connect is unknown.", e);
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTargetAddr;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
					+ ";connectAppIF(SSResult result) : OverErr : connectAppIF: Host to connect is unknown.", false);
			return false;
		}

		boolean connectResult = false;
		for (int iLoop = 0; iLoop < 3; iLoop++) {
			try {
				try {
					m_AppIFSocket = new Socket();
					LocalHostInfo.bindSocket(ServiceBindActivity.curContext,m_AppIFSocket);
					// A connect timeout after 3000 ms is a SocketTimeoutException, which is an
					// IOException, so the catch below handles it and may retry. The outer timeout
					// handler does not see it.
					m_AppIFSocket.connect(new InetSocketAddress(inetTarget.getHostAddress(), m_targetDevice.getPort2()), 3000);
				}
				catch (IOException e) {
					Log.e(TAG, "AI: Socket creation failed.", e);
					MyLog.e(TAG, "connectAppIF: Socket creation failed.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConCreateSocket;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Socket creation failed.", false);
					// Only a failed create or connect is retried, and up to three attempts are
					// made. The third failure, or a back press, rethrows to the outer handler,
					// which ends the loop and keeps errAIConCreateSocket.
					if (iLoop == 2 || MainActivity.m_bBackPressed) {

						for (int i = 0; i < e.getStackTrace().length; i++) {
							MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
						}

						throw e;
					}
					continue;
				}

				try {
					// Each read is limited to 100 ms. The total wait for the ACK is the limit
					// passed to recvData: 30 s normally, or 3 s for a quick connect.
					m_AppIFSocket.setSoTimeout(100);
				} catch (IOException e) {
					Log.e(TAG, "AI: Failed to set socket option.", e);
					MyLog.e(TAG, "connectAppIF: Failed to set socket option.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConSetSocketOption;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to set socket option.", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				try {
					m_AppIFInput = m_AppIFSocket.getInputStream();
				} catch (IOException e) {
					Log.e(TAG, "AI: Failed to get the input stream.", e);
					MyLog.e(TAG, "connectAppIF: Failed to get the input stream.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConGetInputStream;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to get the input stream.", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				try {
					m_AppIFOutput = m_AppIFSocket.getOutputStream();
				} catch (IOException e) {
					Log.e(TAG, "AI: Failed to get the output stream.", e);
					MyLog.e(TAG, "connectAppIF: Failed to get the output stream.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConGetOutputStream;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr :Failed to get the output stream.", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				byte[] receivedData = new byte[16];
				try {
					int receivedLength;
					if (!bQuickConnect) {
						receivedLength = recvData(m_AppIFSocket, m_AppIFInput, receivedData, (30 * 1000), 0);
					}
					else
						receivedLength = recvData(m_AppIFSocket, m_AppIFInput, receivedData, (3 * 1000), 0);

					// A reply shorter than 16 bytes ends the loop with errAIIllegalAnswerLength
					// and is not retried.
					if (receivedLength < 16) {
						Log.w(TAG, "connectAppIF: Answer Packet Length is not enough. ");
						result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
						break;
					}
					try {
						String strLog = "";
						for (int iLoop1 = 0; iLoop1 < 16; iLoop1++) {
							// With %02X a negative byte prints unsigned, so -1 is logged as "0xFF
							// ".
							strLog += String.format("0x%02X ",receivedData[iLoop1]);
						}

						MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";connectAppIF-Response packet:" + strLog, false);
					} catch (Exception e) {
						// Logging of the response packet is best effort.
					}
				} catch (SocketTimeoutException e) {
					Log.w(TAG, "AI: Failed to read the connection ACK packet.(SocketTimeoutException)", e);
					MyLog.e(TAG, "connectAppIF: Failed to read the connection ACK packet.(SocketTimeoutException)", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to read the connection ACK packet.(SocketTimeoutException," +e.getMessage()+")", false);

					throw e;
				} catch (IOException e) {
					Log.w(TAG, "AI: Failed to read the connection ACK packet.(IOException)", e);
					MyLog.e(TAG, "connectAppIF: Failed to read the connection ACK packet.(IOException)", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to read the connection ACK packet.(IOException," +e.getMessage()+")", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				////// check the ACK packet. ///////
				if (!parseAppIFAnswer(receivedData, result)) {
					Log.w(TAG, "AI: App interface connection ACK packet is incorrect. Status is " + result.m_errMethodCall);
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) :parseAppIFAnswer Err :App interface connection ACK packet is incorrect. Status is "+result.m_errMethodCall, false);
					break;
				}

				connectResult = true;
				break;
			} catch (SocketTimeoutException e) {
				Log.w(TAG, "AI: Timeout occurred during connection.");
				if (result.m_errMethodCall == SSResult.enmCallErr.errNone)
					result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
						+ ";connectAppIF(SSResult result) : OverErr : Timeout occurred during connection.", false);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				if (result.m_errMethodCall == SSResult.enmCallErr.errNone)
					result.m_errMethodCall = SSResult.enmCallErr.errAISockIOException;
				break;
			} catch (Exception e) {
				Log.e(TAG, "AI: Socket creation failed.", e);
				MyLog.e(TAG, "connectAppIF: Socket creation failed.(Other Exception)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockIOException;
				MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
						+ ";connectAppIF(SSResult result) : OverErr : Socket creation failed.", false);
				break;
			}
		}

		// On failure the streams and socket are closed and set to null, so a later doCloseAppIF
		// finds nothing to close.
		if (connectResult == false) {
			try {
				if (m_AppIFInput != null) {
					m_AppIFInput.close();
					m_AppIFInput = null;
				}
				if (m_AppIFOutput != null) {
					m_AppIFOutput.close();
					m_AppIFOutput = null;
				}
				if (m_AppIFSocket != null) {
					if (m_AppIFSocket.isClosed() == false) m_AppIFSocket.close();
					m_AppIFSocket = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "AI:Failed to close the socket and streams.", e);
				MyLog.e(TAG, "connectAppIF: Failed to close the socket and streams.", e);
				// A close failure is recorded only if no earlier error was set, so the original
				// cause is reported.
				if (result.m_errMethodCall == SSResult.enmCallErr.errNone)
					result.m_errMethodCall = SSResult.enmCallErr.errAISockClose;

				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
						+ ";connectAppIF(SSResult result) : OverErr : Failed to close the socket and streams.", false);
				for (int i = 0; i < e.getStackTrace().length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
				}

			}
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
				+ ";connectAppIF(SSResult result) : Over", false);
		return connectResult;
	}

	/**
	 * After the first failed connectAppIF, iLoop reaches 1 and the loop ends, so connectAppIF runs
	 * at most once per call.
	 */
	private boolean doConnectAppIF(SSResult result, boolean bQuickConnect) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
				+ ";doConnectAppIF(SSResult result) : Begin", false);

		int iLoop = 0;
		boolean boolRet = true;

		result.clear();
		// If m_bConnectLoop is false on entry, no connection is tried and true is still returned.
		while (m_bConnectLoop&&boolRet) {
			if (connectAppIF(result, bQuickConnect) == true) break;

			iLoop++;
			if (iLoop >= 1) {
				Log.d(TAG, "AI: Connection retry is over.");
				boolRet = false;
				break;
			}

		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
				+ ";doConnectAppIF(SSResult result) : Over", false);
		return boolRet;
	}

	/**
	 * Closes input, then output, then the socket. Returns false if any close throws.
	 */
	public boolean doCloseAppIF() {

		boolean boolRet = true;

		try {
			if (m_AppIFInput != null) {
				m_AppIFInput.close();
				m_AppIFInput = null;
			}
			if (m_AppIFOutput != null) {
				m_AppIFOutput.close();
				m_AppIFOutput = null;
			}
			if (m_AppIFSocket != null) {
				if (m_AppIFSocket.isClosed() == false) m_AppIFSocket.close();
				m_AppIFSocket = null;
			}

		} catch (IOException e) {
			Log.e(TAG, "AI:Failed to close the socket and streams.", e);
			MyLog.e(TAG, "doCloseAppIF: Failed to close the socket and streams.", e);

			for (int i = 0; i < e.getStackTrace().length; i++) {
				MyLog.addLog("SSDevCtl", "IOException.e="+ e.getStackTrace()[i].toString(), false);
			}

			boolRet = false;
		}

		return boolRet;

	}

}
