package com.belnonex.pfu.ScanSnapConnectApplication;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Main screen activity: the file list, network button, battery icon, storage-permission gating and
 * one-time info dialogs. The public static fields outlive any one instance and can be reached from
 * other classes.
 */
public class MainActivity extends ServiceBindActivity {

    public static FileInfoListAdapter m_adapter = null;
    private ListView m_listView;
    private FileManager m_fileManager;

    public static ImageButton m_btnNetwork;

    private BaseFileInfo m_fileInfoSel = null;
    private boolean isRestartedApp = true;

    public static boolean m_bSearching = false;

    /**
     * Index 0..4 maps to the level bands 0-9, 10-39, 40-69, 70-99 and 100 in
     * updateBatteryBtnStatus. Both arrays must keep five entries in the same order.
     */
    public static int[] btyNoChargeArray =
        {
            R.drawable.battery_10,
            R.drawable.battery_20,
            R.drawable.battery_50,
            R.drawable.battery_80,
            R.drawable.battery_100
        };

    public static int[] btyChargingArray =
        {
            R.drawable.battery_charge_10,
            R.drawable.battery_charge_20,
            R.drawable.battery_charge_50,
            R.drawable.battery_charge_80,
            R.drawable.battery_charge_100
        };

    private Dialog m_moveFailDlg;
    private Dialog m_deleteFailDlg;
    private Dialog m_savePathResetDlg;
    private Dialog m_NewVersionInfoDlg;
    private Dialog m_GoogleDriveInfoDlg;

    AlertDialog.Builder m_fileExistBuilder;

    private final Handler updateUIHandler;

    /**
     * The position in this array is the cloud type index. Entry 0 must stay "Do not sync": the
     * folder dialog's Cancel handler compares against that literal, and unknown names map to index
     * 0.
     */
    static final String[] CLOUD_TYPES = new String[]{"Do not sync", "Dropbox", "Sugarsync", "GoogleDrive", "OneDrive"};

    /**
     * Only builds and stores the confirmation dialog. Showing it is left to updateUIHandler
     * through message 2. OK removes the same-named file from the destination tree, and only while
     * the local source still exists, then sends message 4. Cancel restores the previous sync
     * status and sends message 1.
     */
    private void doShowFileExistDlg(String str, final Uri uri)
    {
        m_fileExistBuilder = new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.move_file_move_exit_dialog_title))
        .setMessage(str)
        .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  //OK button
            {
                String sName = m_fileInfoSel.getFullPathName();
                File fOut = new File(sName);
                try
                {
                    // Any failure here is only logged. Message 4 below is sent whether or not the
                    // destination file was deleted.
                    DocumentFile documentFile = DocumentFile.fromTreeUri(MainActivity.this,uri);
                    if(documentFile != null && documentFile.exists())
                    {
                        if(fOut.exists())   // if local file is existed to delete.
                        {
                            DocumentFile file = null;
                            file = documentFile.findFile(m_fileInfoSel.getName());
                            if(file.exists())
                            {
                                file.delete();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.i("debug","Failed to deleted the file existed");
                }
                updateUIHandler.sendEmptyMessage(4);
            }
        })
        .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  //Cancel button
            {
                m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
                updateUIHandler.sendEmptyMessage(1);
            }
        });
        updateUIHandler.sendEmptyMessage(2);
    }

    private void setNetworkBtnIcon(Drawable drawable)
    {
        m_btnNetwork.setImageDrawable(drawable);
    }

    /**
     * Hides the battery display with (null, null) unless all of these hold: a binder exists, the
     * host to connect has type 48, the saved scanner type contains the checked substring, and the
     * status is connected.
     */
    private void updateBatteryBtnStatus()
    {
        int[] iconArray = null;

        // read preference file
        PreferenceManager prefmanger = PreferenceManager.getInstance(this);
        PreferenceInfo prefinfo = prefmanger.getInfo();

        // These checks short-circuit left to right. Each null check must stay ahead of the getter
        // calls that dereference the same object.
        if((m_serviceBinder == null) ||
                (m_serviceBinder.getHostInfoToConnect() == null) ||
                (m_serviceBinder.getHostInfoToConnect().getHostType() != 48) ||
                (prefinfo.getScannerType() == null) ||
                (!prefinfo.getScannerType().contains("ix100")) ||
                (m_serviceBinder.getConStatus().compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) != 0))
        {
            showBattery(null, null);
            return;
        }

        HostInfo hostinfo = m_serviceBinder.getHostInfoToConnect();

        int status  = hostinfo.getBatteryStatus();
        int level   = hostinfo.getBatteryLevel();

        Drawable drawable   = null;
        String   message    = null;

        // Status 0, or a level of 254 or 255, counts as no battery: no icon and "-" as text.
        if((status == 0) || (level == 254) || (level == 255))
        {
            // no battery
            drawable    = null;
            message     = "-";
            showBattery(drawable, message);
            return;
        }
        else if(status == 1)
        {
            iconArray = btyNoChargeArray;
        }
        else if(status == 2)
        {
            iconArray = btyChargingArray;
        }
        else
        {
            // unknown battery status
            message = "battery status charging stop , is " + status;
            MyLog.addLog("MainActivity", "updateBatteryBtnStatus : " + message, false);
            return;
        }

        // The level picks the icon band and is also shown as a percentage. For example, status 2
        // with level 45 uses btyChargingArray[2] and the text "45%".
        if((level >= 0) && (level <= 9) )
        {
            drawable    = getResources().getDrawable(iconArray[0]);
            message = String.valueOf(level) + "%";
        }
        else if((level >= 10) && (level <= 39) )
        {
            drawable    = getResources().getDrawable(iconArray[1]);
            message = String.valueOf(level) + "%";
        }
        else if((level >= 40) && (level <= 69) )
        {
            drawable    = getResources().getDrawable(iconArray[2]);
            message = String.valueOf(level) + "%";
        }
        else if((level >= 70) && (level <= 99) )
        {
            drawable    = getResources().getDrawable(iconArray[3]);
            message = String.valueOf(level) + "%";
        }
        else if(level == 100)
        {
            drawable    = getResources().getDrawable(iconArray[4]);
            message = String.valueOf(level) + "%";
        }
        else
        {
            // out of range: no icon, level text only
            message = String.valueOf(level) + "%";
        }

        // draw status
        showBattery(drawable, message);
    }

    /**
     * update UI at list view
     */
    @Override
    protected void updateUI()
    {
        // The adapter is static and may not exist yet, so a refresh before it is created is
        // skipped.
        if(m_adapter != null)
        {
            m_adapter.notifyDataSetChanged();
        }

        super.updateUI();
    }

    /**
     * update UI at list view
     */
    @Override
    protected void updateUI(ArrayList<BaseFileInfo> list)
    {
        // The adapter is re-attached before the new list is set, so the list view always shows the
        // current adapter.
        if(m_adapter != null)
        {
            m_listView.setAdapter(m_adapter);
            m_adapter.setList(list);

            notifiyData();
            updateTitle();
        }

        // The searching flag is cleared even when no adapter exists. The progress indicators are
        // hidden only once FileManager has stopped adding.
        if(m_bSearching)
        {
            if(!FileManager.m_bAdding)
            {
                setProgressBarIndeterminateVisibility(false);

                if (EditActivity.m_editContext != null)
                {
                    ((EditActivity)EditActivity.m_editContext).showProgressBar(false);
                }
            }
            m_bSearching = false;
        }
    }

    /**
     * Linear lookup by exact name. A null or unknown name returns 0, the same as the first entry.
     */
    private int CloudTypeToCloudTypeIdx(String strType)
    {
        for(int i = 0; i < CLOUD_TYPES.length; i++)
        {
            if(CLOUD_TYPES[i].equals(strType))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns false while a permission dialog is pending. The flow then resumes from
     * onRequestPermissionsResult, which calls onBindComplete on grant. API 23-32 checks
     * WRITE_EXTERNAL_STORAGE; every other level takes the READ_MEDIA_IMAGES branch. The dialog
     * cannot be cancelled, so the user must go through the system request.
     */
    private boolean checkStoragePermission()
    {
        if(OSUtils.getAPILevel() >= 23 && OSUtils.getAPILevel()<33)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.msg_permission_storage));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
        }
        else
	{
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.msg_permission_storage));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 100);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
        }

        // From API 30 on, if write access is granted but read access is not, read access is
        // requested with code 101. This does not block: the method still returns true.
        if(OSUtils.getAPILevel() > 29)
        {
            int readperm = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeperm = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if ((writeperm == PackageManager.PERMISSION_GRANTED)
                    && (readperm != PackageManager.PERMISSION_GRANTED))
            {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes are handled the same way, and only the first result is looked at. A
        // denial leaves the screen through onBackPressed; a grant continues through
        // onBindComplete.
        if((requestCode == 100) || (requestCode == 101))
        {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // permission denied
                onBackPressed();
            }
            else
            {
                onBindComplete();
            }
        }
    }

    /**
     * Looks up the platform status bar dimension by name. Returns 0 when the resource is not
     * found.
     */
    private static int getStatusBarHeight(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Moves a folder into the tree at uri. If the local source no longer exists, a toast is posted
     * for 5000 ms, the selected entry is deleted, message 1 refreshes the list and nothing is
     * moved. An exception from the existence check is only logged, and the move goes on.
     */
    public void singleMoveFolder(final BaseFileInfo baseFileInfo, final Uri uri)
    {
        String sName = baseFileInfo.getFullPathName();
        File file = new File(sName);
        boolean bFileExist = false ;
        try
        {
            if(!file.exists())
            {
                updateUIHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String sToast = String.format(getResources().getString(R.string.move_file_not_extist),baseFileInfo.getName());
                        MyToast.showMyToastOrDialog(MainActivity.this, sToast, 5000);
                    }
                });
                m_fileManager.deleteFile(this,m_fileInfoSel);
                updateUIHandler.sendEmptyMessage(1);
                return;
            }
        }
        catch (Exception e)
        {
            Log.i("debug","Failed to decide whether the file is existed");
        }

        // The static FileManager.documentFile is rewritten on every call. It starts as the tree
        // root, then points either at the existing same-named child or at a newly created
        // directory before move(uri).
        FileManager.documentFile = DocumentFile.fromTreeUri(this, uri);
        if(FileManager.documentFile != null && FileManager.documentFile.exists())
        {
            DocumentFile folderFile = null;
            // The lookup uses the selected entry's name, while a newly created directory takes
            // baseFileInfo's name.
            folderFile = FileManager.documentFile.findFile(m_fileInfoSel.getName());
            if(folderFile != null)
            {
                FileManager.documentFile = folderFile;
                bFileExist = true ;
            }
        }

        if(bFileExist)   // have been exist file,need to confirm
        {
            String sMessage = String.format(getResources().getString(R.string.move_file_move_exit_dialog_message),baseFileInfo.getName());
            doShowFolderExistDlg(sMessage,uri);
        }
        else
        {
            FileManager.documentFile = FileManager.documentFile.createDirectory(baseFileInfo.getName());
            move(uri);
        }
    }

    /**
     * Confirmation for moving into a folder that already exists. OK moves into the existing folder
     * as is. Cancel restores the previous sync status only when syncing is on, and always sends
     * message 1 to refresh.
     */
    private void doShowFolderExistDlg(String str, final Uri uri)
    {
        m_fileExistBuilder = new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.move_file_move_exit_dialog_title))
        .setMessage(str)
        .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  //OK button
            {
                move(uri);
            }
        })
        .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)  //Cancel button
                {
                    if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                    {
                        m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
                    }

                    updateUIHandler.sendEmptyMessage(1);
                }
        });
        updateUIHandler.sendEmptyMessage(2);
    }

    /**
     * True when the first-install time equals the last-update time. If both package lookups fail,
     * both are 0, so this also returns true.
     */
    private boolean isFirstInstall(Context context)
    {
        return (getPackageFirstInstallTime(context) == getPackageLastUpdateTime(context));
    }

    private long getPackageFirstInstallTime(Context context)
    {
        String packageName = context.getPackageName();
        long firstInstallTime = 0;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            firstInstallTime = packageInfo.firstInstallTime;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    private long getPackageLastUpdateTime(Context context)
    {
        String packageName = context.getPackageName();
        long lastUpdateTime = 0;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    /**
     * OK clears the reset flag and records that the button was pressed. commit() writes
     * synchronously, so both values are stored before the dialog is dismissed.
     */
    private void doShowSavePathResetDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_save_path_reset_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // delete save path reset info
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("update_setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("save_path_reset", false);
                editor.putBoolean("save_path_reset_dlg_button", true);
                editor.commit();

                m_savePathResetDlg.dismiss();
            }
        });
        m_savePathResetDlg = builder.create();
        m_savePathResetDlg.show();
    }

    /**
     * Clears FileManager's shared failure count and flag before showing. Any earlier instance is
     * dismissed first, so only one move-failure dialog is open at a time.
     */
    private void doShowMoveFailDialog()
    {
        // reset multi delete fail count
        FileManager.m_nMultiDeleteFailCount = 0;
        // reset cloud local delete fail flag
        FileManager.m_bLocalFileDelFail = false;

        // dismiss if dialog is already exist
        if(m_moveFailDlg != null)
        {
            m_moveFailDlg.dismiss();
            m_moveFailDlg = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_move_fail_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(m_moveFailDlg != null)
                {
                    m_moveFailDlg.dismiss();
                    m_moveFailDlg = null;
                }
            }
        });
        m_moveFailDlg = builder.create();
        m_moveFailDlg.show();
    }

    /**
     * Same reset of the shared failure state as the move dialog, then a single delete-failure
     * dialog.
     */
    private void doShowDeleteFailDialog()
    {
        FileManager.m_nMultiDeleteFailCount = 0;
        FileManager.m_bLocalFileDelFail = false;

        if(m_deleteFailDlg != null)
        {
            m_deleteFailDlg.dismiss();
            m_deleteFailDlg = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_delete_fail_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                m_deleteFailDlg.dismiss();
                m_deleteFailDlg = null;
            }
        });
        m_deleteFailDlg = builder.create();
        m_deleteFailDlg.show();
    }

    /**
     * The stored int has three states: 2 (default, nothing saved yet), 1 (don't show) and 0
     * (show). On the first pass, a last scanner type containing the checked substring stores 1,
     * which suppresses the dialog. Anything else stores 0. The dialog appears whenever the value
     * is not 1.
     */
    private void showNewVersionInfoDlg()
    {
        String scannerType = null;

        if(m_NewVersionInfoDlg != null)
        {
            m_NewVersionInfoDlg.dismiss();
            m_NewVersionInfoDlg = null;
        }

        // This check is always true after the dismissal above.
        if(m_NewVersionInfoDlg == null)
        {
            // to get environment settings
            SharedPreferences mSetting = getApplicationContext().getSharedPreferences("environment_setting", MODE_PRIVATE);

            int isNotDontShow = 2;

            if(mSetting != null) isNotDontShow = mSetting.getInt("new_version_info_2_8_21", 2);

            if(isNotDontShow == 2)  // default
            {
                if(mSetting != null) scannerType = mSetting.getString("last_scanner_type", null);

                if(scannerType != null && scannerType.contains("ix500"))
                {
                    // iX500
                    if(mSetting != null)
                    {
                        SharedPreferences.Editor editor = mSetting.edit();
                        editor.putInt("new_version_info_2_8_21", 1);
                        editor.commit();
                        isNotDontShow = 1;
                    }
                }
                else
                {
                    if(mSetting != null)
                    {
                        SharedPreferences.Editor editor = mSetting.edit();
                        editor.putInt("new_version_info_2_8_21", 0);
                        editor.commit();
                        isNotDontShow = 0;
                    }
                }
            }

            if(isNotDontShow != 1)  // not don't show check
            {
                // New Version Info Dialog
                AlertDialog.Builder  builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                // Either button saves "don't show" only if the box is checked, and both clear
                // isRestartedApp. Only Close nulls the field and continues with onBindComplete.
                // More dismisses the dialog and opens the link.
                final View customView = inflater.inflate(R.layout.new_version_info_dialog, (ViewGroup) findViewById(R.id.dialog));
                final Button btnClose = (Button) customView.findViewById(R.id.btn_close);
                final Button btnMore = (Button) customView.findViewById(R.id.btn_more);
                final CheckBox chkDontShow = (CheckBox) customView.findViewById(R.id.new_version_info_dialog_checkBox);

                btnClose.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(chkDontShow.isChecked())
                        {
                            if(mSetting != null)
                            {
                                SharedPreferences.Editor editor = mSetting.edit();
                                editor.putInt("new_version_info_2_8_21", 1);
                                editor.commit();
                            }
                        }
                        isRestartedApp = false;
                        m_NewVersionInfoDlg.dismiss();
                        m_NewVersionInfoDlg = null;
                        onBindComplete();
                    }
                });

                btnMore.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(chkDontShow.isChecked())
                        {
                            if(mSetting != null)
                            {
                                SharedPreferences.Editor editor = mSetting.edit();
                                editor.putInt("new_version_info_2_8_21", 1);
                                editor.commit();
                            }
                        }
                        isRestartedApp = false;
                        m_NewVersionInfoDlg.dismiss();

                        // open the new version info link
                        Uri goFolded = Uri.parse(getString(R.string.new_version_info_Link).toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, goFolded);
                        startActivity(intent);
                    }
                });

                TextView textView = (TextView) customView.findViewById(R.id.dialog_content_05_1);
                ImageView icon_depress = (ImageView) customView.findViewById(R.id.dialog_content_05_1_icon);
                ImageView icon_bullet = (ImageView) customView.findViewById(R.id.dialog_content_05_2_icon);

                // The icons' top padding follows the text size. It is 10 px by default, or half
                // the text size once that exceeds 50 px; for example, 60 px text gives 30 px.
                float size = textView.getTextSize();
                int padding_textsize = 10;
                if(size > 50.0f)
                {
                    padding_textsize = (int)(size * 0.5);
                }
                icon_depress.setPadding(icon_depress.getPaddingLeft(), padding_textsize, icon_depress.getPaddingRight(), icon_depress.getPaddingBottom());
                icon_bullet.setPadding(icon_bullet.getPaddingLeft(), padding_textsize, icon_bullet.getPaddingRight(), icon_bullet.getPaddingBottom());

                builder.setView(customView);
                builder.setCancelable(false);
                m_NewVersionInfoDlg = builder.create();
                Window window = m_NewVersionInfoDlg.getWindow();
                if(window != null)
                {
                    m_NewVersionInfoDlg.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
                }
                m_NewVersionInfoDlg.show();
            }
        }
    }

    /**
     * The info key is marked true as soon as the dialog is shown, before the user presses OK. A
     * restart while it is open will therefore not record it as unseen.
     */
    private void showGoogleDriveInfoDlg()
    {
        if(m_GoogleDriveInfoDlg != null)
        {
            m_GoogleDriveInfoDlg.dismiss();
            m_GoogleDriveInfoDlg = null;
        }
        if(m_GoogleDriveInfoDlg == null)
        {
            // Google Drive Info Dialog
            AlertDialog.Builder  builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            final View customView = inflater.inflate(R.layout.google_drive_info_dialog, (ViewGroup) findViewById(R.id.dialog));
            final Button btnOK = (Button) customView.findViewById(R.id.btn_ok);

            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View view) {
                    // If showGoogleDriveCutDownDlg shows nothing (returns false), binding
                    // completes here. Otherwise onBindComplete is not called from this handler.
                    m_GoogleDriveInfoDlg.dismiss();
                    m_GoogleDriveInfoDlg = null;

                    // Google Drive Cut down Info.
                    if(!showGoogleDriveCutDownDlg())
                    {
                        // Onbind Complete
                        onBindComplete();
                    }
                    return;
                }
            });

            builder.setView(customView);
            builder.setCancelable(false);
            m_GoogleDriveInfoDlg = builder.create();
            m_GoogleDriveInfoDlg.show();

            // to get environment settings
            SharedPreferences mSetting = getApplicationContext().getSharedPreferences("environment_setting", MODE_PRIVATE);

            if (mSetting != null) {
                SharedPreferences.Editor editor = mSetting.edit();
                editor.putBoolean("google_drive_info_2_8_20", true);
                editor.commit();
            }
        }
    }

}
