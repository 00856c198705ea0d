/*
 * Drives the firmware-update screens for a connected scanner, swapping among confirm,
 * data-sending, updating and success layouts as the bound service sends messages to
 * onMessageHandle. Start, Later and (on the confirm view) Back store a user action on the service
 * binder and notify SSDevCtl.m_firmUpdateStartWaitObj to wake a thread waiting on it;
 * m_bButtonPressed lets only the first of these count until the next view load. Across rotation,
 * onRetainCustomNonConfigurationInstance packs the view id, progress, size text and any showing
 * error dialog into MyStoreData, and recoverData copies them back in onCreate. No layout is built
 * until binding finishes: doChildOnBindComplete loads the current view and reconciles the updating
 * view with the service's elapsed time and status.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

public class FirmUpdateActivity extends ServiceBindActivity {
	private static final String Tag = "FirmUpdateActivity";

	/**
	 * Marker saved in MyStoreData.m_strDLgID when the error dialog is showing at retain time;
	 * recoverData compares against it to reshow the dialog.
	 */
	private static final String DLG_ID_ERR = "dlg_id_err";

	/**
	 * View ids arrive as msg.arg1 of message 418 and are kept in m_nCurrentViewID; loadCurrentView
	 * ignores ids of zero or less, and an id other than these four changes state but loads no
	 * layout.
	 */
	public static final int VIEW_ID_UPDATE_CONFIRM = 1;
	public static final int VIEW_ID_DATA_SENDING = 2;
	public static final int VIEW_ID_UPDATING = 3;
	public static final int VIEW_ID_UPDATE_SUCC = 4;

	/**
	 * Values restored from retained state; loadCurrentView applies them only when nonzero, so a
	 * saved 0 leaves the bar at its layout default.
	 */
	public int m_nSendingPro = 0;
	public int m_nUpdatingPro = 0;

	private AlertDialog m_errDlg;
	private String m_strErrDlgMsg;

	/**
	 * recoverData may overwrite this before doChildOnBindComplete loads the view, so a rotated
	 * activity reopens on the same screen.
	 */
	private int m_nCurrentViewID = VIEW_ID_UPDATE_CONFIRM;

	/*
	 * state retained across configuration changes
	 */
	private class MyStoreData extends ServiceBindActivity.StoreData {
		/**
		 * Fields mirror the activity's own so recoverData can copy them back one to one;
		 * m_strFirmSize defaults to "" rather than null, so a restored activity sets an empty size
		 * text when none was saved.
		 */
		public int m_nCurrentViewID = VIEW_ID_UPDATE_CONFIRM;
		public String m_strDLgID = null;
		public String m_strDlgMsg = null;
		public int m_nSendingPro = 0;
		public String m_strFirmSize = "";
		public int m_nUpdatingPro = 0;
	}

	private TextView m_firmUpdateTV;

	private TextView m_newFirmChange;

	private TextView m_firmSizeTV;
	private ProgressBar m_sendingProBar;

	private ProgressBar m_updatingProBar;

	private TextView m_firmupdateKeyPress;

	private String m_strFirmSize;

	private Button m_updateStartBtn;
	private Button m_updateLaterBtn;

	/**
	 * One-shot guard shared by Start, Later and Back; cleared in loadCurrentView so each newly
	 * loaded view accepts one press.
	 */
	private boolean m_bButtonPressed = false;

	/**
	 * Set by the confirm view when the product name contains "ix1300" and read by the success view
	 * to show its note.
	 */
	private boolean m_bIsConnectIX1300 = false;

	// confirm view
	private View.OnClickListener m_startBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyLog.addLog(Tag, "Update confirm view [Excute] button was pressed", false);

			// Stops a second press from storing another action or waking the waiting thread twice.
			if (true == m_bButtonPressed) {
				MyLog.addLog(Tag, "scan trigger or stop button was already response", false);
				return;
			}
			m_bButtonPressed = true;

			// With no binder the flag is still set, so further presses are ignored until a view
			// reload clears it.
			if (null != m_serviceBinder) {
				// Rotation stays locked while the update runs; loadCurrentView unlocks it when the
				// next view arrives, and message 425 unlocks it on error.
				FirmUpdateActivity.this.forbitScreenRotate();
				m_serviceBinder.setUserAction(1);
				// notify must hold the object's monitor or it throws IllegalMonitorStateException;
				// it wakes one thread waiting on this object, which can then read the stored
				// action.
				synchronized (SSDevCtl.m_firmUpdateStartWaitObj) {
					SSDevCtl.m_firmUpdateStartWaitObj.notify();
				}
			}
		}
	};

	private View.OnClickListener m_laterBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyLog.addLog(Tag, "Update confirm view [Later] button was pressed", false);

			if (true == m_bButtonPressed) {
				MyLog.addLog(Tag, "scan trigger or start button was already response", false);
				return;
			}
			m_bButtonPressed = true;

			// Unlike Start, Later leaves rotation unlocked.
			if (null != m_serviceBinder) {
				m_serviceBinder.setUserAction(2);
				synchronized (SSDevCtl.m_firmUpdateStartWaitObj) {
					SSDevCtl.m_firmUpdateStartWaitObj.notify();
				}
			}
		}
	};

	// succ view
	private Button m_updateSuccOKBtn;
	private View.OnClickListener m_updateSuccOKBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyLog.addLog(Tag, "Update Succ view [OK] button was pressed", false);
			FirmUpdateActivity.this.finish();
		}
	};

	private Button m_updateErrOKBtn;
	private View.OnClickListener m_updateErrOKBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyLog.addLog(Tag, "Update Err view [OK] button was pressed : finish", false);
			FirmUpdateActivity.this.finish();
		}
	};

	/**
	 * Created with the activity, so posted runnables run on the thread that built it, where the
	 * views may be touched.
	 */
	private Handler m_handler = new Handler();

	/**
	 * Dispatches on msg.what; the log text names each code; every path returns false.
	 */
	@Override
	protected boolean onMessageHandle(Message msg) {
		switch (msg.what) {
		case 418:
			int nViewID = msg.arg1;
			MyLog.addLog(Tag, "Receive ConnectionManager.MSG_FIRM_UPDATE_UPDATE_VIEW : ID is " + nViewID, false);
			loadCurrentView(nViewID);
			if (VIEW_ID_DATA_SENDING == nViewID) {
				MyLog.addLog(Tag, "Receive " + "VIEW_ID_DATA_SENDING", false);
				// arg2 is divided by 1024 twice and rounded before formatting, e.g. 5,767,168
				// gives 5.5, which rounds to 6.
				m_strFirmSize = String.format(getResources().getString(R.string.firmupdate_data_totalsize),
						Math.round(msg.arg2 / 1024f / 1024f));
				if (null != m_firmSizeTV) {
					m_firmSizeTV.setText(m_strFirmSize);
				}
				MyLog.addLog(Tag, "Receive " + "VIEW_ID_DATA_SENDING " + m_strFirmSize, false);
			}
			// The screen is kept on only for the updating view; a switch to any other view clears
			// the flag, including the one set by sending progress.
			if (VIEW_ID_UPDATING == nViewID) {
				// keep the screen on while updating
				FirmUpdateActivity.this.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				FirmUpdateActivity.this.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			break;
		case 419:
			MyLog.addLog(Tag, "Receive MSG_FIRM_UPDATE_END ", false);
			FirmUpdateActivity.this.finish();
			break;
		case 420:
			int nSendingPro = msg.arg1;
			MyLog.addLog(Tag, "Receive MSG_FIRM_UPDATE_UPDATE_SENDING_PRO " + nSendingPro, false);
			if (null != m_sendingProBar) {
				m_sendingProBar.setProgress(nSendingPro);
			}
			// The key-press hint is blanked once progress passes 80, e.g. 81 clears it and 80
			// keeps it.
			if (nSendingPro > 80 && null != m_firmupdateKeyPress) {
				m_firmupdateKeyPress.setText("");
			}
			FirmUpdateActivity.this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case 421:
			MyLog.addLog(Tag, "Receive MSG_FIRM_UPDATE_UPDATE_SENDING_OVER ", false);
			if (null != m_sendingProBar) {
				m_sendingProBar.setProgress(100);
			}
			break;
		case 422:
			int nUpdatingPro = msg.arg1;
			MyLog.addLog(Tag, "Receive MSG_FIRM_UPDATE_UPDATE_UPDATING_PRO " + nUpdatingPro, false);
			if (null != m_updatingProBar) {
				m_updatingProBar.setProgress(nUpdatingPro);
			} else {
				MyLog.addLog(Tag, "Receive MSG_FIRM_UPDATE_UPDATE_UPDATING_PRO m_updatingProBar is null", false);
				// Progress for the updating phase can arrive while no updating bar has been found,
				// so the layout is loaded here before the value is applied.
				loadCurrentView(VIEW_ID_UPDATING);
				// keep the screen on while updating
				FirmUpdateActivity.this.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (null != m_updatingProBar) {
					m_updatingProBar.setProgress(nUpdatingPro);
				}
			}
			break;
		case 424:
			MyLog.addLog(Tag, "Receive MSG_FIRM_UPDATE_UPDATE_SEARCH_OVER ", false);
			if (null != m_updatingProBar) {
				m_updatingProBar.setProgress(100);
			}
			break;
		case 425:
			MyLog.addLog(Tag, "Receive MSG_FIRM_UPDATE_ERR ", false);
			// Only rotation is restored; the current view and any progress stay as they are.
			allowScreenRotate();
			break;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without splash initialization, the orientation lock and state recovery are skipped,
		// leaving only base setup.
		if (SplashActivity.m_isInitial == false) {
			return;
		}

		if( !OSUtils.IsChromeOS() ) {
			// Portrait is forced except on ChromeOS or extra-large screens; an
			// IllegalStateException from the request is logged and the activity carries on.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				try {
					FirmUpdateActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} catch (IllegalStateException e) {
					MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
				}
			}
		}
		// Runs before binding completes, so doChildOnBindComplete loads the restored view id.
		recoverData();
	}

	private void doShowErrDlg(String strErrMsg) {
		MyLog.addLog(Tag, "doShowErrDlg : " + strErrMsg, false);
		// A null message shows nothing and leaves the previous saved message in place.
		if (null == strErrMsg) {
			return;
		}
		// Kept so onRetainCustomNonConfigurationInstance can save the text and the next instance
		// can show the dialog again.
		m_strErrDlgMsg = strErrMsg;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strErrMsg);
		builder.setPositiveButton(getResources().getString(R.string.input_button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		m_errDlg = builder.create();
		m_errDlg.show();
	}

	/**
	 * Each call replaces the whole content view and looks up only the new layout's widgets; fields
	 * found for earlier layouts are not cleared.
	 */
	private void loadCurrentView(int nViewID) {
		MyLog.addLog(Tag, "loadCurrentView : ID is " + nViewID, false);

		if (nViewID <= 0) {
			return;
		}
		// Undoes the lock set by Start once the service moves to the next view.
		this.allowScreenRotate();

		m_bButtonPressed = false;

		m_nCurrentViewID = nViewID;

		if (VIEW_ID_UPDATE_CONFIRM == nViewID) {
			MyLog.addLog(Tag, "loadCurrentView : " + "VIEW_ID_UPDATE_CONFIRM", false);
			setContentView(R.layout.firmupdate_confirm_view);
			customizedActionBar(R.string.firmupdate_title, R.drawable.icon1);
			m_firmUpdateTV = (TextView) findViewById(R.id.comfirm_text);
			m_newFirmChange = (TextView) findViewById(R.id.new_firm_change);

			// Confirm texts are set only when both binder and host info exist; otherwise the
			// layout's own text shows.
			if (null != m_serviceBinder) {
				HostInfo hInfo = m_serviceBinder.getHostInfoToConnect();
				if (null != hInfo) {
					m_newFirmChange.setText(getResources().getString(R.string.msg_new_firm_change_01));
					if (hInfo.getProductName().contains("ix1300")) {
						m_bIsConnectIX1300 = true;
						m_newFirmChange.setText(getResources().getString(R.string.msg_new_firm_change_01_ix1300));
					}
					String strText = String.format(
							getResources().getString(R.string.firmupdate_confirm_text), 5);
					m_firmUpdateTV.setText(strText);
				}
			}

			m_updateStartBtn = (Button) findViewById(R.id.update_start_btn);
			m_updateStartBtn.setOnClickListener(m_startBtnListener);
			m_updateLaterBtn = (Button) findViewById(R.id.update_later_btn);
			m_updateLaterBtn.setOnClickListener(m_laterBtnListener);
		} else if (VIEW_ID_DATA_SENDING == nViewID) {
			MyLog.addLog(Tag, "loadCurrentView : " + "VIEW_ID_DATA_SENDING", false);
			setContentView(R.layout.firmupdate_data_sending_view);
			customizedActionBar(R.string.firmupdate_title, R.drawable.icon1);
			m_firmSizeTV = (TextView) findViewById(R.id.firm_data_size);
			m_sendingProBar = (ProgressBar) findViewById(R.id.send_data_pro);

			// Reapplies progress saved before a rotation.
			if (0 != m_nSendingPro) {
				MyLog.addLog(Tag, " set sending pro , is " + m_sendingProBar, false);
				m_sendingProBar.setProgress(m_nSendingPro);
			}

			// Null until a sending-view message or a retained state supplies the size text.
			if (null != m_strFirmSize) {
				MyLog.addLog(Tag, " set m_strFirmSize , is " + m_strFirmSize, false);
				m_firmSizeTV.setText(m_strFirmSize);
			}
			// The hint text depends on whether the product name contains "ix1300"; message 420
			// blanks it above 80.
			m_firmupdateKeyPress = (TextView) findViewById(R.id.firmupdate_data_sending_home_key_press);

			if (null != m_serviceBinder) {
				HostInfo hInfo = m_serviceBinder.getHostInfoToConnect();
				if (null != hInfo) {
					if (hInfo.getProductName().contains("ix1300")) {
						m_firmupdateKeyPress.setText(getResources().getString(
								R.string.firmupdate_data_sending_home_key_press_ix1300));
					} else {
						m_firmupdateKeyPress.setText(getResources().getString(
								R.string.firmupdate_data_sending_home_key_press));
					}
				}
			}
		} else if (VIEW_ID_UPDATING == nViewID) {
			MyLog.addLog(Tag, "loadCurrentView : " + "VIEW_ID_UPDATING", false);
			setContentView(R.layout.firmupdate_updating_view);
			customizedActionBar(R.string.firmupdate_title, R.drawable.icon1);
			m_updatingProBar = (ProgressBar) findViewById(R.id.firm_update_pro);
			// Reapplies updating progress saved before a rotation.
			if (0 != m_nUpdatingPro) {
				MyLog.addLog(Tag, " set updating pro , is " + m_nUpdatingPro, false);
				m_updatingProBar.setProgress(m_nUpdatingPro);
			}
		} else if (VIEW_ID_UPDATE_SUCC == nViewID) {
			MyLog.addLog(Tag, "loadCurrentView : " + "VIEW_ID_UPDATE_SUCC", false);
			setContentView(R.layout.firmupdate_updata_succ_view);
			customizedActionBar(R.string.firmupdate_title, R.drawable.icon1);
			// ix1300Note
			LinearLayout ix1300NoteLayout = (LinearLayout) findViewById(R.id.id_ix1300_note_layout);
			TextView ix1300Note = (TextView) findViewById(R.id.id_ix1300_note);
			// The note is shown only for that model; tapping it opens the address from a string
			// resource in another activity, started with FLAG_ACTIVITY_NEW_TASK.
			if (true == m_bIsConnectIX1300) {
				if (null != ix1300NoteLayout) {
					ix1300NoteLayout.setVisibility(View.VISIBLE);
				}
				if (null != ix1300Note ) {
					ix1300Note.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.pref_firm_update_ix1300_note)));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							FirmUpdateActivity.this.startActivity(i);
						}
					});
				}
			}
			m_updateSuccOKBtn = (Button) findViewById(R.id.update_succ_ok_btn);
			m_updateSuccOKBtn.setOnClickListener(m_updateSuccOKBtnClickListener);
		}
	}

	@Override
	protected void doChildOnBindComplete() {
		super.doChildOnBindComplete();

		loadCurrentView(m_nCurrentViewID);

		WaitProgressManager.getInstance().dismiss();

		MyLog.addLog(Tag, "doChildOnBindComplete begin", false);

		if (null != m_serviceBinder) {
            if( VIEW_ID_UPDATING == m_nCurrentViewID ) {
				MyLog.addLog(Tag, "doChildOnBindComplete VIEW_ID_UPDATING", false);
				int nUpdateTime = m_serviceBinder.getUpdatedTime();
				if (nUpdateTime > 0) {
					MyLog.addLog(Tag, "doChildOnBindComplete nUpdateTime > 0", false);
					// Progress is elapsed time over 300000 as a percentage, e.g. 150000 gives
					// 150000 * 100 / 300000 = 50.
					int nRemainTime = 300000 - nUpdateTime;
					if (nRemainTime > 0) {
						MyLog.addLog(Tag, "doChildOnBindComplete nRemainTime > 0", false);
						if (null != m_updatingProBar) {
							m_updatingProBar.setProgress(nUpdateTime * 100
									/ 300000);
						}
					} else {
						MyLog.addLog(Tag, "doChildOnBindComplete nRemainTime < 0", false);
						m_updatingProBar.setProgress(100);
						Runnable updateRunnable = new Runnable() {
							@Override
							public void run() {
								try {
									loadCurrentView(VIEW_ID_UPDATE_SUCC);
									m_serviceBinder.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
								} catch (final Throwable th) {
									th.printStackTrace();
									MyLog.addLog(Tag,"An error occurred during the execution of the thread \uff1a " + th, false);
								}
							}
						};
						m_handler.postDelayed(updateRunnable, 500);
					}
				} else { //nUpdateTime <= 0
					MyLog.addLog(Tag, "doChildOnBindComplete nUpdateTime < 0", false);
					if (m_serviceBinder.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING) {
						MyLog.addLog(Tag, "doChildOnBindComplete nUpdateTime < 0 : SCANNER_FIRM_UPDATE_STATUS_UPDATING", false);
					} else if (m_serviceBinder.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC ||
							m_serviceBinder.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR ) {
						MyLog.addLog(Tag, "doChildOnBindComplete nUpdateTime < 0 : over", false);
						m_updatingProBar.setProgress(100);
						Runnable updateRunnable = new Runnable() {
							@Override
							public void run() {
								try {
									loadCurrentView(VIEW_ID_UPDATE_SUCC);
								} catch (final Throwable th) {
									th.printStackTrace();
									MyLog.addLog(Tag,"An error occurred during the execution of the thread \uff1a " + th, false);
								}
							}
						};
						m_handler.postDelayed(updateRunnable, 500);
					}
				}
			} else { //Not VIEW_ID_UPDATING
                    MyLog.addLog(Tag, "doChildOnBindComplete Not VIEW_ID_UPDATING", false);
                    if(m_serviceBinder.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR){
                        MyLog.addLog(Tag, "doChildOnBindComplete SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR -> LoadView!", false);
                        loadCurrentView(VIEW_ID_UPDATE_SUCC);
                    }
                }
        } //else m_serviceBinder is null !!
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stores this activity in curContext each time it returns to the foreground.
		curContext = this;
	}

	@Override
	public void onBackPressed() {
		MyLog.addLog(Tag, "onBackPressed : ID is " + m_nCurrentViewID, false);
		if (VIEW_ID_UPDATE_CONFIRM == m_nCurrentViewID) {
			if (null != m_serviceBinder) {
				if (true == m_bButtonPressed) {
					MyLog.addLog(Tag, "scan trigger or stop button was already response", false);
					return;
				}
				m_bButtonPressed = true;
				m_serviceBinder.setUserAction(2);
				synchronized (SSDevCtl.m_firmUpdateStartWaitObj) {
					SSDevCtl.m_firmUpdateStartWaitObj.notify();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		MyLog.addLog(Tag, "onStop : ID is " + m_nCurrentViewID, false);
		// With an UPDATED_ERR status, the update time stored by FileManager is reset before the
		// base class stops.
		if(null != m_serviceBinder){
			if ( m_serviceBinder.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR) {
				FileManager mFileManager = FileManager.getInstance(this);
				mFileManager.resetUpdateTime();
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityTask.getInstance().finishActivity( this.getClass() );
	}

	private void recoverData() {
		// Returns the object the previous instance handed back from
		// onRetainCustomNonConfigurationInstance across a configuration change, or null on a fresh
		// start.
		MyStoreData data = (MyStoreData) getLastCustomNonConfigurationInstance();
		MyLog.addLog(Tag, "recoverData begin " + data, false);
		if (null != data) {
			m_nCurrentViewID = data.m_nCurrentViewID;
			m_nSendingPro = data.m_nSendingPro;
			m_nUpdatingPro = data.m_nUpdatingPro;
			m_strFirmSize = data.m_strFirmSize;
			String dlgID = data.m_strDLgID;
			String dlgMsg = data.m_strDlgMsg;
			// The dialog is shown again only when both id and message were saved and the id
			// matches DLG_ID_ERR.
			if (dlgID != null && dlgMsg != null) {
				if (dlgID.equals(DLG_ID_ERR)) {
					doShowErrDlg(dlgMsg);
				}
			}
		}
	}

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		MyLog.addLog(Tag, "onRetainNonConfigurationInstance : ID is " + m_nCurrentViewID, false);
		MyStoreData data = new MyStoreData();
		data.managerDlg = this.m_managerDlg;
		data.m_nCurrentViewID = m_nCurrentViewID;
		if (null != m_errDlg && m_errDlg.isShowing()) {
			data.m_strDLgID = DLG_ID_ERR;
			data.m_strDlgMsg = m_strErrDlgMsg;
		}
		if ( VIEW_ID_DATA_SENDING == m_nCurrentViewID ) {
			if (null != m_sendingProBar) {
				data.m_nSendingPro = m_sendingProBar.getProgress();
				MyLog.addLog(Tag, " sending pro was saved , is " + data.m_nSendingPro, false);
				Log.e("Firm", " sending pro was saved , is " + data.m_nSendingPro);
			}
			if (null != m_strFirmSize) {
				data.m_strFirmSize = m_strFirmSize;
			}
		}

		if ( VIEW_ID_UPDATING == m_nCurrentViewID ) {
			if (null != m_updatingProBar) {
				data.m_nUpdatingPro = m_updatingProBar.getProgress();
				MyLog.addLog(Tag, "updating pro was saved , is " + data.m_nUpdatingPro, false);
				Log.e("Firm", "updating pro was saved , is " + data.m_nUpdatingPro);
			}
		}
		return data;
	}

}
