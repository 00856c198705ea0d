/*
 * Keeps a per-device password store keyed by MAC address string. The constructor opens the
 * database through DBManager and loads every machine_info row into m_map, decoding each blob with
 * decodeBytes. setPassword then keeps the map and the table in step: it adds, updates or deletes a
 * row as the value is new, replaced or null, and encodes the bytes with encodeBytes before each
 * write. The static helpers turn a typed password of 1 to 16 characters into bytes in one of two
 * forms for callers to pass on: a zero-padded 48-byte digit field, or a 16-byte MD5 digest of a
 * digit string. Instance methods lock the manager, and each database call also locks the db
 * object.
 */
package com.belnonex.pfu.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.util.MyLog;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

public class PasswordManager {
	private static final String PFU_COMMON_KEY = "pFuScAnToIpAdCoMmOnPaSsWoRdpFuScAnToIpAdCoMmOnPaSsWoRd";
	private static final String DB_COMMON_KEY = "dbpFuScAnToIpAdCoMmOnPaSsWoRddbpFuScAnToIpAdCoMmOnPaSsWoRd";
	
	/**
	 * Rotation used by encodeBytes and decodeBytes: byte i of a stored array sits at position (i +
	 * 13) modulo the array length.
	 */
	private static final int kDBPasswordShift = 13;
	/**
	 * Added to every character sum in getMD5bytesFromString.
	 */
	private static final int kPFUCipherPasswordShift = 11;
	
    /**
     * Maps a MAC address to its decoded password bytes. It is created only in getPasswordFromDB,
     * so it stays null when the constructor returns before loading.
     */
    private ConcurrentHashMap<String, byte[]> m_map = null;

    private DBManager dbManager = null;
    private SQLiteDatabase db = null;

    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_MAC_ADDRESS = "mac_address";
    public static final String TABLE_NAME = "machine_info";

    /**
     * Byte form of DB_COMMON_KEY, indexed by position in encodeBytes and decodeBytes, so an array
     * longer than this key would index past its end.
     */
    private byte[] byteDBCommonKey= DB_COMMON_KEY.getBytes();
    
    /**
     * Returns the cached decoded bytes, or null when the address has no entry; the database is not
     * read here.
     */
    protected synchronized byte[] getPassword(String strMacAddress) {
        return m_map.get(strMacAddress);
    }

    protected synchronized void setPassword(String strMacAddress, byte[] password) {
        if (null == strMacAddress) {
            return;
        }
        // A null password means forget the device: the entry is dropped from both the map and the
        // table.
        if (null == password) {
            m_map.remove(strMacAddress);
            deletePasswordFromDB(strMacAddress);
            return;
        }

        // An existing entry is replaced and its row updated. A new one is added, and
        // addPasswordToDB itself falls back to an insert when no row matches.
        if (null != m_map.get(strMacAddress)) {
            m_map.remove(strMacAddress);
            m_map.put(strMacAddress, password);
            updatePasswordToDB(strMacAddress, password);
        } else {
            m_map.put(strMacAddress, password);
            addPasswordToDB(strMacAddress, password);
        }
    }
    
    /**
     * Per-position key for getEncryptionBytesFromString; it has exactly 16 characters, one for
     * each allowed password character.
     */
    private static final String SCANSNAP_ENCRYPTION_KEY_CODE = "pFusCANsNapFiPfu";
    private static final int SCANSNAP_ENCRYPTION_SHIFT_NUMBER = 11;

    protected static synchronized byte[] getEncryptionBytesFromString(String strPassword) {
        StringBuffer sbEncryptionString = new StringBuffer();

        if (strPassword == null) {
            return null;
        }

        // Passwords outside 1 to 16 characters are refused, which also keeps charAt(j) on the
        // 16-character key in range.
        if ((strPassword.length() == 0) || (strPassword.length() > 16)) {
            return null;
        }

        // Every occurrence of the character with code 165, and below that of code 8361, is
        // replaced by a backslash before the sums are taken, so these give the same bytes as a
        // typed backslash.
        if ((strPassword.indexOf(165)) >= 0) {
            strPassword = strPassword.replace(strPassword.charAt(strPassword.indexOf(165)), '\\');
        }

        if ((strPassword.indexOf(8361)) >= 0) {
            strPassword = strPassword.replace(strPassword.charAt(strPassword.indexOf(8361)), '\\');
        }

        for (int j = 0; j < strPassword.length(); j++)
        {
            // Each position adds the password character, the key character at the same index and
            // 11, then appends the sum in decimal with no padding. For printable ASCII the sum
            // lies between 75 and 263, so each character gives two or three digits and 16
            // characters give at most 48.
            sbEncryptionString.append(Integer.toString((int)strPassword.charAt(j) + (int)SCANSNAP_ENCRYPTION_KEY_CODE.charAt(j) + (int)SCANSNAP_ENCRYPTION_SHIFT_NUMBER));
        }
       
        byte[] bytesEncryptionString = sbEncryptionString.toString().getBytes();

        /* pasword field of the ScanSnap should be 48bytes. */
        ByteBuffer inbytes = ByteBuffer.allocate(48);
        // A digit string longer than 48 bytes would make put throw BufferOverflowException. A
        // shorter one leaves the position at its length for the padding loop.
        inbytes.put(bytesEncryptionString);

        /* The rest of the field is filled with 0 */
        if (bytesEncryptionString.length < 48) {
            for (int i = bytesEncryptionString.length; i < 48; i++) {
                inbytes.put((byte) 0);
            }
        }

        // The backing array is the full 48 bytes, whatever the buffer position.
        return (inbytes.array());
    }
    
    
    /*
     * Generate MD5 hash from a string 
     */
    protected static synchronized byte[] getMD5bytesFromString(String strPassword) throws NoSuchAlgorithmException { 
        if (null == strPassword) {
            return null;
        }
        // Same 1 to 16 character rule and same replacement of codes 165 and 8361 as
        // getEncryptionBytesFromString.
        if ((0 == strPassword.length()) || (strPassword.length() > 16)) {
            return null;
        }

        if ((strPassword.indexOf(165)) >= 0) {
            strPassword = strPassword.replace(strPassword.charAt(strPassword.indexOf(165)), '\\');
        }
        if ((strPassword.indexOf(8361)) >= 0) {
            strPassword = strPassword.replace(strPassword.charAt(strPassword.indexOf(8361)), '\\');
        }

        int i = 0;
        String strCalcPasswd = "";

        for (i = 0; i < strPassword.length(); i++) {
            // Each sum is written as at least three digits with %03d, so a sum of 98 becomes "098"
            // and a 16-character password gives at least 48 digits.
            int iCalData = (int) strPassword.charAt(i) + (int) PFU_COMMON_KEY.charAt(i) + kPFUCipherPasswordShift;

            strCalcPasswd += String.format("%03d", iCalData);
        }

        MessageDigest md5ByteDigest = MessageDigest.getInstance("MD5");
        
        // The digest of the digit string's default-charset bytes is always 16 bytes. If MD5 is
        // missing, getInstance throws NoSuchAlgorithmException to the caller.
        return md5ByteDigest.digest(strCalcPasswd.getBytes());
    }

    /**
     * Scrambles bytes for storage: for each index i it adds key byte i, with byte overflow
     * wrapping, and stores the result at (i + 13) mod length. With 16 bytes, input byte 0 lands at
     * 13 and input byte 3 at 0; an empty array yields an empty array.
     */
    private byte[] encodeBytes(byte[]  src) {
    	if ((null == src)||(null == byteDBCommonKey)){
    		return null;
    	}
    	byte[] dest = new byte[src.length];
    	int nDestIndex = 0;
    	
    	for (int i = 0; i < src.length; i++) {
    		nDestIndex = (i+kDBPasswordShift)%dest.length;
    		dest[nDestIndex] = (byte) (src[i] + byteDBCommonKey[i]);
    	}
    	return dest;	
    }
 
    /**
     * Inverse of encodeBytes: output byte i is read from (i + 13) mod length and has key byte i
     * subtracted. Wrapping byte arithmetic undoes the addition, so decoding an encoded array gives
     * back the original.
     */
    private byte[] decodeBytes(byte[]  src){
    	if ((null == src)||(null == byteDBCommonKey)){
    		return null;
    	}
    	byte[] dest = new byte[src.length];
    	int     nSrcIndex = 0;
    	
    	for (int i = 0; i < dest.length; i++) {
    		 nSrcIndex = (i+kDBPasswordShift)%dest.length;
    		dest[i] = (byte) (src[nSrcIndex] - byteDBCommonKey[i]);
    	}
    	return dest;	
    }
    
    /**
     * Loads stored passwords only when both DBManager and the database are available. On either
     * failure it logs and returns, leaving db or m_map null.
     */
    protected PasswordManager(Context context) {
        dbManager = DBManager.getInstance(context);
        if (null == dbManager)
        {
            String strMsg = "Failed to get the dbManager.";
            Log.e("Service", strMsg);
            MyLog.e("Service", strMsg);
            return;
        }
           
        db = dbManager.openDatabase();
        if (null == db)
        {
            String strMsg = "Failed to open DB.";
            Log.e("Service", strMsg);
            MyLog.e("Service", strMsg);
            return;
        }
        getPasswordFromDB();    
    }
    
    private void getPasswordFromDB() {
        if (null == db) {
            return;
        }
        // A fresh map replaces any earlier contents, so after loading it holds only what the table
        // holds.
        m_map = new ConcurrentHashMap<String, byte[]>();
        Cursor cursor = null;

        // Only the query runs under the db lock; the cursor is walked outside it.
        synchronized (db) {
            cursor = db.query(TABLE_NAME,
                    new String[] { COLUMN_MAC_ADDRESS, COLUMN_PASSWORD }, null, null, null, null, null);
        }

        if (null == cursor) {
            String strMsg = "Failed to open the cursor.";
            Log.e("Service", strMsg);
            MyLog.e("Service", strMsg);
            return;
        }
        int nRowCnt = cursor.getCount();
        if (0 == nRowCnt) {
            cursor.close();
            return;
        }
        if (!cursor.moveToFirst()) {

            String strMsg = "Failed to move to the first record of the cursor.";
            Log.e("Service", strMsg);
            MyLog.e("Service", strMsg);
            cursor.close();
            return;
        }
        while (!cursor.isAfterLast()) {
            String strTmpMacAdd = cursor.getString(0);
            byte[] password = cursor.getBlob(1);
            // Rows missing an address or a blob are skipped. The others are decoded before
            // caching, so the map holds the same form callers pass to setPassword.
            if ((strTmpMacAdd != null) && (password != null)) {
            	password = decodeBytes(password);
                m_map.put(strTmpMacAdd, password);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void addPasswordToDB(String strMacAddress, byte[] password) {
        if ((null == db) || (null == strMacAddress)) {
            return;
        }
 
        try {
            password = encodeBytes(password);
            final ContentValues values = new ContentValues();
            values.put(COLUMN_MAC_ADDRESS, strMacAddress);
            values.put(COLUMN_PASSWORD, password);

            synchronized (db) {
                // Update comes first and insert only when no row matched, so a second add for the
                // same address rewrites its row instead of adding another.
                if (0 == db.update(TABLE_NAME, values, COLUMN_MAC_ADDRESS + "=?", new String[] { strMacAddress })) {
                    db.insert(TABLE_NAME, null, values);
                }
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed; the map entry set by setPassword stays even
            // when the write fails.
            String strMsg = "Failed to add password information to the database";
            Log.e("Service", strMsg);
            MyLog.e("Service", strMsg + ".", e);
            e.printStackTrace();
        }
    }

    private void updatePasswordToDB(String strMacAddress, byte[] password) {
        if ((null == db) || (null == strMacAddress)) {
            return;
        }
        
        try {
            password = encodeBytes(password);
            final ContentValues values = new ContentValues();
            
            // Only the password column changes; if no row has this address, the update matches
            // nothing and nothing is written.
            values.put(COLUMN_PASSWORD, password);
            synchronized (db) {
                db.update(TABLE_NAME, values, COLUMN_MAC_ADDRESS + "=?", new String[] { strMacAddress });
            }
        } catch (Throwable e) {
            String strMsg = "Failed to update password information in the database";
            Log.e("Service", strMsg);
            MyLog.e("Service", strMsg + ".", e);

            e.printStackTrace();
        }
    }

    private void deletePasswordFromDB(String strMacAddress) {
        if ((null == db) || (null == strMacAddress)) {
            return;
        }
        try {
            synchronized (db) {
                // Removes every row stored for the address.
                db.delete(TABLE_NAME, COLUMN_MAC_ADDRESS + "=?", new String[] { strMacAddress });
            }
        } catch (Throwable e) {
            String strMsg = "Failed to delete password information in the database";
            Log.e("Service", strMsg);
            MyLog.e("Service", strMsg + ".", e);

            e.printStackTrace();
        }

    }
}
