/*
 * Runs one maintenance operation, chosen by the "operationtype" intent extra, on a background
 * thread while a modal progress dialog is shown, then dismisses the dialog and finishes the
 * activity. Types 2 to 4 store a completion message in m_strToastMessage, and a Runnable posted
 * through a main-thread Handler shows it as a toast. On a configuration change,
 * onRetainNonConfigurationInstance hands the running thread and a "recreated" flag to the next
 * instance, which reads them in recoverData. That next instance does not repeat the operation: it
 * starts a thread that joins the old one and then dismisses its own dialog and finishes.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

public class RefreshProgressView extends Activity
{
	private static final String Tag = "RefreshProgressView";

    /**
     * Written by the worker thread and read and cleared by the Runnable on the main thread; null
     * means there is nothing to show.
     */
    private String m_strToastMessage = null;
    
    // the dialog to show to the use while updating the database
    private ProgressDialog m_progDailog;
    /**
     * True only in an instance built after a configuration change, copied from the retained
     * MyStoreData by recoverData.
     */
    private boolean m_bActivityReCreate;
    /**
     * The thread doing the operation or, in a recreated instance, the thread waiting for it;
     * passed on to the next instance on each configuration change.
     */
    private Thread m_worker;
    
    /**
     * Carrier for state that must outlive the activity instance across a configuration change.
     */
    private class MyStoreData 
    {
    	public boolean m_bActivityReCreate;
    	public Thread m_worker;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// Lock to portrait unless running on ChromeOS or on an extra-large screen; a refusal from
    	// setRequestedOrientation is only logged.
    	if( !OSUtils.IsChromeOS() )
    	{
	    	int nScreenLayout = getResources().getConfiguration().screenLayout;
	    	if( ( nScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) != 
	    			Configuration.SCREENLAYOUT_SIZE_XLARGE )
	        {
		    	try
		    	{
		    		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		    	}
		    	catch( IllegalStateException e )
		    	{
		    		MyLog.d( Tag, "setRequestedOrientation() IllegalStateException" );
		    	}
	        }
    	}

		MyLog.addLog( Tag, "onCreate " + this, false );

		// Created in onCreate on the main thread, so r runs on the UI thread even when the worker
		// posts it.
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
		    public void run() {
		    	try
		    	{
			    	if( m_strToastMessage != null )
			    	{			    			    	
			    		MyToast.showMyToast(RefreshProgressView.this, m_strToastMessage, 5000);
		                m_strToastMessage = null;
			    	}
		    	}
		    	catch( Throwable th )
		    	{
		    		th.printStackTrace();
		    		MyLog.addLog( Tag, "An error occurred during the execution of the thread ： " + th, false );
		    	}
		    }
		};
    	
        // A missing key gives 0, which matches no branch: nothing is deleted, r finds no message,
        // and the dialog still closes.
        int operationType = getIntent().getExtras().getInt( "operationtype" );
		    	
		// The field starts null in every new instance, so a fresh dialog is shown each time
		// onCreate runs, including after recreation.
		if( m_progDailog == null )
		{
			m_progDailog = ProgressDialog
					.show( this,
							"",
							getResources().getString(
									R.string.environment_settings_db_update_progress ),
							true );
		}
		
		// Must run before the m_bActivityReCreate check; it also replaces m_worker with the
		// previous instance's thread, which the else branch waits on.
		recoverData();
		MyLog.addLog( Tag, "onCreate the dialog to create is " + m_progDailog, false );
		
		if( !m_bActivityReCreate )
		{
			m_worker = new Thread( ) 
			{
				@Override
				public void run() 
				{
					try
					{
						// Type 1 runs the folder check and then pauses 500 ms before closing; it
						// sets no toast message.
						if( operationType == 1 )
						{
							checkFolderAndUpdateDB();
							
							try {
								sleep(500);
							} catch (Exception e) {
							}
						}
						else
						{
							// Type 2 deletes all files; type 3 also clears saved passwords and the
							// last connected IP; type 4 clears only the cache.
							if( operationType == 2 )
							{
								FileManager.getInstance( RefreshProgressView.this ).deleteAllFile( RefreshProgressView.this );
					    		m_strToastMessage = getResources().getString(R.string.environment_settings_initialize_finished);
							}
							else if( operationType == 3 )
							{
								FileManager.getInstance( RefreshProgressView.this ).deleteAllFile( RefreshProgressView.this );
								
								FileManager.getInstance( RefreshProgressView.this ).clearAllPassword();
								
								FileManager.getInstance( RefreshProgressView.this ).clearLastConnectedIP();

					    		m_strToastMessage = getResources().getString(R.string.environment_settings_initialize_finished);
							}
							else if( operationType == 4 )
							{
								FileManager.getInstance( RefreshProgressView.this ).clearCacheFile( RefreshProgressView.this );
					    		m_strToastMessage = getResources().getString(R.string.environment_settings_initialize_clear_cache_finished);
							}
							// Posted for every type except 1; r shows nothing when no message was
							// set.
							handler.post(r);
						}
					}
					catch (Exception e) 
					{
						MyLog.e( "DBUadateDialog",
								"error occured while thread sleep.", e );
					}
					finally
					{
						// Runs on success or failure. It reads the field of the instance that
						// started this thread; after a recreation, that instance's onDestroy has
						// already set it to null, so this dismiss is skipped.
						ProgressDialog dlg = m_progDailog;
						if( dlg != null )
						{
							MyLog.addLog( Tag, "Thread is over the dialog to dismiss is " + dlg, false );
							dlg.dismiss();
						}
						RefreshProgressView.this.finish();
					}
				}
			};
			m_worker.start();
		}
		else
		{
			MyLog.addLog( Tag, "Activity re-Created , no need to start new thread ", false );
			// Captured before m_worker is replaced by the waiting thread, which is what gets
			// retained if another recreation happens.
			final Thread worker = m_worker;
			m_worker = new Thread( )
			{
				@Override
				public void run()
				{
					try
					{
						if( worker != null )
						{
							// Blocks until the original operation ends; an interrupt is ignored,
							// and the finally block still closes this instance.
							worker.join();
						}
					}
					catch( InterruptedException e )
					{
					}
					finally
					{
						ProgressDialog dlg = m_progDailog;
						if( dlg != null )
						{
							dlg.dismiss();
						}
						RefreshProgressView.this.finish();
					}
				}
			};
			m_worker.start();
		}
    }
    

	private void recoverData()
	{
		// Null on first creation, so the flag stays false and the worker stays null.
		MyStoreData myData = (MyStoreData)RefreshProgressView.this.getLastNonConfigurationInstance();
		if( myData != null )
		{
			m_bActivityReCreate = myData.m_bActivityReCreate;
			m_worker = myData.m_worker;
		}
	}
	 
	@Override
	public MyStoreData onRetainNonConfigurationInstance()
	{
		MyStoreData myData = new MyStoreData(); 
		// Always true, so any instance built from retained data takes the join path instead of
		// restarting the operation.
		myData.m_bActivityReCreate = true;
		myData.m_worker = m_worker;
		 
		return myData;
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.e( Tag, "onDestroy " + this );
		MyLog.addLog( Tag, "onDestroy " + this, false );
		
		super.onDestroy();
		
		// Dismissing here keeps the dialog window from outliving the activity; setting it to null
		// makes the worker's finally block skip its dismiss.
		if( m_progDailog != null )
		{
			MyLog.addLog( Tag, "onDestroy : the dialog to dismiss is " + m_progDailog, false );
			m_progDailog.dismiss();
			m_progDailog = null;
		}
	}	
	
	private void checkFolderAndUpdateDB()
	{
		FileManager.getInstance( this ).checkFolder( this, false );
	}
}
