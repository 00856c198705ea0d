/*
 * Packs the scanned documents listed in the app database, plus the database files, into one zip in
 * the data folder. It returns a content URI for that zip to the calling screen. onCreate opens the
 * database and starts a worker thread that runs copyFileToZip, which reports each stage as a
 * Message whose obj is one of the DATA_MIGRATION_* strings; dataMigrationHandler turns these into
 * progress updates, dialogs or a finish() with a result. The cancel button, the stop-confirmation
 * dialog and the lifecycle callbacks steer the worker through the volatile stop flag, the
 * background flag and the static lock m_DataMigrationWaitObj, on which the worker waits while the
 * stop question is open. Failures and cancels end with RESULT_CANCELED and an "error_code" extra,
 * an empty data set ends with RESULT_OK and no data, and success returns RESULT_OK with the zip
 * URI.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The string constants are the message kinds passed from the worker thread to the UI handler in
 * Message.obj, and the ERROR_CODE_* values are what the caller receives under the "error_code"
 * extra of a RESULT_CANCELED result.
 */
public class HomeDataMigrationActivity extends BaseActivity {
    // コピー開始
    public static final String DATA_MIGRATION_COPY_START = "data migration copy start"; //$NON-NLS-1$

    // 進捗値更新
    public static final String DATA_MIGRATION_UPDATE_PROGRESS = "data migration update progress"; //$NON-NLS-1$

    // データ移行完了
    public static final String DATA_MIGRATION_COMPLETED = "data migration completed";

    // 容量不足
    public static final String DATA_MIGRATION_SPACE_NOT_ENOUGH = "data migration space not enough";

    // データなし
    public static final String DATA_MIGRATION_NO_DATA = "data migration no data";

    /**
     * Sent when the zip cannot be created or when a SQLite or I/O error occurs; the handler
     * answers it by finishing with ERROR_CODE_OTHER.
     */
    public static final String DATA_MIGRATION_OTHER = "data migration other";

    // エラーコード：容量不足
    public static int ERROR_CODE_DISK_NOT_ENOUGH = -1001;

    // エラーコード：キャンセル
    public static int ERROR_CODE_CANCEL = -1002;

    // エラーコード：データ移行中
    public static int ERROR_CODE_DATA_MIGRATIONING = -1003;

    //エラーコード：アプリのバックグラウンド
    public static int ERROR_CODE_APP_BACKGROUND = -1004;

    //データ移行キャンセル完了
    public static final String DATA_MIGRATION_COMPLETED_CANCEL = "data migration completed cancel";

    //エラーコード：未知
    public static int ERROR_CODE_OTHER = -9999;

    // データ移行のデータ数
    public static long m_lDataCount;

    // データ移行のデータサイズ
    public static long m_lDataSpace;

    //アプリのバックグラウンド
    public static final String DATA_MIGRATION_APP_BACKGROUND = "data migration app background";

    // クラスタグを定義する。
    private final String Tag = "HomeDataMigrationActivity";

    //データベース操作オブジェクト
    private static SQLiteDatabase db;

    // データベース管理
    private DBManager dbManager = null;

    // 圧縮ファイル
    private ZipOutputStream zipOutputStream = null;

    // プログレスダイアログ
    private ProgressDialog m_progDailog = null;

    /**
     * Full path of the zip being built, datamigration_<epoch millis>.zip inside the data folder;
     * it stays null until rows are found, and the completion branch of the handler only returns a
     * URI when it is set.
     */
    private String m_strZipFile = null;

    // ファイルアクセス出来る変数
    private FileManager m_fileManager = null;

    // 進捗値管理
    private ProgressBar m_dataCopyBar = null;

    /**
     * Row count received with DATA_MIGRATION_COPY_START and used as the progress bar maximum, so
     * progress is counted in file_info rows, not in bytes.
     */
    private int m_maxCount = 0;

    // アプリを停止
    private volatile boolean m_bDataMigrationStop = false;

    /**
     * Set by onStop when the whole app leaves the foreground and by onPause when the stop dialog
     * is open; the worker checks it after every row and before every 4 KB buffer, and when it is
     * true the worker deletes the partial zip and ends with DATA_MIGRATION_APP_BACKGROUND.
     */
    private boolean isAppBackground = false;

    private Handler m_callBackHandler = new Handler();

    /**
     * Stop-confirmation dialog; both of its buttons set this back to null, and the worker's wait
     * loop in copyFileToZip keeps sleeping only while it is non-null and the stop flag is set.
     */
    private AlertDialog m_Dialog;

    /**
     * Kept so that onPause can dismiss this dialog and finish with the same disk-full result its
     * OK button gives.
     */
    private AlertDialog m_DiskNotEnoughDialog;

    /**
     * Kept so that onPause can dismiss this dialog and finish with RESULT_OK, as its OK button
     * does.
     */
    private AlertDialog m_NoDataDialog;

    /**
     * Static lock shared by every instance: the worker waits on it while a stop question is
     * pending, and the dialog buttons, onPause and onCreate call notifyAll on it to wake the
     * worker.
     */
    private static Object m_DataMigrationWaitObj = new Object();

    // 進捗画面TEXT
    private TextView m_progressText;

    // データ移行中、画面：キャンセルボタン
    private Button m_btnStop;

    /**
     * コンストラクタ
     */
    public HomeDataMigrationActivity() {
    }

    /**
     * Fixes the orientation and keeps the screen on before building the layout, then opens the
     * database and starts the worker. If DBManager or the database cannot be obtained, it finishes
     * at once with RESULT_CANCELED and ERROR_CODE_OTHER, and the worker is never started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.addLog(Tag, "onCreate( )  begin", false);
        // タブレット端末でないとき、縦画面固定にする
        if (!OSUtils.IsChromeOS()
                && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            try {
                // Phones (not Chrome OS and screen size below xlarge) are held in portrait; an
                // IllegalStateException from this call is only logged, so creation continues.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException p_exception) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        } else {
            try {
                // Tablets and Chrome OS leave the orientation choice to the system; an
                // IllegalStateException is only logged here as well.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (IllegalStateException p_exception) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }

        //スリープ時に暗転させない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // 睡眠スレッドを起動
        if (m_DataMigrationWaitObj != null) {
            // Wakes any thread still waiting on the static lock, which is shared with other
            // instances of this screen.
            synchronized (m_DataMigrationWaitObj) {
                m_DataMigrationWaitObj.notifyAll();
            }
        }

        // データ移行中、画面を表示する。
        setContentView(R.layout.data_migration_to_home);
        // ツールバーを表示する。
        customizedActionBar(R.string.txt_toolbar_data_migration_to_home);

        // 進捗値管理
        m_dataCopyBar = (ProgressBar) findViewById(R.id.progress);

        // 進捗value画面
        m_progressText = (TextView) findViewById(R.id.txt_progress_text);

        // キャンセルボタン
        m_btnStop = (Button) findViewById(R.id.id_datamigration_button);
        // キャンセルボタン処理追加
        m_btnStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the stop question sets m_bDataMigrationStop; the worker keeps copying
                // until its next buffer or row check sees the flag and pauses.
                showDataMigrationStopMsg();
            }
        });

        // アニメーション処理
        ImageView imageLoad = (ImageView) findViewById(R.id.iv_loading);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_animation);

        imageLoad.startAnimation(operatingAnim);

        // The handle opened below goes into the static db field, which the worker also uses as its
        // lock, so it must be open before the thread starts.
        dbManager = DBManager.getInstance(this);
        if (null == dbManager) {
            android.util.Log.e(Tag, "Failed to get the dbManager.");
            MyLog.e(Tag, "Failed to get the dbManager.");
            // データ移行画面を閉じる。
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // This is the same error result the handler sends back for DATA_MIGRATION_OTHER.
            bundle.putInt("error_code", ERROR_CODE_OTHER);
            intent.putExtras(bundle);
            // When the splash screen is not in data-migration mode, its m_isInitial flag is
            // cleared before leaving; every exit path of this screen repeats this step.
            if (SplashActivity.m_isDataMigrationMode == false)
            {
                SplashActivity.m_isInitial = false;
            }
            setResult(Activity.RESULT_CANCELED, intent);
            // 画面を閉じる
            finish();
            return;
        }

        db = dbManager.openDatabase();
        if (null == db) {
            android.util.Log.e(Tag, "Failed to open DB.");
            MyLog.e(Tag, "Failed to open DB.");
            // データ移行画面を閉じる。
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("error_code", ERROR_CODE_OTHER);
            intent.putExtras(bundle);
            if (SplashActivity.m_isDataMigrationMode == false)
            {
                SplashActivity.m_isInitial = false;
            }
            setResult(Activity.RESULT_CANCELED, intent);
            // 画面を閉じる
            finish();
            return;
        }

        // ファイルアクセス
        m_fileManager = FileManager.getInstance(this);

        // The copy runs off the main thread and reports only through dataMigrationHandler, which
        // is bound to the main thread and so handles its messages there.
        Thread tCopyFile = new Thread(new Runnable() {
            public void run() {
                copyFileToZip(dataMigrationHandler); // コピーファイル処理
            }
        });

        tCopyFile.start();
        MyLog.addLog(Tag, "onCreate( )  end", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //スリープ時に暗転させない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Records whether the whole app, not just this screen, went to the background; the worker
     * reads the flag at its next row or buffer check and then abandons the migration.
     */
    @Override
    protected void onStop() {
        super.onStop();
        /**
         * true: バックグランドになる場合
         * false:バックグランドではない場合
         * */
        isAppBackground = SplashActivity.isApplicationSentToBackground(getApplicationContext());
    }

    /**
     * Each dialog still showing is dismissed and resolved here as if it had been answered: the
     * stop dialog becomes a background abort, the disk-space dialog becomes a disk-full cancel,
     * and the no-data dialog becomes a normal finish.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 画面破棄される場合、ダイアログがある場合、ダイアログを閉じる。
        if (m_Dialog != null) {
            if (m_Dialog.isShowing()) {
                m_Dialog.dismiss();
                // Marking the app as background and clearing the stop flag before notifying lets a
                // waiting worker leave its wait; its next check then sees isAppBackground, deletes
                // the partial zip and sends APP_BACKGROUND.
                isAppBackground = true;
                m_bDataMigrationStop = false;
                synchronized (m_DataMigrationWaitObj) {
                    m_DataMigrationWaitObj.notifyAll();
                }
            }
        }

        if (m_DiskNotEnoughDialog != null) {
            if (m_DiskNotEnoughDialog.isShowing()) {
                m_DiskNotEnoughDialog.dismiss();
                // データ移行画面を閉じる。
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", ERROR_CODE_DISK_NOT_ENOUGH);
                intent.putExtras(bundle);
                if (SplashActivity.m_isDataMigrationMode == false)
                {
                    SplashActivity.m_isInitial = false;
                }
                setResult(Activity.RESULT_CANCELED, intent);
                // 画面を閉じる
                finish();
            }
        }

        if (m_NoDataDialog != null) {
            if (m_NoDataDialog.isShowing()) {
                m_NoDataDialog.dismiss();

                if (SplashActivity.m_isDataMigrationMode == false)
                {
                    SplashActivity.m_isInitial = false;
                }
                // データ移行画面を閉じる
                setResult(Activity.RESULT_OK);
                // 終了
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.addLog(Tag, "onDestroy( )  data migration is end.", false);
    }

    /**
     * Back key presses are ignored, so leaving goes through the stop dialog, the worker's final
     * message or the onPause paths.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * データ移行を圧縮ファイルに保存する。
     */
    public boolean copyFileToZip(Handler handler){
        // Runs on the worker thread and talks to the UI only through handler: COPY_START with the
        // row count, UPDATE_PROGRESS after each processed row, then a closing message (NO_DATA,
        // SPACE_NOT_ENOUGH, OTHER, APP_BACKGROUND, COMPLETED_CANCEL or COMPLETED). The boolean
        // result is not read by the Runnable in onCreate.
        MyLog.addLog(Tag, "copyFileToZip( )  begin", false);
        // ScanSnap root folder
        String dataPath = PreferenceManager.getInstance(this).getInfo().getDataPath();
        File ssFile = new File(dataPath);
        // A missing data folder means there is nothing to migrate; this is reported as NO_DATA and
        // returns true.
        if (false == ssFile.exists()) {
            MyLog.addLog(Tag, "copyFileToZip( )  scansnap root folder:" + dataPath, false);
            MyLog.addLog(Tag, "copyFileToZip( )  scansnap root folder is not exists. DATA_MIGRATION_NO_DATA", false);
            sendHandlerMSG(handler,DATA_MIGRATION_NO_DATA,0);
            return  true;
        }

        //処理中に作成されたZIPファイルがあったら削除する。
        deleteZipFile();
        Cursor cursor = null;
        try
        {
            // Holding the static db lock for the whole copy blocks any other code that
            // synchronizes on the same object until the zip is done; getDataMigrationSize takes
            // the same lock again, which Java allows because monitors are reentrant.
            synchronized (db) {
                // データサイズ、容量取得
                m_lDataCount = getDataMigrationSize();
                // Required free space is three times the total byte size of the listed files; for
                // example, 100 MB of scans needs at least 300 MB free on the data folder's file
                // system, otherwise SPACE_NOT_ENOUGH is sent and nothing is written.
                m_lDataSpace = m_lDataCount * 3;
                if (false == checkDiskSpace(dataPath, m_lDataSpace)) {
                    MyLog.addLog(Tag, "copyFileToZip( )  DATA_MIGRATION_SPACE_NOT_ENOUGH=" + m_lDataSpace, false);
                    sendHandlerMSG(handler,DATA_MIGRATION_SPACE_NOT_ENOUGH,0);
                    return false;
                }
                // ファイルリストテーブルからファイル情報を取得する
                cursor = db.query(
                        "file_info",
                        new String[] {
                                "file_name_fullpath",
                                "file_size",
                                "file_type",
                                "file_name",
                                "total_page",
                                "file_date"
                        },
                        "file_type <> ?",
                        new String[] { String.valueOf(4) },
                        null, null, null);

                // The query uses the same filter as getDataMigrationSize (file_type other than 4),
                // so the m_nFileCount sent as the progress maximum equals this cursor's row count;
                // an empty result ends with NO_DATA.
                if (cursor.getCount() > 0) {
                    MyLog.addLog(Tag, "copyFileToZip( )  DATA_MIGRATION_COPY_START", false);
                    sendHandlerMSG(handler,DATA_MIGRATION_COPY_START,m_nFileCount);

                    try
                    {
                        // The millisecond timestamp makes each run's name unique, and the
                        // datamigration prefix with the .zip suffix is what deleteZipFile matches
                        // at the start of the next run.
                        m_strZipFile = dataPath + File.separator + "datamigration_" + new Date().getTime() + ".zip";
                        File zipFile = new File(m_strZipFile);
                        zipOutputStream  = new ZipOutputStream(new FileOutputStream(zipFile));
                        // Level 0 means no compression, so the zip is about as large as the files
                        // it holds plus entry headers.
                        zipOutputStream.setLevel(0);
                    }catch (IOException e)
                    {
                        MyLog.addLog(Tag, "copyFileToZip( )  create zip file failed.", false);
                        sendHandlerMSG(handler,DATA_MIGRATION_OTHER,0);
                        return  false;
                    }

                    // Counts entries that were actually written; if it is still 0 after the loop,
                    // no database entry is added and NO_DATA is sent instead of COMPLETED.
                    int size = 0;
                    if (cursor.moveToFirst()) {
                        int nProgress = 0;
                        while (!cursor.isAfterLast()) {
                            MyLog.addLog(Tag, "copyFileToZip( )  copy start." + cursor.getString(0), false);
                            // Indexes follow the projection above: 0 is file_name_fullpath, 1 is
                            // file_size and 2 is file_type.
                            String strFilePath = cursor.getString(0);
                            int nFileType = cursor.getInt(2);
                            MyLog.addLog(Tag, "copyFileToZip( )  fileType =" + nFileType, false);
                            // フォルダの場合、フォルダ内のファイルを圧縮する
                            if (3 == nFileType )
                            {
                                cursor.getInt(4);
                                // Type 3 rows are folders, and their children come from
                                // folder_info rows whose files_in_folder_path equals the folder
                                // path. folder_name keeps the leading slash, so for /root/FolderA
                                // the entries are named /FolderA/<file_name>.
                                String folder_name = strFilePath.substring(strFilePath.lastIndexOf("/"), strFilePath.length());
                                Cursor cursor_folder = db.query(
                                        true, "folder_info",
                                        new String[] {
                                                "files_in_folder_path", // 0
                                                "file_name", // 1
                                                "file_date", // 2
                                                "file_size", // 3
                                                "total_page", // 4
                                                "thumbnail_exist", // 5
                                                "thumbnail_fullpath", // 6
                                                "file_type"
                                        },
                                        "files_in_folder_path = ? ",
                                        new String[] { strFilePath }, null, null,
                                        "file_row_id ASC", null);
                                MyLog.addLog(Tag, "copyFileToZip( )..cursor.getCount() is " + cursor_folder.getCount(), false);
                                if (cursor_folder.getCount() > 0) {
                                    cursor_folder.moveToFirst();
                                    while (!cursor_folder.isAfterLast()) {
                                        // Each child is read from the folder path plus separator
                                        // plus file_name; a child missing on disk is skipped and
                                        // is not counted.
                                        String child_path = strFilePath + File.separator + cursor_folder.getString(1);
                                        File file = new File(child_path);
                                        if (false == file.exists()) {
                                            MyLog.addLog(Tag, "copyFileToZip( )  file is not exist =" + file, false);
                                            cursor_folder.moveToNext();
                                            continue;
                                        }
                                        // 圧縮ファイルを書く
                                        if (writeToZip(child_path,folder_name + File.separator + cursor_folder.getString(1))) {
                                            size++;
                                            MyLog.addLog(Tag, "copyFileToZip( )  copy file is success. file path =" + child_path, false);
                                            // Subtracts the child's file_size so that m_lDataCount
                                            // holds the bytes still to be copied.
                                            m_lDataCount = m_lDataCount - cursor_folder.getLong(3);
                                        } else {
                                            MyLog.addLog(Tag, "copyFileToZip( ) copy file failed. file path = " + child_path, false);
                                            // A failed or cancelled child write stops the rest of
                                            // this folder; the background and stop checks after
                                            // the row then decide whether the whole run ends.
                                            break;
                                        }
                                        cursor_folder.moveToNext();
                                    }
                                    if (cursor_folder != null)
                                        cursor_folder.close();
                                    // ここにhandlerのviewを設定する。
                                    nProgress++;
                                    MyLog.addLog(Tag, "copyFileToZip( )  DATA_MIGRATION_UPDATE_PROGRESS", false);
                                    // A folder counts as one progress step however many children
                                    // it has, and a folder with no folder_info rows sends no step
                                    // at all.
                                    sendHandlerMSG(handler,DATA_MIGRATION_UPDATE_PROGRESS,nProgress);
                                }
                            } else {
                                // Plain files go to the zip root under their bare file name; a
                                // missing file is logged and skipped, but it still counts as one
                                // progress step and its size is still subtracted.
                                File file = new File(strFilePath);
                                MyLog.addLog(Tag, "copyFileToZip( )  move file is =" + strFilePath, false);
                                if (false == file.exists()) {
                                    MyLog.addLog(Tag, "copyFileToZip( )  file is not exist =" + strFilePath, false);
                                }
                                else {
                                    // 圧縮ファイルを書く
                                    if (writeToZip(strFilePath,file.getName())) {
                                        size++;
                                        MyLog.addLog(Tag, "copyFileToZip( )  file is moved =" + strFilePath, false);
                                    } else {
                                        MyLog.addLog(Tag, "copyFileToZip( ) copy file failed. file path = " + strFilePath, false);
                                    }
                                }
                                // データサイズからfileのサイズを引く
                                m_lDataCount = m_lDataCount - cursor.getLong(1);
                                // ここにhandlerのviewを設定する。
                                nProgress++;
                                MyLog.addLog(Tag, "copyFileToZip( )  DATA_MIGRATION_UPDATE_PROGRESS", false);
                                sendHandlerMSG(handler,DATA_MIGRATION_UPDATE_PROGRESS,nProgress);
                            }
                            // The cursor moves to the next row before the cancel checks, so when
                            // copying resumes after a declined stop, it continues with the next
                            // row.
                            cursor.moveToNext();
                            MyLog.addLog(Tag, "copyFileToZip( )  copy end." + strFilePath, false);


                            // ユーザーがアプリをバックグラウンドスタイルにキャンセルをクリック
                            if (isAppBackground) {
                                //if dta migration is cancelled,delete zip file
                                File m_fileZipDataMigration = new File(m_strZipFile);
                                // Background abort: the partial zip is deleted, and APP_BACKGROUND
                                // makes the handler finish with ERROR_CODE_APP_BACKGROUND.
                                if(m_fileZipDataMigration.exists()){
                                    m_fileZipDataMigration.delete();
                                    MyLog.addLog(Tag, "copyFileToZip( ) if data migration is cancelled, zip must delete.", false);
                                }
                                MyLog.addLog(Tag, "copyFileToZip( )  data migration is background.", false);
                                sendHandlerMSG(handler,DATA_MIGRATION_APP_BACKGROUND,0);
                                return true;
                            }

                            // キャンセルをクリック
                            if (m_bDataMigrationStop) {
                                // ユーザーによりキャンセルをクリックした。
                                isAppBackground = false;
                                // 停止確認ダイアログの応答を待つ（応答済みなら待たない）
                                synchronized (m_DataMigrationWaitObj) {
                                    // The worker sleeps while the flag is set and the dialog is
                                    // open. Stop nulls m_Dialog but leaves the flag true, so the
                                    // loop exits into the cancel branch below; Cancel clears the
                                    // flag, so copying resumes. If the question was already
                                    // answered inside writeToZip, no wait happens.
                                    while (m_bDataMigrationStop && m_Dialog != null) {
                                        try {
                                            // wait releases the lock until a notifyAll arrives,
                                            // and the enclosing while re-checks both conditions
                                            // after every wake-up.
                                            m_DataMigrationWaitObj.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // A flag that is still true means the user confirmed the stop: the
                                // partial zip is deleted and COMPLETED_CANCEL ends the screen with
                                // ERROR_CODE_CANCEL.
                                if (m_bDataMigrationStop) {
                                    //if dta migration is cancelled,delete zip file
                                    File m_fileZipDataMigration = new File(m_strZipFile);
                                    if(m_fileZipDataMigration.exists()){
                                        m_fileZipDataMigration.delete();
                                        MyLog.addLog(Tag, "copyFileToZip( ) if data migration is cancelled, zip must delete.", false);
                                    }
                                    MyLog.addLog(Tag, "copyFileToZip( )  data migration is cancelled.", false);
                                    sendHandlerMSG(handler,DATA_MIGRATION_COMPLETED_CANCEL,0);
                                    return true;
                                }
                            }
                        } // while
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (size == 0) {
                        MyLog.addLog(Tag, "copyFileToZip( )  zip file count is zero.", false);
                        sendHandlerMSG(handler,DATA_MIGRATION_NO_DATA,0);
                        return true;
                    }

                    // データベースファイルをコピーする。
                    String dbPath = db.getPath();

                    // The database and its -shm and -wal companion files are stored under
                    // databases/ as scansnapmanager_db; a failure here is only logged, and the run
                    // still reports COMPLETED.
                    boolean bFlag = writeToZip(dbPath,"scansnapmanager_db");
                    if(bFlag)
                    {
                        MyLog.addLog(Tag, "copyFileToZip( )  db file compression success", false);
                    }
                    else
                    {
                        MyLog.addLog(Tag, "copyFileToZip( )  db file compression failed.", false);
                    }

                    // Closing a ZipOutputStream writes the archive's central directory; the field
                    // is then nulled so the finally block below does not close it again.
                    if (null != zipOutputStream) {
                        zipOutputStream.closeEntry();
                        zipOutputStream.flush();
                        zipOutputStream.close();
                        zipOutputStream = null;
                    }
                    // Sent only after the zip has been closed, so the URI handed back points to a
                    // finished archive.
                    sendHandlerMSG(handler,DATA_MIGRATION_COMPLETED,0);
                } else{
                    MyLog.addLog(Tag, "copyFileToZip( )  db data is none. DATA_MIGRATION_NO_DATA", false);
                    sendHandlerMSG(handler,DATA_MIGRATION_NO_DATA,0);
                }
            }
        }
        catch (SQLiteException e) {
            // SQLite errors and I/O errors both end as DATA_MIGRATION_OTHER with a return value of
            // false.
            e.printStackTrace();
            sendHandlerMSG(handler,DATA_MIGRATION_OTHER,0);
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            sendHandlerMSG(handler,DATA_MIGRATION_OTHER,0);
            return false;
        } finally {
            // Closes a stream left open by an early return or an exception, but only while the zip
            // file still exists; if closing fails, OTHER is sent, and the return false in finally
            // replaces any earlier return value.
            try {
                if ((null != m_strZipFile) && (new File(m_strZipFile).exists())) {
                    if (null != zipOutputStream) {
                        zipOutputStream.closeEntry();
                        zipOutputStream.flush();
                        zipOutputStream.close();
                        zipOutputStream = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendHandlerMSG(handler,DATA_MIGRATION_OTHER,0);
                return false;
            }
        }
        return true;
    }

    /**
     * 過去に残っているZipファイルを削除する。
     */
    private void deleteZipFile(){
        // Deletes, directly in the data folder only, every name that contains "datamigration" and
        // ends in ".zip", ignoring case; subfolders are not searched, delete results are not
        // checked, and nothing happens when listFiles returns null.
        MyLog.addLog(Tag, "deleteZipFile( )  begin", false);
        String dataPath  = PreferenceManager.getInstance(this).getInfo().getDataPath();
        File file = new File(dataPath);
        File[] allFiles = file.listFiles();

        if (allFiles != null) {
            for (File fl : file.listFiles()) {
                if ((true == fl.getName().toLowerCase().contains("datamigration")) && (true == fl.getName().toLowerCase().endsWith(".zip"))) {
                    fl.delete();
                    MyLog.addLog(Tag, "If zip file is exist, the zip file must to delete it." + fl.getAbsolutePath(), false);
                }
            }
        }
        MyLog.addLog(Tag, "deleteZipFile( )  end", false);
    }

    /**
     * スキャンファイルを圧縮ファイルを書く
     * @param strInputFile 入力ファイル名
     * @param entry zipファイルのentry名
     * @return true 成功、false 失敗またはキャンセル
     */
    private boolean writeToZip(String strInputFile,String entry)
    {
        // Returns false on any exception and when a background or a confirmed stop interrupts the
        // file, and returns true when zipOutputStream is null, in which case nothing is written.
        // The finally block closes the last input stream and flushes the zip after every call.
        InputStream inputStream = null;
        if (zipOutputStream != null) {
            try {
                File file = new File(strInputFile);
                if (entry != "scansnapmanager_db") {
                    // Scans are read through this app's FileProvider content URI; getUriForFile
                    // throws IllegalArgumentException for a file outside the provider's configured
                    // paths, and the generic catch below turns that into false.
                    Uri uriContact = FileProvider.getUriForFile(HomeDataMigrationActivity.this,getApplicationContext().getPackageName() + ".fileprovider",file);
                    inputStream = getContentResolver().openInputStream(uriContact);
                    ZipEntry zipEntry = new ZipEntry(entry);
                    // The entry is opened before the first read, so a zero-length file still
                    // produces an empty entry.
                    zipOutputStream.putNextEntry(zipEntry);
                    byte[] buff = new byte[1024 * 4];
                    int length = 0;
                    // Each 4 KB chunk is checked for background and stop before it is written, so
                    // a cancel takes effect within one buffer of the current file.
                    while ((length = inputStream.read(buff)) > 0) {
                        if (isAppBackground) {
                            MyLog.addLog(Tag, "writeToZip( )  data migration is cancelled.", false);
                            return false;
                        }
                        if (m_bDataMigrationStop) {
                            // 停止確認ダイアログの応答を待つ
                            synchronized (m_DataMigrationWaitObj) {
                                try {
                                    // Waits for a single notifyAll from Stop, Cancel, onPause or
                                    // onCreate, and the flag then decides: still true means Stop
                                    // was chosen and the file is abandoned; false means the chunk
                                    // is written and copying goes on.
                                    m_DataMigrationWaitObj.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (m_bDataMigrationStop) {
                                MyLog.addLog(Tag, "writeToZip( )  data migration is cancelled.", false);
                                return false;
                            }
                        }
                        zipOutputStream.write(buff, 0, length);
                    }
                }else
                {
                    // Database branch: the main file, then -shm, then -wal, each copied with a
                    // plain FileInputStream when it exists; a missing -wal returns true early.
                    if(file.exists()){
                        inputStream = new FileInputStream(strInputFile);
                        // Database entries go under databases/, giving
                        // databases/scansnapmanager_db plus the -shm and -wal names beside it.
                        ZipEntry zipEntry = new ZipEntry("databases" + File.separator + entry);
                        zipOutputStream.putNextEntry(zipEntry);

                        byte[] buff = new byte[1024 * 4];
                        int length = 0;

                        while ((length = inputStream.read(buff)) > 0) {
                            zipOutputStream.write(buff, 0, length);
                        }
                        // Each stream is closed right after copying because inputStream is
                        // reassigned for the next file; the finally block only sees the last one.
                        inputStream.close();
                    }

                    File fileshm = new File(strInputFile + "-shm");
                    if(fileshm.exists()){
                        inputStream = new FileInputStream(strInputFile + "-shm");
                        ZipEntry zipEntryshm = new ZipEntry("databases" + File.separator + entry + "-shm");
                        zipOutputStream.putNextEntry(zipEntryshm);

                        byte[] buffshm = new byte[1024 * 4];
                        int lengthshm = 0;

                        while ((lengthshm = inputStream.read(buffshm)) > 0) {
                            zipOutputStream.write(buffshm, 0, lengthshm);
                        }
                        inputStream.close();
                    }

                    File filewal = new File(strInputFile + "-wal");
                    if(!filewal.exists()){
                        return true;
                    }

                    inputStream = new FileInputStream(strInputFile + "-wal");
                    ZipEntry zipEntrywal = new ZipEntry("databases" + File.separator + entry + "-wal");
                    zipOutputStream.putNextEntry(zipEntrywal);

                    byte[] buffwal = new byte[1024 * 4];
                    int lengthwal = 0;

                    while ((lengthwal = inputStream.read(buffwal)) > 0) {
                        zipOutputStream.write(buffwal, 0, lengthwal);
                    }
                    inputStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // Flushing after every call pushes buffered entry bytes to the zip file; a flush
                // failure turns the result into false even after a successful copy.
                try {
                    if (null != zipOutputStream) {
                        zipOutputStream.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * データ移行データサイズを取得する。
     */
    private long getDataMigrationSize(){
        // Sums file_size over the same rows that copyFileToZip will iterate and, as a side effect,
        // counts them into m_nFileCount; on SQLiteException it returns whatever was summed before
        // the error.
        long sum = 0;
        m_nFileCount = 0;
        try {
            synchronized (db) {
                Cursor cursor = db.query(
                        "file_info",
                        new String[]{
                                "file_size",
                                "file_type",
                                "total_page"
                        },
                        "file_type <> ? ",
                        new String[]{String.valueOf(4)}, null, null, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            m_nFileCount++;
                            sum += cursor.getInt(0);
                            cursor.moveToNext();
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return sum;
    }

    /**
     * 容量をチェックする。
     *
     * @param folder 指定フォルダ 容量チェックの目的フォルダ
     * @param nSyoyouTotalSize 対象のファイルの合計容量
     * @return true チェックがOK
     *         false チェックがNG
     */
    private boolean checkDiskSpace(String folder, long nSyoyouTotalSize) {
        // Free space is the number of available blocks times the block size, as reported by StatFs
        // for the folder's file system; for example, 250,000 blocks of 4,096 bytes gives
        // 1,024,000,000 bytes. An IllegalArgumentException from StatFs is treated as not enough
        // space.
        File folderFile = new File(folder);
        long nAvailableSize = 0l;
        try {

            StatFs stat = new StatFs(folderFile.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();

            nAvailableSize = availableBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            MyLog.e(Tag, "checkDiskSpace: Failed to get the free space on the SD card.", e);
            MyLog.addLog(Tag, "Current Thread id :" + Thread.currentThread().getId()
                    + ";checkDiskSpace Over  Err : Failed to get the free space on the SD card.", false);
            return false;
        }
        MyLog.addLog(Tag, "Current Thread id :" + Thread.currentThread().getId()
                + ";checkDiskSpace nAvailableSize = " + nAvailableSize, false);
        MyLog.addLog(Tag, "Current Thread id :" + Thread.currentThread().getId()
                + ";checkDiskSpace fileSize = " + nSyoyouTotalSize, false);
        // Equal values pass, so exactly the required amount of free space is enough.
        if (nAvailableSize >= nSyoyouTotalSize) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 非同期にメッセージを送出する。
     *
     * @param in_handler
     *            送出先ハンドラ
     * @param strMessage
     *            メッセージ種別
     *            DATA_MIGRATION_UPDATE_PROGRESS
     *            DATA_MIGRATION_SPACE_NOT_ENOUGH
     *            DATA_MIGRATION_COPY_START
     *            DATA_MIGRATION_NO_DATA
     * @param nWhat
     *          値例:0
     */
    private void sendHandlerMSG(Handler in_handler, String strMessage, int nWhat) {
        // obj carries the message kind and what carries the number: the row count for COPY_START,
        // the progress step for UPDATE_PROGRESS, and 0 otherwise. dataMigrationHandler reads both
        // fields in this layout.
        Message a_message = Message.obtain();
        a_message.obj = strMessage;
        a_message.what = nWhat;
        in_handler.sendMessage(a_message);
    }

    /**
     * Created when the activity is constructed, so it runs on the main thread's looper and every
     * branch below executes on the UI thread; it dispatches on the string in obj.
     */
    private Handler dataMigrationHandler = new Handler() {
        /**
         * データ移行スレッドから送られたメッセージを処理する。
         * @param msg 送られたメッセーエージ
         */
        @Override
        public void handleMessage(Message msg) {

            String strDataMigrationInUpper = (String) msg.obj;
            if(strDataMigrationInUpper.equals(DATA_MIGRATION_COPY_START)){
                // 移行開始
                MyLog.addLog(Tag, "handleMessage()  DATA_MIGRATION_COPY_START", false);
                // Resetting the bar to 0 and refreshing the label shows 0% before the first file,
                // with one bar unit per file_info row.
                m_maxCount = msg.what;
                if (m_dataCopyBar != null) {
                    m_dataCopyBar.setMax(m_maxCount);
                    m_dataCopyBar.setProgress(0);
                    m_viewUpdateHandler.sendEmptyMessage(0);
                }
            } else if (strDataMigrationInUpper.equals(DATA_MIGRATION_NO_DATA)) {
                // データなし
                MyLog.addLog(Tag, "handleMessage()  DATA_MIGRATION_NO_DATA", false);
                showDataMigrationNoDataMsg();
            } else if(strDataMigrationInUpper.equals(DATA_MIGRATION_UPDATE_PROGRESS)){
                // 進捗値情報更新
                final int nCurrent = msg.what;
                // The bar position is set from a short-lived thread, and the percentage label is
                // then refreshed through m_viewUpdateHandler on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        int i = nCurrent;
                        if (m_dataCopyBar != null) {
                            m_dataCopyBar.setProgress(i);
                            //更新 m_dataCopyBar
                            m_viewUpdateHandler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            }else if(strDataMigrationInUpper.equals(DATA_MIGRATION_COMPLETED)){
                // 移行完了
                MyLog.addLog(Tag, "handleMessage()  DATA_MIGRATION_COMPLETED", false);
                // Hiding the cancel button means the stop dialog can no longer be opened while the
                // screen closes.
                m_btnStop.setVisibility(View.GONE);
                // データ移行完了
                Intent intent = new Intent();
                if (SplashActivity.m_isDataMigrationMode == false)
                {
                    SplashActivity.m_isInitial = false;
                }
                if (m_strZipFile != null) {
                    File file = new File(m_strZipFile);
                    // The zip is returned as a FileProvider content URI; the package named by the
                    // launching intent's package_name extra gets read and write access, and the
                    // URI becomes the result data with RESULT_OK.
                    Uri uriContact = FileProvider.getUriForFile(HomeDataMigrationActivity.this, getApplicationContext().getPackageName() + ".fileprovider", file);
                    // 指定パッケージにURIの読み書き権限を付与する
                    grantUriPermission(getIntent().getStringExtra("package_name"), uriContact, Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setData(uriContact);
                    setResult(Activity.RESULT_OK, intent);
                }

                // 画面を閉じる
                finish();
            }else if(strDataMigrationInUpper.equals(DATA_MIGRATION_SPACE_NOT_ENOUGH)){
                // 容量不足
                MyLog.addLog(Tag, "handleMessage()  DATA_MIGRATION_SPACE_NOT_ENOUGH", false);
                showDataMigrationSpaceNotEnoughMsg();
            } else if(strDataMigrationInUpper.equals(DATA_MIGRATION_OTHER)){
                // データ移行画面を閉じる。
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", ERROR_CODE_OTHER);
                intent.putExtras(bundle);
                if (SplashActivity.m_isDataMigrationMode == false)
                {
                    SplashActivity.m_isInitial = false;
                }
                setResult(Activity.RESULT_CANCELED, intent);
                // 画面を閉じる。
                finish();
            } else if(strDataMigrationInUpper.equals(DATA_MIGRATION_COMPLETED_CANCEL)){
                // ユーザーが「キャンセル」をクリックした。
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", ERROR_CODE_CANCEL);
                intent.putExtras(bundle);
                if (SplashActivity.m_isDataMigrationMode == false)
                {
                    SplashActivity.m_isInitial = false;
                }
                setResult(Activity.RESULT_CANCELED, intent);
                // データ移行画面を閉じる。
                finish();
            }else if(strDataMigrationInUpper.equals(DATA_MIGRATION_APP_BACKGROUND)){
                // ユーザーがアプリをバックグランドした。
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", ERROR_CODE_APP_BACKGROUND);
                intent.putExtras(bundle);
                if (SplashActivity.m_isDataMigrationMode == false)
                {
                    SplashActivity.m_isInitial = false;
                }
                setResult(Activity.RESULT_CANCELED, intent);
                // データ移行画面を閉じる。
                finish();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 進捗値とTEXTを更新する。
     */
    private Handler m_viewUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String strTemp;
                // The percentage is progress divided by max times 100, truncated by the int cast;
                // for example, 2 of 3 rows gives 66.67, shown as 66%.
                int nTemp = (int)((float)m_dataCopyBar.getProgress() / (float)m_dataCopyBar.getMax() * 100.0f);
                strTemp = String.format("%d%%",nTemp);
                m_progressText.setText(strTemp);
            }
        }
    };

    /**
     * Number of file_info rows to migrate, filled by getDataMigrationSize and sent as the progress
     * maximum with COPY_START.
     */
    private int m_nFileCount = 0;

    /**
     * Shows the required space, three times the data size, formatted by getFormatSize. The dialog
     * cannot be dismissed by an outside touch or by back, so OK is the only way out, and it
     * finishes with ERROR_CODE_DISK_NOT_ENOUGH.
     */
    private void showDataMigrationSpaceNotEnoughMsg() {
        String strSize = getFormatSize(m_lDataSpace);
        String message = String.format(getResources().getString(R.string.msg_data_migration_to_home_disk_no_enough_txt),strSize);

        m_DiskNotEnoughDialog = new AlertDialog.Builder(HomeDataMigrationActivity.this)
                .setTitle(R.string.msg_data_migration_to_home_title_txt)
                .setMessage(message)
                .setPositiveButton(R.string.input_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_DiskNotEnoughDialog.dismiss();

                                // データ移行画面を閉じる。
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("error_code", ERROR_CODE_DISK_NOT_ENOUGH);
                                intent.putExtras(bundle);
                                if (SplashActivity.m_isDataMigrationMode == false)
                                {
                                    SplashActivity.m_isInitial = false;
                                }
                                setResult(Activity.RESULT_CANCELED, intent);
                                // 画面を閉じる
                                finish();
                            }
                        }).create();

        m_DiskNotEnoughDialog.setCanceledOnTouchOutside(false);
        m_DiskNotEnoughDialog.setCancelable(false);
        m_DiskNotEnoughDialog.show();
    }

    /**
     * The no-data outcome is not an error: OK finishes with RESULT_OK and no extras, the same as
     * onPause does while this dialog is open.
     */
    private void showDataMigrationNoDataMsg() {
        // データなしダイアログを表示する。
        m_NoDataDialog = new AlertDialog.Builder(HomeDataMigrationActivity.this)
                .setTitle(R.string.msg_data_migration_to_home_no_data_title_txt)
                .setMessage(R.string.msg_data_migration_to_home_no_data_txt)
                .setPositiveButton(R.string.input_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                m_NoDataDialog.dismiss();

                                if (SplashActivity.m_isDataMigrationMode == false)
                                {
                                    SplashActivity.m_isInitial = false;
                                }
                                // データ移行画面を閉じる
                                setResult(Activity.RESULT_OK);
                                // 終了
                                finish();
                            }
                        }).create();

        m_NoDataDialog.setCanceledOnTouchOutside(false);
        m_NoDataDialog.setCancelable(false);
        m_NoDataDialog.show();
    }

    /**
     * SuppressLint(NewApi) silences lint's API-level check for the getColor call below. Showing
     * this dialog sets m_bDataMigrationStop, which pauses the worker at its next buffer or row;
     * Stop only nulls m_Dialog and notifies, so the worker cancels, while Cancel clears the flag
     * first, so copying resumes.
     */
    @SuppressLint("NewApi")
    private void showDataMigrationStopMsg() {
        // データ移行を停止しますか。
        m_Dialog = new AlertDialog.Builder(
                HomeDataMigrationActivity.this)
                .setTitle(R.string.msg_data_migration_to_home_stop_title_txt)
                .setMessage(R.string.msg_data_migration_to_home_stop_content_txt)
                .setPositiveButton(
                        R.string.button_data_migration_to_home_stop_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_Dialog.dismiss();
                                m_Dialog = null;

                                synchronized (m_DataMigrationWaitObj) {
                                    m_DataMigrationWaitObj.notifyAll();
                                }
                            }
                        })
                .setNegativeButton(R.string.input_button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                m_Dialog.dismiss();
                                m_Dialog = null;

                                m_bDataMigrationStop = false;

                                synchronized (m_DataMigrationWaitObj) {
                                    m_DataMigrationWaitObj.notifyAll();
                                }
                            }
                        }).create();

        m_Dialog.setCanceledOnTouchOutside(false);
        m_Dialog.setCancelable(false);
        m_Dialog.show();
        // m_Dialog is assigned before the flag is raised, so a worker that sees the flag also sees
        // a non-null dialog and enters its wait loop.
        m_bDataMigrationStop = true;

        // AlertDialog buttons are only available after show(), so the positive Stop button is
        // recoloured red here.
        android.widget.Button btn = m_Dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setTextColor(getColor(R.color.text_red));

    }

    /**
     * データサイズをフォマットする。
     *
     * @param size データサイズ(byte)
     * @return 単位付きの文字列
     */
    public String getFormatSize(long size) {

        // Each step divides by 1024 with integer division, so fractions are dropped and the single
        // decimal is always .0; for example, 5,000,000 bytes gives 4,882 KB, then 4 MB, shown as
        // "4.0" followed by the MB unit string.
        DecimalFormat tempDouble = new DecimalFormat(",##0.0");

        /**
         * ( 1K=1024Bと定義 ) 1KB未満はB、1MB未満はKB、1GB未満はMB、
         * それ以上はGBの単位で表現する(端数切り捨て)
         */
        long kiloSize = size / 1024;
        // Values under 1 KB stay in bytes; for example, 900 is shown as "900.0" followed by the B
        // unit string.
        if (kiloSize < 1) {
            return tempDouble.format(BigDecimal.valueOf(size)) + getResources().getString(R.string.file_size_B);
        }

        long megaSize = kiloSize / 1024;
        if (megaSize < 1) {
            return tempDouble.format(BigDecimal.valueOf(kiloSize)) + getResources().getString(R.string.file_size_KB);
        }

        long gigaSize = megaSize / 1024;
        if (gigaSize < 1) {
            return tempDouble.format(BigDecimal.valueOf(megaSize)) + getResources().getString(R.string.file_size_MB);
        }

        // From 1 GB upward the value stays in GB, with grouping separators from 1,000 up; for
        // example, 1,024 GB is shown as "1,024.0".
        return tempDouble.format(BigDecimal.valueOf(gigaSize)) + getResources().getString(R.string.file_size_GB);
    }
}
