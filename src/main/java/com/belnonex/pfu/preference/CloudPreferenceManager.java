/*
 * Static pass-throughs that save or load cloud settings by delegating to the given
 * CloudPreferenceInfo, returning its save result.
 */
package com.belnonex.pfu.preference;

import android.content.Context;

public class CloudPreferenceManager {

	public static boolean saveCloudSetting(Context context, CloudPreferenceInfo info) {

		boolean ret_val = info.saveCloudSetting(context);

		return ret_val;
	}

	public static void loadCloudSetting(Context context, CloudPreferenceInfo info) {
	    info.loadCloudSetting(context);
    	return;
	}
}
