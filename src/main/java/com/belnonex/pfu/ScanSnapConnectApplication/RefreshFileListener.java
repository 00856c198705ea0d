/*
 * Callbacks for file list work: a finished refresh with its result flag, and success or a
 * CloudException for file info updates.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;

import java.util.ArrayList;

public interface RefreshFileListener {
	void OnRefreshCompleted(ArrayList<BaseFileInfo> filelist, boolean  result);
	void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> filelist);
	void OnUpdateFileInfoFailed(CloudException e);
}
