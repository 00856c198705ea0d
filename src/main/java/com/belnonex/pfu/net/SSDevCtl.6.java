package com.belnonex.pfu.net;

import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class SSDevCtl
{
	public static boolean TrigShutdown;
	
	public static ConnectionManager m_ConManager = null;
	
    // Triggerサーバーとの通信用ソケット
    private Socket clntSock = null;
    
    private InputStream clntSock_in = null;
    
    private OutputStream clntSock_out = null;
    
    // Triggerサーバーのメインループ停止フラグ
    private volatile boolean m_bStopTriggerLoop = false;

    /**
     * Triggerサーバーポート番号
     * 
     * Triggerサーバーのメインループで参照（set）している
     */
    private int m_nTriggerPort = 0;

    /**
     * Triggerを受けるサーバスレッド
     * 
     * Triggerを受け取って応答を返すのみ
     */
    private void triggerServerLoop()
    {     
    	// Runs until m_bStopTriggerLoop is set. Each pass accepts one connection, sends the
    	// connection ACK, reads one 48-byte notification, acts on its command, sends the answer,
    	// then closes the client streams.
    	MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() begin", false);
        SSResult ssResult = new SSResult();
        byte[] szTriggerPacket = new byte[48];
    	int nTry = 0;
    	boolean blCreateSocket = false;
        // A stop requested before start returns before any port is bound.
        if(m_bStopTriggerLoop)
        {
            return;
        }
        
        ServerSocket sh = null;
        
        while( blCreateSocket != true )
        {
            try
            {
            	sh = new ServerSocket( m_nTriggerPort );
            	blCreateSocket = true;
            } 
            catch(IOException e)
            {            
            	// On a bind failure the next port is tried. Above 65535 it wraps to 49152. The
            	// limit of 16383 lets 16384 failures pass, which is the size of the 49152-65535
            	// range, before giving up with sh still null.
            	nTry++;
            	
                if( ++m_nTriggerPort > 65535 ) 
                {
                    m_nTriggerPort = 49152;
                }
                
                if( nTry > 16383 )
                {
                    Log.e("SSDevCtl", "Faile to create the trigger socket.", e);
                    MyLog.e("SSDevCtl", "triggerServerLoop: " + "Faile to create the trigger socket.", e);
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerCreateSocket;
                    break;
                }
            }
        }
        
        if(( blCreateSocket ) &&
        	( sh != null ))
        {
	        try 
	        {
	        	// accept() then waits at most 100 ms before throwing SocketTimeoutException. That
	        	// lets the loop recheck m_bStopTriggerLoop while idle. If this fails, accept
	        	// blocks until a client connects.
	        	sh.setSoTimeout( 100 );
	        } 
	        catch ( IOException e ) 
	        {
	        	Log.e("SSDevCtl", "Failed to set trigger server socket option.", e);
	            MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to set trigger server socket option.", e);
	            ssResult.m_errMethodCall = SSResult.enmCallErr.errAIConSetSocketOption;
	            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Err : Failed to set trigger server socket option.", false);
	        }
        }
                
        // The flag is only tested here and just after accept. A command that sets it mid-pass
        // still gets its answer packet and stream close.
        while(!m_bStopTriggerLoop)
        {            
            try
            {
                SSTriggerInfo ssTriggerInfo = null;
                
                if (sh != null) 
                {
                    try 
                    {
                        clntSock = sh.accept();
                    } 
                    catch(IOException e) 
                    {
                        ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerAccept;
                        throw e;
                    }
                }
                
                // Triggerサーバーループ停止要求をチェック
                if( m_bStopTriggerLoop)
                {                    
                    // A stop that arrives while accept is waiting closes the just-accepted
                    // connection without sending any reply.
                    if( ! doCloseServerSockIO( ) )
                    {
                        if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                        {
                            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockClose; 
                        }
                    }                   
                    break;
                }
                
                // InputStreamオブジェクト・OutputStreamオブジェクトを取得
		        try 
		        {
		            clntSock_in = clntSock.getInputStream();
		        } 
		        catch ( IOException e ) 
		        {
		            Log.e("SSDevCtl", "Failed to get the input stream of the trigger interface.", e);
		            MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to get the input stream of the trigger interface.", e);
		            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerGetInputStream;
		            throw e;
		        }
		        
		        try 
		        {
		            clntSock_out = clntSock.getOutputStream();
		        } 
		        catch ( IOException e ) 
		        {
		            Log.e("SSDevCtl", "Failed to get the output stream of the trigger interface.", e);
		            MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to get the output stream of the trigger interface.", e);
		            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerGetOutputStream;
		            throw e;
		        }
		        
                // 誤ったデータを読み飛ばす
		        skipGarbageData( clntSock_in );
                
                // Triggerコネクション応答を送信
                try
                {
                	// Per connection the order is fixed: ACK first, then the 48-byte notification,
                	// then the answer.
                	writeData( clntSock_out, prepareTriggerACK( 0 ), 0, 0 );
                }
                catch(IOException e)
                {
                	Log.w("SSDevCtl", "Failed to write the connection ACK packet to the trigger interface.", e);
                	MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to write the connection ACK packet to the trigger interface.", e);
                    MyLog.addLog("SSDevCtl", "triggerServerLoop: " + "Failed to write the connection ACK packet to the trigger interface." + "(" + "IOException" + "," + e.getMessage() + ")", false);
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerWritePacket;
                    StackTraceElement[] stack = e.getStackTrace();
                    for( int nCnt=0; nCnt<stack.length; ++nCnt)
                    {
                        MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false);
                    }
                    throw e;
                }
                
                ssTriggerInfo = new SSTriggerInfo();
                
                // Triggerからの通知を受信
                int nReadUnit = 30 * 1000;
                if(clntSock.isConnected() && (! m_bStopTriggerLoop))
                {
                    int nResponseRead = 0;
                    try {     	
                    	// A read timeout is only logged. nResponseRead stays 0, so no command is
                    	// handled and no answer is sent for this connection.
                    	nResponseRead = recvData( clntSock, clntSock_in, szTriggerPacket, nReadUnit, 0 );                    	
                    } 
                    catch ( SocketTimeoutException e ) 
                    {
                        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Err : Failed to read the notification from the trigger interface." + "(" + "SocketTimeoutException" + "," + e.getMessage() + ")", false);
                    } 
                    catch ( IOException e ) 
                    {
                        Log.w("SSDevCtl", "Failed to read the notification from the trigger interface.", e);
                        MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to read the notification from the trigger interface.", e);
                        ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerReadPacket;
                        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Err : Failed to read the notification from the trigger interface." + "(" + "IOException" + "," + e.getMessage() + ")", false);
                        StackTraceElement[] stack = e.getStackTrace();
                        for( int nCnt=0; nCnt<stack.length; ++nCnt) 
                        {
                            MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false );
                        }
                        throw e;
                    }
                    
                    // Only a full 48-byte packet is parsed. A shorter read gets no answer.
                    if( nResponseRead >= 48 )
                    {
                        String a_String = "";
                        // Errors while building the hex dump are swallowed so logging can never
                        // stop the loop.
                        try
                        {
                            for( int nIndex=0 ;nIndex<48 ; ++nIndex )
                            {
                               a_String += String.format( "0x%02X ", szTriggerPacket[nIndex] );
                            }
                            MyLog.addLog( "Service", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop-Response packet:" + a_String, false );
                        }
                        catch(Exception err)
                        {
                        	
                        }
                        // データを応答を解析
                        if( ! parseTriggerPacket( szTriggerPacket, ssTriggerInfo, ssResult ) )
                        {
                            // 解析失敗時は次の接続を待つ
                            skipGarbageData( clntSock_in );
                            // This goes back to accept without sending the answer and without the
                            // doCloseServerSockIO call at the end of the pass.
                            continue;
                        }
                        if( ssTriggerInfo.m_nCmd == 1 )
                        {
                        	MyLog.addLog("SSDevCtl", "trigger received(scan papers).", false);
    							Message msg = Message.obtain(null, 309);
                                // m_ConManager is static and used without a null check, so it must
                                // be set before a command 1, 16 or 17 arrives.
                                m_ConManager.sendMsgToClients(msg);
                        }
                        if( ssTriggerInfo.m_nCmd == 16 )
                        {
                            MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() + ";" + "TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : Receive", false);
                            
                            // Only command 16 sets TrigShutdown and scan_interrupt. Command 17
                            // sends the same message and dialog without them.
                            TrigShutdown = true;
                            ConnectionManager.scan_interrupt  = true;
                            
    							Message msg = Message.obtain(null, 308);
                                m_ConManager.sendMsgToClients(msg);
                            
                            // In ScannerReadingProActivity the error goes to the main screen with
                            // the current scan list. In ScanErrActivity nothing more is shown.
                            // Elsewhere a service dialog appears.
                            if( ServiceBindActivity.curContext instanceof ScannerReadingProActivity )
                            {
                                MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL in ScannerReadingProActivity", false);
                                String strText= m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                                ArrayList<String> file_lst = new ArrayList<String>();
                                file_lst = FileManager.getInstance(m_ConManager).getItemFromScanList(false);
                                m_ConManager.sendScanErrMsgToMain( file_lst, 5 , strText);
                            }
                            else if (!(  ServiceBindActivity.curContext instanceof ScanErrActivity ) )
         					{
                                String strText= m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                                m_ConManager.doShowServiceDialog( strText);
         					}
                            m_bStopTriggerLoop = true;
                        }
                        if( ssTriggerInfo.m_nCmd == 17 )
                        {
    							Message msg = Message.obtain(null, 308);
                                m_ConManager.sendMsgToClients(msg);
                            String strText= m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                            m_ConManager.doShowServiceDialog( strText);
                            m_bStopTriggerLoop = true;
                        }
                        
                        // Triggerコネクション応答を送信
                        try
                        {
                        	writeData( clntSock_out, prepareTriggerAnswer( 0 ), 0, 0 ); 
                        }
                        catch(IOException e)
                        {
                        	Log.w("SSDevCtl", "Failed to write the notification ACK to the trigger interface.", e);
                        	MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to write the notification ACK to the trigger interface.", e);
                            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerWritePacket;
                            StackTraceElement[] stack = e.getStackTrace();
                            for( int nCnt=0; nCnt<stack.length; ++nCnt) {
                                MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false );
                            }
                            throw e;                       
                        }
                    }
                }
            }
            catch(SocketTimeoutException e)
            {
                // This catch must precede IOException, since SocketTimeoutException is a subclass
                // of it. Accept timeouts land here on every idle 100 ms pass.
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockTimeOut;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockIOException;
                }
            }
            
            // Runs after every pass that reaches here, including timeouts and errors, so each
            // client's streams are closed before the next accept.
            if( ! doCloseServerSockIO( ) )
            {
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockClose ;
                }
            }
        }
        
        // サーバソケットをクローズ状態に
        if(sh != null)
        {    
            try
            {
                // The isClosed check prevents closing the server socket twice. It is closed only
                // once the loop has ended.
                if( ! sh.isClosed( ) )
                {
                    sh.close();
                }
            } 
            catch(IOException e)
            {
            	Log.e("SSDevCtl", "Failed to close the server socket of the trigger interface.", e);
            	MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to close the server socket of the trigger interface.", e);
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockClose ;
                }
                StackTraceElement[] stack = e.getStackTrace();
                for( int nCnt=0; nCnt<stack.length; ++nCnt) {
                    MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false );
                }
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Over", false);
    }

    
}
