package com.belnonex.pfu.preference;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog for a file transfer from the scanner. It shows a horizontal bar: the caller
 * sets the file name as message, the file size as maximum and the bytes received as progress.
 */
public class FileTransProgress extends ProgressDialog {

	public FileTransProgress(Context context, int theme) {
		super(context, theme);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setIndeterminate(false);
	}
}
