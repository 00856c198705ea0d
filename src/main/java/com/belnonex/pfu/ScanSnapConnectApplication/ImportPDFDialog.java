/*
 * A modal progress dialog for importing PDFs: the total given at construction is applied to the
 * bar and label in onCreate, and setProgress moves the bar and the count. setProgress needs the
 * dialog shown first, since the views are found only in onCreate.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

class ImportPDFDialog extends AlertDialog {
    private ProgressBar progress;
    private TextView num, total;
    private int max;


    public ImportPDFDialog(Context context, int max) {
        super(context);
        this.max = max;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_pdf_dialog);
        progress = (ProgressBar) findViewById(R.id.progress);
        num = (TextView) findViewById(R.id.num);
        total = (TextView) findViewById(R.id.total);
        progress.setMax(max);
        total.setText(new Integer(max).toString());

        setCancelable(false);
    }

    public void setProgress(int v) {
        progress.setProgress(v);
        num.setText(new Integer(v).toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling the superclass, so key presses, back included, are not
        // handled by the dialog.
        return false;
    }
}
