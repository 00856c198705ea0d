/*
 * Holds app-wide notification state. setContext stores a context and the system notification
 * manager, and builds a pending intent that opens the context's own class. cancelMyNotification
 * clears the app's notifications.
 */
package com.belnonex.pfu.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class MyNotification {
	//通知
    private static Context m_Cxt;
    private static NotificationManager m_nNotificationManager;
    private static PendingIntent m_pendingIntent;
    
    private static Handler handler = new Handler();
    private static Notification m_nNotification = null;
    
    public static void cancelMyNotification(){
		// Does nothing until setContext stores a manager; cancelAll removes every notification
		// this app posted.
		if(m_nNotificationManager != null){
			m_nNotificationManager.cancelAll();
		}
	}
    
    public static void setContext(Context cxt){
    	// A null context keeps earlier state; each non-null call replaces it.
    	if (cxt != null) {
			m_Cxt = cxt;
			m_nNotificationManager = (NotificationManager) m_Cxt.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(m_Cxt.getApplicationContext(), m_Cxt.getClass());
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its
			// extras.
			m_pendingIntent = PendingIntent.getActivity(m_Cxt
					.getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		}
    }
}
