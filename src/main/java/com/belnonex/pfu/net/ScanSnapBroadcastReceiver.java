/*
 * Handles system broadcasts by updating static flags in ConnectionManager and CloudAPIManager,
 * refreshing UI objects held in static fields of ConnectionListActivity, and starting the
 * ConnectionManager service with a start, stop or shutdown action. Every broadcast first refreshes
 * the network settings, then takes exactly one branch of the Wi-Fi state / no-connectivity /
 * network-info chain, then goes through the shutdown check. The isFirst and isConnected fields
 * record the last link state seen, so repeated broadcasts of the same state do not start the
 * service again. These fields belong to the receiver instance, so a new instance starts over with
 * isFirst true.
 */
package com.belnonex.pfu.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belnonex.pfu.ScanSnapConnectApplication.ConnectionListActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.NetworkSettingActivity;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

public class ScanSnapBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "ScanSnapBroadcastReceiver";

    private String Tag = ScanSnapBroadcastReceiver.TAG;
    /**
     * While isFirst is true, the first connect or disconnect broadcast gets through before any
     * state is known; whichever branch handles it clears the flag.
     */
    private boolean isFirst = true;
    private boolean isConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // getAction() can return null, so each action test below checks for null first.
        String strAction = intent.getAction();

        if (strAction != null && (strAction.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT))) {
            ConnectionManager.m_bSDCardExists = false;
            MyLog.d(Tag, "SD card removed from phone.");
        }

        if (strAction != null && (strAction.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED))) {
            ConnectionManager.m_bSDCardExists = true;
            MyLog.d(Tag, "SD card mounted to phone.");
        }

        // Runs for every broadcast, whatever its action, before any branch below.
        NetworkSettingActivity.update_SSID_IP();
        if (strAction != null && (strAction.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION))) {
            MyLog.d(TAG, "WIFI_STATE_CHANGED_ACTION");
            if (ConnectionListActivity.mAdapter != null) {
                ConnectionListActivity.mAdapter.notifyDataSetChanged();
            }
            int tempState;
            // Bundle.getInt returns 0 when the key is absent, which matches none of the three
            // states tested below.
            tempState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);

            // On DISABLING, both the scan interrupt flag and m_bWifi change. The ENABLED branch
            // sets m_bWifi back and re-enables the button but leaves scan_interrupt as it is. The
            // button is touched only if the activity has already created it.
            if (tempState == WifiManager.WIFI_STATE_DISABLING) {
                MyLog.d(TAG, "WIFI_STATE_DISABLING");
                ConnectionManager.scan_interrupt = true;
                ConnectionManager.m_bWifi = false;
                if (ConnectionListActivity.m_updateButton != null) {
                    ConnectionListActivity.m_updateButton.setEnabled(false);
                }

            } else if (tempState == WifiManager.WIFI_STATE_ENABLED) {
                MyLog.d(TAG, "WIFI_STATE_ENABLED");
                ConnectionManager.m_bWifi = true;
                if (ConnectionListActivity.m_updateButton != null) {
                    ConnectionListActivity.m_updateButton.setEnabled(true);
                }

                CloudAPIManager.m_bAvailablebNetwork = true;

            } else if (tempState == WifiManager.WIFI_STATE_DISABLED) {

                CloudAPIManager.m_bAvailablebNetwork = false;
            }
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && (isConnected || isFirst)) {
            Intent exit = new Intent();
            exit.setAction(ConnectionManager.WIFI_STOP_ACTION);
            // From API level 21 the intent is made explicit by naming this app's package, because
            // the platform rejects implicit service intents there.
            if (OSUtils.getAPILevel() >= 21) {
                exit.setPackage(ConnectionManager.class.getPackage().getName());
            }
            context.startService(exit);
            isConnected = false;
            isFirst = false;
            MyLog.d(TAG, "EXTRA_NO_CONNECTIVITY");
        } else {
            // Broadcasts without this extra yield null, and then nothing is started.
            NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Starts the service only on a transition to connected. For example: connect starts it
            // and sets isConnected true, a second connect is ignored, no connectivity stops it and
            // sets isConnected false, and the next connect starts it again.
            if (netInfo != null && netInfo.isConnected() && (isConnected == false || isFirst)) {
                Intent mIntent = new Intent();
                mIntent.setAction(ConnectionManager.WIFI_START_ACTION);
                if (OSUtils.getAPILevel() >= 21) {
                    mIntent.setPackage(ConnectionManager.class.getPackage().getName());
                }
                context.startService(mIntent);
                isConnected = true;
                isFirst = false;
            }
            MyLog.d(TAG, "EXTRA_NETWORK_INFO");
        }

        // Checked after the chain above, so a shutdown broadcast has already passed through the
        // network-info branch.
        if (strAction != null && strAction.equalsIgnoreCase(ConnectionManager.DEVICE_SHUTDOWN_ACTION)) {
            // The scanner is released and m_isShutdownIn is set here in the receiver, before the
            // service is started with the same shutdown action.
            ConnectionManager.enforceReleaseScanner();
            ConnectionManager.m_isShutdownIn = true;

            Intent shutdown = new Intent();
            shutdown.setAction(ConnectionManager.DEVICE_SHUTDOWN_ACTION);
            if (OSUtils.getAPILevel() >= 21) {
                shutdown.setPackage(ConnectionManager.class.getPackage().getName());
            }
            context.startService(shutdown);
        }
    }

}
