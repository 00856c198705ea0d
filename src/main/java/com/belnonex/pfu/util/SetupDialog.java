/*
 * A Dialog that always shows the same warning layout. It fills the icon and message from resources
 * and passes the layout's button click to the SetupDialogCallback.
 */
package com.belnonex.pfu.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.pfu.ScanSnapConnectApplication.R;

public class SetupDialog extends Dialog {

    /**
     * Must be set through setCallback before the button is pressed, because onClick calls it
     * without a null check.
     */
    SetupDialogCallback mCallback;

    public SetupDialog(Context context){
        super(context);
        setContentView(R.layout.wizard_show_setupnotcompleted_alert);
        initView(context);
    }

    public SetupDialog(Context context, int themeResId){
        super(context,themeResId);
        setContentView(R.layout.wizard_show_setupnotcompleted_alert);
        initView(context);
    }

    public  void setCallback(SetupDialogCallback cb){
        mCallback = cb;
    }

    /**
     * The empty override keeps the back key from cancelling the dialog.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * This runs after setContentView so that findViewById finds the layout's views. The button
     * does not dismiss the dialog itself, so the callback has to do that if needed.
     */
    private void initView(Context context){

        ImageView imageView = findViewById(R.id.id_show_dialog_img);
        TextView tv = findViewById(R.id.id_show_dialog_subtext_title);
        Button btn = findViewById(R.id.btn_next);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_state_warning));
        tv.setText(context.getResources().getString(R.string.msg_setup_not_completed));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.callback();
            }
        });
    }

}
