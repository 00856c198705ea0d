package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import com.belnonex.pfu.util.MyToast;

public class MainActivity extends ServiceBindActivity {
    private static ProgressDialog m_pDialog;
    public static EditText m_txtSearch;
    public static FileInfoListAdapter m_adapter;

    private ProgressDialog m_renameFolderDlg;
    AlertDialog.Builder m_fileExistBuilder;
    AlertDialog m_fileExist;
    private final int UPDATE_UI = 1;
    private final int FILE_EXIST_DIALOG = 2;
    private final int MOVE_DIALOG = 3;
    private final int MOVE = 4;
    private final int MOVE_FAIL = 5;
    private Intent safReturnIntent=null;
    private ProgressDialog m_moveFileprogDailog=null;

    private AlertDialog.Builder m_contextBuilder;
    private String[] m_contextFolderMenuItems;
    public static AlertDialog m_itemMenu;

    /**
     * Built with no Looper, so messages run on the thread that constructs the activity, which lets
     * them touch views.
     */
    private final Handler updateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

             switch(msg.what) {
                 case UPDATE_UI:
                     if (m_moveFileprogDailog != null) {
                         m_moveFileprogDailog.dismiss();
                         // Cleared so that a later MOVE_DIALOG shows a fresh dialog and a repeated
                         // UPDATE_UI does nothing.
                         m_moveFileprogDailog=null;
                     }
                     notifiyData();
                     updateTitle();
                     break;
                 case FILE_EXIST_DIALOG:
                     // A new dialog is built from m_fileExistBuilder each time, so the builder
                     // must be set before this code is sent.
                     m_fileExist = m_fileExistBuilder.create();
                     m_fileExist.show();
                     break;
                 case MOVE_DIALOG:
                     // The reference is kept so that UPDATE_UI can dismiss this dialog when the
                     // move finishes.
                     m_moveFileprogDailog= ProgressDialog.show(MainActivity.this,getResources().getString(R.string.move_file_here),
                             getResources().getString(R.string.move_file_moving));

                     break;

                 case MOVE_FAIL:
                     doShowMoveFailDialog();
                     break;
                 case MOVE:
                     // Move off the UI thread to the location returned in safReturnIntent.
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             move(safReturnIntent.getData());
                         }
                     }) .start();
                     break;
                 default:
                     break;
            }
        }
    };

    private final Handler updataDataChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The adapter is refreshed only while the search box holds text. An empty search
                // skips straight to the redraw.
                if (m_txtSearch.getText() != null && m_txtSearch.getText().toString() != null &&
                        !m_txtSearch.getText().toString().equals("")) {
                   m_adapter.updateAdaptor();
                }
                notifiyData();
                updateTitle();
            } else if (msg.what == 1) {
                String info = getResources().getString(R.string.info_msg_delete_file_failed);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            } else if (msg.what == 3) {
                notifiyData();
                updateTitle();
                String inf = getResources().getString(R.string.err_msg_file_not_exist);
                MyToast.showMyToastOrDialog(MainActivity.this, inf, 5000);
            } else if (msg.what == 4) {
                m_itemMenu = m_contextBuilder.create();
                // msg.obj must carry a Boolean for this code; unboxing throws if it is missing or
                // of another type.
                boolean onClound = (Boolean) msg.obj;
                DialogItemView view = null;
                for (int i = 0; i < m_contextFolderMenuItems.length; i++) {
                    view = new DialogItemView(MainActivity.this, m_contextFolderMenuItems[i]);


                    // The edit entry is listed only when onClound is true; every other entry,
                    // including null ones, gets a footer view.
                    if(m_contextFolderMenuItems[i] != null && (m_contextFolderMenuItems[i].equals(getString(R.string.longclick_menu_item_edit))) && (!onClound)){
                        continue;
                    }else{
                        m_itemMenu.getListView().addFooterView(view);
                    }

                }
                m_itemMenu.show();
            } else if (msg.what == 5) {
                notifiyData();
                updateTitle();
            } else if (msg.what == 6) {
                if (m_pDialog != null) {
                    m_pDialog.cancel();
                    // Cleared so that a repeated code 6 is a no-op.
                    m_pDialog = null;
                }
            } else if (msg.what ==  7) {
                String source = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                MyToast.showMyToastOrDialog(curContext, source, 5000);
            } else if (msg.what ==  8) {
                String info = getResources().getString(R.string.err_msg_rename_file_exist);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            } else if (msg.what ==  9) {
                String info = getResources().getString(R.string.err_msg_file_name_cloud_exist);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            } else {
                if (m_renameFolderDlg != null && m_renameFolderDlg.isShowing()) {
                    m_renameFolderDlg.dismiss();
                    m_renameFolderDlg = null;
                }
                String info = getResources().getString(R.string.err_msg_rename_file_fail);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            }
        }
    };

}
