package com.belnonex.pfu.net;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSDevCtl
{
	public static ConnectionManager m_ConManager;

	private Socket m_ScannerIFSocket = null;
	private InputStream m_ScannerIFInput = null;
	private byte[] m_readBytes = null;
	private byte[] m_readFileBytes = null;


	/**
	 * The function is used for parsing from scanner answer.
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */

	private boolean parseScannerCommandAnswer(byte[] data, SSResult ret) {
		int nDataSize;
		int nKeyCode;
		ByteBuffer buf;
		int nPostBufSize;

		MyLog.addLog("SSDevCtl",
		        "Current Thread id :" + Thread.currentThread().getId()
		                + ";parseScannerCommandAnswer : Begin", false);
		ret.clear();

		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerCommandAnswer : OverErr : data is null",
			        false);
			return false;
		}

		buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		// 读数据头
		nDataSize = buf.getInt();
		// 判断长度是否一致
		if (data.length != nDataSize) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerCommandAnswer : OverErr : "
			        + "data.length != nDataSize", false);
			return false;
		}
		// 判断标识头是否匹配
		nKeyCode = buf.getInt();

		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerCommandAnswer : OverErr : "
			        + "SSDef.KEY_CODE != buf.getInt()", false);
			return false;
		}
		// 状态信息
		ret.m_nStatus = buf.getInt();
		ret.m_nScanStatus = buf.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		buf.get(reserved);

		nPostBufSize = nDataSize - 40;
		m_readBytes = nPostBufSize <= 0 ? null : new byte[nPostBufSize];
		// 读取命令头之后的数据
		if (nPostBufSize > 0) {
			buf.get(m_readBytes);
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerCommandAnswer : Over", false);
		return (ret.m_nStatus == 0);
	}


	/**
	 * Parses the READ command answer and receives the data that follows it.
	 * 
	 * @param param
	 *            :The read parameters.
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */
	private boolean parseScannerReadCommandAnswer(SSReadParams param, byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerReadCommandAnswer Begin ", false);
		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer buf;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerReadCommandAnswer Over "
			        + " Err : Failed to check param", false);
			return false;
		}
		// 解码数据
		buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = buf.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerReadCommandAnswer"
			                + " Over  Err : data length incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = buf.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerReadCommandAnswer Over"
			                + "  Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = buf.getInt();
		ret.m_nScanStatus = buf.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		buf.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		// 判断实际数据是否大于0
		if (nPostBufSize > 0) {
			// 图像数据的第一个包: 通知客户端正在接收数据
			if (param.nDataType == 0
			        && param.nSequenceID == 0) {
				Bundle parmsData = new Bundle();
				parmsData.putString(
				        "scan_paper_pro",
				        String.format(m_ConManager
				                .getString(R.string.scaner_data_receiving_progress),
				                ConnectionManager.m_nCurPageNumber));
				Message msg = Message
				        .obtain(null, 304);
				msg.setData(parmsData);
				m_ConManager.sendMsgToClients(msg);
			}

			int totalBytesRcvd; // Total bytes received
			try {
				if (param.nDataType == 0) {
					if ((m_readFileBytes == null)
					        || (m_readFileBytes.length != nPostBufSize)) {
						m_readFileBytes = new byte[nPostBufSize];
					}
					// 接收数据
					totalBytesRcvd = recvData(m_ScannerIFSocket,
					        m_ScannerIFInput, m_readFileBytes,
					        120000, 0);
					MyLog.d("SSDevCtl", "reveice image data:" + totalBytesRcvd + "KB");
				} else {
					if ((m_readBytes == null)
					        || (m_readBytes.length != nPostBufSize)) {
						m_readBytes = new byte[nPostBufSize];
					}
					// 接收数据
					totalBytesRcvd = recvData(m_ScannerIFSocket,
					        m_ScannerIFInput, m_readBytes,
					        120000, 0);
				}
				// 流结束

				MyLog.addLog("SSDevCtl", "Socket communication end(DoRead)", false);

			} catch (SocketTimeoutException e) {

				Log.w("SSDevCtl", "Failed to read the READ command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerReadCommandAnswer: "
				        + "Failed to read the READ command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerReadCommandAnswer Over "
				        + " Err : Failed to read the READ command answer."
				        + "(SocketTimeoutException," + e.getMessage() + ")",
				        false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the READ command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerReadCommandAnswer: "
				        + "Failed to read the READ command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerReadCommandAnswer Over "
				        + " Err : Failed to read the READ command answer."
				        + "(IOException," + e.getMessage() + ")", false);

				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}

				return false;
			}

			if (totalBytesRcvd < nPostBufSize) {
				Log.w("SSDevCtl", "parseScannerReadCommandAnswer: "
				        + "Answer Packet Length is not enough. ");
				ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + "; Answer Packet Length is not enough."
				        + "TotalBytesRcvd: "
				        + totalBytesRcvd, false);
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerReadCommandAnswer Over "
				        + " Err : Answer Packet Length is not enough.", false);
				return false;

			}

		} else {
			if (param.nDataType == 0) {
				m_readFileBytes = null;
			} else {
				m_readBytes = null;
			}
			MyLog.addLog("SSDevCtl", "Socket communication end(DoRead)", false);

		}

		MyLog.addLog(
		        "SSDevCtl",
		        "Current Thread id :" + Thread.currentThread().getId()
		                + ";parseScannerReadCommandAnswer Over ", false);
		return (ret.m_nStatus == 0);

	}


	/**
	 * The function is used for parsing from scanner answer. |Content info of the
	 * StartJob command answer:| ----------------------------------------
	 * |Field |Size (byte)| ---------------------------------------- |nDataSize
	 * |4 | ---------------------------------------- |KeyCode |4 |
	 * ---------------------------------------- |status |4 |
	 * ---------------------------------------- |scanStatus |4 |
	 * ---------------------------------------- |Reserved |24 |
	 * ----------------------------------------
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */
	private boolean parseScannerStartJobCommandAnswer(byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerStartJobCommandAnswer Begin", false);
		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer bb = null;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerStartJobCommandAnswer Over "
			        + " Err : Failed to check param", false);
			return false;
		}
		// 解码数据
		bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = bb.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerStartJobCommandAnswer Over "
			                + " Err : data length incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = bb.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerStartJobCommandAnswer Over "
			                + " Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = bb.getInt();
		ret.m_nScanStatus = bb.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		bb.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		int totalBytesRcvd; // Total bytes received
		if (nPostBufSize > 0) {
			try {
				m_readBytes = new byte[nPostBufSize];
				totalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
				        m_readBytes, 120000, 0);
				MyLog.addLog("SSDevCtl", "Socket communication end(startJob)", false);

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the StartJob command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerStartJobCommandAnswer: "
				        + "Failed to read the StartJob command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerStartJobCommandAnswer Over "
				        + " Err : Failed to read the StartJob command answer."
				        + "(SocketTimeoutException," + e.getMessage() + ")",
				        false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the StartJob command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerStartJobCommandAnswer: "
				        + "Failed to read the StartJob command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerStartJobCommandAnswer Over "
				        + " Err : Failed to read the StartJob command answer."
				        + "(IOException," + e.getMessage() + ")", false);
				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}
				return false;
			}

			if (totalBytesRcvd < nPostBufSize) {
				Log.w("SSDevCtl", "parseScannerStartJobCommandAnswer: "
				        + "Answer Packet Length is not enough. ");
				ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerStartJobCommandAnswer Over "
				        + " Err : Answer Packet Length is not enough.", false);
				return false;

			}

		} else {
			m_readBytes = null;
			MyLog.addLog("SSDevCtl", "Socket communication end(startJob)", false);

		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerStartJobCommandAnswer Over", false);
		return (ret.m_nStatus == 0);

	}

	/**
	 * The function is used for parsing from scanner answer.
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */

	private boolean parseScannerInquiryCommandAnswer(byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerInquiryCommandAnswer Begin", false);

		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer bb = null;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}
		// 解码数据
		bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = bb.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerInquiryCommandAnswer Over "
			                + " Err : data length incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = bb.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerInquiryCommandAnswer Over "
			                + " Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = bb.getInt();
		ret.m_nScanStatus = bb.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		bb.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		if (nPostBufSize > 0) {
			try {
				m_readBytes = new byte[nPostBufSize];
				int totalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
				        m_readBytes, 120000, 0);
				if (totalBytesRcvd < nPostBufSize) {
					Log.w("SSDevCtl", "parseScannerInquiryCommandAnswer: "
					        + "Answer Packet Length is not enough. ");
					ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
					        + Thread.currentThread().getId()
					        + ";parseScannerInquiryCommandAnswer Over "
					        + " Err :Answer Packet Length is not enough.", false);
					return false;

				}

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the Inquiry command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerInquiryCommandAnswer: "
				        + "Failed to read the Inquiry command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerInquiryCommandAnswer Over "
				        + " Err : Failed to read the Inquiry command answer"
				        + "(SocketTimeoutException," + e.getMessage() + ")",
				        false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the Inquiry command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerInquiryCommandAnswer: "
				        + "Failed to read the Inquiry command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerInquiryCommandAnswer Over "
				        + " Err : Failed to read the Inquiry command answer"
				        + "(IOException," + e.getMessage() + ")", false);
				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}
				return false;
			}

		} else {
			m_readBytes = null;
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerInquiryCommandAnswer Over", false);
		return (ret.m_nStatus == 0);

	}

	/**
	 * The function is used for parsing from scanner answer.
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */

	private boolean parseScannerGetHardwareStatusCommandAnswer(byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerGetHardwareStatusCommandAnswer Begin ", false);

		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer bb = null;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerGetHardwareStatusCommandAnswer Over "
			        + " Err : Failed to check param", false);
			return false;
		}
		// 解码数据
		bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = bb.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerGetHardwareStatusCommandAnswer Over "
			                + " Err : data size incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = bb.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerGetHardwareStatusCommandAnswer Over "
			                + " Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = bb.getInt();
		ret.m_nScanStatus = bb.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		bb.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		int totalBytesRcvd; // Total bytes received
		if (nPostBufSize > 0) {
			try {
				m_readBytes = new byte[nPostBufSize];
				totalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
				        m_readBytes, 120000, 0);

				MyLog.addLog("SSDevCtl", "Socket communication end(getHardwareStatus)", false);

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the GetHardwareStatus command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerGetHardwareStatusCommandAnswer: "
				        + "Failed to read the GetHardwareStatus command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog(
				        "SSDevCtl",
				        "Current Thread id :" + Thread.currentThread().getId()
				                + ";parseScannerGetHardwareStatusCommandAnswer Over "
				                + " Err : Failed to read the GetHardwareStatus command answer."
				                + "(SocketTimeoutException," + e.getMessage()
				                + ")", false);
				return false;
			} catch (IOException e) {

				Log.w("SSDevCtl", "Failed to read the GetHardwareStatus command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerGetHardwareStatusCommandAnswer: "
				        + "Failed to read the GetHardwareStatus command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerGetHardwareStatusCommandAnswer Over "
				        + " Err : Failed to read the GetHardwareStatus command answer."
				        + "(IOException," + e.getMessage() + ")", false);
				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}
				return false;
			}

			if (totalBytesRcvd < nPostBufSize) {
				Log.w("SSDevCtl", "parseScannerGetHardwareStatusCommandAnswer: "
				        + "Answer Packet Length is not enough. ");
				ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog(
				        "SSDevCtl",
				        "Current Thread id :" + Thread.currentThread().getId()
				                + ";parseScannerGetHardwareStatusCommandAnswer Over "
				                + " Err : Answer Packet Length is not enough.",
				        false);
				return false;

			}

		} else {
			m_readBytes = null;
			MyLog.addLog("SSDevCtl", "Socket communication end(getHardwareStatus)", false);
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerGetHardwareStatusCommandAnswer Over ", false);
		return (ret.m_nStatus == 0);
	}
}
