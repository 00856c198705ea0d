package jobs.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import host.AppHost;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Steps and data shared by the cloud job tests (Dropbox, SugarSync, OneDrive). */
public final class Jobs {
    private Jobs() {}

    private static final java.util.List<Object> KEPT = new java.util.ArrayList<>();

    /** A one-page PDF, written by hand. */
    static byte[] pdf() {
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offs = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offs[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offs) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * What a first start leaves (terms accepted, wizard done, news seen, storage allowed, free
     * ports), and a new process: the app's singletons an earlier test in this JVM filled start over.
     */
    public static void secondStart() throws Exception {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
        prefs("environment_setting").edit().putBoolean("use_promise_accept", true)
                .putInt("app_start_first_time", 0).putInt("new_version_info_2_8_21", 1)
                .putInt("receive_port", port).putInt("connect_port", port + 1)
                .putBoolean("auto_connect", false).commit();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        // the earlier test's cloud threads end with its process; else they take this test's sync
        // work with that test's context and database
        CloudAPIManager.m_bSyncLoop = false;
        ReflectionHelpers.setStaticField(CloudAPIManager.class, "m_bDelRenameLoop", false);
        for (String loop : new String[] {"m_threadSync", "m_threadDelRename", "m_threadDownSync"}) {
            Thread t = ReflectionHelpers.getStaticField(CloudAPIManager.class, loop);
            if (t != null) t.join(jobs.Wait.BOUND);
        }
        ReflectionHelpers.setStaticField(CloudPreferenceInfo.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CloudPreferenceInfo.class, "m_strUserEmail", "");
        ReflectionHelpers.setStaticField(CloudAPIManager.class, "m_Instance", null);
        ReflectionHelpers.setStaticField(CloudAPIManager.class, "m_currentCloudAPI", null);
        // an earlier test's DBManager must not be finalized: its finalize closes the database
        // held in the static field, which by then is this test's
        Object oldDb = ReflectionHelpers.getStaticField(DBManager.class, "mInstance");
        if (oldDb != null) KEPT.add(oldDb);
        ReflectionHelpers.setStaticField(DBManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DBManager.class, "db", null);
        ReflectionHelpers.setStaticField(FileManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileManager.class, "db", null);
    }

    static AppHost startToList() throws Exception {
        AppHost h = new AppHost();
        h.exec("start");
        until(h, () -> h.screenText().contains("activity: MainActivity"));
        return h;
    }

    /** Environment settings → rebuild the file list, so files put in the save folder are listed. */
    public static void rebuildFileList(AppHost h) throws Exception {
        jobs.Wait.menu(h, "environment");
        h.exec("item environmentList 1");
        h.exec("dialog positive");
        until(h, () -> h.dialog() == null);
        h.exec("back");
    }

    /** Settings → Cloud sync → Cloud service. */
    static void openCloudScreen(AppHost h) throws Exception {
        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0");
        h.exec("item ScanSnapCloudList 0");
    }

    /** Runs the app until c holds, up to jobs.Wait's bound. */
    static void until(AppHost h, BooleanSupplier c) {
        jobs.Wait.until(h, c);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static File saveFolder() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = new File(Environment.getExternalStorageDirectory(), "Documents/ScanSnap");
        f.mkdirs();
        return f;
    }
}
