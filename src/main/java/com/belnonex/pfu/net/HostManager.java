/*
 * Reads and writes per-scanner firmware update times in the machine_info table, keyed by MAC
 * address, and forwards password calls to a PasswordManager. The constructor opens the database
 * once; if that fails, db stays null and every method that queries db returns null or false
 * instead. Methods lock the instance, and each query, insert or update also locks the db object.
 * getCurrentTime produces a yyMMdd string for use as an update time.
 */
package com.belnonex.pfu.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HostManager {
	private static final String Tag = "HostManager";
	private DBManager dbManager = null;
	private SQLiteDatabase db = null;
	private PasswordManager m_pswManager = null;
	public static final String COLUMN_FIRM_UPDATE_TIME = "update_time";
	
	protected HostManager(Context context) {
		dbManager = DBManager.getInstance(context);
		if (dbManager == null) {
			Log.e("Service", "Failed to get the dbManager.");
			MyLog.e("Service", "Failed to get the dbManager.");
			return;
		}

		db = dbManager.openDatabase();
		if (db == null) {
			Log.e("Service", "Failed to open DB.");
			MyLog.e("Service", "Failed to open DB.");
			return;
		}
		
		m_pswManager = new PasswordManager(context);
	}
	
	protected synchronized void setPassword(String macAddress, byte[] password) {
		m_pswManager.setPassword(macAddress, password);
	}
	
	protected synchronized byte[] getPassword(String macAddress) {
		return m_pswManager.getPassword(macAddress);
	}

	/**
	 * Returns update_time from the first row whose mac_address matches. It returns null when the
	 * database is missing, when no row matches, or when the cursor cannot be read.
	 */
	protected synchronized String getFirmUpdateTime(String macAddress) {
		if (db == null) {
			return null;
		}
		
		Cursor c;
		// Only the query runs under the db lock; reading and closing the cursor happen after the
		// lock is released.
		synchronized (db) {
			c = db.query("machine_info",
						new String[] { COLUMN_FIRM_UPDATE_TIME }, 
						"mac_address=?",
						new String[] { macAddress },
						null, null, null);
		}
		
		if (c == null) {
			Log.e("Service", "Failed to open the cursor.");
			MyLog.e("Service", "ailed to open the cursor.");
			return null;
		}
		
		// A lack of matching rows returns null without logging, unlike the cursor failures, which
		// do log.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (!c.moveToFirst()) {
			Log.e("Service", "Failed to move to the first record of the cursor.");
			MyLog.e("Service", "Failed to move to the first record of the cursor.");
			c.close();
			return null;
		}
		
		String updateTime = c.getString(0);
		
		c.close();
		
		return updateTime;
	}
	
	/**
	 * Matches on update_time alone, across all MACs: true when any row holds exactly this string,
	 * such as the yyMMdd value from getCurrentTime, and false otherwise or on any database
	 * failure.
	 */
	protected synchronized boolean isExsitTodayUpdateTime(String updateTime) {
		if (db == null) {
			return false;
		}
		
		Cursor c;
		synchronized (db) {
			c =	db.query("machine_info",
						new String[] { COLUMN_FIRM_UPDATE_TIME }, 
						COLUMN_FIRM_UPDATE_TIME + "=?",
						new String[] { updateTime },
						null, null, null);
		}

		if (c == null) {
			Log.e("Service", "Failed to open the cursor.");
			MyLog.e("Service", "ailed to open the cursor.");
			return false;
		}

		if (c.getCount() == 0) {
			c.close();
			return false;
		}

		if (!c.moveToFirst()) {
			Log.e("Service", "Failed to move to the first record of the cursor.");
			MyLog.e("Service", "Failed to move to the first record of the cursor.");
			c.close();
			return false;
		}

		c.close();
		
		return true;
	}

	/**
	 * Returns false only for a null argument, a missing database or an exception from the lookups;
	 * the add and update helpers catch and log their own errors, so those errors do not change the
	 * result.
	 */
	protected synchronized boolean setFirmUpdateTimeToDB(String macAddress, String updateTime) {
		if (db == null || macAddress == null || updateTime == null) {
			return false;
		}
		
		try {
			// A stored password or an existing update time for this MAC is taken to mean a
			// machine_info row exists, so the row is updated; otherwise a new row is inserted.
			// Calling the synchronized getters here is fine because the lock is reentrant.
			if (getPassword(macAddress) != null || getFirmUpdateTime(macAddress) != null) {
				updateFirmUpdateTimeToDB(macAddress, updateTime);
			} else {
				addFirmUpdateTimeToDB(macAddress, updateTime);
			}
			
		} catch (Throwable e) {
			Log.e("Service", "Failed to add password information to the database");
			MyLog.e("Service", "Failed to add password information to the database.", e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Inserts a row carrying only the MAC and the update time; the other machine_info columns get
	 * whatever the table defines.
	 */
	private synchronized void addFirmUpdateTimeToDB(String macAddress, String updateTime) {
		if (db == null || macAddress == null)
			return;

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("mac_address", macAddress);
			initialValues.put(COLUMN_FIRM_UPDATE_TIME, updateTime);

			synchronized (db) {
				db.insert("machine_info", null, initialValues);
			}

		} catch (Throwable e) {
			Log.e("Service", "Failed to add password information to the database");
			MyLog.e("Service","Failed to add password information to the database.", e);
			e.printStackTrace();
		}
	}

	/**
	 * Changes only update_time, on rows whose mac_address matches; if no row matches, nothing is
	 * written and no error is raised.
	 */
	private synchronized void updateFirmUpdateTimeToDB(String macAddress, String updateTime) {
		if (db == null || macAddress == null)
			return;
		
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(COLUMN_FIRM_UPDATE_TIME, updateTime);

			synchronized (db) {
				db.update("machine_info", initialValues, "mac_address=?", new String[] { macAddress });
			}
				
		} catch (Throwable e) {
			Log.e("Service", "Failed to update password information in the database");
			MyLog.e("Service","Failed to update password information in the database.", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats the current moment as six digits, two each for year, month and day, in the default
	 * locale and time zone; returns null if formatting throws.
	 */
	public static String getCurrentTime() {
		String updateTime = null;
		Date currentTime = null;
		String fortmat = "yyMMdd";
		try {
			currentTime = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(fortmat);
			updateTime = sdf.format(currentTime);
		} catch (Exception e) {
			Log.e(Tag, " Failed to get current time" + e);
		}

		return updateTime;
	}
}
