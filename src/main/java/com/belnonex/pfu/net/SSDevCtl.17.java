package com.belnonex.pfu.net;

import android.util.Log;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Holds one scanner interface socket and its two streams. Every command writes one request and
 * reads one 40-byte answer over them. Calls share these fields, so exchanges must not overlap.
 */
public class SSDevCtl {
	
	private Socket m_ScannerIFSocket = null;			// スキャナインターフェースソケットオブジェクト

	private InputStream m_ScannerIFInput = null;		// スキャナインターフェース入力ストリームオブジェクト
	private OutputStream m_ScannerIFOutput = null;		// スキャナインターフェース出力ストリームオブジェクト

	/**
	 * 画像ファイルの開始を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean PDFStartFile(SSResult result) {
		// Clears earlier values so that no field from a previous command is read as this command's
		// result.
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","PDFStartFile begin.", false);
		
		// 指令コードを設定する
		byte[] cmd = new byte[6];
		// The command code goes in the first byte. The other five bytes of the 6-byte command stay
		// zero.
		cmd[0] = (byte)(1);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];
		
    	// スキャナコマンド要求データ作成呼出し開始ログ出力
		MyLog.addLog("SSDevCtl","prepare PDFStartFile scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,true);
		// A null request means nothing was sent. The local error code is set, and the socket is
		// left untouched.
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// スキャナコマンド要求データ作成呼出し終了ログ出力
		MyLog.addLog("SSDevCtl","prepare PDFStartFile scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// カスタマイズ共通要求データ出力
		try {
			MyLog.addLog("SSDevCtl","Socket communication begin(PDFStartFile)", false);
			writeData(m_ScannerIFOutput, sendcmd, 0, 0);
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to send the PDF Start File command.", e);
			MyLog.e("SSDevCtl", "PDFStartFile: Failed to send the PDF Start File command.", e);
			MyLog.addLog("SSDevCtl","PDFStartFile: Failed to send the PDF Start File command.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			return false;
		}
		// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
		try {
			// The timeout is given in milliseconds: 120000 ms is the 120 seconds noted above.
			int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
			MyLog.addLog("SSDevCtl","Socket communication end(PDFStartFile)", false);

			// The answer is a fixed 40 bytes. A shorter read fails here, so the parser never sees
			// a partly filled buffer.
			if (ret < 40) {
				Log.w("SSDevCtl", "PDFStartFile: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

				return false;
			}
		} catch (SocketTimeoutException e) {
			// タイムアウトエラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF Start File command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "PDFStartFile: Failed to read the PDF Start File command answer.(SocketTimeoutException)", e);
			MyLog.addLog("SSDevCtl","PDFStartFile: Failed to read the PDF Start File command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			return false;
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF Start File command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "PDFStartFile: Failed to read the PDF Start File command answer.(IOException)", e);
			MyLog.addLog("SSDevCtl","PDFStartFile: Failed to read the PDF Start File command answer.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			return false;
		}

		// 応答結果解析
		if (!parsePDFFileHeadFooterInfo(bRecvCmdBuf, result)){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFStartFile: Status field of answer is " + result.m_nStatus);
			MyLog.addLog("SSDevCtl","parsePDFFileHeadFooterInfo end(PDFStartFile)", false);
			return false;
		}

		// A well-formed answer can still report a scanner error. That also fails, but
		// m_errMethodCall is not set here.
		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFStartFile: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}

    	// 終了ログ
		MyLog.addLog("SSDevCtl","PDFStartFile end.", false);

		return true;
	}
	
	
	/**
	 * 接続後、PDFページの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @param pagekind		ページを識別
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean doPDFEndPage(SSResult result, int pagekind ) {
		boolean bRet = true;
		
		// Cleared here so a connect failure reports only its own error. PDFEndPage clears it again
		// before sending.
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","doPDFEndPage begin", false);

		// ソケットオブジェクトの接続を行う
		if (!doConnectScannerIF(result)) {
	    	bRet = false;
		} else{
			bRet = PDFEndPage(result,pagekind);
	    	if (!bRet) {
				// A failed exchange closes the scanner interface. On success the connection stays
				// open for the next command.
				doCloseScannerIF();
			}
		}
		
		// 終了ログ
		MyLog.addLog("SSDevCtl","doPDFEndPage end", false);

		return(bRet);
	}
	
	
	/**
	 * PDFページの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @param pagekind		ページを識別
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean PDFEndPage(SSResult result,int pagekind) {
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","PDFEndPage begin.", false);
		
		// 指令コードを設定する
		byte[] cmd = new byte[6];
		// The command code is 3 here, with the page kind in the third byte. Unused bytes stay
		// zero.
		cmd[0] = (byte)(3);
		
		// Only the low 8 bits of pagekind are sent. For example, 257 goes out as 1 and -1 as 0xFF.
		cmd[2] = (byte)(pagekind);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];

    	// スキャナコマンド要求データ作成呼出し開始ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndPage scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,true);
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// スキャナコマンド要求データ作成呼出し終了ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndPage scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// カスタマイズ共通要求データ出力
		try {
			MyLog.addLog("SSDevCtl","Socket communication begin(PDFEndPage)", false);
			writeData(m_ScannerIFOutput, sendcmd, 0, 0);
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to send the PDF End Page command.", e);
			MyLog.e("SSDevCtl", "PDFEndPage: Failed to send the PDF End Page command.", e);
			MyLog.addLog("SSDevCtl","PDFEndPage: Failed to send the PDF End Page command.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			return false;
		}
		// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
		try {
			int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
			MyLog.addLog("SSDevCtl","Socket communication end(PDFEndPage)", false);

			if (ret < 40) {
				Log.w("SSDevCtl", "PDFEndPage: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

				return false;
			}
		} catch (SocketTimeoutException e) {
			// タイムアウトエラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End Page command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "PDFEndPage: Failed to read the PDF End Page command answer.(SocketTimeoutException)", e);
			MyLog.addLog("SSDevCtl","PDFEndPage: Failed to read the PDF End Page command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			return false;
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End Page command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "PDFEndPage: Failed to read the PDF End Page command answer.(IOException)", e);
			MyLog.addLog("SSDevCtl","PDFEndPage: Failed to read the PDF End Page command answer.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			return false;
		}

		// 応答結果解析
		if (!parsePDFFileHeadFooterInfo(bRecvCmdBuf, result)){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndPage: Status field of answer is " + result.m_nStatus);
			return false;
		}

		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndPage: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}
		
    	// 終了ログ
		MyLog.addLog("SSDevCtl","PDFEndPage end.", false);

		return true;
	}
	
	/**
	 * 接続後、PDFデータの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean doPDFEndFile(SSResult result) {
		boolean bRet = true;
		
		// Cleared before connecting, as in doPDFEndPage.
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","doPDFEndFile begin", false);

		// ソケットオブジェクトの接続を行う
		if (!doConnectScannerIF(result)) {
	    	bRet = false;
		} else{
			bRet = PDFEndFile(result);
	    	if (!bRet) {
				// The interface is closed only after a failed exchange. It stays open when the
				// connection itself fails or the command succeeds.
				doCloseScannerIF();
			}
		}
		
		// 終了ログ
		MyLog.addLog("SSDevCtl","doPDFEndFile end", false);

		return(bRet);
	}

	
	/**
	 * PDFデータの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean PDFEndFile(SSResult result) {
		result.clear();
		
		// 開始ログ
		MyLog.addLog("SSDevCtl","PDFEndFile begin.", false);
		
		// 指令コードを設定する
		byte[] cmd = new byte[6];
		
		// The command code is 2. The remaining bytes stay zero.
		cmd[0] = (byte)(2);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];
		
    	// スキャナコマンド要求データ作成呼出し開始ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndFile scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,true);
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// スキャナコマンド要求データ作成呼出し終了ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndFile scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// カスタマイズ共通要求データ出力
		try {
			MyLog.addLog("SSDevCtl","Socket communication begin(PDFEndPage)", false);
			writeData(m_ScannerIFOutput, sendcmd, 0, 0);
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to send the PDF End File command.", e);
			MyLog.e("SSDevCtl", "PDFEndFile: Failed to send the PDF End File command.", e);
			MyLog.addLog("SSDevCtl","PDFEndFile: Failed to send the PDF End File command.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			return false;
		}
		// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
		try {
			int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
			MyLog.addLog("SSDevCtl","Socket communication end(PDFEndFile)", false);

			if (ret < 40) {
				Log.w("SSDevCtl", "PDFEndFile: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

				return false;
			}
		} catch (SocketTimeoutException e) {
			// タイムアウトエラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End File command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "PDFEndFile: Failed to read the PDF End File command answer.(SocketTimeoutException)", e);
			MyLog.addLog("SSDevCtl","PDFEndFile: Failed to read the PDF End File command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			return false;
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End File command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "PDFEndFile: Failed to read the PDF End File command answer.(IOException)", e);
			MyLog.addLog("SSDevCtl","PDFEndFile: Failed to read the PDF End File command answer.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			return false;
		}

		// 応答結果解析
		if (!parsePDFFileHeadFooterInfo(bRecvCmdBuf, result)){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndFile: Status field of answer is " + result.m_nStatus);
			return false;
		}

		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndFile: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}

		// 終了ログ
		MyLog.addLog("SSDevCtl","PDFEndFile end.", false);

		return true;
	}
	

	/**
	 * 給紙を開始する。
	 *
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean startPaper(SSResult result) {
		result.clear();
		// 開始ログ
        MyLog.addLog("SSDevCtl","startPaper begin.", false);

		// 指令コードを設定する
		byte[] cmd = new byte[6];
		// (byte)(-32) is 0xE0. Unlike the PDF commands, this request is built with false as the
		// last argument.
		cmd[0] = (byte)(-32);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];

		
    	// スキャナコマンド要求データ作成呼出し開始ログ
		MyLog.addLog("SSDevCtl","prepare StartPaper scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,false);
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
    	// スキャナコマンド要求データ作成呼出し終了ログ
		MyLog.addLog("SSDevCtl","prepare StartPaper scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// スキャナがビジー（状態8）の間、コマンドを再送する
		for(;;) {
			// On a repeat pass, result still holds the previous answer's fields, so this log marks
			// a resend after a busy reply.
			if ((result.m_nStatus == 0)&&
				(result.m_nScanStatus == 8)) {
				// ログに記録する
				MyLog.addLog("SSDevCtl","Socket communication begin(StartPaper): SCANNER_STATUS_BUSY", false);
			}

			// カスタマイズ共通要求データ出力
			try {
				MyLog.addLog("SSDevCtl","Socket communication begin(StartPaper)", false);
				writeData(m_ScannerIFOutput, sendcmd, 0, 0);
			} catch (IOException e) {
			// エラー情報をログに記録する
				Log.w("SSDevCtl", "Failed to send the StartPaper command.", e);
				MyLog.e("SSDevCtl", "StartPaper: Failed to send the StartPaper command.", e);
				MyLog.addLog("SSDevCtl",  "Current Thread id :"+Thread.currentThread().getId()+";"+"startPaper Over Err : Failed to send the StartPaper command.(IOException,"
					+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				 // Each stack frame is written to MyLog as its own line, so the full trace appears
				 // in that log as well.
				 StackTraceElement[] stack = e.getStackTrace();// 获得异常栈 
				for(int i = 0;i<stack.length;i++){// 扫描异常栈
					MyLog.addLog("SSDevCtl","IOException.e="+stack[i].toString(), false);	// 打印异常元素
				} 
				return false;
			}
			// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
			try {
				int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
				MyLog.addLog("SSDevCtl","Socket communication end(StartPaper)", false);

				if (ret < 40) {
					Log.w("SSDevCtl", "StartPaper: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

					return false;
				}
			} catch (SocketTimeoutException e) {
				// タイムアウトエラー情報をログに記録する
				Log.w("SSDevCtl", "Failed to read the StartPaper command answer.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "StartPaper: Failed to read the StartPaper command answer.(SocketTimeoutException)", e);
				MyLog.addLog("SSDevCtl",  "Current Thread id :"+Thread.currentThread().getId()+";"+"startPaper Over Err : Failed to read the StartPaper command answer(SocketTimeoutException,"
					+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				// エラー情報をログに記録する
				Log.w("SSDevCtl", "Failed to read the StartPaper command answer.(IOException)", e);
				MyLog.e("SSDevCtl", "StartPaper: Failed to read the StartPaper command answer.(IOException)", e);
				MyLog.addLog("SSDevCtl",  "Current Thread id :"+Thread.currentThread().getId()+";"+"startPaper Over Err : Failed to read the StartPaper command answer(IOException,"
					+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;

				StackTraceElement[] stack = e.getStackTrace();// 获得异常栈 
				for(int i = 0;i<stack.length;i++){// 扫描异常栈
					MyLog.addLog("SSDevCtl","IOException.e="+stack[i].toString(), false);	// 打印异常元素
				} 
				return false;
			}

			// 応答結果解析
			if (!parseScannerCommandAnswer(bRecvCmdBuf, result)){
				// エラー情報をログに記録する
				Log.w("SSDevCtl", "StartPaper: Status field of answer is " + result.m_nStatus);

				return false;
			}
			// Status 0 with scanner status 8 keeps looping. Any other combination leaves the loop
			// and goes on to the scanner status check below.
			if ((result.m_nStatus == 0)&&
				(result.m_nScanStatus == 8)) {
				// ループ継続
			}else{
				// ループ離脱
				break;
			}
		}

		// Reached only after a non-busy answer. Scanner status 0 is success. Any other value fails
		// without setting m_errMethodCall, so callers must read the status fields.
		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "StartPaper: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}

		// 終了ログ
		MyLog.addLog("SSDevCtl","StartPaper end.", false);
		return true;
	}

}
